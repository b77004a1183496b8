/*
 * Tests the All Videos list with its search filter and status icons, plus the My Favourites and My
 * Downloads tabs of My Area with their long-press multi-select actions. Each test first sets state
 * through DataManager, IntosportDownloadManager or the shadow DownloadManager, then opens the
 * screen and checks rows, icons, progress and started intents. The row helpers read result_title
 * from each direct child of a list. statusIcon reports the resource a visible status icon was made
 * from. actionModeItem reads a fragment's private actionMode field by reflection and fires one of
 * its menu items.
 */
package cytetor.android.intosport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cytetor.android.intosport.activities.HomeActivity;
import cytetor.android.intosport.activities.VideoActivity;
import cytetor.android.intosport.fragments.AllVideosFragment;
import cytetor.android.intosport.fragments.MyDownloadsFragment;
import cytetor.android.intosport.fragments.MyFavouritesFragment;
import cytetor.android.intosport.fragments.VideoWebViewFragment;
import cytetor.android.intosport.helpers.DataManager;
import cytetor.android.intosport.helpers.IntosportDownloadManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** All videos with its search, my favourites and my downloads. */
public class ListsTest extends AppTestCase {
    /**
     * Set by each test, or by myAreaTab, to the home activity it launched, so that tabs and later
     * checks use the same activity.
     */
    HomeActivity home;

