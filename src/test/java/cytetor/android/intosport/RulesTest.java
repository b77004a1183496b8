/*
 * Tests the app's helper classes directly under Robolectric, against the local ApiServer. It
 * covers page locks and purchase caching, how platform download states map to the app's status
 * codes, connectivity and orientation checks, playlist request bodies and their cache, link
 * routing to screens and web addresses, and catalogue loading. Each test makes its own helpers on
 * the shared application context and closes the DataManager instances it opens. Tests that read
 * catalogue or user data call signIn() first. The two tests that stop the ApiServer start it again
 * on ApiServer.PORT in a finally block, so later tests still reach it.
 */
package cytetor.android.intosport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import apiserver.ApiServer;

import cytetor.android.intosport.fragments.TilesFragment;
import cytetor.android.intosport.fragments.VideoWebViewFragment;
import cytetor.android.intosport.fragments.WebViewFragment;
import cytetor.android.intosport.helpers.APIManager;
import cytetor.android.intosport.helpers.ConnectionManager;
import cytetor.android.intosport.helpers.DataManager;
import cytetor.android.intosport.helpers.DeviceHelper;
import cytetor.android.intosport.helpers.DownloadToFile;
import cytetor.android.intosport.helpers.IntosportDownloadManager;
import cytetor.android.intosport.helpers.LinkManager;
import cytetor.android.intosport.helpers.NavigationNode;
import cytetor.android.intosport.helpers.PurchaseHelper;
import cytetor.android.intosport.helpers.UserManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules the jobs rest on: locks and purchases, downloads, playlists, links, the catalogue. */
public class RulesTest extends AppTestCase {

    @Test
    public void paidPagesStayLockedUntilBoughtOrGrantedBySignIn() throws Exception {
        // The lock checks read the loaded catalogue, so the user signs in before any DataManager
        // query.
        signIn();
        DataManager dataManager = new DataManager(app);
        assertTrue(dataManager.isPageLocked("hill-sprints"));
        assertFalse(dataManager.isPageLocked("warm-up-jog"));
        // The two lookups treat unknown pages in opposite ways: an unknown page name reads as
        // unlocked, while the unknown numeric id 999 reads as locked.
        assertFalse(dataManager.isPageLocked("no-such-page"));
        assertTrue(dataManager.isPageLocked(999));
        dataManager.close();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseHelper purchase = new PurchaseHelper(activity);
        // Idling lets the helper's setup finish; that setup is what writes the has_purchased key
        // checked two lines down.
        idle();
        assertFalse(purchase.hasPurchased());
        assertTrue(activity.getSharedPreferences("purchases", 0).contains("has_purchased"));
        // clearCache removes the key from the "purchases" preferences, so the next check has no
        // cached answer.
        purchase.clearCache();
        assertFalse(activity.getSharedPreferences("purchases", 0).contains("has_purchased"));

        // Access to all comes only from a sign-in that grants it, which the server never does.
        UserManager user = new UserManager(app);
        assertFalse(user.hasAccessAll());
        // Setting "spa" to "1" in the default preferences by hand is not read as access, so
        // hasAccessAll stays false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("spa", "1").commit();
        assertFalse(user.hasAccessAll());
        // Only the logIn call with its last argument true grants access. The purchase helper then
        // reports a purchase too, so access to all counts as bought.
        user.logIn(email, token, "Ann Lee", true);
        assertTrue(user.hasAccessAll());
        assertTrue(purchase.hasPurchased());
        purchase.onDestroy();
    }

