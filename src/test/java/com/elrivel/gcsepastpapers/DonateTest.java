/*
 * Exercises the donation prompt that BoardChooser shows on launch under the fragment tag
 * "missiles". It is driven by the use count and the hasDonated flag in the app's preferences.
 * Billing goes through the IabHelper shown, which reports every purchase as unavailable with
 * response 3. PaidHelper overrides it to sell and consume, so the paid path can be followed
 * through to the stored flag. Each test writes the count first, then launches and inspects the
 * prompt or the toasts.
 */
package com.elrivel.gcsepastpapers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.elrivel.gcsepastpapers.util.IabHelper;
import com.elrivel.gcsepastpapers.util.IabResult;
import com.elrivel.gcsepastpapers.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DonateTest {

    /** A billing client that sells: set in the dialog by this test alone, never by the app. */
    static class PaidHelper extends IabHelper {
        final List<String> bought = new ArrayList<>();
        final List<Integer> results = new ArrayList<>();

        PaidHelper(Context context) {
            super(context, "");
        }

        @Override
        public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                       OnIabPurchaseFinishedListener listener, String extraData) {
            bought.add(sku);
            // Response 0 with a Purchase for the same SKU is the success case; the default helper
            // answers with a null purchase.
            listener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase(sku));
        }

        @Override
        public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
            // Consumption succeeds at once with the purchase unchanged.
            listener.onConsumeFinished(purchase, new IabResult(0, "OK"));
        }

        @Override
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            // Returning true reports the result as handled.
            results.add(requestCode);
            return true;
        }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(BoardChooser.PREFS_NAME, 0);
    }

    /** Launches BoardChooser with this stored count, and returns its donation prompt, or null. */
    static DonateDialog promptAt(int noOfTimesUsedApp) throws Exception {
        // commit() writes synchronously, so the launch on the next line reads the new count.
        prefs().edit().putInt("noOfTimesUsedApp", noOfTimesUsedApp).commit();
        BoardChooser activity = BoardChooserTest.launch();
        // The lookup returns null when the launch showed no prompt.
        return (DonateDialog) activity.getFragmentManager().findFragmentByTag("missiles");
    }

    /** Chooses the item'th amount and taps Donate. */
    static void donate(DonateDialog prompt, int item) {
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        // Selects the list row at that index, then presses the positive button.
        shadowOf(dialog.getListView()).performItemClick(item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePromptComesEveryTenthLaunchUntilADonation() throws Exception {
        // The prompt appears at counts 10 and 20, but not at 0 or 11, and never once hasDonated is
        // true.
        assertNull(promptAt(0));
        assertTrue(promptAt(10) != null);
        assertNull(promptAt(11));
        assertTrue(promptAt(20) != null);
        prefs().edit().putBoolean("hasDonated", true).commit();
        assertNull(promptAt(10));
    }

    @Test
    public void donatingTheChosenAmountFailsWithoutBillingAndMaybeLaterCloses() throws Exception {
        // Item 2 is the 3-pound amount. The failure reaches the toast with the billing message and
        // response code 3, and the flag stays false.
        donate(promptAt(10), 2);
        assertEquals("ErrorIabResult: Billing unavailable, 3_pound_donation not bought (response 3)",
                ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("hasDonated", false));

        AlertDialog dialog = (AlertDialog) promptAt(20).getDialog();
        // The negative button only closes the prompt.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPaidDonationIsConsumedAndStopsThePrompt() throws Exception {
        DonateDialog prompt = promptAt(10);
        PaidHelper paid = new PaidHelper(RuntimeEnvironment.getApplication());
        // The helper is swapped on the live dialog before Donate is pressed, so the purchase goes
        // to PaidHelper.
        prompt.iabHelper = paid;
        BoardChooser activity = (BoardChooser) prompt.getActivity();
        // Item 4 is the 5-pound amount. A successful buy shows "Thank You" and stores hasDonated.
        donate(prompt, 4);

        assertEquals("5_pound_donation", paid.bought.get(0));
        assertEquals("Thank You", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("hasDonated", false));

        // BoardChooser hands the store's answer on to the dialog's helper.
        activity.onActivityResult(214234234, Activity.RESULT_OK, null);
        assertEquals(Integer.valueOf(214234234), paid.results.get(0));
    }

    @Test
    public void donateActivityBuysTheAmountItIsGiven() throws Exception {
        // The amount string "£4" becomes the SKU 4_pound_donation.
        Intent intent = new Intent().putExtra("moneyDonating", "£4");
        Robolectric.buildActivity(DonateActivity.class, intent).setup();
        assertEquals("ErrorIabResult: Billing unavailable, 4_pound_donation not bought (response 3)",
                ShadowToast.getTextOfLatestToast());
    }
}
