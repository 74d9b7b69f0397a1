/*
 * Lists one fixed folder under external storage and deletes files from it, creating the folder on
 * every access. getItems and getPaths both come from the same sorted, filtered listing, so index i
 * of each names the same file as long as the folder does not change between the calls.
 */
package com.brivetix.music;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The folder of downloaded tracks on external storage: MainActivity saves "<title>.mp3" files
 * into it, and DownloadedActivity lists, plays and deletes them.
 */
public class DownloadedMusic {

    public static File getFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "BrivetixMusic");
        // The result is ignored: mkdirs returns false when the folder already exists.
        folder.mkdirs();
        return folder;
    }

    /**
     * The .mp3 files of the folder by name; empty when there is none.
     */
    private static List<File> getFiles() {
        List<File> files = new ArrayList<>();
        File[] all = getFolder().listFiles();
        if (all != null) {
            // File orders by pathname, so within one folder "A Song.mp3" comes before "B
            // Song.mp3".
            Arrays.sort(all);
            for (File file : all) {
                // Skips folders, other files and the "<title>.mp3.part" file of a download in
                // progress.
                if (file.isFile() && file.getName().endsWith(".mp3")) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * File names such as "Song.mp3", in the same order as getPaths.
     */
    public static List<String> getItems() {
        List<String> items = new ArrayList<>();
        for (File file : getFiles()) {
            items.add(file.getName());
        }
        return items;
    }

    public static List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        for (File file : getFiles()) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    public static void deleteMusic(String title) {
        // title is the whole file name with its extension, as getItems gives it.
        new File(getFolder(), title).delete();
    }
}
