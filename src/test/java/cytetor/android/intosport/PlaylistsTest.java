/*
 * Tests the Playlists option of the side menu: official and own playlists, downloading and then
 * playing a whole playlist, reordering, trimming and renaming an own playlist on the server, and
 * the offline switch. Playlists are created on the test server through userHttp with a CSRF token.
 * openPlaylist goes from a fresh home activity through the drawer to a tapped playlist, and builds
 * the PlaylistViewActivity from the intent that was started. Download state is read back as
 * DataManager download ids by page id, and server state through myPlaylist. Most checks poll with
 * waitFor, because loads and saves finish asynchronously.
 */
package cytetor.android.intosport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import cytetor.android.intosport.activities.HomeActivity;
import cytetor.android.intosport.activities.PlaylistViewActivity;
import cytetor.android.intosport.activities.VideoActivity;
import cytetor.android.intosport.activities.VideoWebViewActivity;
import cytetor.android.intosport.fragments.PlaylistViewFragment;
import cytetor.android.intosport.helpers.DataManager;
import cytetor.android.intosport.helpers.OfflinePlaylistManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Official and my playlists, one playlist, and offline playlists. */
public class PlaylistsTest extends AppTestCase {
    HomeActivity home;

    private long createPlaylist(String name, long... page_ids) throws Exception {
        // The page ids go as a JSON array: createPlaylist("Mine", 1, 2, 3) posts page_ids [1,2,3],
        // and no ids post [].
        JSONObject playlist = new JSONObject().put("name", name).put("page_ids", new JSONArray(page_ids));
        // The post carries the CSRF token and returns the id that the server gave the playlist.
        return new JSONObject(userHttp("POST", "/api/playlists.json",
                new JSONObject().put("authenticity_token", csrf()).put("playlist", playlist))).getLong("id");
    }

    private JSONObject myPlaylist() throws Exception {
        // The tests that read this create only one own playlist, so entry 0 of "my" is that
        // playlist.
        return new JSONObject(userHttp("GET", "/api/playlists.json", null)).getJSONArray("my").getJSONObject(0);
    }

    /** Opens a tab of the side menu's Playlists option and taps the row of a playlist there. */
    private PlaylistViewActivity openPlaylist(String tab, String name) throws Exception {
        // The home activity is built directly, so no launch or sign-in checks run here.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeTest.openSideMenu(home);
        click(home, "Playlists");
        click(home, tab);
        // Rows load asynchronously, so the test waits until some view in the window shows the
        // name.
        waitFor("the playlists", () -> !withText(home.getWindow().getDecorView(), name).isEmpty());
        click(home, name);
        Intent intent = nextStarted();
        PlaylistViewActivity playlist = Robolectric.buildActivity(PlaylistViewActivity.class, intent).setup().get();
        // The playlist's rows also load asynchronously.
        waitFor("the videos", () -> videosList(playlist).getChildCount() > 0);
        return playlist;
    }

    static ViewGroup videosList(PlaylistViewActivity activity) {
        return (ViewGroup) activity.findViewById(R.id.playlist_videos_list);
    }

    static PlaylistViewFragment fragment(PlaylistViewActivity activity) {
        return (PlaylistViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playlist_frame);
    }

    private List<Long> downloadedPages() {
        List<Long> pages = new ArrayList<>();
        DataManager dataManager = new DataManager(app);
        // Only these five paths are checked, in this order, so callers sort the result before
        // comparing.
        for (String path : new String[] {"warm-up-jog", "hill-sprints", "interval-run", "core-basics", "hamstring-stretch"}) {
            // A page counts as downloaded when DataManager holds a download id for it; null means
            // none.
            if (dataManager.getDownloadID(pageID(path)) != null) pages.add(pageID(path));
        }
        dataManager.close();
        return pages;
    }

