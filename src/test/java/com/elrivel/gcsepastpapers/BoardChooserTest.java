/*
 * Checks a fresh launch of the first screen. It checks the stored use count, where the board list
 * sits once the banner has no ad, and that choosing AQA moves on to SubjectChooser with the board
 * recorded.
 */
package com.elrivel.gcsepastpapers;

import android.widget.RelativeLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoardChooserTest {

    /** Starts the manifest's launcher activity, which is BoardChooser, as Android does. */
    static BoardChooser launch() throws ClassNotFoundException {
        return (BoardChooser) StartApp.launch();
    }

    @Test
    public void launchIsCountedAndTheFailedAdGivesItsSpaceToTheBoards() throws Exception {
        BoardChooser activity = launch();

        // Robolectric gives each test empty preferences, so a single launch has to leave the
        // counter at exactly 1.
        assertEquals(1, activity.getSharedPreferences(BoardChooser.PREFS_NAME, 0).getInt("noOfTimesUsedApp", 0));
        ScrollView scrollView = (ScrollView) activity.findViewById(R.id.board_chooser_relativelayout).getParent();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        // A value of 0 in the ABOVE slot means the scroll view has no anchor above the banner, so
        // the boards stretch down into the banner's space.
        assertEquals(0, params.getRules()[RelativeLayout.ABOVE]);

        activity.findViewById(R.id.open_aqa_papers_button).performClick();
        // The board choice is read back through BoardChooser's static getter rather than from the
        // started intent's extras.
        assertEquals(SubjectChooser.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("AQA", BoardChooser.getBoardName());
    }
}
