/*
 * Covers saving papers from PdfViewerFragment and PdfViewerOLD into the app's external Downloads
 * folder, and listing and opening them in DLPChooser. Helpers play the device's part: the WebView
 * finishing its page, DownloadManager broadcasting completion, and the network going away.
 * Robolectric's DownloadManager keeps each request for inspection. The tests show that downloading
 * needs a finished page and a network, that completion starts DLPChooser, and that a paper already
 * on disk hides its button.
 */
package com.elrivel.gcsepastpapers;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static final String LINK = "https://example.com/papers/aqa_maths_2016_qp.pdf";

    /**
     * The same folder the viewers save into and DLPChooser lists.
     */
    static File downloads() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's part: the viewer page finishes loading. */
    static void pageFinishes(WebView webView) {
        // Robolectric never loads pages, so the client's onPageFinished is called by hand with the
        // URL the viewer last loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    /** The device's part: the download finishes, and DownloadManager says so. */
    static void downloadCompletes() {
        // The broadcast holds only the action, with no download id.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
    }

    static ShadowDownloadManager.ShadowRequest onlyRequest() {
        ShadowDownloadManager manager = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request, so any earlier tap that failed must not have queued anything.
        assertEquals(1, manager.getRequestCount());
        return shadowOf(manager.getRequest(0));
    }

    static void noNetwork() {
        // A null active network is how ConnectivityManager reports no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static ActivityController<PaperManager> openQuestionPaper() {
        // A question paper with a partner mark scheme, as PaperPicker would send it.
        Intent intent = new Intent().putExtra(PaperPicker.LINK, LINK).putExtra(PaperPicker.NAME_OF_PAPER, "AQA Maths 2016")
                .putExtra(PaperPicker.TYPE_OF_PAPER, "Question Paper")
                .putExtra(PaperPicker.PARTNER_LINK, "https://example.com/papers/aqa_maths_2016_ms.pdf");
        ActivityController<PaperManager> manager = Robolectric.buildActivity(PaperManager.class, intent).setup();
        idle();
        return manager;
    }

    static PdfViewerOLD openOldViewer() {
        // No type or partner, so the old viewer names the file from the paper's name alone.
        Intent intent = new Intent().putExtra(PaperPicker.LINK, LINK).putExtra(PaperPicker.NAME_OF_PAPER, "AQA Maths 2016");
        PdfViewerOLD viewer = Robolectric.buildActivity(PdfViewerOLD.class, intent).setup().get();
        idle();
        return viewer;
    }

    static void assertStarted(Activity from, Class<?> type) {
        // Consumes the next started intent.
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theViewerDownloadsItsPaperAndThenListsTheDownloads() {
        PaperManager manager = openQuestionPaper().get();
        PdfViewerFragment viewer = manager.pdf1;

        // Tapping before the page has finished gives this toast and no request.
        viewer.fab.performClick();
        assertEquals("Unable to download", ShadowToast.getTextOfLatestToast());

        pageFinishes(viewer.webView);
        viewer.fab.performClick();
        ShadowDownloadManager.ShadowRequest request = onlyRequest();
        assertEquals(Uri.parse(LINK), request.getUri());
        assertEquals("AQA Maths 2016 Question Paper", request.getTitle());
        // The title is the paper's name plus its type, and the file is that title plus ".pdf" in
        // the Downloads folder.
        assertEquals(new File(downloads(), "AQA Maths 2016 Question Paper.pdf").getPath(), request.getDestination().getPath());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Completion closes the progress dialog and opens the downloaded list.
        downloadCompletes();
        assertFalse(progress.isShowing());
        assertStarted(manager, DLPChooser.class);
    }

    @Test
    public void theViewerNeedsANetwork() {
        PdfViewerFragment viewer = openQuestionPaper().get().pdf1;
        noNetwork();
        pageFinishes(viewer.webView);
        viewer.fab.performClick();
        assertEquals("Unable to download", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theViewerKeepsOneReceiverAndLetsItGoWhenLeft() {
        ActivityController<PaperManager> manager = openQuestionPaper();
        PdfViewerFragment viewer = manager.get().pdf1;
        pageFinishes(viewer.webView);
        // Two taps register one completion receiver, not two.
        viewer.fab.performClick();
        viewer.fab.performClick();
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(complete).size());

        // Taking the activity through to destroy unregisters that receiver.
        manager.pause().stop().destroy();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(complete).size());
    }

    @Test
    public void theViewerHidesTheButtonForAPaperAlreadyDownloaded() throws Exception {
        // The mark scheme is already saved. The question paper keeps its button, and the partner
        // fragment hides its button once it finds its file.
        assertTrue(new File(downloads(), "AQA Maths 2016 Mark Scheme.pdf").createNewFile());
        PaperManager manager = openQuestionPaper().get();
        assertEquals(View.VISIBLE, manager.pdf1.fab.getVisibility());

        manager.onSwitchingPdfs();
        idle();
        assertTrue(manager.pdf2.checkIfFileAlreadyDownloaded());
        assertEquals(View.GONE, manager.pdf2.fab.getVisibility());
    }

    @Test
    public void theOldViewerDownloadsOnceThePageHasFinished() {
        PdfViewerOLD viewer = openOldViewer();
        assertEquals("http://drive.google.com/viewerng/viewer?embedded=true&url=" + LINK, shadowOf(viewer.webView).getLastLoadedUrl());
        // The old viewer keeps its button hidden until the page has finished.
        assertEquals(View.GONE, viewer.fab.getVisibility());
        pageFinishes(viewer.webView);
        idle();
        assertEquals(View.VISIBLE, viewer.fab.getVisibility());

        viewer.fab.performClick();
        ShadowDownloadManager.ShadowRequest request = onlyRequest();
        assertEquals(Uri.parse(LINK), request.getUri());
        assertEquals(new File(downloads(), "AQA Maths 2016.pdf").getPath(), request.getDestination().getPath());
        // The request goes out and this toast is shown.
        assertEquals("Downloading Pdf...", ShadowToast.getTextOfLatestToast());

        downloadCompletes();
        // Completion finishes the old viewer and starts DLPChooser.
        assertTrue(viewer.isFinishing());
        assertStarted(viewer, DLPChooser.class);
    }

    @Test
    public void theOldViewerNeedsANetworkAndKeepsTheButtonHiddenForAPaperAlreadyDownloaded() throws Exception {
        assertTrue(new File(downloads(), "AQA Maths 2016.pdf").createNewFile());
        PdfViewerOLD viewer = openOldViewer();
        pageFinishes(viewer.webView);
        idle();
        // A file with the same name is already there, so the button stays hidden after the page
        // finishes.
        assertEquals(View.GONE, viewer.fab.getVisibility());

        noNetwork();
        // performClick still runs the listener on a hidden view, which is how the network check is
        // reached here.
        viewer.fab.performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedPapersAreListedByNameAndOpenInAPdfViewer() throws Exception {
        // Created in reverse order, so the list shows that DLPChooser sorts by name.
        assertTrue(new File(downloads(), "B paper.pdf").createNewFile());
        assertTrue(new File(downloads(), "A paper.pdf").createNewFile());
        DLPChooser chooser = Robolectric.buildActivity(DLPChooser.class).setup().get();
        ListView list = (ListView) chooser.findViewById(R.id.downloaded_papers_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("A paper.pdf", list.getAdapter().getItem(0));
        assertEquals("B paper.pdf", list.getAdapter().getItem(1));

        // Row 1 opens "B paper.pdf" as an ACTION_VIEW for application/pdf.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(downloads(), "B paper.pdf")), open.getData());
        assertEquals("application/pdf", open.getType());

        // With this set, Robolectric throws ActivityNotFoundException when nothing resolves the
        // intent, which sends the click to the toast branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(list).performItemClick(0);
        assertEquals("No app to open PDF files", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyFolderSaysSo() {
        DLPChooser chooser = Robolectric.buildActivity(DLPChooser.class).setup().get();
        TextView empty = (TextView) chooser.findViewById(R.id.no_downloaded_papers);
        // The empty view is shown in place of the list, which setEmptyView hides.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No papers downloaded yet", empty.getText().toString());
        assertEquals(View.GONE, chooser.findViewById(R.id.downloaded_papers_list).getVisibility());
    }
}
