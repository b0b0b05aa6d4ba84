/*
 * Starts the app the way its launcher does and reports what the first screen holds. The screen's
 * services are set up on the shared Host before the activity is built, and host.run is called
 * after setup so queued work finishes before any view is read. The results go to standard output
 * as the toolbar title, the laid-out rows, the title line, the time texts and the visible
 * transport buttons, and to a PNG under target.
 */
package com.lorralio.najwakaram;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here; run by the README's start command, not part of
 * the test run. Launches the app from its launcher intent, lets the playlist load, prints what
 * the screen shows and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Done before buildActivity, so the services are in place when setup runs the activity's
        // create and start.
        host.bindScreenServices();
        // The package's launcher intent, so the activity gets the intent it would get from the
        // home screen.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<Audio584399> controller = Robolectric.buildActivity(Audio584399.class, launch);
        // setup takes the activity through create, start, resume and visible, so the views are
        // attached and laid out.
        Audio584399 activity = controller.setup().get();
        // Without this run the playlist would not have loaded yet, and the printed rows and titles
        // would not show it.
        host.run();

        System.out.println("Toolbar title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out as children are printed, not every playlist
        // item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " / " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        System.out.println("Title line: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Times: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        // Checked in this order, so the printed names follow the left-to-right order of the list.
        int[] buttons = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        StringBuilder shown = new StringBuilder("Buttons shown:");
        for (int id : buttons) {
            View button = activity.findViewById(id);
            // Only VISIBLE counts; INVISIBLE and GONE buttons are both left out.
            if (button.getVisibility() == View.VISIBLE) {
                // The resource entry name of the id, such as "play" for R.id.play.
                shown.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(shown);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view; real drawing into it relies on the
        // NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory, made absolute so the printed path can be opened
        // directly.
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        // The activity is torn down in lifecycle order only after the screenshot is written.
        controller.pause().stop().destroy();
    }
}