    @Test
    public void downloadStatusFollowsThePlatform() throws Exception {
        IntosportDownloadManager downloader = new IntosportDownloadManager();
        downloader.attach(app);
        DataManager dataManager = new DataManager(app);
        DownloadManager downloads = (DownloadManager) app.getSystemService(DownloadManager.class);
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse(BASE + "/videos/a.mp4")));
        // Status is looked up by page id: page 7 is tied here to the platform's download id.
        dataManager.setDownloadID(7, id);
        // The shadow request lets the test set the platform status and byte counts directly.
        var request = shadowOf(shadowOf(downloads).getRequest(id));
        // Each pair is a platform status and the app code expected for it. Pending and paused give
        // 1, running gives 2, successful gives 3, and failed or any unknown value such as 99 gives
        // 4.
        int[][] statuses = {
            {DownloadManager.STATUS_PENDING, 1}, {DownloadManager.STATUS_PAUSED, 1}, {DownloadManager.STATUS_RUNNING, 2},
            {DownloadManager.STATUS_SUCCESSFUL, 3}, {DownloadManager.STATUS_FAILED, 4}, {99, 4},
        };
        for (int[] status : statuses) {
            request.setStatus(status[0]);
            assertEquals(status[1], downloader.getDownloadStatus(7));
        }
        // With no total size set yet, completion reads 0.
        assertEquals(0f, downloader.getDownloadCompletion(7), 0f);
        request.setTotalSize(1000);
        request.setBytesSoFar(750);
        // 750 of 1000 bytes gives 750 / 1000 = 0.75.
        assertEquals(0.75f, downloader.getDownloadCompletion(7), 0f);

        // A download the platform has forgotten is dropped; a saved file stays complete.
        downloads.remove(id);
        assertEquals(0, downloader.getDownloadStatus(7));
        // Dropping the forgotten download also clears its stored id for page 7.
        assertNull(dataManager.getDownloadID(7));
        dataManager.setDownloadLocation(7, Uri.parse("file:///movies/a.mp4"));
        // A saved local location alone gives status 3, with no platform download behind it.
        assertEquals(3, downloader.getDownloadStatus(7));
        downloader.deleteDownload(7);
        assertEquals(0, downloader.getDownloadStatus(7));
        downloader.detach();
        dataManager.close();

        // A file that could not be fetched is not left behind.
        File file = new File(app.getCacheDir(), "missing.mp4");
        // A one-element array lets the anonymous class set the flag that the waitFor lambda reads.
        boolean[] done = {false};
        new DownloadToFile() {
            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs whether or not the fetch succeeded, so the flag only marks
                // that the task ended.
                done[0] = true;
            }
        }.execute(BASE + "/no-such-file.mp4", file.getPath());
        waitFor("the download", () -> done[0]);
        // The target path must not exist after a failed fetch.
        assertFalse(file.exists());
    }

    @Test
    public void theConnectionAndOrientationAreReadAsTheyAre() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // No mobile network is available and Wi-Fi is present but disconnected.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        ConnectionManager connection = new ConnectionManager(app);
        connection.setAllow3G(true);
        // Allowing 3G does not help when the mobile network is absent and Wi-Fi is disconnected.
        assertFalse(connection.isAcceptableConnectionAvailable());

        // The qualifier must be set before the activity is built, because isLandscape reads the
        // configuration of the activity it is given.
        RuntimeEnvironment.setQualifiers("land");
        assertTrue(new DeviceHelper(Robolectric.buildActivity(Activity.class).setup().get()).isLandscape());
        RuntimeEnvironment.setQualifiers("port");
        assertFalse(new DeviceHelper(Robolectric.buildActivity(Activity.class).setup().get()).isLandscape());
    }

    @Test
    public void playlistRequestBodiesAndTheirCache() throws Exception {
        long[] ids = {1, 2};
        APIManager.CreateOrUpdatePlaylistRequest both = new APIManager.CreateOrUpdatePlaylistRequest("t", "Mine", ids);
        // Changing the caller's array after construction leaves the body at [1,2], so the request
        // keeps its own ids.
        ids[0] = 9;
        assertEquals("{\"authenticity_token\":\"t\",\"playlist\":{\"name\":\"Mine\",\"page_ids\":[1,2]}}",
                both.fill(new JSONObject()).toString());
        // A null name and null ids leave both keys out, so "playlist" is an empty object.
        assertEquals("{\"authenticity_token\":\"t\",\"playlist\":{}}",
                new APIManager.CreateOrUpdatePlaylistRequest("t", null, null).fill(new JSONObject()).toString());
        // The two-argument form writes only page_ids, here as an empty array, and no name key.
        assertEquals("{\"authenticity_token\":\"t\",\"playlist\":{\"page_ids\":[]}}",
                new APIManager.CreateOrUpdatePlaylistRequest("t", new long[0]).fill(new JSONObject()).toString());

        // Playlists come from the cache while it is fresh, even with the server gone.
        signIn();
        APIManager api = new APIManager(app);
        APIManager.GetPlaylistsResponse[] answer = new APIManager.GetPlaylistsResponse[1];
        // The callback stores the response, and waitFor polls until it is set.
        api.getPlaylistsAsync(response -> answer[0] = response);
        waitFor("the playlists", () -> answer[0] != null);
        assertEquals("Starter Week", answer[0].getOfficialPlaylistByID(1).getName());
        // Official and user playlists are looked up separately, so official id 1 is not found
        // among the user's playlists.
        assertNull(answer[0].getUserPlaylistByID(1));
        ApiServer.stop();
        try {
            answer[0] = null;
            // The assertion runs straight after this call with no wait, so a fresh cache answers
            // at once, before any network use.
            api.getPlaylistsAsync(response -> answer[0] = response);
            assertEquals(2, answer[0].getOfficialPlaylists().length);
        } finally {
            // The field is set again so later tests use the new server instance.
            server = ApiServer.start(ApiServer.PORT);
        }
    }

    @Test
    public void linksMapToScreensAndWebAddresses() throws Exception {
        signIn();
        LinkManager links = new LinkManager(app);
        // Child 4 of the root is the about section; its child 1 is the terms page.
        NavigationNode about = NavigationNode.getFrom(app, NavigationNode.ROOT_URI).getChild(4);
        Bundle terms = links.getFragment(about.getChild(1)).getArguments();
        assertTrue(links.getFragment(about.getChild(1)) instanceof WebViewFragment);
        assertEquals("intosport://custom-pages/pages/terms", terms.getString("link"));
        NavigationNode root = NavigationNode.getFrom(app, NavigationNode.ROOT_URI);
        // The root's first child is shown with large tiles.
        assertTrue(links.getFragment(root.getChild(0)).getArguments().getBoolean("use_large_tiles"));
        NavigationNode running = NavigationNode.getFrom(app, Uri.parse("navigation://categories/1/"));
        assertTrue(links.getFragment(running) instanceof TilesFragment);
        assertFalse(links.getFragment(running).getArguments().getBoolean("use_large_tiles"));
        // A category's child is a video page and gets the video web view fragment.
        assertTrue(links.getFragment(running.getChild(1)) instanceof VideoWebViewFragment);
        // Root child 5 maps to no fragment, so null comes back.
        assertNull(links.getFragment(root.getChild(5)));

        // The sign-in query: the URL-encoded email, then the token.
        String user = "?X-User-Email=" + Uri.encode(email) + "&X-User-Token=" + token;
        assertEquals(BASE + "/content/hill-sprints" + user + "&tablet=1",
                links.getWebURL("intosport://content-pages/hill-sprints?category=x", "tablet"));
        // show-video resolves id 2 to the hill-sprints page; with no device type given, "phone=1"
        // is added.
        assertEquals(BASE + "/content/hill-sprints" + user + "&phone=1", links.getWebURL("intosport://show-video/?id=2"));
        assertEquals(BASE + "/content/hill-sprints" + user + "&tablet=1", links.getWebURL("intosport://show-video/?id=2", "tablet"));
        // A non-numeric id gives no URL.
        assertNull(links.getWebURL("intosport://show-video/?id=two"));
        // custom-pages links become the server base plus the path, without user parameters.
        assertEquals(BASE + "/pages/terms", links.getWebURL("intosport://custom-pages/pages/terms"));
        // Category links have no web address and give null.
        assertNull(links.getWebURL("intosport://categories/1/"));

        // The number in the path is returned; a non-numeric segment such as "all" gives the
        // default -1.
        assertEquals(42, links.getPathID("intosport://categories/42/", -1));
        assertEquals(-1, links.getPathID("intosport://categories/all/", -1));
        // Only the first '=' splits name from value, so y's value keeps "b=c" whole.
        assertEquals("b=c", links.getParam("intosport://a/?x=1&y=b=c", "y"));
        assertNull(links.getParam("intosport://a/?x=1", "y"));
        // The trailing slash is dropped from the page name; addresses outside /content/ give null.
        assertEquals("hill-sprints", links.extractContentPageName(BASE + "/content/hill-sprints/"));
        assertNull(links.extractContentPageName(BASE + "/pages/terms"));
        assertEquals(LinkManager.TYPE_FRAGMENT, links.getLinkType("/pages/terms"));
        // A relative path is a fragment link, while the categories root gives type 0.
        assertEquals(0, links.getLinkType("intosport://categories/"));
    }

    @Test
    public void theCatalogueLoadsEachPageOnceUnderItsCategories() throws Exception {
        signIn();
        DataManager dataManager = new DataManager(app);
        Cursor pages = dataManager.findAllPages();
        // Seven pages, even though some pages appear under more than one category.
        assertEquals(7, pages.getCount());
        pages.close();
        // Category names are joined with ", ": hill-sprints is under both Running and Strength.
        assertEquals("Running, Strength", dataManager.getPageCategoryNames("hill-sprints"));
        // A content page node's title is its category name rather than the page name.
        assertEquals("Running", NavigationNode.getFrom(app, Uri.parse("navigation://content-pages/hill-sprints")).getPageTitle());
        assertEquals("/content/", new LinkManager(app).getContentBaseRelative());
        assertEquals("3 videos", NavigationNode.getFrom(app, NavigationNode.CategoryRoot.URI).getChild(0).getLinkSubtitle());

        // Favourites outlive a reload; a broken catalogue leaves no pages behind.
        dataManager.addFave("hip-opener");
        // The reload runs in the background, so the next line polls until the page is back and
        // still a favourite.
        NavigationNode.getFrom(app, NavigationNode.CategoryRoot.URI).reload(app);
        waitFor("the reload", () -> dataManager.getPageID("hip-opener") != -1 && dataManager.isFave("hip-opener"));
        Cursor faves = dataManager.findFaves();
        faves.moveToFirst();
        // These read the cursor's current row, the first favourite: it is paid and its main
        // category is 3.
        assertEquals("paid", dataManager.currentPageAccess(faves));
        assertEquals(3, dataManager.currentPageMainCategory(faves));
        faves.close();
        Cursor stretching = dataManager.findPagesForCategory(3);
        assertEquals(3, stretching.getCount());
        stretching.close();
        assertNull(dataManager.findCategoryNameForPage(999));
        // Removing a favourite takes the category id as well as the page name.
        dataManager.removeFave(3, "hip-opener");
        assertFalse(dataManager.isFave("hip-opener"));

        // Page counts follow the server's category ids.
        JSONObject renumbered = new JSONObject(userHttp("GET", "/api/data.json", null));
        // The first three categories get ids 10, 11 and 12. The first one still counts 3 pages, so
        // counts follow the ids in the loaded data, not fixed ids.
        for (int i = 0; i < 3; i++) renumbered.getJSONArray("categories").getJSONObject(i).put("id", 10 + i);
        dataManager.loadData(renumbered);
        Cursor categories = dataManager.findCategories();
        categories.moveToFirst();
        assertEquals(3, dataManager.currentCategoryPageCount(categories));
        categories.close();
        JSONObject broken = new JSONObject(userHttp("GET", "/api/data.json", null));
        // The first page of the first category loses its required title.
        broken.getJSONArray("categories").getJSONObject(0).getJSONArray("pages").getJSONObject(0).remove("title");
        try {
            dataManager.loadData(broken);
            // This line is reached only if loadData returns normally, and reaching it fails the
            // test.
            throw new AssertionError("a page without a title was loaded");
        } catch (JSONException expected) {
            // warm-up-jog's id is -1 after the failed load.
            assertEquals(-1, dataManager.getPageID("warm-up-jog"));
        }
        dataManager.close();
    }
}