    @Test
    public void anOfficialPlaylistDownloadsAllThenPlaysAll() throws Exception {
        signIn();
        long empty = createPlaylist("Empty");
        PlaylistViewActivity playlist = openPlaylist("Official Playlists", "Starter Week");
        assertEquals(List.of("Warm-up Jog", "Core Basics", "Hamstring Stretch"), ListsTest.rowTitles(videosList(playlist)));
        // The count label is upper case and counts the playlist's videos.
        assertEquals("3 VIDEOS", ((TextView) playlist.findViewById(R.id.playlist_video_count)).getText().toString());

        // A row opens its video page on its own screen, under the playlist's name.
        ListsTest.row(videosList(playlist), "Core Basics").performClick();
        Intent open = nextStarted();
        VideoWebViewActivity video_page = Robolectric.buildActivity(VideoWebViewActivity.class, open).setup().get();
        // The page link uses the app's own intosport scheme with the page's path.
        assertEquals("intosport://content-pages/core-basics", video_page.getLink());
        assertEquals("STARTER WEEK", ((TextView) video_page.getSupportActionBar().getCustomView()).getText().toString());
        WebView web = (WebView) video_page.findViewById(R.id.video_page_web_view);
        // The prefix is checked because a query string follows the page's path.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(BASE + "/content/core-basics?"));

        ImageButton action = (ImageButton) playlist.findViewById(R.id.playlist_action_button);
        // Before anything is downloaded, the action button offers download.
        assertEquals(R.drawable.ic_video_download, shadowOf(action.getDrawable()).getCreatedFromResId());

        action.performClick();
        // One tap queues a download for each of the playlist's three videos.
        assertEquals(List.of(1L, 4L, 6L), downloadedPages().stream().sorted().toList());
        DownloadManager downloads = (DownloadManager) app.getSystemService(DownloadManager.class);
        DataManager dataManager = new DataManager(app);
        List<String> files = new ArrayList<>();
        for (long page : new long[] {1, 4, 6}) {
            var request = shadowOf(shadowOf(downloads).getRequest(dataManager.getDownloadID(page)));
            // Each request is marked successful, and its file destination is kept for the player
            // check.
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            files.add(request.getDestination().toString());
        }
        dataManager.close();
        // Advances the main looper so that the button can refresh from the new states.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Once all videos are downloaded, the same button offers play.
        assertEquals(R.drawable.ic_video_play, shadowOf(action.getDrawable()).getCreatedFromResId());

        action.performClick();
        Intent play = nextStarted();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.video_view);
        // The player takes the files in playlist order, and each completion moves it on to the
        // next.
        for (String file : files) {
            assertEquals(file, shadowOf(video).getVideoURIString());
            shadowOf(video).getOnCompletionListener().onCompletion(null);
        }
        // After the last completion the player finishes.
        assertTrue(player.isFinishing());

