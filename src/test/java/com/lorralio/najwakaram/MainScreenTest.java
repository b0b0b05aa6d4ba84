/*
 * Launches the screen from the launcher intent and checks its first look: the Audio toolbar title,
 * three track rows with the second titled Track Two, play shown instead of pause, and no track
 * selected.
 */
package com.lorralio.najwakaram;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenOpensFromLauncherIntentAndListsTracks() {
        Host host = new Host();
        // The screen binds the playback and cache services as it starts, so those binds are made
        // answerable before the activity is built.
        host.bindScreenServices();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Audio584399 activity = Robolectric.buildActivity(Audio584399.class, launch).setup().get();
        // Lets the services connect and queued work finish, so the list and labels are filled in
        // before the checks.
        host.run();

        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Track Two",
                ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track selected",
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
