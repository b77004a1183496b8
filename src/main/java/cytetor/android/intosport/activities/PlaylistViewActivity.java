/*
 * Hosts a PlaylistViewFragment for one playlist and routes menu items and button clicks to it.
 * onCreate reads the playlist id and the official flag from the launching Intent and passes both
 * to the fragment as arguments. It also keeps the id in a field, which the offline switch and the
 * rename dialog use later. Official playlists get no options menu. For other playlists, renaming
 * is handled here through APIManager, while reordering, playback and offline download are
 * delegated to the fragment.
 */
package cytetor.android.intosport.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import cytetor.android.intosport.R;
import cytetor.android.intosport.fragments.PlaylistViewFragment;
import cytetor.android.intosport.helpers.APIManager;
import cytetor.android.intosport.helpers.DeviceHelper;
import cytetor.android.intosport.helpers.OfflinePlaylistManager;

public class PlaylistViewActivity extends IntosportActivity implements View.OnClickListener 
{
	public static String EXTRA_PLAYLIST_ID = "EXTRA_PLAYLIST_ID";
	public static String EXTRA_OFFICIAL_PLAYLISTS = "EXTRA_OFFICIAL_PLAYLISTS";

	public String TAG = "PlaylistViewActivity";
	private long playlist_id;
	private PlaylistViewFragment fragment;
	static final String OFFLINE_PLAYLISTS_PREFIX = "offline_playlists";
	private APIManager api;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        api = new APIManager(this);
        
		DeviceHelper device = new DeviceHelper(this);
		// Small devices are locked to portrait before the layout is inflated.
		if (device.isSmall()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

    	setContentView(R.layout.activity_view_playlist);
    	
    	// Prepare fragment
    	fragment = new PlaylistViewFragment();
    	Bundle fragargs = new Bundle();
    	Intent intent = getIntent();
    	// A missing extra yields id 0. The same value goes to the fragment and is kept for the
    	// offline and rename actions.
    	playlist_id = intent.getLongExtra(EXTRA_PLAYLIST_ID, 0);
    	fragargs.putLong("ARG_PLAYLIST_ID", playlist_id);
    	fragargs.putBoolean("ARG_OFFICIAL_PLAYLISTS", intent.getBooleanExtra(EXTRA_OFFICIAL_PLAYLISTS, false));
    	fragment.setArguments(fragargs);
    	FragmentManager fragman = getSupportFragmentManager();
    	// After a recreation the restored fragment is kept, and the field points at it.
    	if (fragman.findFragmentById(R.id.playlist_frame) != null) {
    		fragment = (PlaylistViewFragment) fragman.findFragmentById(R.id.playlist_frame);
    		return;
    	}
    	FragmentTransaction fragact = fragman.beginTransaction();
    	
    	fragact.add(R.id.playlist_frame, fragment);
    	fragact.commit();
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	Intent i = getIntent();
    	boolean official = i.getBooleanExtra(EXTRA_OFFICIAL_PLAYLISTS, false);
    	
    	// official playlists have no configurable data, so no 
    	// option menu. 
    	if (!official) {
    		getMenuInflater().inflate(R.menu.menu_playlist_view, menu);
    	}
        
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean res;

		if (item.getItemId() == R.id.action_rename_playlist) 
		{
			openRenameDialog();
			res = true;
		} 
		else if (item.getItemId() == R.id.action_reorder_playlist) 
		{
			// The fragment's return value decides whether the item counts as handled.
			res = fragment.onClickReorder();
		} 
		else 
		{
			res = super.onOptionsItemSelected(item);
		}
		
		return res;
	}
	
	@Override
	public void onClick(View v) 
	{
		// The button and its background view trigger the same playback action.
		if (v.getId() == R.id.playlist_action_button_bg ||
			v.getId() == R.id.playlist_action_button)
		{
			fragment.onActionButtonClick(v);
	        Log.i(TAG, "play playlist");
		}
		else if (v.getId() == R.id.playlist_offline_switch ||
				 v.getId() == R.id.playlist_offline_toggle_button)
		{
			// Both switch ids are cast to CompoundButton. A CompoundButton toggles before its
			// click listener runs, so isChecked already holds the new state, and checked means the
			// user has just turned offline on.
			CompoundButton offline_switch = (CompoundButton)v;
			OfflinePlaylistManager offline_manager = new OfflinePlaylistManager(this);
			if (offline_switch.isChecked()) 
			{
				// Turning the switch on marks the playlist and then asks the fragment to check it
				// and download. Turning it off calls setAsNotOffline and does not involve the
				// fragment.
				offline_manager.setAsOffline(playlist_id);
				fragment.checkOfflineAndDownload();
			}
			else 
			{
				offline_manager.setAsNotOffline(playlist_id);
			}
		}
	}

    /**
     * Builds and shows the dialog at once with an empty field; the current name is filled in when
     * the playlist list arrives from the server. Pressing OK sends whatever text the field holds
     * at that moment, even if the fetch has not completed.
     */
    private void openRenameDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getResources().getString(R.string.action_rename_playlist));

        final EditText name_edit = new EditText(this);
        
        api.getPlaylistsAsync(new APIManager.OnPlaylistsListener() {
			
			@Override
			public void onPlaylists(APIManager.GetPlaylistsResponse playlists) {
				// The playlist is looked up among the user's playlists by the stored id. Selecting
				// all the text lets typing replace the old name in one go.
				APIManager.Playlist playlist = playlists.getUserPlaylistByID(playlist_id);
				name_edit.setText(playlist.getName());
				name_edit.selectAll();
			}
		});
        
        name_edit.setHint(getResources().getString(R.string.hint_playlist_title));
        name_edit.setSingleLine(true);
        
        alert.setView(name_edit);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int buttonId) 
            {
            	// The update is fired asynchronously with no callback, so the dialog closes
            	// without waiting for the server's answer.
            	api.updateUserPlaylistAsync(playlist_id, name_edit.getText().toString());
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int buttonId) {
                // Canceled.
            }
        });

        alert.show();    	
    }

	@Override
	public String getLink() {
		// Returns null, so this activity supplies no link.
		return null;
	}
}
