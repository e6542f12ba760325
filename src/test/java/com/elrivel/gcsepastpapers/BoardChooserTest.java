package com.elrivel.gcsepastpapers;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoardChooserTest {

    /** Starts the manifest's launcher activity as Android does, on a device with an ANDROID_ID. */
    static BoardChooser launch() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3c2a1b0e9d8c7b");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(BoardChooser.class.getName(), launch.getComponent().getClassName());
        BoardChooser activity = Robolectric.buildActivity(BoardChooser.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launchIsCountedAndTheFailedAdGivesItsSpaceToTheBoards() {
        BoardChooser activity = launch();

        assertEquals(1, activity.getSharedPreferences(BoardChooser.PREFS_NAME, 0).getInt("noOfTimesUsedApp", 0));
        ScrollView scrollView = (ScrollView) activity.findViewById(R.id.board_chooser_relativelayout).getParent();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        assertEquals(0, params.getRules()[RelativeLayout.ABOVE]);

        activity.findViewById(R.id.open_aqa_papers_button).performClick();
        assertEquals(SubjectChooser.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("AQA", BoardChooser.getBoardName());
    }
}
