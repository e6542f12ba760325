/*
 * Shows the paper links for the board and subject that SubjectChooser stored in static fields, and
 * opens PaperManager when a link is tapped. onCreate turns the stored name into a layout resource,
 * then walks the TextViews directly under the ScrollView's RelativeLayout. Each TextView gets a
 * click listener that puts into the intent the link's tag, a paper name built from the label the
 * link sits below, the link's text and the tag of a paired document. Tagged links also turn red
 * while pressed. setUpAd then loads a banner, taking the ScrollView's ABOVE rule off the ad when
 * the ad fails or closes and putting it back when an ad loads.
 */
package com.elrivel.gcsepastpapers;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PaperPicker extends AppCompatActivity {


    /**
     * Intent extra keys read by the screen that is opened; PdfViewerOLD also reads LINK and
     * NAME_OF_PAPER.
     */
    public final static String LINK = "link";
    public final static String NAME_OF_PAPER = "name_of_paper";
    public final static String TYPE_OF_PAPER = "type_of_paper";
    public final static String PARTNER_LINK = "partner_link";
    /**
     * ID of the view the ScrollView was laid out above, saved when the ad fails or closes so
     * onAdLoaded can restore the rule; 0 means nothing has been saved yet.
     */
    private int adRelativeLayoutID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scrollView = null;

        // With no stored choice, no layout is set and the screen stays empty.
        if (SubjectChooser.getBoard_and_subject() != null) {
            // The stored string must match a layout file name; for example, board "B" with the
            // subject button "Further Maths" gives "b_furthermaths".
            int resID = getResources().getIdentifier(SubjectChooser.getBoard_and_subject(), "layout", getPackageName());

            setContentView(resID);
            getSupportActionBar().setTitle(SubjectChooser.getFileNameBoardAndSubject());


            View view = findViewById(android.R.id.content);
            // Each subject layout must tag its ScrollView "ScrollView" and make a RelativeLayout
            // its first child.
            scrollView = (ScrollView) view.findViewWithTag("ScrollView");
            RelativeLayout relativeLayout = (RelativeLayout) scrollView.getChildAt(0);


            // Only direct children are scanned, so TextViews nested deeper get no listeners.
            for (int i = 0; i < relativeLayout.getChildCount(); i++) {

                if (relativeLayout.getChildAt(i) instanceof TextView) {
                    final TextView link = (TextView) relativeLayout.getChildAt(i);
                    TextView linkPartner = null;
                    // Pairing depends on child order: a "Question Paper" link must be followed at
                    // once by its partner, and a "Mark Scheme" link must come right after its
                    // partner. This lets each pass the other's URL. Links with any other text have
                    // no partner.
                    if (link.getText().toString().contentEquals("Question Paper")) {
                        linkPartner = (TextView) relativeLayout.getChildAt(i+1);
                    } else if (link.getText().toString().contentEquals("Mark Scheme")) {
                        linkPartner = (TextView) relativeLayout.getChildAt(i-1);
                    }

                    // Copied into a final local so the anonymous listener can capture it.
                    final TextView finalLinkPartner = linkPartner;
                    link.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A TextView without a tag ignores taps; a tag holds the document's
                            // URL.
                            if (link.getTag() != null) {
                                Intent intent = new Intent(getApplicationContext(), PaperManager.class);
                                intent.putExtra(LINK, link.getTag().toString());

                                RelativeLayout.LayoutParams params;
                                params = (RelativeLayout.LayoutParams) link.getLayoutParams();

                                // The link's BELOW rule gives the ID of the label it sits under,
                                // and that label's text finishes the paper name. For example,
                                // stored name "B Maths" and label "Set 2" give "B Maths Set 2".
                                int id = params.getRules()[RelativeLayout.BELOW];
                                TextView paperYear;
                                paperYear = (TextView) findViewById(id);

                                intent.putExtra(NAME_OF_PAPER, SubjectChooser.getFileNameBoardAndSubject() +
                                        " " + paperYear.getText());
                                // TYPE_OF_PAPER carries the link's own text, such as "Question
                                // Paper" or "Mark Scheme".
                                intent.putExtra(TYPE_OF_PAPER, link.getText());
                                if (finalLinkPartner != null) {
                                    // Sends the paired document's URL along, so the next screen
                                    // has both documents of a pair.
                                    intent.putExtra(PARTNER_LINK, finalLinkPartner.getTag().toString());
                                }

                                startActivity(intent);
                            }
                        }
                    });

                    if (link.getTag() != null){

                        // Only links with a URL tag get the press highlight.
                        link.setOnTouchListener(new View.OnTouchListener() {
                            // Read once, when the listener is built, so a release puts back the
                            // colour the layout gave.
                            int originalColor = link.getTextColors().getDefaultColor();


                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        link.setTextColor(Color.RED);
                                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                        link.setTextColor(originalColor);
                                    } else if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                                        link.setTextColor(originalColor);
                                    }
                                // Returning false leaves the event unconsumed, so the click
                                // listener still fires after ACTION_UP.
                                return false;
                            }
                        });

                    }

                }
            }

            setUpAd(scrollView);
        }

    }


    /**
     * Loads the banner and keeps the list clear of the ad's space. When an ad fails or closes, the
     * ScrollView's ABOVE rule is cleared so the list can use that space. When an ad loads, the
     * saved rule is restored.
     */
    private void setUpAd(final ScrollView scrollView) {
        AdView adView = (AdView) findViewById(R.id.adView);

        // Registered test devices receive test ads; tagForChildDirectedTreatment(true) marks the
        // request as child-directed.
        AdRequest request = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("ABA46606EB11206625131B6709238932")
                .addTestDevice("5197BD993C794CC41F4942C2C6E731C1")
                .addTestDevice("6B8ADA7044F2D0C366C7A98E468C5B4F")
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
                // A closed ad is handled the same way as a failed one.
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

}
