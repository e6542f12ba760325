package com.elrivel.gcsepastpapers;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Entry screen. Tapping an exam board stores that button's text and opens SubjectChooser. The
 * screen also counts its own launches for the donation prompt and shows a banner ad.
 */
public class BoardChooser extends AppCompatActivity{

    private int adRelativeLayoutID;
    private DialogFragment dialogFragment;

    public final static String PREFS_NAME = "MyPrefsFile";

    /**
     * Returns the MD5 of s as 32 lowercase hex characters, two per byte. Returns "" if MD5 is not
     * available. getBytes() uses the platform default charset.
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // 0xFF & turns the signed byte into 0..255, so a byte of -1 prints as "ff" and not as
            // a negative number.
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_chooser);
        // Runs on every onCreate, so a screen rotation also counts as one use.
        checkDonationStatus();

        //Calculate user id for advertising.
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Gives the same form as the addTestDevice strings in setUpAd: 32 uppercase hex
        // characters.
        String deviceId = md5(android_id).toUpperCase();
        Log.i("device id=",deviceId);

        //Buttons
        Button edexcelPaperButton=(Button) findViewById(R.id.open_edexcel_papers_button);
        final Button aqaPaperButton=(Button) findViewById(R.id.open_aqa_papers_button);
        final Button ciePaperButton=(Button) findViewById(R.id.open_cie_papers_button);
        final Button downloadedPaperButton=(Button) findViewById(R.id.open_downloadedpapers_button);

        //Selecting an exam board

        edexcelPaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 //To pass the name of the button clicked on the next activity
                    board_name = edexcelPaperButton.getText().toString();
                //Launch subject choosing activity when button is clicked
                    Intent intent=new Intent(getApplicationContext(),SubjectChooser.class);
                    startActivity(intent);
            }
        });

        //repeat for each button

        aqaPaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // board_name is static, and SubjectChooser reads it through getBoardName(). The
                // value is the visible button label, so renaming a button changes the value that
                // is passed on.
                board_name = aqaPaperButton.getText().toString();
                Intent intent=new Intent(getApplicationContext(),SubjectChooser.class);
                startActivity(intent);
            }
        });

        ciePaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                board_name = ciePaperButton.getText().toString();
                Intent intent=new Intent(getApplicationContext(),SubjectChooser.class);
                startActivity(intent);
            }
        });

        downloadedPaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(), DLPChooser.class);
                startActivity(intent);
            }
        });

        // The ad margin is adjusted on the ScrollView. It must be the direct parent of this
        // RelativeLayout, or the cast fails.
        RelativeLayout relativeLayout=(RelativeLayout) findViewById(R.id.board_chooser_relativelayout);
        ScrollView scrollView=(ScrollView) relativeLayout.getParent();
        setUpAd(scrollView);
    }


    /**
     * Shows DonateDialog every tenth time unless hasDonated is set. The count is read before it is
     * incremented, so a stored 0 never prompts. The prompt appears when the stored value is 10,
     * 20, 30…, which are the 11th, 21st and 31st launches.
     */
    private void checkDonationStatus()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        int noOfTimesUsedApp = settings.getInt("noOfTimesUsedApp", 0);
        boolean hasDonated = settings.getBoolean("hasDonated", false);
        //To check if implementation is working

        Log.d("TAG", "No. of times in this activity: " + noOfTimesUsedApp);

        if (noOfTimesUsedApp % 10 == 0 && noOfTimesUsedApp != 0 && hasDonated == false)
        {
            dialogFragment = new DonateDialog();

            dialogFragment.show(getFragmentManager(), "missiles");
        }

        // commit() writes synchronously, so the next launch reads the new count.
        settings.edit().putInt("noOfTimesUsedApp", noOfTimesUsedApp + 1).commit();
    }

    /**
     * Shared by all instances. It stays null until a board button is tapped. Being static, it does
     * not survive the process being recreated.
     */
    private static String board_name;
    public static String getBoardName(){
        return board_name;
    }

    //For Advertisement
    private void setUpAd(final ScrollView scrollView) {
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("ABA46606EB11206625131B6709238932")//Test phone
                .addTestDevice("51D328C35302517C2DCAF6222EB0CD71")//Test tablet
                .addTestDevice("6B2692239B9BAB8AE3B3FB15EC8E92F9")//Test phone
                .tagForChildDirectedTreatment(true)
                .build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                //remove the margin left for the advert
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                // The ABOVE rule holds the id of the view the ScrollView sits above, or 0 if there
                // is none. It is saved so onAdLoaded can restore it. Setting the rule to 0 removes
                // it, and the list grows into the ad's space.
                // Once the rule is gone, as after a first failure, the saved target stays.
                if (layoutParams.getRules()[RelativeLayout.ABOVE] != 0) {
                    adRelativeLayoutID = layoutParams.getRules()[RelativeLayout.ABOVE];
                }
                layoutParams.addRule(RelativeLayout.ABOVE, 0);
                scrollView.setLayoutParams(layoutParams);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                //if the adRelativeLayoutID is not zero, then it has been removed, so add it back in
                //but if it is zero, then it was never there to remove
                if (adRelativeLayoutID != 0) {
                    // Restores the rule only when one was saved. 0 means there was nothing to put
                    // back.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ABOVE, adRelativeLayoutID);
                    scrollView.setLayoutParams(layoutParams);
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                //remove the margin left for the advert
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                // Closing an ad also gives its space back to the list, until the next successful
                // load restores the margin.
                // Once the rule is gone, as after a first failure, the saved target stays.
                if (layoutParams.getRules()[RelativeLayout.ABOVE] != 0) {
                    adRelativeLayoutID = layoutParams.getRules()[RelativeLayout.ABOVE];
                }
                layoutParams.addRule(RelativeLayout.ABOVE, 0);
                scrollView.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        getSupportFragmentManager().findFragmentByTag("YourTag");
        // Forwards purchase results to the donate dialog, so its IabHelper can finish a purchase
        // it launched. dialogFragment is null when no prompt was shown in this instance.
        if (dialogFragment != null) {
            dialogFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
