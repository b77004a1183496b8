/*
 * Tests the video page shown in the home screen: its options menu, favourites, sharing, playlists,
 * downloads, purchases and in-page links. openVideo signs in, opens a category and video by
 * tapping their titles, and sends the WebView's page-finished callback by hand. tapLink calls the
 * client's URL override the way a tap on an intosport link would. openVideo sets the home and
 * page_url fields, and optionsMenu and the menu clicks read home, so each test opens a video
 * first. PaidBillingService is an in-app billing binder that the purchase test binds so the app
 * sees a store selling one item.
 */
package cytetor.android.intosport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.android.vending.billing.IInAppBillingService;
import com.yozio.android.Yozio;

import cytetor.android.intosport.activities.HomeActivity;
import cytetor.android.intosport.activities.VideoActivity;
import cytetor.android.intosport.fragments.VideoWebViewFragment;
import cytetor.android.intosport.helpers.DataManager;
import cytetor.android.intosport.helpers.LinkManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** The video page, its menu, playlists, download, purchase and links. */
public class VideoPageTest extends AppTestCase {
    /**
     * Set by openVideo; optionsMenu and menu clicks use it.
     */
    HomeActivity home;
    String page_url;

    private VideoWebViewFragment openVideo(String category, String video) throws Exception {
        signIn();
        home = launchHome();
        click(home, category);
        click(home, video);
        VideoWebViewFragment page = (VideoWebViewFragment) HomeTest.shown(home);
        WebView web = web(page);
        // The URL the fragment asked the WebView to load, kept for assertions and for the callback
        // below.
        page_url = shadowOf(web).getLastLoadedUrl();
        // The finished callback is sent by hand with that URL, as the view would send it after a
        // load.
        shadowOf(web).getWebViewClient().onPageFinished(web, page_url);
        idle();
        return page;
    }

    private static WebView web(VideoWebViewFragment page) {
        return (WebView) page.getView().findViewById(R.id.video_page_web_view);
    }

    /** A link in the page, as the user taps it. */
    private static void tapLink(VideoWebViewFragment page, String url) {
        WebView web = web(page);
        // True means the app handled the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        idle();
    }

    /** The options menu as the action bar builds and prepares it. */
    private Menu optionsMenu() {
        // A fresh menu on each call, created and then prepared, so item visibility reflects the
        // page's current state.
        Menu menu = new RoboMenu(home);
        home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        home.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    @Test
    public void theVideoPageLoadsSharesAndKeepsFavourites() throws Exception {
        VideoWebViewFragment page = openVideo("RUNNING", "Warm-up Jog");
        assertEquals(BASE + "/content/warm-up-jog?X-User-Email=" + Uri.encode(email) + "&X-User-Token=" + token + "&phone=1", page_url);
        // The server answers the same address with the page's HTML title.
        assertTrue(http("GET", page_url.substring(BASE.length()), null).contains("<title>Warm-up Jog</title>"));
        // A failed load shows the no-connection view until the reload at the next start.
        WebView web = web(page);
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", page_url);
        // The connection error adds one child view to the WebView.
        assertEquals(1, web.getChildCount());
        // A full stop and restart of the home activity reloads the page, which removes that view.
        shownHome.pause().stop().restart().start().resume();
        assertEquals(0, web.getChildCount());

        assertTrue(optionsMenu().findItem(R.id.action_fav).isVisible());
        assertFalse(optionsMenu().findItem(R.id.action_del_fav).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_fav);
        // Adding the favourite swaps the add item for the remove item; removing it swaps them
        // back.
        assertFalse(optionsMenu().findItem(R.id.action_fav).isVisible());
        assertTrue(optionsMenu().findItem(R.id.action_del_fav).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_del_fav);
        assertTrue(optionsMenu().findItem(R.id.action_fav).isVisible());

        shadowOf(home).clickMenuItem(R.id.action_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent, whose text names the app.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("in the Intosport app"));
    }

    @Test
    public void theVideoGoesIntoANewPlaylistAndAnExistingOne() throws Exception {
        VideoWebViewFragment page = openVideo("RUNNING", "Interval Run");
        // With no playlist to choose, OK adds the video nowhere.
        shadowOf(home).clickMenuItem(R.id.action_add_to_playlist);
        // No playlist exists yet, so OK adds the video nowhere.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, myPlaylists().length());

        shadowOf(home).clickMenuItem(R.id.action_new_playlist);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Mornings");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the new playlist", () -> myPlaylists().length() == 1);
        JSONObject mornings = myPlaylists().getJSONObject(0);
        assertEquals("Mornings", mornings.getString("name"));
        // The new playlist holds only this video, page id 3.
        assertEquals("[3]", mornings.getJSONArray("page_ids").toString());

        // Two back presses return from the video to the category list and then to the home root.
        home.onBackPressed();
        home.onBackPressed();
        idle();
        click(home, "STRENGTH");
        click(home, "Core Basics");
        shadowOf(home).clickMenuItem(R.id.action_add_to_playlist);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        Spinner playlists = (Spinner) shadowOf(choice).getView();
        // The spinner fills in the background, so the test waits until the one playlist is listed.
        waitFor("the playlists to choose from", () -> playlists.getCount() == 1);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the video in the playlist", () -> myPlaylists().getJSONObject(0).getJSONArray("page_ids").length() == 2);
        // The second video, id 4, is appended after the first.
        assertEquals("[3,4]", myPlaylists().getJSONObject(0).getJSONArray("page_ids").toString());
    }

