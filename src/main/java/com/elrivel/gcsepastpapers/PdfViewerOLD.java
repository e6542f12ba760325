/*
 * A full-screen activity that shows the PDF from PaperPicker's LINK extra through the Google Drive
 * embedded viewer and saves it with a floating button. The saved file is named from the
 * NAME_OF_PAPER extra plus ".pdf". onCreate hides the button if that file already exists in the
 * app's external Downloads folder; otherwise the button appears once the page finishes loading. A
 * tap queues a DownloadManager request and registers a receiver that, on completion, closes this
 * screen and opens DLPChooser. onDestroy unregisters that receiver.
 */
package com.elrivel.gcsepastpapers;

import android.app.DownloadManager;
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
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;

public class PdfViewerOLD extends AppCompatActivity {

    WebView webView;
    public final static String GO_TO_DOWNLOADED = "goToDownloaded";
    FloatingActionButton fab;
    BroadcastReceiver broadcastReceiver;
    private boolean receiverRegistered;
    /**
     * Set during onCreate's folder scan and read by onPageFinished, so a finished page never shows
     * the button again for a saved file.
     */
    private boolean alreadyDownloaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The full-screen flags are set before setContentView so the layout is drawn without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pdf_viewer);

        Intent intent = getIntent();
        webView = (WebView) findViewById(R.id.webView);
        String myPdfUrl = intent.getStringExtra(PaperPicker.LINK);

        String googleViewerUrl = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + myPdfUrl;

        Log.i("TAG", "Opening PDF: " + googleViewerUrl);



        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.loadUrl(googleViewerUrl);


        setUpFABButton(myPdfUrl, intent.getStringExtra(PaperPicker.NAME_OF_PAPER));

        // Hidden until the page finishes loading or the scan below decides it should stay hidden.
        fab.hide();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!alreadyDownloaded) {
                    fab.show();
                }
            }
        });

        String extStorage = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        Log.d("Files", "Path: " + extStorage);
        File f = new File(extStorage);
        File file[] = f.listFiles();
        if (file != null) {
            Log.d("Files", "Size: " + file.length);
            for (int i = 0; i < file.length; i++) {
                // Exact, case-sensitive match on "<name>.pdf", the same name setUpFABButton gives
                // the download.
                if (file[i].getName().equals(intent.getStringExtra(PaperPicker.NAME_OF_PAPER) + ".pdf")) {
                    alreadyDownloaded = true;
                    fab.hide();
                }
                Log.d("TAG", file[i].getName());
            }
        }

    }

    /**
     * The title is both the download notification's title and the saved file's base name.
     */
    private void setUpFABButton(final String pdfLink, final String title) {
        fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkConnected()) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pdfLink));

                    request.setDescription("Downloading pdf");
                    request.setTitle(title);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.allowScanningByMediaScanner();
                    }

                    request.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS,
                            title + ".pdf");

                    Log.d("TAG", Environment.DIRECTORY_DOWNLOADS);

                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                    downloadManager.enqueue(request);

                    // The activity itself is the dialog's context, because a dialog needs a window
                    // token.
                    final ProgressDialog progress = new ProgressDialog(PdfViewerOLD.this);
                    progress.setTitle("Downloading");
                    progress.setMessage("Wait while Downloading...");
                    progress.setCancelable(false);
                    progress.show();

                    broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            progress.dismiss();
                            Intent goToDownloaded = new Intent(getApplicationContext(), DLPChooser.class);
                            // finish() only schedules the close, so the startActivity call after
                            // it still runs from this activity.
                            finish();
                            startActivity(goToDownloaded);

                        }
                    };

                    registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    receiverRegistered = true;

                    Toast.makeText(getApplicationContext(), "Downloading Pdf...", Toast.LENGTH_SHORT).show();


                } else {
                    // With no active network, nothing is queued and only a toast shows.
                    Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_SHORT).show();
                }


            }
        });


    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // True when any active network is reported; this does not test whether the PDF's host can
        // be reached.
        if (connectivityManager.getActiveNetworkInfo() != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Kept while the screen is only stopped, so a download that finishes meanwhile still
        // opens DLPChooser.
        if (broadcastReceiver != null && receiverRegistered) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }
}
