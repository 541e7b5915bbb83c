/*
 * Runs the launcher screen under Robolectric with native graphics once the servers and Host are
 * set up. After host.run() it sizes the window to 1080 by 1920 px before printing the screen and
 * drawing it to a PNG.
 */
package com.rentarix.axc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: it opens the launcher screen, lets the
 * playlist manager load or expand the playlist, prints what the screen shows and writes a PNG
 * of it to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.startServers();
        Host host = new Host();
        ActivityController<Audio507546> controller = Robolectric.buildActivity(Audio507546.class).setup();
        host.run();
        Audio507546 activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        // Exact specs fix the decor at the bitmap's size, so what is laid out is what is drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        // Runs what layout posted to the main looper before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows laid out as children are printed, numbered from 1.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        System.out.println("Player: " + text(decor, R.id.track_title) + "  " + text(decor, R.id.time_current)
                + " / " + text(decor, R.id.time_total));

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create
        // target, so that folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }

    private static String text(View parent, int id) {
        // String.valueOf prints null for a null text instead of throwing.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