    static List<String> rowTitles(View list) {
        List<String> titles = new ArrayList<>();
        ViewGroup rows = (ViewGroup) list;
        // Only the direct children of the list view are read, in child order, and each one must
        // contain a result_title.
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.result_title)).getText().toString());
        }
        return titles;
    }

    static View row(View list, String title) {
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The first row whose title matches is returned.
            if (title.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.result_title)).getText())) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    static int statusIcon(View row) {
        ImageView icon = (ImageView) row.findViewById(R.id.video_status_ic);
        // isShown needs the icon and all of its ancestors to be visible. A hidden icon gives 0,
        // which is never a valid resource id.
        return icon.isShown() ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    /** Picks an item of the multi-select bar that a long press opened in the fragment. */
    static void actionModeItem(Object fragment, int item) throws Exception {
        // getDeclaredField looks only at the fragment's own class, not at its superclasses, so the
        // field must be declared there, or NoSuchFieldException is thrown.
        Field field = fragment.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(fragment)).getMenu().performIdentifierAction(item, 0);
        // Lets the work posted by the action run before the list is read.
        idle();
    }

    /** The screen of a tab of the My Area option of the side menu. */
    private Fragment myAreaTab(String tab) throws Exception {
        signIn();
        home = launchHome();
        HomeTest.openSideMenu(home);
        click(home, "My Area");
        click(home, tab);
        // The tab on screen is the child fragment whose user-visible hint is true. Null entries
        // are skipped, because the support fragment list can hold them.
        for (Fragment fragment : HomeTest.shown(home).getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.getUserVisibleHint()) return fragment;
        }
        throw new AssertionError("no tab " + tab);
    }

    @Test
    public void allVideosNarrowsToTheSearchAndOpensAPage() throws Exception {
        signIn();
        home = launchHome();
        // Reaches All Videos through the options-menu item, not through the side menu.
        shadowOf(home).clickMenuItem(R.id.action_all_videos);
        idle();
        AllVideosFragment all = (AllVideosFragment) HomeTest.shown(home);
        View list = all.getView().findViewById(R.id.elements);
        // The list comes out in alphabetical order by title.
        assertEquals(List.of("Core Basics", "Hamstring Stretch", "Hill Sprints", "Hip Opener", "Interval Run",
                "Kettlebell Swing", "Warm-up Jog"), rowTitles(list));
        // A paid video shows the lock icon, while a free one shows the download icon.
        assertEquals(R.drawable.ic_video_lock, statusIcon(row(list, "Hill Sprints")));
        assertEquals(R.drawable.ic_video_download, statusIcon(row(list, "Core Basics")));
        // The subtitle joins the names of the video's categories with ", ".
        assertEquals("Running, Strength", ((TextView) row(list, "Hill Sprints").findViewById(R.id.result_subtitle)).getText().toString());

        EditText search = (EditText) all.getView().findViewById(R.id.search_field);
        // Matching ignores case: "hi" is found in "Hill Sprints" and "Hip Opener" only.
        search.setText("hi");
        assertEquals(List.of("Hill Sprints", "Hip Opener"), rowTitles(list));
        // Trimmed to "UP jog" and compared without case, the search matches "warm-up jog" only.
        search.setText("  UP jog ");
        assertEquals(List.of("Warm-up Jog"), rowTitles(list));
        search.setText("swim");
        // When nothing matches, the list gives way to the none-found message.
        assertTrue(all.getView().findViewById(R.id.none_found_message).isShown());

        // Clearing the search brings back the full list, so that the row can be found.
        search.setText("");
        row(list, "Hip Opener").performClick();
        idle();
        assertTrue(HomeTest.shown(home) instanceof VideoWebViewFragment);
        // The page's title is the category of the opened video.
        assertEquals("STRETCHING", HomeTest.title(home));
    }

    @Test
    public void myFavouritesOpenTheirPagesAndGoByMultiSelect() throws Exception {
        MyFavouritesFragment favourites = (MyFavouritesFragment) myAreaTab("My Favourites");
        View none = favourites.getView().findViewById(R.id.none_found_message);
        // A new sign-in starts with no favourites, so the empty message shows.
        assertTrue(none.isShown());
        // Favourites added elsewhere show when the screen comes back.
        DataManager dataManager = new DataManager(app);
        // Favourites are stored by page path straight into DataManager, behind the screen's back.
        for (String path : new String[] {"warm-up-jog", "core-basics", "hip-opener"}) dataManager.addFave(path);
        // The tab sees them only after this pause-to-resume cycle of the home activity.
        shownHome.pause().stop().restart().start().resume();
        idle();
        View list = favourites.getView().findViewById(R.id.elements);
        assertTrue(list.isShown());
        assertFalse(none.isShown());
        // Favourites are listed in the order they were added, not alphabetically.
        assertEquals(List.of("Warm-up Jog", "Core Basics", "Hip Opener"), rowTitles(list));
        assertEquals(R.drawable.ic_video_lock, statusIcon(row(list, "Hip Opener")));

        // The long press opens the multi-select bar with this row selected. The click that follows
        // adds a row to the selection instead of opening the page.
        row(list, "Warm-up Jog").performLongClick();
        row(list, "Hip Opener").performClick();
        actionModeItem(favourites, R.id.action_del_fav);
        assertEquals(List.of("Core Basics"), rowTitles(list));
        // Deleting the two selected rows also removes them from the stored favourites and leaves
        // the unselected one.
        assertFalse(dataManager.isFave("hip-opener"));
        assertTrue(dataManager.isFave("core-basics"));
        dataManager.close();

        // After the bar's action has run, a tap opens the video page again.
        row(list, "Core Basics").performClick();
        idle();
        assertTrue(HomeTest.shown(home) instanceof VideoWebViewFragment);
    }

    @Test
    public void myDownloadsShowProgressPlayAndGo() throws Exception {
        signIn();
        IntosportDownloadManager downloader = new IntosportDownloadManager();
        // The manager is attached to the app before it queues, and detached once the setup is
        // done.
        downloader.attach(app);
        downloader.queueDownload(pageID("warm-up-jog"));
        downloader.queueDownload(pageID("core-basics"));
        DataManager dataManager = new DataManager(app);
        DownloadManager downloads = (DownloadManager) app.getSystemService(DownloadManager.class);
        // DataManager keeps the DownloadManager id of each page's download, and that id finds the
        // shadow request whose state is set here.
        var done = shadowOf(shadowOf(downloads).getRequest(dataManager.getDownloadID(pageID("warm-up-jog"))));
        var running = shadowOf(shadowOf(downloads).getRequest(dataManager.getDownloadID(pageID("core-basics"))));
        done.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        running.setStatus(DownloadManager.STATUS_RUNNING);
        // 50 of 200 bytes gives the 25 percent progress that is checked below.
        running.setTotalSize(200);
        running.setBytesSoFar(50);
        downloader.detach();

        MyDownloadsFragment mine = (MyDownloadsFragment) myAreaTab("My Downloads");
        View list = mine.getView().findViewById(R.id.elements);
        assertEquals(List.of("Warm-up Jog", "Core Basics"), rowTitles(list));
        // Advances the main looper by 300 ms so that progress updates posted to it get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ProgressBar progress = (ProgressBar) row(list, "Core Basics").findViewById(R.id.download_progress_bar);
        assertTrue(progress.isShown());
        assertEquals(25, progress.getProgress());
        assertFalse(row(list, "Warm-up Jog").findViewById(R.id.download_progress_bar).isShown());

        // A tap plays the download, which stays listed as complete.
        row(list, "Warm-up Jog").performClick();
        Intent play = nextStarted();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        // The player is given the downloaded file's destination, not a web address.
        assertEquals(done.getDestination().toString(), play.getStringExtra("video_url"));
        IntosportDownloadManager check = new IntosportDownloadManager();
        check.attach(app);
        // A newly attached manager reads the stored status, so the value does not come from the
        // screen.
        assertEquals(3, check.getDownloadStatus(pageID("warm-up-jog")));

        // Re-download the complete one, delete the running one.
        int requests = shadowOf(downloads).getRequestCount();
        row(list, "Warm-up Jog").performLongClick();
        actionModeItem(mine, R.id.action_re_dl);
        // Re-downloading queues exactly one more request.
        assertEquals(requests + 1, shadowOf(downloads).getRequestCount());
        row(list, "Core Basics").performLongClick();
        actionModeItem(mine, R.id.action_del_dl);
        assertEquals(List.of("Warm-up Jog"), rowTitles(list));
        // Deleting the running download also clears its stored status.
        assertEquals(0, check.getDownloadStatus(pageID("core-basics")));
        check.detach();
        dataManager.close();
    }
}
