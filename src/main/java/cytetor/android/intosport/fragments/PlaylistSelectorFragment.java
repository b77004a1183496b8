/*
 * Lists playlists as tappable rows in a grid. Each time the fragment starts it asks APIManager for
 * playlists, and the answer comes back to onPlaylists, which picks the user's or the official list
 * from the arguments and rebuilds every row. The views found in onCreateView are shared with that
 * callback, so the view must exist before the answer arrives. Each row keeps its playlist in its
 * tag, and the shared click handler reads it back to open PlaylistViewActivity.
 */
package cytetor.android.intosport.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cytetor.android.intosport.IntosportApplication;
import cytetor.android.intosport.R;
import cytetor.android.intosport.activities.PlaylistViewActivity;
import cytetor.android.intosport.helpers.APIManager;
import cytetor.android.intosport.helpers.DataManager;
import cytetor.android.intosport.helpers.GridHelper;
import cytetor.android.intosport.helpers.OfflinePlaylistManager;
import cytetor.android.intosport.helpers.TrackingManager;

public class PlaylistSelectorFragment
	extends Fragment
	implements APIManager.OnPlaylistsListener
{

	private static final String TAG = "PlaylistSelectorFrag";

	public static final String USE_MY_PLAYLISTS = "USE_MY_PLAYLISTS";

	/**
	 * Shown only when the chosen list is empty; the rows themselves go into items.
	 */
	View none_message;
	ViewGroup items;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup root, Bundle state ) {
		View v = inflater.inflate( R.layout.fragment_playlist_selector, root, false );
		none_message = v.findViewById( R.id.none_message );
		items = (ViewGroup) v.findViewById( R.id.items );

		// Hidden until an answer arrives, so an empty message never flashes while loading.
		none_message.setVisibility( View.GONE );

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		// A request is sent on every start, so coming back to the screen refreshes the list.
		APIManager api = new APIManager( getActivity() );
		api.getPlaylistsAsync( this );
	}

	@Override
	public void onResume() {
		super.onResume();

		new TrackingManager( (IntosportApplication) getActivity().getApplication() )
				.trackScreen( "Intosport Playlists Screen" );
	}

	@Override
	public void onPlaylists( APIManager.GetPlaylistsResponse response ) {
		// An answer that comes after the screen was left has no screen to fill.
		if ( getActivity() == null ) {
			return;
		}
		Bundle arguments = getArguments();
		APIManager.Playlist[] playlists;
		// Missing arguments or a missing key fall back to the official list.
		if ( arguments != null && arguments.getBoolean( USE_MY_PLAYLISTS, false ) ) {
			playlists = response.getUserPlaylists();
		} else {
			playlists = response.getOfficialPlaylists();
		}

		// Clearing first makes a later answer replace the rows instead of adding duplicates.
		items.removeAllViews();
		if ( playlists.length == 0 ) {
			none_message.setVisibility( View.VISIBLE );
		} else {
			none_message.setVisibility( View.GONE );
			Activity activity = getActivity();
			LayoutInflater inflater = activity.getLayoutInflater();
			Resources resources = activity.getResources();
			DataManager dataManager = new DataManager( activity );
			GridHelper grid_helper = new GridHelper( getActivity(), items );
			OfflinePlaylistManager offline_manager = new OfflinePlaylistManager( getActivity() );
			try {
				for ( int i = 0; i < playlists.length; i++ ) {
					APIManager.Playlist playlist = playlists[i];
					offline_manager.checkOfflineAndDownload( playlist );
					long[] page_ids = playlist.getPageIDs();
					View row = inflater.inflate( R.layout.row_search_result, items, false );
					// The tag carries the playlist to the click handler, which casts it back.
					row.setTag( playlist );
					row.setOnClickListener( playlistClickHandler );
					TextView title = (TextView) row.findViewById( R.id.result_title );
					TextView subtitle = (TextView) row.findViewById( R.id.result_subtitle );
					// Only the first page's image serves as the thumbnail; with no pages or no
					// known URL the layout's own image stays.
					if ( page_ids.length >= 1 ) {
						ImageView thumbnail = (ImageView) row.findViewById( R.id.result_thumbnail );
						String url = dataManager.findImageURLForPage( page_ids[0] );
						if ( url != null )
							dataManager.putImageFromURL( "video", page_ids[0], url, thumbnail );
					}
					row.findViewById( R.id.video_status_ic ).setVisibility( View.GONE );
					row.findViewById( R.id.video_status_bg ).setVisibility( View.GONE );

					grid_helper.setAppropriateCellWidth( row );

					title.setText( playlist.getName() );
					// The count both picks the plural form and fills the number in, so 1 page uses
					// the singular form and 3 uses the plural with 3 inserted.
					subtitle.setText( resources.getQuantityString(
							R.plurals.category_entries,
							page_ids.length,
							page_ids.length
					) );

					items.addView( row );
				}
			} finally {
				// Runs even if building a row throws, so the data manager is always closed.
				dataManager.close();
			}
			// Called only after every row has been given its width.
			grid_helper.onDestroy();
		}
	}

	/**
	 * One listener is shared by all rows; the row's tag tells which playlist was tapped.
	 */
	View.OnClickListener playlistClickHandler = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			APIManager.Playlist playlist = (APIManager.Playlist) v.getTag();
			Activity activity = getActivity();
			Intent intent = new Intent( activity, PlaylistViewActivity.class );
			intent.putExtra( PlaylistViewActivity.EXTRA_PLAYLIST_ID, playlist.getID() );
			Bundle arguments = getArguments();
			intent.putExtra(
					PlaylistViewActivity.EXTRA_OFFICIAL_PLAYLISTS,
					arguments != null && !arguments.getBoolean( USE_MY_PLAYLISTS, false )
			);
			startActivity( intent );
			// Must follow startActivity so the slide replaces the default transition.
			activity.overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
		}
	};

}
