/*
 * Base for Robolectric tests that run the app against a local web API server. Before each test,
 * startHost clears static state that libraries keep between tests, starts the server, binds a
 * billing service for the billing bind intent and uses up one platform download id. Tests then
 * call signIn to register a fresh user and wait for the catalogue, launchHome to take the home
 * activity through setup, and the helpers to find and click views by their text, send HTTP
 * requests, run the main looper and read started activities.
 */
package cytetor.android.intosport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.facebook.Session;

import cytetor.android.intosport.activities.HomeActivity;
import cytetor.android.intosport.helpers.DataManager;
import cytetor.android.intosport.helpers.NavigationNode;
import cytetor.android.intosport.helpers.UserManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the web API stand-in and binds the billing stand-in, as the host does on a phone, and
 * gives the tests a signed-in user and ways to reach what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Every request goes to the server that startHost starts on this port.
     */
    static final String BASE = "http://localhost:" + ApiServer.PORT;
    /**
     * Counts sign-ins over the whole test run; being static, it is not reset between tests.
     */
    private static int users = 0;

    protected ApiServer server;
    protected IntosportApplication app;
    protected String email, token;

    @Before
    public void startHost() throws Exception {
        // Each test is a fresh start of the app, so what the libraries and stand-ins keep in
        // static fields starts afresh too.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // The session library's active session and its callback list are also cleared, so no
        // session from an earlier test carries over.
        clearStatic(Session.class, "active");
        ((List<?>) field(Session.class, "callbacks").get(null)).clear();

        // A new server is started for each test.
        server = ApiServer.start(ApiServer.PORT);
        app = (IntosportApplication) RuntimeEnvironment.getApplication();
        // Each test starts with the unpaid billing service bound; bindBilling is protected so a
        // subclass can bind another.
        bindBilling(new UnpaidBillingService());
        // On a phone the platform's download ids start at 1.
        DownloadManager downloads = (DownloadManager) app.getSystemService(DownloadManager.class);
        // Enqueuing one request and removing it at once spends that id before the app makes any
        // download.
        downloads.remove(downloads.enqueue(new DownloadManager.Request(android.net.Uri.parse(BASE + "/"))));
    }

    /**
     * getDeclaredField throws if the library has no field of that name, which fails the test setup
     * rather than leaving state uncleared.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        // A null target sets the static field.
        field(owner, name).set(null, null);
    }

    protected void bindBilling(IInAppBillingService.Stub billing) {
        // Robolectric answers bindService for an intent equal to this one with the given binder,
        // as if the billing service were installed.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", billing.getClass().getName()), billing);
    }

    /** Registers a user on the server, signs the app in as that user and loads the catalogue. */
    protected void signIn() throws Exception {
        // The counter plus the nanosecond clock keeps each address unique, even against a server
        // that still holds users from earlier runs.
        email = "user+" + (++users) + "-" + System.nanoTime() + "@example.com";
        JSONObject user = new JSONObject().put("email", email).put("password", "password1")
                .put("password_confirmation", "password1").put("first_name", "Ann").put("last_name", "Lee");
        // Registration needs the CSRF token from the sign-in page; the answer's data.auth_token is
        // the token that userHttp sends.
        JSONObject answer = new JSONObject(http("POST", "/api/users.json", new JSONObject().put("authenticity_token", csrf()).put("user", user)));
        token = answer.getJSONObject("data").getString("auth_token");
        new UserManager(app).logIn(email, token, "Ann Lee", false);
        // Reloading the category root fetches the catalogue in the background; signIn returns only
        // once getPageID stops giving -1 for warm-up-jog.
        NavigationNode.getFrom(app, NavigationNode.CategoryRoot.URI).reload(app);
        waitFor("the catalogue", () -> pageID("warm-up-jog") != -1);
    }

    protected long pageID(String path) {
        DataManager dataManager = new DataManager(app);
        try {
            return dataManager.getPageID(path);
        } finally {
            dataManager.close();
        }
    }

    /** The home screen that launchHome started last, to take it through its lifecycle. */
    protected ActivityController<HomeActivity> shownHome;

    protected HomeActivity launchHome() {
        // setup takes the activity through create, start, post-create, resume and visible; idle
        // then runs what those steps posted.
        shownHome = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return shownHome.get();
    }

    protected static String csrf() throws Exception {
        // The leading greedy pattern makes this keep the last meta content value on the page; with
        // no match, replaceAll returns the whole page unchanged.
        return http("GET", "/api/users/sign_in", null).replaceAll("(?s).*meta content=\"([^\"]+)\".*", "$1");
    }

    /** A request to the server as the signed-in user; the answer's body, whatever the status. */
    protected String userHttp(String method, String path, JSONObject body) throws Exception {
        return httpAs(method, path, body, email, token);
    }

    protected static String http(String method, String path, JSONObject body) throws Exception {
        return httpAs(method, path, body, null, null);
    }

    /**
     * User headers are sent only when an email is given; the body, if any, is written as UTF-8
     * JSON.
     */
    private static String httpAs(String method, String path, JSONObject body, String email, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        if (email != null) {
            connection.setRequestProperty("X-User-Email", email);
            connection.setRequestProperty("X-User-Token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Statuses of 400 and above are read from the error stream, since getInputStream throws
        // for them, so error answers come back as text.
        boolean ok = connection.getResponseCode() < 400;
        return new String((ok ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    protected static void idle() {
        // Runs every task queued on the paused main looper; background threads are not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(String what, Condition condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds, idling the main looper before each check so
        // results posted from background work are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.holds()) return;
            // Checked after the condition, so the condition gets one last try past the deadline
            // before the assertion fails.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown views whose text is the given one, in layout order. */
    protected static List<View> withText(View root, String text) {
        List<View> found = new ArrayList<>();
        // isShown needs the view and every ancestor visible and attached, so hidden views with the
        // same text are skipped; contentEquals compares characters only, so spans do not matter.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            found.add(root);
        }
        // Depth-first with the parent before its children, which gives layout order.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(withText(((ViewGroup) root).getChildAt(i), text));
            }
        }
        return found;
    }

    protected static View find(Activity activity, String text) {
        List<View> found = withText(activity.getWindow().getDecorView(), text);
        // Fails the test when nothing shown has the text; otherwise gives the first match in
        // layout order.
        assertTrue("no view shows \"" + text + "\"", !found.isEmpty());
        return found.get(0);
    }

    /** Clicks the view that shows the text, or the row that holds it. */
    protected static void click(Activity activity, String text) {
        // The loop below climbs to the nearest ancestor with a click listener; at the top the
        // parent is no longer a View, and that top view is clicked even without one.
        View view = find(activity, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    protected Intent nextStarted() {
        // Each call takes the next intent from Robolectric's record of started activities, so
        // successive calls walk through them in order.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        return next;
    }

    protected String nextStartedClass() {
        return nextStarted().getComponent().getClassName();
    }
}
