/*
 * Shows one PDF in a WebView through the Google Drive embedded viewer and offers a floating button
 * that saves the PDF into the app's external Downloads folder. newInstance stores the link, paper
 * name and paper type as arguments; onCreate reads them back, and onCreateView builds the WebView,
 * gesture detector and button. A download starts only after the page has finished loading and
 * while a network is active. A completion receiver then closes the progress dialog and opens
 * DLPChooser. The button is hidden whenever a file named "<name> <type>.pdf" already exists; this
 * is checked when the view is built and again on each onResume.
 */
package com.elrivel.gcsepastpapers;

import android.app.DownloadManager;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;

public class PdfViewerFragment extends Fragment {

    private static final String PDF_LINK = "PDF_LINK";
    private static final String NAME_OF_PAPER = "NAME_OF_PAPER";
    private static final String TYPE_OF_PAPER = "TYPE_OF_PAPER";

    WebView webView;
    private String pdfLink;
    private String nameOfPaper;
    private String typeOfPaper;
    FloatingActionButton fab;
    BroadcastReceiver broadcastReceiver;
    /**
     * Becomes true once a receiver is registered; the next tap and onDestroy use it to decide
     * whether to unregister.
     */
    private boolean receiverRegistered;
    /**
     * Set by onPageFinished; until then a tap on the button only shows the failure toast.
     */
    private boolean pageLoaded;
    GestureDetectorCompat gestureDetector;


    /**
     * The three values go into the arguments bundle, which the framework keeps when it recreates
     * the fragment, so onCreate can read them back.
     */
    public static PdfViewerFragment newInstance(String pdfLink, String nameOfPaper, String typeOfPaper) {
        PdfViewerFragment pdfViewerFragment = new PdfViewerFragment();
        Bundle args = new Bundle();
        args.putString(PDF_LINK, pdfLink);
        args.putString(NAME_OF_PAPER, nameOfPaper);
        args.putString(TYPE_OF_PAPER, typeOfPaper);

        pdfViewerFragment.setArguments(args);
        return pdfViewerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all three fields stay null.
        if (getArguments() != null) {
            pdfLink = getArguments().getString(PDF_LINK);
            nameOfPaper = getArguments().getString(NAME_OF_PAPER);
            typeOfPaper = getArguments().getString(TYPE_OF_PAPER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.activity_pdf_viewer, container, false);

        setUpGestureDetector();

        webView = (WebView) layoutView.findViewById(R.id.webView);
        // This reads the arguments again, so the fragment must have been built with newInstance.
        String myPdfUrl = getArguments().getString(PDF_LINK);

        // The PDF URL is appended as is, so the viewer loads whatever address the link tag held.
        String googleDocsUrl = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + myPdfUrl;

        Log.i("TAG", "Opening PDF: " + googleDocsUrl);

        // JavaScript is turned on for the viewer page; pinch zoom works while the on-screen zoom
        // buttons stay hidden.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.loadUrl(googleDocsUrl);


        // Runs after onCreate has set nameOfPaper and typeOfPaper, which the file check inside it
        // needs to build the file name.
        setUpFABButton(myPdfUrl, layoutView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                Log.d("TAG", "PageLoaded");
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch goes to the detector, but false is returned so the WebView still
                // scrolls and zooms.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        return layoutView;
    }

    private void setUpGestureDetector() {

        // On a double tap, the host activity is cast to SwitchingPdfs, so every activity hosting
        // this fragment must implement it.
        gestureDetector = new GestureDetectorCompat(getActivity().getBaseContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                ((SwitchingPdfs)getActivity()).onSwitchingPdfs();
                return super.onDoubleTap(e);
            }
        });
    }

