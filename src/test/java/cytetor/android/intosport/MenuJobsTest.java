/*
 * Tests the side menu's About, Share the App, App Tour and settings entries, then push
 * registration, the install-referrer broadcast and screen tracking. fromSideMenu signs in,
 * launches home, opens the drawer and taps an option, and keeps the activity in the home field.
 * comeBackAndLaunchAgain checks that options which start another activity leave the home screen,
 * and the next launch, on the categories. Server-side results come from the test server through
 * http and server.getDevices.
 */
package cytetor.android.intosport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import cytetor.android.intosport.activities.AppTourActivity;
import cytetor.android.intosport.activities.HomeActivity;
import cytetor.android.intosport.activities.LogInMenuActivity;
import cytetor.android.intosport.activities.SettingsActivity;
import cytetor.android.intosport.fragments.AboutFragment;
import cytetor.android.intosport.fragments.WebViewFragment;
import cytetor.android.intosport.helpers.ConnectionManager;
import cytetor.android.intosport.helpers.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** About, share, tour and settings from the side menu; push, the install referrer, tracking. */
public class MenuJobsTest extends AppTestCase {
    HomeActivity home;

    private void fromSideMenu(String option) throws Exception {
        signIn();
        home = launchHome();
        HomeTest.openSideMenu(home);
        click(home, option);
    }

    /** Back on the home screen, and at the next launch, the screen shown before shows again. */
    private void comeBackAndLaunchAgain() {
        // Runs the home activity through pause to resume, as when coming back from the started
        // activity.
        shownHome.pause().stop().restart().start().resume();
        idle();
        assertEquals("CATEGORIES", HomeTest.title(home));
        // A new launch also shows categories, so the option never became the stored current
        // screen.
        assertEquals("CATEGORIES", HomeTest.title(launchHome()));
    }

    private static String loadedUrl(android.support.v4.app.Fragment page) {
        // The fragment's root view is cast straight to WebView, so it must be one.
        return shadowOf((WebView) page.getView()).getLastLoadedUrl();
    }

    @Test
    public void aboutShowsItsPagesAsTabs() throws Exception {
        fromSideMenu("About");
        AboutFragment about = (AboutFragment) HomeTest.shown(home);
        assertEquals("ABOUT", HomeTest.title(home));
        // The first child fragment is the first tab.
        WebViewFragment first = (WebViewFragment) about.getChildFragmentManager().getFragments().get(0);
        assertEquals(BASE + "/pages/about-us", loadedUrl(first));
        // The loaded address is also fetched over HTTP, to check that it serves the About Us page.
        assertTrue(http("GET", "/pages/about-us", null).contains("<title>About Us</title>"));

        // A failed load shows the no-connection view once, also when the reload at the next start
        // fails again, and a new load takes it away.
        WebView web = (WebView) first.getView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The load error is fed straight to the WebView's client.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", BASE + "/pages/about-us");
        shownHome.pause().stop().restart().start().resume();
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", BASE + "/pages/about-us");
        // Two failed loads, one at the restart's reload, still add only one child view for the
        // no-connection message.
        assertEquals(1, web.getChildCount());
        shownHome.pause().stop().restart().start().resume();
        // The reload at the next start has no error reported, and it removes the view.
        assertEquals(0, web.getChildCount());

        click(home, "Privacy");
        List<String> urls = new ArrayList<>();
        for (android.support.v4.app.Fragment page : about.getChildFragmentManager().getFragments()) {
            // Null entries in the support fragment list are skipped.
            if (page != null) urls.add(loadedUrl(page));
        }
        assertTrue(urls.contains(BASE + "/pages/privacy"));
    }

    @Test
    public void shareTheAppOffersTheShareSheet() throws Exception {
        fromSideMenu("Share the App");
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text opens with the fixed invitation sentence.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I just found this great Intosport app"));
        comeBackAndLaunchAgain();
    }

    @Test
    public void theAppTourFromTheMenuJustEnds() throws Exception {
        fromSideMenu("App Tour");
        Intent tour = nextStarted();
        assertEquals(AppTourActivity.class.getName(), tour.getComponent().getClassName());
        AppTourActivity shown = Robolectric.buildActivity(AppTourActivity.class, tour).setup().get();
        // A tour started from the menu finishes and starts nothing, unlike the first-launch tour,
        // which leads to the sign-in menu.
        click(shown, "Get Started");
        assertTrue(shown.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        comeBackAndLaunchAgain();
    }

    @Test
    public void settingsShowTheVersionKeepThe3GChoiceAndLogOut() throws Exception {
        fromSideMenu("Ann Lee");
        Intent opened = nextStarted();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        assertEquals("Version 1", ((TextView) settings.findViewById(R.id.app_version_label)).getText().toString());
        CheckBox allow3G = (CheckBox) settings.findViewById(R.id.checkbox_download_3G);
        assertFalse(allow3G.isChecked());
        allow3G.performClick();
        // The checkbox writes the choice through to ConnectionManager at once.
        assertTrue(new ConnectionManager(app).getAllow3G());

        click(settings, "Log Out");
        assertTrue(settings.isFinishing());
        // Settings' result code is handed to home by hand; home must then leave the user signed
        // out, start the sign-in menu and finish.
        shadowOf(home).receiveResult(opened, shadowOf(settings).getResultCode(), null);
        assertFalse(new UserManager(app).isLoggedIn());
        assertEquals(LogInMenuActivity.class.getName(), nextStartedClass());
        assertTrue(home.isFinishing());
    }

    @Test
    public void theDeviceRegistersForPushOncePerVersion() throws Exception {
        // A fixed ANDROID_ID lets the test check the device id that the server receives.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        signIn();
        launchHome();
        // waitFor polls, so the registration can finish off the main thread.
        waitFor("the device on the server", () -> !server.getDevices(email).isEmpty());
        JSONObject device = server.getDevices(email).get(0);
        assertEquals("a1b2c3d4", device.getString("device_id"));
        assertEquals("Android", device.getString("os"));
        SharedPreferences prefs = app.getSharedPreferences(HomeActivity.class.getSimpleName(), 0);
        waitFor("the stored registration", () -> device.getString("token").equals(prefs.getString("registration_id", null)));
        // Registration also stores the app version alongside the token.
        assertEquals(HomeActivity.getAppVersion(app), prefs.getInt("appVersion", 0));

        launchHome();
        // Gives any background work of the second launch time to run before the token is checked
        // again.
        Thread.sleep(300);
        idle();
        // The second launch, on the same version, leaves the stored token as the server has it.
        assertEquals(device.getString("token"), prefs.getString("registration_id", null));
    }

    @Test
    public void anInstallReferrerOpensTheAppWithItsParameters() {
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=friend&utm_campaign=spring%20offer"));
        idle();
        Intent opened = nextStarted();
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("friend", opened.getStringExtra("utm_source"));
        // The referrer's values come out URL-decoded, so %20 becomes a space.
        assertEquals("spring offer", opened.getStringExtra("utm_campaign"));
    }

    @Test
    public void screensAreTracked() throws Exception {
        fromSideMenu("My Area");
        click(home, "My Downloads");
        List<String> screens = new ArrayList<>();
        // In the analytics hits, "&cd" holds the screen name.
        for (Map<String, String> hit : app.getTracker().getHits()) screens.add(hit.get("&cd"));
        // The message lists all tracked screens if a check fails; opening My Area tracks its
        // favourites tab.
        assertTrue(screens.toString(), screens.contains("My Favourites Screen"));
        assertTrue(screens.toString(), screens.contains("Downloads Screen"));
    }
}
