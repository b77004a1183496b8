/*
 * Inflates one fixed layout as this fragment's whole view and logs each time it does so; it holds
 * no state of its own.
 */
package cytetor.android.intosport.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cytetor.android.intosport.R;

public class NoConnectionFragment extends Fragment {
	private static final String TAG = "NoConnectionFragment";
	
	public static final String LINK = "intosport://no-connection/";
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Log.d(TAG, "Creating the view...");
		// False leaves attaching to the fragment system, which adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_no_connection, container, false);
	}
}