    private void setUpFABButton(final String pdfLink, View layoutView) {
        fab = (FloatingActionButton) layoutView.findViewById(R.id.fab);


        // Hides the button at once if the file is already saved, before any tap.
        checkIfFileAlreadyDownloaded();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This string names the saved file and is what checkIfFileAlreadyDownloaded
                // matches. For example, "AQA Maths 2014" and "Mark Scheme" give "AQA Maths 2014
                // Mark Scheme.pdf".
                String title = nameOfPaper + " " + typeOfPaper;

                if ((isNetworkConnected()) && pageLoaded) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pdfLink));

                    request.setDescription("Downloading pdf");
                    request.setTitle(title);

                    // allowScanningByMediaScanner needs API level 11 or higher, so older devices
                    // skip it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.allowScanningByMediaScanner();
                    }

                    // Saves into the app's external Downloads folder, the same folder
                    // checkIfFileAlreadyDownloaded lists, so a finished download hides the button
                    // on the next check.
                    request.setDestinationInExternalFilesDir(getActivity().getApplicationContext(), Environment.DIRECTORY_DOWNLOADS,
                            title + ".pdf");

                    Log.d("TAG", Environment.DIRECTORY_DOWNLOADS);

                    DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

                    downloadManager.enqueue(request);

                    // The dialog cannot be cancelled by the user; either the timer below or the
                    // completion receiver closes it.
                    final ProgressDialog progress = new ProgressDialog(getActivity());
                    progress.setTitle("Downloading");
                    progress.setMessage("Paper/Mark Scheme downloading to device...");
                    progress.setCancelable(false);
                    progress.show();

                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (progress.isShowing())
                                progress.dismiss();
                        }
                    };

                    // After 7500 ms the dialog closes even if the download is still running; the
                    // isShowing check skips it if the receiver has already closed it.
                    handler.postDelayed(runnable, 7500);

                    // When the download completes, the dialog closes and DLPChooser opens. The last
                    // tap's receiver replaces an earlier one, since each hears every completion.
                    if (receiverRegistered) {
                        getActivity().unregisterReceiver(broadcastReceiver);
                    }
                    broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            progress.dismiss();
                            Intent goToDownloaded = new Intent(getActivity().getApplicationContext(), DLPChooser.class);
                            startActivity(goToDownloaded);
                        }
                    };

                    // Registered on the host activity rather than the fragment, so onDestroy must
                    // unregister it from that same activity.
                    getActivity().registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    receiverRegistered = true;

                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Unable to download", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Lists the Downloads folder and compares each name exactly with "<name> <type>.pdf". A match
     * hides the button and returns true; a non-matching name checked before any match shows it. If
     * the folder is empty or cannot be listed (listFiles gives null), the button is left as it was
     * and false is returned.
     */
    public boolean checkIfFileAlreadyDownloaded() {

        String extStorage = getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        Log.d("Files", "Path: " + extStorage);
        File f = new File(extStorage);
        File file[] = f.listFiles();
        if (file != null) {
            Log.d("Files", "Size: " + file.length);
            for (int i = 0; i < file.length; i++) {
                if (file[i].getName().contentEquals(nameOfPaper + " " + typeOfPaper + ".pdf")) {
                    Log.d("TAG", "Already dl");
                    fab.hide();
                    return true;
                } else {
                    fab.show();
                }

                Log.d("TAG", file[i].getName());
            }
        }
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Checking again on return hides the button for a file downloaded while the user was on
        // another screen.
        checkIfFileAlreadyDownloaded();
    }

    @Override
    public void onDestroy() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * True when any active network is reported; this does not test whether the PDF's host can be
     * reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getTypeOfPaper() {
        return typeOfPaper;
    }

    /**
     * Changes only the field used to build the saved file's name; the page already loaded is not
     * affected.
     */
    public void setTypeOfPaper(String typeOfPaper) {
        this.typeOfPaper = typeOfPaper;
    }

    /**
     * Implemented by the host activity and called on a double tap on the PDF.
     */
    public interface SwitchingPdfs {
        void onSwitchingPdfs();
    }


}
