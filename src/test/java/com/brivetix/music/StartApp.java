/*
 * Drives the app's first screen once under Robolectric with native graphics. Host is started
 * before MainActivity is built through its full setup. The test then waits until the grid's tiles
 * show covers, prints the titles and draws the decor view into a PNG. Nothing is asserted.
 */
package com.brivetix.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start, not a test: runs MainActivity under Robolectric against the catalogue
 * stand-in, prints what the first screen shows and saves a picture of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // The wait ends only once at least one tile is laid out and every visible cover has a
        // drawable. The count check keeps an empty grid waiting, since the loop alone would pass
        // at once.
        Host.waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.genre_cover)).getDrawable() == null) {
                    return false;
                }
            }
            return grid.getChildCount() > 0;
        });
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        // The child count is the tiles laid out on screen; the item count is the adapter's whole
        // list.
        System.out.println("Genre tiles on screen (" + grid.getChildCount() + " of " + grid.getAdapter().getItemCount() + "):");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i).findViewById(R.id.genre_title)).getText());
        }
        // Picasso fades the covers in.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so a missing target folder makes the
        // stream throw.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/start.png");
    }
}