        // An empty playlist offers play, with nothing to play.
        PlaylistViewActivity none = Robolectric.buildActivity(PlaylistViewActivity.class,
                new Intent(app, PlaylistViewActivity.class).putExtra(PlaylistViewActivity.EXTRA_PLAYLIST_ID, empty)).setup().get();
        waitFor("the empty playlist", () -> "0 VIDEOS".contentEquals(((TextView) none.findViewById(R.id.playlist_video_count)).getText()));
        none.findViewById(R.id.playlist_action_button).performClick();
        // Play on an empty playlist still starts the player, which finishes at once.
        assertTrue(Robolectric.buildActivity(VideoActivity.class, nextStarted()).setup().get().isFinishing());
    }

    @Test
    public void myPlaylistIsRenamedReorderedAndTrimmed() throws Exception {
        signIn();
        createPlaylist("Mine", 1, 2, 3);
        PlaylistViewActivity playlist = openPlaylist("My Playlists", "Mine");
        ViewGroup videos = videosList(playlist);

        // Reorder mode gives each row move buttons.
        shadowOf(playlist).clickMenuItem(R.id.action_reorder_playlist);
        // Moving the first row down swaps it with the second: ids [1,2,3] become [2,1,3].
        videos.getChildAt(0).findViewById(R.id.move_down).performClick();
        assertEquals(List.of("Hill Sprints", "Warm-up Jog", "Interval Run"), ListsTest.rowTitles(videos));
        ListsTest.actionModeItem(fragment(playlist), R.id.action_done);
        // Done saves the order, which is compared as the server's JSON array text.
        waitFor("the new order", () -> "[2,1,3]".equals(myPlaylist().optJSONArray("page_ids").toString()));

        ListsTest.row(videos, "Warm-up Jog").performLongClick();
        ListsTest.actionModeItem(fragment(playlist), R.id.action_del_playlist);
        assertEquals(List.of("Hill Sprints", "Interval Run"), ListsTest.rowTitles(videos));
        // The rows left after the delete are not shown selected.
        assertFalse(videos.getChildAt(0).isSelected());
        waitFor("the trimmed playlist", () -> "[2,3]".equals(myPlaylist().optJSONArray("page_ids").toString()));

        shadowOf(playlist).clickMenuItem(R.id.action_rename_playlist);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is the name field itself, which is filled in with the current name
        // asynchronously.
        EditText name = (EditText) shadowOf(rename).getView();
        waitFor("the current name", () -> "Mine".contentEquals(name.getText()));
        name.setText("Mornings");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the new name", () -> "Mornings".equals(myPlaylist().optString("name")));
        // Renaming keeps the trimmed order on the server.
        assertEquals("[2,3]", myPlaylist().getJSONArray("page_ids").toString());

        // A blank name is refused, and the server keeps the name it has.
        shadowOf(playlist).clickMenuItem(R.id.action_rename_playlist);
        AlertDialog blank = ShadowAlertDialog.getLatestAlertDialog();
        EditText blank_name = (EditText) shadowOf(blank).getView();
        waitFor("the current name", () -> "Mornings".contentEquals(blank_name.getText()));
        blank_name.setText("");
        // Error logs are counted beforehand, so the refusal shows up as one more.
        long failed = failedDownloads();
        blank.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> failedDownloads() > failed);
        assertEquals("Mornings", myPlaylist().optString("name"));
    }

    /** The requests that the server refused or that failed, as the app logs them. */
    private static long failedDownloads() {
        // Counts the ERROR-level entries logged under the DownloadText tag.
        return ShadowLog.getLogsForTag("DownloadText").stream().filter(log -> log.type == Log.ERROR).count();
    }

    @Test
    public void theOfflineSwitchDownloadsTheUnlockedVideos() throws Exception {
        signIn();
        long id = createPlaylist("Travel", 2, 3, 4);
        Intent open = openPlaylist("My Playlists", "Travel").getIntent();
        // Turned, the screen keeps its one playlist.
        ActivityController<PlaylistViewActivity> shown = Robolectric.buildActivity(PlaylistViewActivity.class, open).setup();
        // recreate acts like a configuration change, such as a rotation, of the same activity.
        shown.recreate();
        PlaylistViewActivity playlist = shown.get();
        // After the rebuild, exactly one PlaylistViewFragment is attached.
        assertEquals(1, playlist.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PlaylistViewFragment).count());
        waitFor("the videos", () -> videosList(playlist).getChildCount() > 0);
        // Whichever of the switch or the toggle button is on screen is used.
        View offline = playlist.findViewById(R.id.playlist_offline_switch).isShown()
                ? playlist.findViewById(R.id.playlist_offline_switch)
                : playlist.findViewById(R.id.playlist_offline_toggle_button);
        offline.performClick();
        // The click stores the playlist as offline.
        assertTrue(new OfflinePlaylistManager(playlist).isOffline(id));
        // Hill Sprints is paid, and nothing is bought.
        assertEquals(List.of(3L, 4L), downloadedPages().stream().sorted().toList());

        offline.performClick();
        // A second click clears the offline mark.
        assertFalse(new OfflinePlaylistManager(playlist).isOffline(id));
    }

    @Test
    public void offlinePlaylistsDownloadWhenListedOnAnAcceptableConnection() throws Exception {
        signIn();
        long id = createPlaylist("Trip", 1, 2);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The playlist is marked offline before the list is ever shown.
        new OfflinePlaylistManager(home).setAsOffline(id);
        HomeTest.openSideMenu(home);
        click(home, "Playlists");
        click(home, "My Playlists");
        // Showing the list on an acceptable connection downloads only page 1, because page 2 is
        // locked.
        waitFor("the unlocked video's download", () -> downloadedPages().equals(List.of(1L)));

        // Back from another option, each list is there once.
        HomeTest.settledSideMenu(home);
        HomeTest.openSideMenu(home);
        // Leaving for Categories and pressing back brings the playlist tabs back.
        click(home, "Categories");
        home.onBackPressed();
        waitFor("the lists", () -> !withText(home.getWindow().getDecorView(), "Trip").isEmpty());
        for (Fragment tab : HomeTest.shown(home).getChildFragmentManager().getFragments()) {
            // Each tab holds exactly one child fragment, so coming back added no second list.
            assertEquals(1, tab.getChildFragmentManager().getFragments().size());
        }
    }
}
