/*
 * Hosts a PlaylistSelectorFragment as a child fragment, with the USE_MY_PLAYLISTS argument set to
 * true, inside the nested_fragment container. onStart rebuilds a LinkManager and an APIManager
 * each time the fragment starts, and onResume reports the screen to tracking.
 */
package cytetor.android.intosport.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cytetor.android.intosport.IntosportApplication;
import cytetor.android.intosport.R;
import cytetor.android.intosport.helpers.APIManager;
import cytetor.android.intosport.helpers.LinkManager;
import cytetor.android.intosport.helpers.TrackingManager;

public class MyPlaylistsFragment extends Fragment
{
    private static final String TAG = "MyPlaylistsFragment";

    APIManager.OnCSRFTokenListener csrfListener;
    private LinkManager linkManager;
    private APIManager api;


    @Override
    public void onStart()
    {
        super.onStart();

        linkManager = new LinkManager(getActivity());
        // Both helpers are replaced with new instances on every start.
        api = new APIManager(getActivity());
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The official playlists layout supplies the nested_fragment container that the selector
        // is added to.
        final View view = inflater.inflate(R.layout.fragment_official_playlists, container, false);

        // embed a playlist fragment
        final Fragment nestedFragment = new PlaylistSelectorFragment();

        Bundle args = new Bundle();
        args.putBoolean("USE_MY_PLAYLISTS", true);
        // The arguments are attached before the transaction, so the selector has them from its
        // first lifecycle call.
        nestedFragment.setArguments(args);

        final FragmentManager fragman = getChildFragmentManager();
        // When the view is made again, the manager still holds the selector added before.
        if (fragman.findFragmentById(R.id.nested_fragment) == null) {
            final FragmentTransaction transact = fragman.beginTransaction();
            transact.add(R.id.nested_fragment, nestedFragment);
            transact.commit();
        }

        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // report screen
        final TrackingManager tracking_manager = new TrackingManager((IntosportApplication) getActivity().getApplication());
        tracking_manager.trackScreen("My Playlists Screen");
    }
}
