/*
 * Lets the user pick a subject for the board chosen in BoardChooser, then opens PaperPicker.
 * onCreate picks one of three subject layouts by board name, loads a banner, and gives every
 * Button directly inside the layout a listener. That listener stores the board and subject in two
 * static fields, then starts PaperPicker. PaperPicker reads those fields through the static
 * getters, so a tap here must come before it opens, and the values last only as long as the
 * process. setUpAd loads the banner again and moves the ScrollView's ABOVE rule off the ad on
 * failure or close and back on load.
 */
package com.elrivel.gcsepastpapers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SubjectChooser extends AppCompatActivity{

    /**
     * Display form shown to the user, such as "B Further Maths"; PaperPicker uses it as the title
     * and as the start of the paper name.
     */
    private static String fileNameBoardAndSubject;
    /**
     * Layout-resource form of the same choice, such as "b_furthermaths", which PaperPicker turns
     * into a layout ID.
     */
    private static String board_and_subject;
    private int adRelativeLayoutID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A process that died lost the board chosen, so the choice starts again at BoardChooser.
        if (BoardChooser.getBoardName() == null) {
            finish();
            return;
        }

        switch (BoardChooser.getBoardName()) {
            case "Edexcel":
                setContentView(R.layout.all_edexcel_subjects);
                break;
            case "AQA":
                setContentView(R.layout.all_aqa_subjects);
                break;
            case "CIE":
                setContentView(R.layout.all_cie_subjects);
                Toast.makeText(getBaseContext(), "IGCSE CIE Papers will be available soon", Toast.LENGTH_LONG).show();
                break;
        }

        // This first request is not marked child-directed; the request in setUpAd is.
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("ABA46606EB11206625131B6709238932")
                .addTestDevice("5197BD993C794CC41F4942C2C6E731C1")
                .addTestDevice("6B8ADA7044F2D0C366C7A98E468C5B4F")
                .build();
        adView.loadAd(request);


        getSupportActionBar().setTitle(BoardChooser.getBoardName());

        // Each board layout must give this ID to a RelativeLayout whose parent is a ScrollView.
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.exam_board_subjects_layout);

        for (int i = 0; i < relativeLayout.getChildCount() ; i++) {
            if (relativeLayout.getChildAt(i) instanceof Button) {
                final Button subjectButton = (Button) relativeLayout.getChildAt(i);


                subjectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Built when the button is tapped, from the button's current text.
                        fileNameBoardAndSubject = BoardChooser.getBoardName() + " " + subjectButton.getText();

                        board_and_subject = BoardChooser.getBoardName().toLowerCase() + "_" + subjectButton.getText().toString().toLowerCase();
                        // The pattern "\\s+" removes all whitespace, including the spaces between
                        // words.
                        board_and_subject = board_and_subject.replaceAll("\\s+","");

                        Log.d("TAG",board_and_subject);

                        Intent intent = new Intent(getApplicationContext(), PaperPicker.class);
                        startActivity(intent);
                    }
                });

            }

        }
        // The cast relies on the RelativeLayout's direct parent being the ScrollView.
        setUpAd((ScrollView) relativeLayout.getParent());


    }

    /**
     * Same ad handling as in PaperPicker: clearing the ScrollView's ABOVE rule frees the ad's
     * space on failure or close, and the saved anchor puts it back when an ad loads.
     */
    private void setUpAd(final ScrollView scrollView) {
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("ABA46606EB11206625131B6709238932")
                .addTestDevice("5197BD993C794CC41F4942C2C6E731C1")
                .tagForChildDirectedTreatment(true)
                .build();
        adView.loadAd(request);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                // Once the rule is gone, as after a first failure, the saved target stays.
                if (params.getRules()[RelativeLayout.ABOVE] != 0) {
                    adRelativeLayoutID = params.getRules()[RelativeLayout.ABOVE];
                }
                // Passing 0 as the anchor removes the ABOVE rule, and setLayoutParams makes the
                // change take effect in the layout.
                params.addRule(RelativeLayout.ABOVE, 0);
                scrollView.setLayoutParams(params);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // Restores only a saved anchor, so a first successful load leaves the layout's own
                // rule alone.
                if (adRelativeLayoutID != 0) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                    params.addRule(RelativeLayout.ABOVE, adRelativeLayoutID);
                    scrollView.setLayoutParams(params);
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                // Once the rule is gone, as after a first failure, the saved target stays.
                if (params.getRules()[RelativeLayout.ABOVE] != 0) {
                    adRelativeLayoutID = params.getRules()[RelativeLayout.ABOVE];
                }
                params.addRule(RelativeLayout.ABOVE, 0);
                scrollView.setLayoutParams(params);
            }
        });
    }

    /**
     * Null until a subject button has been tapped in this process; PaperPicker then leaves its
     * screen empty.
     */
    public static String getBoard_and_subject() {
        return board_and_subject;
    }

    public static String getFileNameBoardAndSubject() {
        return fileNameBoardAndSubject;
    }
}
