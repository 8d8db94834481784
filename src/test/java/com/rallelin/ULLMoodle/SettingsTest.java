/*
 * Robolectric tests of the settings page of HomeScreen, the third pager page. Before each test the
 * user signs in, StoreStandIn is bound in place of the store's billing service, and the page is
 * shown and waited for. The tests then press buttons and read the latest toast, the intent started
 * or the noads preference. Purchase results are fed through HomeScreen.onActivityResult, which
 * passes them on to that page.
 */
package com.rallelin.ULLMoodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.android.vending.billing.StoreStandIn;
import com.quanovex.android.ULMoodle.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test object per test, so every test starts with a store that owns nothing.
     */
    private final StoreStandIn store = new StoreStandIn(context);
    private HomeScreen home;

    @Before
    public void openSettingsTab() throws Exception {
        TestBackend.start();
        // Any bindService for this component name gets the in-process store object as its binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        home = Robolectric.buildActivity(HomeScreen.class, TestBackend.signIn()).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        TestBackend.waitFor(() -> home.findViewById(R.id.support_button) != null);
        // Runs whatever setup left queued on the main looper, so the page is fully ready before
        // the first press.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the latest toast shown so far, which is an older one if this button shows none.
     */
    private String press(int button) {
        home.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean noAds() {
        // HomeScreen's own activity preferences, not the login preferences file.
        return home.getPreferences(Context.MODE_PRIVATE).getBoolean("noads", false);
    }

    private void assertStartsLoginScreen() {
        assertEquals(LoginScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeLoginForgetsTheCredentials() {
        press(R.id.change_login_button);
        assertFalse(context.getSharedPreferences(LoginScreen.PREFS_NAME, 0).contains("clid"));
        assertFalse(context.getSharedPreferences(LoginScreen.PREFS_NAME, 0).contains("password"));
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), login.getComponent().getClassName());
        // Only the clear-task bit is required, so other flags may come with it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void supportOpensAnEmailChooser() {
        press(R.id.support_button);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the email intent as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@app-support.example", email.getDataString());
        assertEquals("UL Moodle App Support", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void unpaidStoreFindsNothingAndAPurchaseCanBeCancelledOrMade() {
        assertEquals("No purchases found.", press(R.id.restore_purchases_button));
        // With nothing owned the store answers RESPONSE_CODE 0 and a BUY_INTENT, which the page
        // starts for a result with request code 1001.
        assertEquals("OK", press(R.id.remove_ads_button));
        assertEquals(1001, shadowOf(home).getLastIntentSenderRequest().requestCode);

        // A cancelled purchase must not turn ads off.
        shadowOf(home).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals("Purchase Cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(noAds());

        // RESULT_OK with RESPONSE_CODE 0 is a completed purchase: noads is saved and the login
        // screen is started again.
        shadowOf(home).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        assertTrue(noAds());
        assertStartsLoginScreen();
    }

    @Test
    public void boughtRemoveAdsIsRestoredOnce() {
        store.own(SettingFragment.REMOVE_ADS);
        // An owned item makes getBuyIntent answer RESPONSE_CODE 7, and the page then points the
        // user to Restore Purchases.
        assertEquals("Use Restore Purchases to remove ads.", press(R.id.remove_ads_button));
        // This time the owned list holds REMOVE_ADS, so the restore turns ads off; the toast is
        // not checked.
        press(R.id.restore_purchases_button);
        assertTrue(noAds());
        assertStartsLoginScreen();
        // Once noads is set, a second restore only reports it.
        assertEquals("Ads are already disabled", press(R.id.restore_purchases_button));
    }
}
