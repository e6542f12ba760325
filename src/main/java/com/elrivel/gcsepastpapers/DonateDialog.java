/*
 * Shows a donation prompt with five amounts and, when Donate is pressed, buys and then consumes
 * the matching in-app product, marking the user as a donor on success. onCreateDialog sets up the
 * IabHelper first. It then builds an AlertDialog whose single-choice list updates moneyToDonate
 * and whose Donate button passes that value to commenceDonation. The purchase flow is launched on
 * the host activity, so its result reaches that activity first. BoardChooser, which shows this
 * dialog, forwards the result to this fragment's onActivityResult, which hands it to the helper. A
 * successful consume writes the "hasDonated" flag that BoardChooser reads before prompting again.
 */
package com.elrivel.gcsepastpapers;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.Toast;

import com.elrivel.gcsepastpapers.util.IabHelper;
import com.elrivel.gcsepastpapers.util.IabResult;
import com.elrivel.gcsepastpapers.util.Purchase;

public class DonateDialog extends DialogFragment {

    IabHelper iabHelper; //Class declared in package
    private static final String one_pound_donation = "1_pound_donation";
    private static final String two_pound_donation = "2_pound_donation";
    private static final String three_pound_donation = "3_pound_donation";
    private static final String four_pound_donation = "4_pound_donation";
    private static final String five_pound_donation = "5_pound_donation";

    private int RC_REQUEST = 214234234; //make it that this number has not been used in any other activity in that app
    /**
     * Starts at "£1" to match the list's initially checked item 0, so pressing Donate without
     * touching the list buys the one-pound item.
     */
    private String moneyToDonate = "£1"; // Used to indicate which item has been selected

    private String payload = ""; // USED TO VERIFY IF SAME USER REQUESTED PURCHASE

    public Dialog dialog;
    public Button donateButton;
    public Button maybeLaterButton;

    /**
     * Application context kept from onCreateDialog; the purchase-failure toast uses it instead of
     * calling getActivity() inside the callback.
     */
    private Context context;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is created here, before the dialog is built, so it already exists by the time
        // Donate can be pressed.
        context = getActivity().getApplicationContext();
        setUpIabHelper();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Each item's position plus one gives its amount, which the list listener below relies on.
        final CharSequence[] donationChoices = {"£1", "£2", "£3", "£4", "£5"};

        return new AlertDialog.Builder(getActivity())
                .setPositiveButton("Donate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Passes the field as it stands when Donate is pressed, which is the last
                        // item the user checked.
                        commenceDonation(moneyToDonate);
                    }
                })
                .setNegativeButton("Maybe Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Close the dialog
                        dismiss();
                    }
                })
                .setSingleChoiceItems(donationChoices, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int chosenButton)
                    {
                        // For example, choosing the third item gives chosenButton 2 and the string
                        // "£3", which commenceDonation maps to three_pound_donation.
                        moneyToDonate = ("£" + (chosenButton + 1));
                    }
                })
                .setView(inflater.inflate(R.layout.donate_dialog, null))
                .create();
    }

    /**
     * Builds the purchase listener and then launches the flow for the product that matches the
     * amount string; a string outside "£1" to "£5" matches no case, so nothing is launched.
     */
    private void commenceDonation(String moneyToDonate)
    {
        // A failed purchase shows and logs the error, then stops. A success whose SKU is one of
        // the five donation ids is consumed, and any other SKU is left untouched.
        IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase){
                // If we were disposed of in the meantime, quit.
                Log.d("TAG", "Purchase finished: " + result + ", purchase: "
                        + purchase);

                if (iabHelper == null)
                { return;
                }
                if (result.isFailure())
                {
                    Toast.makeText(context, "Error" + result, Toast.LENGTH_SHORT).show();
                    Log.d("TAG", "Error: " + result);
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
                            if (iabHelper == null)
                            {
                                return;
                            }

                            if (result.isSuccess()) {
                                Log.d("TAG", "Consumption successful. Provisioning.");
                                Toast.makeText(getActivity().getApplicationContext(), "Thank You", Toast.LENGTH_SHORT).show();
                                // Same preference file and key that BoardChooser checks, so a
                                // successful donation stops its periodic prompt from appearing.
                                SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                settings.edit().putBoolean("hasDonated", true).commit();
                            }
                            else {
                                Toast.makeText(getActivity().getApplicationContext(), "Error: " + result, Toast.LENGTH_SHORT).show();
                            }
                            Log.d("TAG", "End consumption flow.");
                        }
                    };
                    iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            }
        };

        switch (moneyToDonate) {
            case "£1":
                iabHelper.launchPurchaseFlow(getActivity(), one_pound_donation, RC_REQUEST,
                        iabPurchaseFinishedListener, payload);
                break;
            case "£2":
                iabHelper.launchPurchaseFlow(getActivity(), two_pound_donation, RC_REQUEST,
                        iabPurchaseFinishedListener, payload);
                break;
            case "£3":
                iabHelper.launchPurchaseFlow(getActivity(), three_pound_donation, RC_REQUEST,
                        iabPurchaseFinishedListener, payload);
                break;
            case "£4":
                iabHelper.launchPurchaseFlow(getActivity(), four_pound_donation, RC_REQUEST,
                        iabPurchaseFinishedListener, payload);
                break;
            case "£5":
                iabHelper.launchPurchaseFlow(getActivity(), five_pound_donation, RC_REQUEST,
                        iabPurchaseFinishedListener, payload);
                break;
        }
    }

    /**
     * Creates the helper from the license key resource and starts its setup; the setup listener
     * only logs. It is called from onCreateDialog, and every later billing call in this fragment
     * uses the iabHelper it assigns.
     */
    public void setUpIabHelper() {
        String base64EncodedPublicKey = getString(R.string.license_key);

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d("TAG", "Creating IAB helper.");
        iabHelper = new IabHelper(getActivity(), base64EncodedPublicKey); //Chechking each transaction

        //Enable debug logging
        iabHelper.enableDebugLogging(false);

        //Start setup
        Log.d("TAG", "Starting setup.");
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("TAG", "FinishedSetup");
                if (result.isSuccess() && iabHelper != null) {
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached when the host activity forwards its result; the helper decides whether that
        // result belongs to its purchase flow.
        Log.i("TAG", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        //Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            //Not handled, so handle it ourselves (if you add more IAB stuff, your should replace this with your own handling)
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.i("TAG", "onActivityResult handled by IABUtil.");
        }
    }
}
