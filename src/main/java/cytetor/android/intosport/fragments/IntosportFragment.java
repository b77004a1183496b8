package cytetor.android.intosport.fragments;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;

import cytetor.android.intosport.helpers.NavigationNode;

/**
 * Base of the screens that LinkManager.getFragment makes for a navigation node. The hosting
 * activity fills its action bar through initActionBar and hands it menu actions through onAction.
 */
public abstract class IntosportFragment extends Fragment {

    /** The node this screen shows, from the navigation_uri argument that getFragment sets. */
    public NavigationNode getEntryNode() {
        String uri = getArguments().getString(NavigationNode.FRAGMENT_ARG_URI);
        return NavigationNode.getFrom(getActivity(), Uri.parse(uri));
    }

    public abstract void initActionBar(ActionBar actionBar, MenuInflater menuInflater, Menu menu);

    /** True for the screens of the side menu, whose home button toggles the menu. */
    public abstract boolean isTopLevel();

    /**
     * Handles a menu action of this screen.
     * @return true if the action was handled
     */
    public boolean onAction(int id) {
        return false;
    }
}
