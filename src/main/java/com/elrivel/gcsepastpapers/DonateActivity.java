/*
 * Starts an in-app billing purchase for a donation amount passed in the launching intent, then
 * consumes the bought item so that the same amount can be bought again. onCreate builds an
 * IabHelper from the license key resource and starts its setup. It then maps the "moneyDonating"
 * extra to one of five product ids and launches the purchase flow with RC_REQUEST. The billing
 * screen's result comes back through onActivityResult, which hands it to the helper. The purchase
 * listener, on success, starts a consume whose listener shows a toast. All of these steps share
 * the iabHelper field, and each callback returns early if it is null.
 */
package com.elrivel.gcsepastpapers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.elrivel.gcsepastpapers.util.IabHelper;
import com.elrivel.gcsepastpapers.util.IabResult;
import com.elrivel.gcsepastpapers.util.Purchase;

public class DonateActivity extends AppCompatActivity {

    IabHelper iabHelper; //Class declared in package
    /**
     * Product ids for the five donation amounts; a finished purchase is only consumed when its SKU
     * equals one of them.
     */
    private static final String one_pound_donation = "1_pound_donation";
    private static final String two_pound_donation = "2_pound_donation";
    private static final String three_pound_donation = "3_pound_donation";
    private static final String four_pound_donation = "4_pound_donation";
    private static final String five_pound_donation = "5_pound_donation";

    private int RC_REQUEST = 214234234; //make it that this number has not been used in any other activity in that app

    private String payload=""; // USED TO VERIFY IF SAME USER REQUESTED PURCHASE


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Holds the "moneyDonating" extra, which is read only after both billing listeners have
        // been built.
        String moneyToDonate;
        super.onCreate(savedInstanceState);

        String base64EncodedPublicKey = getString(R.string.license_key);

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d("TAG", "Creating IAB helper.");
        // The field is assigned before either listener below is created, since both listeners read
        // iabHelper when they run.
        iabHelper = new IabHelper(this, base64EncodedPublicKey); //Chechking each transaction

        //Enable debug logging
        iabHelper.enableDebugLogging(false);

        //Start setup
        Log.d("TAG", "Starting setup.");
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess() && iabHelper != null) {

                }
            }
        });

        // Built before the amount is known, so the same listener serves whichever product is
        // launched. A failed result shows the error as a toast and stops. A successful result
        // whose SKU is not one of the five donation ids is neither consumed nor reported.
        IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase){
                // If we were disposed of in the meantime, quit.
                Log.d("TAG", "Purchase finished: " + result + ", purchase: "
                        + purchase);

                if (iabHelper == null) { return;}
                if (result.isFailure()) {
                    Toast.makeText(DonateActivity.this.getApplicationContext(), "Error" + result, Toast.LENGTH_SHORT).show();
                    return;
                }

                Log.d("TAG", "Purchase successful.");
                if (purchase.getSku().equals(one_pound_donation) ||
                   purchase.getSku().equals(two_pound_donation) ||
                   purchase.getSku().equals(three_pound_donation) ||
                   purchase.getSku().equals(four_pound_donation) ||
                   purchase.getSku().equals(five_pound_donation)
                        )
                {
                    // Consume the item and make the user item unpurchaced so
                    // that purchace can be repeated
                    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            Log.d("TAG", "Consumption Finsished:" + purchase + ", result: " + result);
                            if (iabHelper == null) return;
                            if (result.isSuccess()) {
                                Log.d("TAG", "Consumption successful. Provisioning.");
                                // A successful consume only shows a thank-you toast; this activity
                                // writes no preference.
                                Toast.makeText(getBaseContext(), "Thank You", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(getBaseContext(), "Error: " + result, Toast.LENGTH_SHORT).show();
                            }

                            Log.d("TAG", "End consumption flow.");

                        }
                    };
                    iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            }
        };

        // The amount arrives as a display string from the launching intent, for example "£3".
        Intent intent = getIntent();
        moneyToDonate=intent.getStringExtra("moneyDonating");

        int donationIndex;

        // The string is first turned into an index from 0 to 4. For example "£2" gives 1, which
        // launches two_pound_donation in the switch below. Any other string gives -1, which
        // matches no case there, so no purchase flow starts and the activity stays open.
        switch (moneyToDonate) {
            case "£1":
                donationIndex = 0;
                break;
            case "£2":
                donationIndex = 1;
                break;
            case "£3":
                donationIndex = 2;
                break;
            case "£4":
                donationIndex = 3;
                break;
            case "£5":
                donationIndex = 4;
                break;
            default:
                donationIndex = -1;
        }

        switch (donationIndex) {
            case 0:
                iabHelper.launchPurchaseFlow(this, one_pound_donation, RC_REQUEST,
                        iabPurchaseFinishedListener, payload);
                break;
            case 1:
                iabHelper.launchPurchaseFlow(this, two_pound_donation, RC_REQUEST,
                        iabPurchaseFinishedListener, payload);
                break;
            case 2:
                iabHelper.launchPurchaseFlow(this, three_pound_donation, RC_REQUEST,
                        iabPurchaseFinishedListener, payload);
                break;
            case 3:
                iabHelper.launchPurchaseFlow(this, four_pound_donation, RC_REQUEST,
                        iabPurchaseFinishedListener, payload);
                break;
            case 4:
                iabHelper.launchPurchaseFlow(this, five_pound_donation, RC_REQUEST,
                        iabPurchaseFinishedListener, payload);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAG", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // With no helper there is nothing to hand the result to, so it is dropped without calling
        // super.
        if (iabHelper == null)
        {
            return;
        }

        //Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            //Not handled, so handle it ourselves (if you add more IAB stuff, your should replace this with your own handling)
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("TAG", "onActivityResult handled by IABUtil.");
        }
    }
}
