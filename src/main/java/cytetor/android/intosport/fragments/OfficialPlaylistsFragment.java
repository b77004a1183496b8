/*
 * Hosts a playlist selector as a child fragment, set through its arguments to show the official
 * list rather than the user's own. The layout inflated here must contain the nested_fragment
 * container that the child goes into, and the child is added only once across view re-creations.
 */
package cytetor.android.intosport.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cytetor.android.intosport.R;

public class OfficialPlaylistsFragment extends Fragment {
	private static final String TAG = "OfficialPlaylistsFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_official_playlists, container, false);
		
		Fragment fragment = new PlaylistSelectorFragment();
		Bundle fragargs = new Bundle();
		// False makes the selector read the official playlists from its response and mark them as
		// official when a row is opened.
		fragargs.putBoolean(PlaylistSelectorFragment.USE_MY_PLAYLISTS, false);
		fragment.setArguments(fragargs);
		// The child manager ties the selector's lifecycle to this fragment, so it is saved and
		// restored along with it.
		FragmentManager fragman = getChildFragmentManager();
		// When the view is made again, the manager still holds the selector added before.
		if (fragman.findFragmentById(R.id.nested_fragment) == null) {
			FragmentTransaction transact = fragman.beginTransaction();
			transact.add(R.id.nested_fragment, fragment);
			// Commit schedules the add rather than running it at once, so the child is attached
			// after the view returned below exists.
			transact.commit();
		}
		
		return v;
	}
}
