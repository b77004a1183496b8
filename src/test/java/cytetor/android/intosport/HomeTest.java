/*
 * Robolectric tests that drive HomeActivity through the first launch, the home tiles, a category's
 * videos, the side-menu drawer and the offline screen. They check results in the view tree, the
 * action bar's custom title and the intents the app starts. The static helpers here (openSideMenu,
 * settledSideMenu, shown, title, tileTitles) are also used by the other test classes. Before any
 * open or closed state is read, the drawer helpers step main-looper time and call computeScroll
 * each frame, so the slide animation has finished.
 */
package cytetor.android.intosport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cytetor.android.intosport.activities.AppTourActivity;
import cytetor.android.intosport.activities.HomeActivity;
import cytetor.android.intosport.activities.LogInMenuActivity;
import cytetor.android.intosport.activities.SettingsActivity;
import cytetor.android.intosport.fragments.AllVideosFragment;
import cytetor.android.intosport.fragments.NoConnectionFragment;
import cytetor.android.intosport.fragments.TilesFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start, the home tiles, browsing and the side menu. */
public class HomeTest extends AppTestCase {

    /** The home button of a top-level screen opens the side menu. */
    static void openSideMenu(HomeActivity home) {
        // android.R.id.home is the id of the action bar's home/up button, so this acts as a tap on
        // that button.
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertTrue(settledSideMenu(home).isDrawerOpen(Gravity.START));
    }

