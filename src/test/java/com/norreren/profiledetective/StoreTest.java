/*
 * Checks how the home screen and RemoveAds respond to what billing reports: nothing owned, an
 * owned subscription, an owned promo purchase, unsupported product types and a cancelled purchase.
 * store() seeds a private preferences file with string sets before the screen starts. The results
 * are read from system() prefs, where noAds holds "yes" or "-" and promoCode holds a count.
 */
package com.norreren.profiledetective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

public class StoreTest extends AppTest {

    /** The test's own call on the store's stand-in: what the account owns or cannot use. */
    static void store(String key, String... values) {
        // Set.of throws on duplicate or null values; the keys used are "unsupported", "owned.subs"
        // and "owned.inapp".
        context().getSharedPreferences("play_billing_standin", Context.MODE_PRIVATE).edit()
                .putStringSet(key, Set.of(values)).apply();
    }

    @Test
    public void unpaidAccountKeepsAdsAndPurchaseComesBackNotBought() throws Exception {
        Overview overview = Start.home();
        assertEquals("-", system().getString("noAds", null));
        assertFalse(system().contains("promoCode"));
        assertEquals(View.VISIBLE, overview.adView.getVisibility());

        shadowOf(overview).clickMenuItem(R.id.action_remove_ads);
        // MONOSPACE is captured before RemoveAds opens, so the assertNotSame shows that opening
        // the screen replaces that static font.
        Typeface monospace = Typeface.MONOSPACE;
        RemoveAds removeAds = Start.next(overview, RemoveAds.class);
        assertNotSame(monospace, Typeface.MONOSPACE);
        // Billing setup finishes asynchronously, and a purchase button clicked before it would not
        // reach the purchase intent.
        Start.waitFor(() -> removeAds.iabHelper.subscriptionsSupported());
        removeAds.monthlyButton.performClick();
        ShadowActivity.IntentForResult purchase = shadowOf(removeAds).getNextStartedActivityForResult();
        assertEquals(InAppBillingService.ACTION_PURCHASE, purchase.intent.getAction());
        assertEquals("new_monthly_subscription", purchase.intent.getStringExtra("sku"));

        // A cancelled result must produce a toast and leave noAds at "-".
        shadowOf(removeAds).receiveResult(purchase.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Purchase not completed.", ShadowToast.getTextOfLatestToast());
        assertEquals("-", system().getString("noAds", null));
    }

    @Test
    public void removeAdsSaysWhenSubscriptionsAreNotSupported() throws Exception {
        store("unsupported", "subs");
        Overview overview = Start.home();
        shadowOf(overview).clickMenuItem(R.id.action_remove_ads);
        RemoveAds removeAds = Start.next(overview, RemoveAds.class);
        shadowOf(Looper.getMainLooper()).idle();

        removeAds.threeMonthButton.performClick();
        // The expected text keeps the app's spelling exactly, because the assertion compares
        // strings.
        assertEquals("Subsciptions not supported on your device!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedSubscriptionTurnsAdsOff() throws Exception {
        store("owned.subs", "months3");
        Overview overview = Start.home();
        assertEquals("yes", system().getString("noAds", null));
        assertEquals(View.GONE, overview.adView.getVisibility());
    }

    @Test
    public void promoPurchaseCountsUpWhileBelowFourteenThenAdsComeBack() throws Exception {
        // An owned promo_code purchase removes ads and counts one per launch: 1, then 2.
        store("owned.inapp", "promo_code");
        Start.home();
        assertEquals("yes", system().getString("noAds", null));
        assertEquals(1, system().getInt("promoCode", 0));
        Start.home();
        assertEquals(2, system().getInt("promoCode", 0));

        // Worked example: from 13 the launch gives 14 and still "yes"; at 14 the next launch sets
        // "-" and leaves the count at 14.
        system().edit().putInt("promoCode", 13).apply();
        Start.home();
        assertEquals("yes", system().getString("noAds", null));
        assertEquals(14, system().getInt("promoCode", 0));
        Start.home();
        assertEquals("-", system().getString("noAds", null));
        assertEquals(14, system().getInt("promoCode", 0));
    }

    @Test
    public void failedSetupKeepsAdsAndStillOpensOverview() throws Exception {
        // With both product types unsupported, setup fails, and a stored "yes" is reset to "-"
        // while home still opens with its ad view visible.
        store("unsupported", "inapp", "subs");
        system().edit().putString("noAds", "yes").apply();
        Overview overview = Start.home();
        assertEquals("-", system().getString("noAds", null));
        assertEquals(View.VISIBLE, overview.adView.getVisibility());
    }
}
