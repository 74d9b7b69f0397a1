// Stand-in for the public music catalogue's query API, which can't be reached here: a small HTTP
// server on 127.0.0.1 that answers the app's queries from uploads.tsv beside this file, as one
// line of JSON, and serves a short silent MP3 for each download_url that it hands out.
package catalogue;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CatalogueServer {
    /**
     * The file is read relative to the working directory.
     */
    private static final String DATA = "stubs/server/catalogue/uploads.tsv";
    /**
     * A row's index in this list is its number in the /audio/<n>.mp3 URLs.
     */
    private final List<String[]> uploads = new ArrayList<>(); // name, user, scores, tags
    private final HttpServer server;

    /** Starts on the given port of 127.0.0.1; 0 takes a free one. */
    public CatalogueServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            // Lines starting with # and blank lines are skipped; each other line becomes one
            // tab-split row.
            if (!line.startsWith("#") && !line.isEmpty()) {
                uploads.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/query", this::query);
        server.createContext("/audio/", this::audio);
        server.start();
    }

    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The parameters follow "query&" in the path, as the app sends them, or "?". */
    private void query(HttpExchange exchange) throws IOException {
        // For /api/query&tags=rock&limit=2 this leaves &tags=rock&limit=2. A real query string is
        // joined after another &, so both forms parse alike.
        String raw = exchange.getRequestURI().getRawPath().substring("/api/query".length());
        if (exchange.getRequestURI().getRawQuery() != null) {
            raw += "&" + exchange.getRequestURI().getRawQuery();
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : raw.split("&")) {
            // Each piece splits at the first = only. Pieces without one, like the empty piece
            // before the leading &, are dropped.
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        List<String> tags = split(params.get("tags"));
        boolean any = "any".equals(params.get("type"));
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < uploads.size(); i++) {
            String[] upload = uploads.get(i);
            List<String> own = split(upload[3]);
            // With no tags, every upload matches. type=any needs one shared tag, otherwise all are
            // needed. So with tags=rock,pop, an upload tagged only rock passes just with type=any.
            boolean tagged = tags.isEmpty() || (any ? tags.stream().anyMatch(own::contains) : own.containsAll(tags));
            // Every reqtags entry must be present whatever type says. Without a user parameter,
            // every user matches.
            if (tagged && own.containsAll(split(params.get("reqtags")))
                    && (params.get("user") == null || params.get("user").equals(upload[1]))) {
                found.add(i);
            }
        }
        if ("num_scores".equals(params.get("sort"))) {
            // Uploads are ordered highest score first, and the stable sort keeps file order among
            // ties.
            found.sort((a, b) -> Integer.parseInt(uploads.get(b)[2]) - Integer.parseInt(uploads.get(a)[2]));
        }
        // With 3 matches and offset=5, offset becomes 3 and the answer is an empty array.
        int offset = Math.min(found.size(), Integer.parseInt(params.getOrDefault("offset", "0")));
        // With 5 matches, offset=2 and limit=10, the capped range is 2 to 5. Without limit, all
        // remaining matches are sent.
        int limit = Integer.parseInt(params.getOrDefault("limit", "" + found.size()));
        List<Map<String, Object>> answer = new ArrayList<>();
        for (int i : found.subList(offset, Math.min(found.size(), offset + limit))) {
            Map<String, Object> upload = new LinkedHashMap<>();
            upload.put("upload_name", uploads.get(i)[0]);
            upload.put("user_name", uploads.get(i)[1]);
            upload.put("upload_num_scores", Integer.parseInt(uploads.get(i)[2]));
            // The single file URL points back at this server by row index, which audio() accepts.
            upload.put("files", Collections.singletonList(Collections.singletonMap("download_url", getURL() + "/audio/" + i + ".mp3")));
            answer.add(upload);
        }
        send(exchange, 200, "application/json", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** One second of silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each). */
    private void audio(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        // The regex runs first, so parseInt sees only digits. With five rows, 7.mp3 or song.mp3
        // gives 404.
        if (!name.matches("\\d+\\.mp3") || Integer.parseInt(name.replace(".mp3", "")) >= uploads.size()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // 39 frames of 417 bytes make 16263 bytes, about 1.02 s at 1152 samples a frame and 44.1
        // kHz. Only each frame's four-byte header is set.
        byte[] mp3 = new byte[417 * 39];
        for (int frame = 0; frame < mp3.length; frame += 417) {
            System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4}, 0, mp3, frame, 4);
        }
        send(exchange, 200, "audio/mpeg", mp3);
    }

    private static List<String> split(String list) {
        // The list splits on comma, plus or space. Null or empty gives an empty list, so a missing
        // tags or reqtags places no constraint.
        return list == null || list.isEmpty() ? new ArrayList<>() : Arrays.asList(list.split("[,+ ]"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // body.length is declared before the body is written, and closing the stream ends the
        // exchange.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
