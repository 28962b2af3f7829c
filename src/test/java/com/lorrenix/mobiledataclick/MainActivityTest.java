/*
 * Robolectric tests drive MainActivity through its lifecycle. The field initializers build and set
 * up a fresh activity for every test, so startup work has already run before each test body. Tests
 * then tap the onoff view, feed in results or broadcasts, and read the started intents back off
 * the ShadowActivity stack, newest first. Some tests change global state, such as
 * Build.VERSION.SDK_INT or package resolution, and later steps in the same test depend on it.
 */
package com.lorrenix.mobiledataclick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own
     * controller, activity and shadow.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ShadowActivity shadow = shadowOf(activity);

    /**
     * Only the action and the home category are checked, so the intent's flags and component don't
     * matter.
     */
    static void assertHome(Intent intent) {
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void launchShowsLayoutWithOnoff() {
        assertEquals(R.id.onoff, activity.onoff.getId());
        assertTrue(activity.onoff.isShown());
    }

    @Test
    public void tapOnApi29UpGoesHomeThenOpensConnectivityPanel() {
        activity.onoff.performClick();
        // The panel must be started for a result with request code 555, the same code that
        // panelResultFinishesAndGoesHomeOnlyFor555 expects to finish the activity.
        ShadowActivity.IntentForResult panel = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, panel.intent.getAction());
        assertEquals(555, panel.requestCode);
        // Most recent first: the panel, then home before it.
        assertEquals(panel.intent, shadow.getNextStartedActivity());
        assertHome(shadow.getNextStartedActivity());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void tapOnApi21To28GoesHomeThenDataUsageOrElseRoamingSettings() {
        // Forces the pre-29 branch. The activity was created earlier, so only the click path sees
        // the value 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        activity.onoff.performClick();
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"),
                shadow.getNextStartedActivity().getComponent());
        assertHome(shadow.getNextStartedActivity());
        assertNull(shadow.getNextStartedActivity());

        // Only home and roaming resolve: the data-usage component can't be started.
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), new ResolveInfo());
        packageManager.addResolveInfoForIntent(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS), new ResolveInfo());
        // With activity checking on, intents that have no resolve info can't be started. Starting
        // the data-usage component therefore fails, and the asserts below expect the roaming
        // settings fallback.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.onoff.performClick();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadow.getNextStartedActivity().getAction());
        assertHome(shadow.getNextStartedActivity());
    }

    @Test
    public void panelResultFinishesAndGoesHomeOnlyFor555() {
        // Any other request code is ignored: the activity doesn't finish and no intent is started.
        activity.onActivityResult(1, 0, null);
        assertFalse(activity.isFinishing());
        assertNull(shadow.getNextStartedActivity());

        activity.onActivityResult(555, 0, null);
        assertTrue(activity.isFinishing());
        assertHome(shadow.getNextStartedActivity());
    }

    @Test
    public void closeBroadcastFinishes() {
        activity.sendBroadcast(new Intent("OTHER"));
        // The broadcast is delivered on the main looper, so it has to be idled before isFinishing
        // reflects the receiver.
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.sendBroadcast(new Intent(MainActivity.ACTION_CLOSE));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartFinishes() {
        // Pausing and stopping alone must not finish the activity; only the restart that follows
        // does.
        controller.pause().stop();
        assertFalse(activity.isFinishing());
        controller.restart();
        assertTrue(activity.isFinishing());
    }

    static long posts(MainActivity a) {
        // getTaskCount counts every task ever submitted to the client's pool, including completed
        // ones, so it measures how many posts were made.
        return ((ThreadPoolExecutor) a.client_downloadcount.getThreadPool()).getTaskCount();
    }

    @Test
    public void firstLaunchPostsOnceAndReadsSuccessFromCounter() throws Exception {
        assertEquals(1, posts(activity));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("install_pref_vd", false));
        // Polls for up to 100 × 50 ms = 5 s. Each pass idles the main looper so the response
        // callback can run and update success.
        for (int i = 0; i < 100 && activity.success == 0; i++) {
            Thread.sleep(50);
            shadowOf(activity.getMainLooper()).idle();
        }
        assertEquals(1, activity.success);

        // The preference written by the first launch is still set, so a second launch is expected
        // to post nothing.
        assertEquals(0, posts(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
}
