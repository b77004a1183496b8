package cytetor.android.intosport.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import cytetor.android.intosport.IntosportApplication;
import cytetor.android.intosport.R;
import cytetor.android.intosport.fragments.IntosportFragment;
import cytetor.android.intosport.fragments.NoConnectionFragment;
import cytetor.android.intosport.helpers.LinkManager;
import cytetor.android.intosport.helpers.NavigationNode;
import cytetor.android.intosport.helpers.TitleString;
import cytetor.android.intosport.helpers.UserManager;

/**
 * The launcher. Signed out, it passes on to the app tour (first launch) or the sign-in menu.
 * Signed in, it shows the screen of the current link in its content frame, beside the side menu.
 * A new link arrives as an EVENT_NEW_LINK broadcast, is stored as the current link, and the
 * current-link listener shows it; back returns to the screen before.
 */
public class HomeActivity extends IntosportActivity
        implements LinkManager.OnCurrentLinkChangeListener, FragmentManager.OnBackStackChangedListener {
    /** The navigation URI of the shown screen; null until the first one is shown. */
    private String shown_uri;
    private int shown_depth = 0;
    private boolean started = false;

    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!new UserManager(this).isLoggedIn()) {
            IntosportApplication app = (IntosportApplication) getApplication();
            Class<?> next = app.isFirstLoadCompleted() ? LogInMenuActivity.class : AppTourActivity.class;
            startActivity(new Intent(this, next));
            finish();
            return;
        }

        setContentView(R.layout.activity_home);

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(newLinkReceiver, new IntentFilter(LinkManager.EVENT_NEW_LINK));
        linkManager.registerCurrentLinkChangeListener(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Started by LinkManager.follow: the link becomes the current one, shown in onStart.
        String link = getIntent().getStringExtra(LinkManager.EXTRA_LINK);
        if (link != null && savedInstanceState == null) {
            NavigationNode node = nodeForLink(link);
            if (node != null) linkManager.setCurrentLink(node);
        }

        SharedPreferences prefs = getSharedPreferences(HomeActivity.class.getSimpleName(), MODE_PRIVATE);
        if (prefs.getString("registration_id", "").isEmpty()
                || prefs.getInt("appVersion", Integer.MIN_VALUE) != getAppVersion(this)) {
            new RegisterWithGcmTask(this, getApplicationContext()).execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Signed out, onCreate has already passed on to the next screen.
        if (isFinishing()) return;
        started = true;

        if (shown_uri == null && !isConnected()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new NoConnectionFragment()).commit();
            shown_uri = NoConnectionFragment.LINK;
            supportInvalidateOptionsMenu();
        } else {
            onCurrentLinkChanged(getStartNode());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newLinkReceiver);
    }

    private boolean isConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The current link; until one is stored, the side-menu option of the root link when it has a
     * screen (share-app and app-tour have none), else the categories.
     */
    private NavigationNode getStartNode() {
        NavigationNode node = linkManager.getCurrentLink();
        // With nothing stored, getCurrentLink gives the root itself, which has no link.
        if (node != null && node.getLink() != null) return node;
        node = nodeForLink(linkManager.getRootLink());
        return (linkManager.getFragment(node) != null) ? node : nodeForLink("intosport://categories/");
    }

    /**
     * The node of an intosport:// link: a side-menu option, one of its tabs or categories, else
     * the node under the same path in the navigation scheme (a category or a content page).
     */
    private NavigationNode nodeForLink(String link) {
        NavigationNode root = NavigationNode.getFrom(this, NavigationNode.ROOT_URI);
        for (int i = 0; i < root.getChildCount(); i++) {
            NavigationNode option = root.getChild(i);
            if (link.equals(option.getLink())) return option;
            for (int j = 0; j < option.getChildCount(); j++) {
                if (link.equals(option.getChild(j).getLink())) return option.getChild(j);
            }
        }
        return NavigationNode.getFrom(this,
                Uri.parse(link.replaceFirst("^intosport:", NavigationNode.URI_SCHEME + ":")));
    }

    private final BroadcastReceiver newLinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NavigationNode node = NavigationNode.getFrom(context,
                    Uri.parse(intent.getStringExtra(LinkManager.EXTRA_LINK)));
            if (node == null) return;
            if (menu_sidebar_drawer != null) menu_sidebar_drawer.closeDrawers();

            // Links with no screen of their own, such as share-app and app-tour, are followed
            // rather than stored.
            if (linkManager.getFragment(node) != null) {
                linkManager.setCurrentLink(node);
                // The stored link again reports no change, yet its screen may not be the one shown.
                onCurrentLinkChanged(node);
            } else if (started) {
                linkManager.follow(node.getLink());
            }
        }
    };

    /** Shows the node's screen unless it is shown already; while stopped, onStart catches up. */
    @Override
    public void onCurrentLinkChanged(NavigationNode node) {
        if (!started || node == null || node.getUri().toString().equals(shown_uri)) return;

        Fragment fragment = linkManager.getFragment(node);
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment);
        if (shown_uri != null) transaction.addToBackStack(null);
        transaction.commit();
        setShown(node);
    }

    /** After back pops a screen: the one below is shown again, and is the current link. */
    @Override
    public void onBackStackChanged() {
        int depth = getSupportFragmentManager().getBackStackEntryCount();
        // A push reports itself before its fragment is shown, so only pops are taken up here.
        Bundle args = getContentFragment().getArguments();
        if (depth < shown_depth && args != null) {
            NavigationNode node = NavigationNode.getFrom(this,
                    Uri.parse(args.getString(NavigationNode.FRAGMENT_ARG_URI)));
            setShown(node);
            linkManager.setCurrentLink(node);
        }
        shown_depth = depth;
    }

    private void setShown(NavigationNode node) {
        shown_uri = node.getUri().toString();
        String title = node.getPageTitle();
        if (title != null) TitleString.set(this, title);
        supportInvalidateOptionsMenu();
    }

    @Override
    public String getLink() {
        Fragment fragment = getContentFragment();
        Bundle args = (fragment == null) ? null : fragment.getArguments();
        return (args == null) ? null : args.getString(LinkManager.FRAGMENT_ARG_LINK);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The no-connection screen is a top-level screen too.
        if (!(getContentFragment() instanceof IntosportFragment)) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Fragment fragment = getContentFragment();
            if (!(fragment instanceof IntosportFragment) || ((IntosportFragment) fragment).isTopLevel()) {
                toggleSidebar();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