    /** The drawer once its slide has run its frames. */
    static DrawerLayout settledSideMenu(HomeActivity home) {
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.menu_sidebar_drawer);
        // 30 steps of 20 ms give 600 ms of main-looper time. After each step, computeScroll is
        // called by hand so the drawer applies the slide for the time that has passed.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        return drawer;
    }

    static Fragment shown(HomeActivity home) {
        // The fragment in content_frame is the screen that home is showing now; tests check its
        // class.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String title(HomeActivity home) {
        // The title is read from the title_label inside the action bar's custom view, not from the
        // action bar's own title.
        return ((TextView) home.getSupportActionBar().getCustomView().findViewById(R.id.title_label)).getText().toString();
    }

    static List<String> tileTitles(HomeActivity home) {
        List<String> titles = new ArrayList<>();
        // collect walks the whole subtree under the tiles container depth-first, so titles come
        // back in view-tree order.
        collect(shown(home).getView().findViewById(R.id.tiles), titles);
        return titles;
    }

    private static void collect(View view, List<String> titles) {
        // Any view with the tile_title id is cast to TextView, so it must be one.
        if (view.getId() == R.id.tile_title) titles.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), titles);
        }
    }

    @Test
    public void startGoesThroughTheTourAndTheSignInMenuToTheHomeTiles() throws Exception {
        // On a first launch with nothing stored, home starts the tour instead of showing tiles.
        launchHome();
        assertEquals(AppTourActivity.class.getName(), nextStartedClass());
        AppTourActivity tour = Robolectric.buildActivity(AppTourActivity.class).setup().get();
        click(tour, "Get Started");
        assertEquals(LogInMenuActivity.class.getName(), nextStartedClass());
        Robolectric.buildActivity(LogInMenuActivity.class).setup();

        // The tour is shown on the first launch only.
        launchHome();
        assertEquals(LogInMenuActivity.class.getName(), nextStartedClass());

        signIn();
        HomeActivity home = launchHome();
        assertTrue(shown(home) instanceof TilesFragment);
        assertEquals("CATEGORIES", title(home));
        assertEquals(List.of("RUNNING", "STRENGTH", "STRETCHING"), tileTitles(home));
        // menu_options holds one child per side-menu option row, seven here.
        assertEquals(7, ((ViewGroup) home.findViewById(R.id.menu_options)).getChildCount());
    }

    @Test
    public void pullToRefreshReloadsTheCatalogue() throws Exception {
        signIn();
        HomeActivity home = launchHome();
        ((TilesFragment) shown(home)).onRefresh();
        // Straight after onRefresh the tiles are already gone, because the list is cleared before
        // the reload. waitFor then polls until all three come back.
        assertTrue(tileTitles(home).isEmpty());
        waitFor("the tiles again", () -> tileTitles(home).size() == 3);
    }

    @Test
    public void aCategoryTileShowsItsVideosWithTheLockedOnesMarked() throws Exception {
        signIn();
        HomeActivity home = launchHome();
        click(home, "RUNNING");
        assertEquals("RUNNING", title(home));
        assertEquals(List.of("Warm-up Jog", "Hill Sprints", "Interval Run"), tileTitles(home));
        assertFalse(lockShown(home, "Warm-up Jog"));
        assertTrue(lockShown(home, "Hill Sprints"));
        // The title's parent holds the tile's image. A BitmapDrawable there means the poster was
        // fetched and decoded.
        ImageView poster = (ImageView) ((View) find(home, "Interval Run").getParent()).findViewById(R.id.tile_image);
        waitFor("the poster from the server", () -> poster.getDrawable() instanceof BitmapDrawable);

        // Back returns to the home tiles.
        home.onBackPressed();
        // idle runs the posted back navigation before the title is read.
        idle();
        assertEquals("CATEGORIES", title(home));
    }

    private static boolean lockShown(HomeActivity home, String tile_title) {
        // The walk starts at the title and stops at the first ancestor whose subtree has a lock
        // section, so the answer belongs to that title's own tile.
        View tile = find(home, tile_title);
        while (tile.findViewById(R.id.lock_image_section) == null) tile = (View) tile.getParent();
        return tile.findViewById(R.id.lock_image_section).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theSideMenuFollowsTheRootLinkAndItsHeaderOpensSettings() throws Exception {
        signIn();
        HomeActivity home = launchHome();
        openSideMenu(home);
        // At start Categories is the selected option, which matches the tiles on screen.
        assertTrue(option(home, "Categories").isSelected());

        click(home, "All Videos");
        // Choosing an option closes the drawer; settledSideMenu lets the closing slide finish
        // before the check.
        assertFalse(settledSideMenu(home).isDrawerOpen(Gravity.START));
        assertTrue(shown(home) instanceof AllVideosFragment);
        assertTrue(option(home, "All Videos").isSelected());
        assertFalse(option(home, "Categories").isSelected());
        assertEquals("ALL VIDEOS", title(home));

        openSideMenu(home);
        // The header, labelled with the signed-in user's name, opens settings as a separate
        // activity.
        click(home, "Ann Lee");
        assertEquals(SettingsActivity.class.getName(), nextStartedClass());
    }

    private static View option(HomeActivity home, String label) {
        ViewGroup options = (ViewGroup) home.findViewById(R.id.menu_options);
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            // contentEquals compares the label with the CharSequence as it is. If no row matches,
            // the AssertionError names the missing label.
            if (label.contentEquals(((TextView) option.findViewById(R.id.option_label)).getText())) return option;
        }
        throw new AssertionError("no option " + label);
    }

    @Test
    public void withoutNetworkTheNoConnectionScreenShows() throws Exception {
        signIn();
        // All Videos, shown last, is the stored current link.
        HomeActivity before = launchHome();
        openSideMenu(before);
        click(before, "All Videos");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // The real network info is kept so that it can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the next launch must treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        HomeActivity home = launchHome();
        assertTrue(shown(home) instanceof NoConnectionFragment);
        // find fails if no view has this text, so the offline screen must mention that downloads
        // are still available.
        find(home, app.getString(R.string.downloads_still_available));

        // Back online, the side menu leads on, to the screen last shown too.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        openSideMenu(home);
        click(home, "All Videos");
        // The option opens its own screen again once the network is back.
        assertTrue(shown(home) instanceof AllVideosFragment);
        assertEquals("ALL VIDEOS", title(home));
    }
}
