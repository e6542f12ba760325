/*
 * Walks the browsing path from board to subject to paper, and on into PaperManager's pair of
 * viewers. Each activity is built by Robolectric from the intent the previous one queued. Helpers
 * find views by their text, replay a double tap as raw touch events, and fire the banner
 * listener's loaded callback. The tests cover which mark scheme pairs with which question paper,
 * the empty CIE board, screens rebuilt with their static choices lost, and a rotation that must
 * not duplicate the viewers. The main looper is idled after each step, so work the app posts has
 * run before anything is asserted.
 */
package com.elrivel.gcsepastpapers;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /** Starts the activity that the last one started, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Each call removes one queued intent, so a second call with nothing new started returns
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, and the new activity gets the captured intent as
        // its own.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static List<View> withText(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // The match ignores case and also accepts longer texts that contain the search text. For
        // example, "Maths" also finds "Further Maths", so callers choose a view by its index in
        // layout order.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    /** AQA, then the subject, gives PaperPicker for that subject. */
    static PaperPicker openPapers(String subject) throws Exception {
        BoardChooser boards = BoardChooserTest.launch();
        // The board must be chosen by click before SubjectChooser starts, since it is read from
        // BoardChooser rather than from the intent.
        boards.findViewById(R.id.open_aqa_papers_button).performClick();
        SubjectChooser subjects = follow(boards, SubjectChooser.class);
        withText(subjects, subject).get(0).performClick();
        return follow(subjects, PaperPicker.class);
    }

    static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two taps: down at t and up at t+50, then down at t+150 and up at t+200. That leaves a
        // 100 ms gap between the taps, inside the platform's double-tap timeout, and both taps
        // land on the same point (100, 100).
        long[] times = {t, t + 50, t + 150, t + 200};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // Events 0 and 1 carry the first DOWN's time as their down time, and events 2 and 3
            // carry the second DOWN's time, as the events of one gesture do.
            long down = i < 2 ? times[0] : times[2];
            view.dispatchTouchEvent(MotionEvent.obtain(down, times[i], actions[i], 100, 100, 0));
        }
        // Idling lets any work the gesture handling posted run before the caller checks which
        // viewer is showing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boardSubjectPaperAndTheViewersDoubleTap() throws Exception {
        PaperPicker papers = openPapers("Maths");
        assertEquals("AQA Maths", papers.getSupportActionBar().getTitle());

        // The first "Question Paper" row is the 2016 one. Its intent carries the mark scheme's
        // link as the partner, so the viewer can switch between the two.
        View questionPaper = withText(papers, "Question Paper").get(0);
        questionPaper.performClick();
        Intent intent = shadowOf(papers).getNextStartedActivity();
        assertEquals("https://example.com/papers/aqa_maths_2016_qp.pdf", intent.getStringExtra(PaperPicker.LINK));
        assertEquals("AQA Maths 2016", intent.getStringExtra(PaperPicker.NAME_OF_PAPER));
        assertEquals("Question Paper", intent.getStringExtra(PaperPicker.TYPE_OF_PAPER));
        assertEquals("https://example.com/papers/aqa_maths_2016_ms.pdf", intent.getStringExtra(PaperPicker.PARTNER_LINK));

        // Built straight from the captured intent, so the test can reach the manager's fragments.
        PaperManager manager = Robolectric.buildActivity(PaperManager.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = manager.pdf1.webView;
        // The first fragment loads the PDF wrapped in the Drive viewer URL with embedded=true. The
        // partner fragment is hidden from the start.
        assertEquals("http://drive.google.com/viewerng/viewer?embedded=true&url=https://example.com/papers/aqa_maths_2016_qp.pdf",
                shadowOf(webView).getLastLoadedUrl());
        assertTrue(manager.pdf2.isHidden());

        // A double tap on the visible WebView swaps to the partner fragment. The partner's type is
        // "Mark Scheme", and it loads the partner link through the same viewer URL.
        doubleTap(webView);
        assertSame(manager.pdf2, manager.currentFragment);
        assertTrue(manager.pdf1.isHidden());
        assertFalse(manager.pdf2.isHidden());
        assertEquals("Mark Scheme", manager.pdf2.getTypeOfPaper());
        assertEquals("http://drive.google.com/viewerng/viewer?embedded=true&url=https://example.com/papers/aqa_maths_2016_ms.pdf",
                shadowOf(manager.pdf2.webView).getLastLoadedUrl());

        // A second double tap swaps back. The first fragment is shown again and is still the
        // question paper.
        doubleTap(manager.pdf2.webView);
        assertSame(manager.pdf1, manager.currentFragment);
        assertFalse(manager.pdf1.isHidden());
        assertEquals("Question Paper", manager.pdf1.getTypeOfPaper());
    }

    @Test
    public void cieHasNoSubjectsYet() throws Exception {
        BoardChooser boards = BoardChooserTest.launch();
        boards.findViewById(R.id.open_cie_papers_button).performClick();
        SubjectChooser subjects = follow(boards, SubjectChooser.class);

        assertEquals("CIE", subjects.getSupportActionBar().getTitle());
        // Choosing CIE shows this toast, and the subject list holds no Button, so there is nothing
        // to open.
        assertEquals("IGCSE CIE Papers will be available soon", ShadowToast.getTextOfLatestToast());
        ViewGroup list = (ViewGroup) subjects.findViewById(R.id.exam_board_subjects_layout);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(list.getChildAt(i) instanceof Button);
        }
    }

    @Test
    public void aMarkSchemePairsWithTheQuestionPaperBeforeIt() throws Exception {
        PaperPicker papers = openPapers("Further Maths");
        assertEquals("AQA Further Maths", papers.getSupportActionBar().getTitle());

        // Index 1 is the second "Mark Scheme" row. Its intent names 2017, and its partner is that
        // year's question paper, which comes just before it.
        withText(papers, "Mark Scheme").get(1).performClick();
        Intent intent = shadowOf(papers).getNextStartedActivity();
        assertEquals("https://example.com/papers/aqa_furthermaths_2017_ms.pdf", intent.getStringExtra(PaperPicker.LINK));
        assertEquals("AQA Further Maths 2017", intent.getStringExtra(PaperPicker.NAME_OF_PAPER));
        assertEquals("https://example.com/papers/aqa_furthermaths_2017_qp.pdf", intent.getStringExtra(PaperPicker.PARTNER_LINK));

        // Opened on the Mark Scheme, the double tap turns to its Question Paper.
        PaperManager manager = Robolectric.buildActivity(PaperManager.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Opened on a mark scheme, switching makes a partner fragment typed "Question Paper".
        assertEquals("Mark Scheme", manager.pdf1.getTypeOfPaper());
        manager.onSwitchingPdfs();
        assertEquals("Question Paper", manager.pdf2.getTypeOfPaper());
    }

    @Test
    public void aYearIsNoLinkAndAPaperWithoutPartnerSwitchesToNothing() throws Exception {
        PaperPicker papers = openPapers("Maths");
        ((TextView) withText(papers, "2016").get(0)).performClick();
        assertNull(shadowOf(papers).getNextStartedActivity());

        // Extras with no partner link. Switching then creates no second fragment, and the first
        // one stays current.
        Intent intent = new Intent().putExtra("link", "https://example.com/a.pdf")
                .putExtra("name_of_paper", "AQA Maths 2016").putExtra("type_of_paper", "Question Paper");
        PaperManager manager = Robolectric.buildActivity(PaperManager.class, intent).setup().get();
        manager.onSwitchingPdfs();
        assertNull(manager.pdf2);
        assertSame(manager.pdf1, manager.currentFragment);
    }

    /** After the banner has failed, the list fills its place; once an ad loads, the list is above it again. */
    static void adLoads(Activity activity, View scrollView) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        // params is read before the callback. The second assertion depends on the listener
        // changing this same LayoutParams object, because getRules returns its live rules array.
        assertEquals(0, params.getRules()[RelativeLayout.ABOVE]);
        AdView adView = (AdView) activity.findViewById(R.id.adView);
        ((AdListener) ReflectionHelpers.getField(adView, "adListener")).onAdLoaded();
        // After a load, the scroll view is anchored above the banner again.
        assertEquals(R.id.adView, params.getRules()[RelativeLayout.ABOVE]);
    }

    @Test
    public void anAdThatLoadsAfterFailingTwiceGetsItsPlaceBack() throws Exception {
        BoardChooser boards = BoardChooserTest.launch();
        // The banner refreshes while still offline.
        ((AdView) boards.findViewById(R.id.adView)).loadAd(null);
        shadowOf(Looper.getMainLooper()).idle();
        adLoads(boards, (View) boards.findViewById(R.id.board_chooser_relativelayout).getParent());
        boards.findViewById(R.id.open_aqa_papers_button).performClick();
        // SubjectChooser asks for an ad twice, so its banner fails twice.
        SubjectChooser subjects = follow(boards, SubjectChooser.class);
        // SubjectChooser's scroll view is the parent of its subject list, just as on the board
        // screen.
        adLoads(subjects, (View) subjects.findViewById(R.id.exam_board_subjects_layout).getParent());

        withText(subjects, "Maths").get(0).performClick();
        PaperPicker papers = follow(subjects, PaperPicker.class);
        // The banner refreshes while still offline.
        ((AdView) papers.findViewById(R.id.adView)).loadAd(null);
        shadowOf(Looper.getMainLooper()).idle();
        // PaperPicker's scroll view is found by its "ScrollView" tag rather than through a parent.
        adLoads(papers, papers.getWindow().getDecorView().findViewWithTag("ScrollView"));
    }

    @Test
    public void screensBuiltAgainAfterTheProcessDiedStartWithoutCrashing() {
        // A process that died loses the board and subject chosen.
        ReflectionHelpers.setStaticField(SubjectChooser.class, "board_and_subject", null);
        Robolectric.buildActivity(PaperPicker.class).setup();
        ReflectionHelpers.setStaticField(BoardChooser.class, "board_name", null);
        // Without a board name, SubjectChooser is expected to finish itself rather than show a
        // screen.
        assertTrue(Robolectric.buildActivity(SubjectChooser.class).setup().get().isFinishing());
    }

    @Test
    public void aTurnedScreenStillHoldsOnePairOfPapers() throws Exception {
        PaperPicker papers = openPapers("Maths");
        withText(papers, "Question Paper").get(0).performClick();
        ActivityController<PaperManager> controller =
                Robolectric.buildActivity(PaperManager.class, shadowOf(papers).getNextStartedActivity()).setup();
        // recreate() tears down and rebuilds the activity, as a screen rotation does.
        controller.recreate();
        PaperManager manager = controller.get();
        // Exactly two fragments means the restored ones were reused and not added a second time.
        // The first is still shown and its partner is still hidden.
        assertEquals(2, manager.getFragmentManager().getFragments().size());
        assertFalse(manager.pdf1.isHidden());
        assertTrue(manager.pdf2.isHidden());
    }
}