    private JSONArray myPlaylists() throws Exception {
        // Reads the signed-in user's own playlists, the "my" array, from the server.
        return new JSONObject(userHttp("GET", "/api/playlists.json", null)).getJSONArray("my");
    }

    @Test
    public void aDownloadShowsItsProgressAndPlaysOnceComplete() throws Exception {
        VideoWebViewFragment page = openVideo("RUNNING", "Warm-up Jog");
        tapLink(page, "intosport://download-video");
        DataManager dataManager = new DataManager(app);
        // The download id is stored under the page's id.
        long download_id = dataManager.getDownloadID(page.page_id);
        dataManager.close();
        DownloadManager downloads = (DownloadManager) app.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(download_id));
        // The file comes from /videos/<page name>.mp4 on the server.
        assertEquals(BASE + "/videos/warm-up-jog.mp4", request.getUri().toString());

        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(1000);
        request.setBytesSoFar(400);
        // Advancing the main looper 300 ms lets the page's progress check run against the new byte
        // counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ProgressBar progress = (ProgressBar) page.getView().findViewById(R.id.download_progress);
        assertTrue(progress.isShown());
        // 400 of 1000 bytes shows as 40.
        assertEquals(40, progress.getProgress());

        // Tapping again while it downloads changes nothing; once complete, it plays.
        tapLink(page, "intosport://download-video");
        // A second tap while running starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request.setBytesSoFar(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(progress.isShown());
        tapLink(page, "intosport://download-video");
        Intent play = nextStarted();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the download's destination as its video_url.
        assertEquals(request.getDestination().toString(), play.getStringExtra("video_url"));
    }

    /** A store that sells the all-videos item and reports it bought once the purchase is made. */
    static class PaidBillingService extends IInAppBillingService.Stub {
        /**
         * Read by getPurchases, so a purchase shows up only once the test sets it.
         */
        boolean bought = false;

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle details = new Bundle();
            // Response code 0 is the billing API's success code.
            details.putInt("RESPONSE_CODE", 0);
            ArrayList<String> list = new ArrayList<>();
            // The single product; its "$4.99" price appears in the purchase button label.
            list.add("{\"productId\":\"all_videos\",\"price\":\"$4.99\",\"price_amount_micros\":4990000}");
            details.putStringArrayList("DETAILS_LIST", list);
            return details;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle buy = new Bundle();
            buy.putInt("RESPONSE_CODE", 0);
            // The purchase flow launches this pending intent, which the test then reads as the
            // last intent sender request.
            buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                    org.robolectric.RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return buy;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle owned = new Bundle();
            owned.putInt("RESPONSE_CODE", 0);
            ArrayList<String> skus = new ArrayList<>();
            if (bought) skus.add("all_videos");
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            // The data list copies the SKU list, so each owned item has one data entry.
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(skus));
            return owned;
        }
    }

    @Test
    public void anUnpaidStoreKeepsPaidPagesLocked() throws Exception {
        // No store is bound, so the paid page still shows its purchase button.
        VideoWebViewFragment page = openVideo("RUNNING", "Hill Sprints");
        assertTrue(page.getView().findViewById(R.id.purchase_button).isShown());
        tapLink(page, "intosport://download-video");
        AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Video Locked", shadowOf(locked).getTitle().toString());
        locked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // No intent sender request means OK on the lock dialog launched no purchase flow.
        assertNull(shadowOf(home).getLastIntentSenderRequest());
        assertTrue(page.getView().findViewById(R.id.purchase_button).isShown());
    }

    @Test
    public void aPurchaseRecordsItsReceiptAndUnlocksThePages() throws Exception {
        PaidBillingService store = new PaidBillingService();
        // The store is bound before the page opens, so the page sees it from the start.
        bindBilling(store);
        VideoWebViewFragment page = openVideo("RUNNING", "Hill Sprints");
        click(home, "Purchase All Videos for $4.99");
        // The purchase flow is started with request code 1001, which the result below must match.
        assertEquals(1001, shadowOf(home).getLastIntentSenderRequest().requestCode);

        // Set before the result arrives so a following purchases query reports the item as owned.
        store.bought = true;
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1234\",\"productId\":\"all_videos\"}");
        shadowOf(home).callOnActivityResult(1001, android.app.Activity.RESULT_OK, result);
        // The receipt posts in the background. Its identifier is the order id and its label is the
        // product id from the purchase data.
        waitFor("the receipt", () -> !server.getReceipts(email).isEmpty());
        JSONObject receipt = server.getReceipts(email).get(0);
        assertEquals("GPA.1234", receipt.getString("identifier"));
        assertEquals("all_videos", receipt.getString("label"));
        // One tracked payment of 4.99 is recorded.
        assertEquals(List.of(4.99), Yozio.getTrackedPayments());
        assertFalse(page.getView().findViewById(R.id.purchase_button).isShown());

        home.onBackPressed();
        idle();
        assertFalse(find(home, "Hill Sprints").getParent() == null);
        android.view.View lock = ((android.view.View) find(home, "Hill Sprints").getParent()).findViewById(R.id.lock_image_section);
        // Back in the list, the tile for the bought page no longer shows its lock image.
        assertFalse(lock.isShown());
    }

    @Test
    public void aLinkInThePageOpensThatSection() throws Exception {
        VideoWebViewFragment page = openVideo("STRENGTH", "Hill Sprints");
        tapLink(page, "intosport://categories/1/");
        // The section link starts a new home activity intent instead of changing the current
        // screen.
        Intent link = nextStarted();
        assertEquals(HomeActivity.class.getName(), link.getComponent().getClassName());
        // The current home screen is paused and stopped before the linked one is built, as when
        // one activity replaces another.
        shownHome.pause().stop();
        HomeActivity section = Robolectric.buildActivity(HomeActivity.class, link).setup().get();
        idle();
        assertEquals("RUNNING", HomeTest.title(section));
        // Category 1 opens as RUNNING with its three videos in catalogue order.
        assertEquals(List.of("Warm-up Jog", "Hill Sprints", "Interval Run"), HomeTest.tileTitles(section));
    }
}
