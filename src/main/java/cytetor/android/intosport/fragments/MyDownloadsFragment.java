/*
 * Lists the videos held by the download manager, lets the user play one, and supports deleting or
 * re-downloading several rows at once through a support-library action mode. onStart attaches a
 * fresh download manager and data manager, looks up the pages for every download id, and inflates
 * one row per page tagged with its NavigationNode, page path and page id. onStop closes and
 * detaches both managers again, so the two fields can only be used between onStart and onStop.
 * Progress and status callbacks find a row by its page id tag and refresh its progress bar. A long
 * press toggles a row's selection and opens the action mode; while that mode is open a tap toggles
 * selection instead of playing.
 */
package cytetor.android.intosport.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cytetor.android.intosport.IntosportApplication;
import cytetor.android.intosport.R;
import cytetor.android.intosport.activities.VideoActivity;
import cytetor.android.intosport.helpers.DataManager;
import cytetor.android.intosport.helpers.DownloadListener;
import cytetor.android.intosport.helpers.DownloadManager;
import cytetor.android.intosport.helpers.DownloadStatus;
import cytetor.android.intosport.helpers.GridHelper;
import cytetor.android.intosport.helpers.IntosportDownloadManager;
import cytetor.android.intosport.helpers.NavigationNode;
import cytetor.android.intosport.helpers.TrackingManager;

import java.util.Arrays;

public class MyDownloadsFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, DownloadListener
{
    private static final String TAG = "MyDownloadsFragment";


    /**
     * Non-null only while the contextual bar is open; it is set in onLongClick and cleared in
     * onDestroyActionMode.
     */
    private ActionMode actionMode;

    /**
     * Both managers are created in onStart and released in onStop.
     */
    DownloadManager downloader;
    DataManager dataManager;
    /**
     * Inflated in onCreateView; every lookup of the result grid and the empty message goes through
     * it.
     */
    View rootView;
    /***************************************
     * ACTION MODE ABSTRACTION
     ***************************************/
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(final ActionMode actionMode, final Menu menu)
        {
            final MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.download_context, menu);
            return true;
        }


        @Override
        public boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu)
        {
            // The menu is fixed once it has been created, so there is nothing to refresh here.
            return false; // Return false if nothing is done
        }


        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem)
        {
            boolean result = true;
            if(menuItem.getItemId() == R.id.action_del_dl)
            {
                ViewGroup results = (ViewGroup) rootView.findViewById(R.id.elements);

                // Walks from the last child down because delete removes views from this same
                // container. With rows A and B selected at indexes 0 and 1, a forward walk would
                // remove A, shift B to index 0 and move on to index 1, so B would be skipped.
                for(int i = results.getChildCount() - 1; i >= 0; i--)
                {
                    final View view = results.getChildAt(i);
                    if(view.isSelected())
                        delete(view);
                }

                // Finishing the mode runs onDestroyActionMode, which deselects the rows that
                // remain.
                actionMode.finish();
                // Switches to the empty message if every row has been deleted.
                showHideNoneFoundMessage();
            }
            else if(menuItem.getItemId() == R.id.action_re_dl)
            {
                ViewGroup re_dl_results = (ViewGroup) rootView.findViewById(R.id.elements);
                for(int i = re_dl_results.getChildCount() - 1; i >= 0; i--)
                {
                    final View view = re_dl_results.getChildAt(i);
                    if(view.isSelected())
                        redownload(view);
                }
                // Rows are kept in the grid; each selected row's page is queued again and then the
                // mode is closed.
                actionMode.finish();
            }
            else
                result = false;

            return result;
        }


        @Override
        public void onDestroyActionMode(final ActionMode actionMode)
        {
            // Cleared first so the next long press starts a new action mode instead of reusing
            // this one.
            MyDownloadsFragment.this.actionMode = null;
            ViewGroup results = (ViewGroup) rootView.findViewById(R.id.elements);
            for(int i = 0; i < results.getChildCount(); i++)
            {
                final View view = results.getChildAt(i);
                view.setSelected(false);
            }
        }
    };


    @Override
    public void onStart()
    {
        Log.i(TAG, "onStart");
        super.onStart();

        dataManager = new DataManager(getActivity());
        // A new manager is attached on every start, and this fragment becomes its listener for
        // progress and status callbacks.
        downloader = new IntosportDownloadManager();
        downloader.attach(getActivity());
        downloader.setDownloadListener(this);

        final View view = rootView;
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // These ids go to findPagesWithIDs, so they are the same page ids stored in tag_id and
        // matched by the download callbacks.
        final long[] download_ids = downloader.getDownloads();
        final ViewGroup results = (ViewGroup) view.findViewById(R.id.elements);

        // reset result grid
        results.removeAllViews();

        Log.i(TAG.concat("OnStart"), "OnStart");
        Log.i(TAG.concat("OnStart"), Arrays.toString(download_ids));
        // The grid is shown by default; showHideNoneFoundMessage at the end hides it again if no
        // row was added.
        results.setVisibility(View.VISIBLE);
        view.findViewById(R.id.none_found_message).setVisibility(View.GONE);

        final Cursor cursor = dataManager.findPagesWithIDs(download_ids);
        final GridHelper grid_helper = new GridHelper(getActivity(), results);
        while(cursor.moveToNext())
        {
            final String page_path = dataManager.currentPagePath(cursor);
            final long page_id = dataManager.getPageID(page_path);
            final String category_title = dataManager.getPageCategoryNames(page_path);
            final String video_title = dataManager.currentPageName(cursor);
            final String poster_url = dataManager.currentPageImageURL(cursor);

            final String content_url = "intosport://content-pages/" + page_path + "/?category=" + dataManager.currentPageMainCategory(cursor);

            Log.i(TAG.concat("OnStart"), page_path);

            final View result_view = inflater.inflate(R.layout.row_search_result, results, false);
            result_view.setOnLongClickListener(this); // FOR MULTI-SELECT ABSTRACTION
            // The node tag links the row to its navigation entry, while tag_path and tag_id drive
            // delete, redownload, playback and the progress lookup.
            NavigationNode node = NavigationNode.getFrom(getActivity(), Uri.parse("navigation://content-pages/" + page_path + "/"));
            result_view.setTag(node);
            result_view.setTag(R.id.tag_path, page_path);
            result_view.setTag(R.id.tag_id, page_id); // used for playback and progress updates
            result_view.setOnClickListener(this);

            final ImageView thumbnail = (ImageView) result_view.findViewById(R.id.result_thumbnail);
            dataManager.putImageFromURL("video", page_id, poster_url, thumbnail);
            final TextView title_label = (TextView) result_view.findViewById(R.id.result_title);
            title_label.setText(video_title);
            final TextView subtitle_label = (TextView) result_view.findViewById(R.id.result_subtitle);
            subtitle_label.setText(category_title);

            // can't show download here
            final View go_arrow = result_view.findViewById(R.id.go_arrow);
            // The row layout may not contain the arrow, so it is hidden only when present.
            if(go_arrow != null)
                go_arrow.setVisibility(View.GONE);

            // adjust layout
            grid_helper.setAppropriateCellWidth(result_view);

            // set icon
            grid_helper.hideCellIcon(result_view);

            // set progress bar status
            updateProgressBar(result_view);

            results.addView(result_view);
        }
        cursor.close();

        // release grid helper
        grid_helper.onDestroy();

        showHideNoneFoundMessage();
    }


    private void showHideNoneFoundMessage()
    {
        ViewGroup results = (ViewGroup) rootView.findViewById(R.id.elements);
        // This method only ever hides the grid; onStart is what makes it visible again.
        if(results.getChildCount() == 0)
        {
            results.setVisibility(View.GONE);
            rootView.findViewById(R.id.none_found_message).setVisibility(View.VISIBLE);
        }
    }


    private void updateProgressBar(final View download_view)
    {
        // Precondition: the view carries a Long tag_id, as every row built in onStart does; a
        // missing tag would fail when unboxed.
        final long page_id = (Long) download_view.getTag(R.id.tag_id);
        final ProgressBar download_progress_bar = (ProgressBar) download_view.findViewById(R.id.download_progress_bar);

        // complete?
        final int dl_status = downloader.getDownloadStatus(page_id);
        // COMPLETE hides the bar, IN_PROGRESS shows it, and QUEUED shows it reset to 0. Any other
        // status leaves the bar as it was.
        if(dl_status == DownloadStatus.COMPLETE)
            download_progress_bar.setVisibility(View.INVISIBLE);
        else if(dl_status == DownloadStatus.IN_PROGRESS)
            download_progress_bar.setVisibility(View.VISIBLE);
        else if(dl_status == DownloadStatus.QUEUED)
        {
            download_progress_bar.setVisibility(View.VISIBLE);
            download_progress_bar.setProgress(0);
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_my_downloads, container, false);

        return rootView;
    }


    @Override
    public void onResume()
    {
        Log.i(TAG, "onResume");
        super.onResume();

        // report screen
        final TrackingManager tracking_manager = new TrackingManager((IntosportApplication) getActivity().getApplication());
        tracking_manager.trackScreen("Downloads Screen");
    }


    @Override
    public void onStop()
    {
        super.onStop();

        dataManager.close();
        dataManager = null;

        // Closing the action mode also clears every row's selection through onDestroyActionMode.
        if(actionMode != null)
            actionMode.finish();
        // After this, downloader is null, so onStart must run again before any download call.
        downloader.detach();
        downloader = null;
    }


    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Ends the selection when the fragment is reported as no longer visible to the user, so no
        // contextual bar stays open for a hidden page.
        if(!isVisibleToUser && actionMode != null)
            actionMode.finish();
    }


    private void delete(final View view)
    {
        // remove view from parent
        ((ViewGroup) view.getParent()).removeView(view);
        // The row has already left the grid by this point; its page id is looked up again from the
        // tag_path tag and that download is deleted.
        final String page_path = (String) view.getTag(R.id.tag_path);
        Log.i(TAG, "delete" + R.id.tag_path);
        final long page_id = dataManager.getPageID(page_path);

        downloader.deleteDownload(page_id);
    }


    private void redownload(final View view)
    {
        final String page_path = (String) view.getTag(R.id.tag_path);
        Log.i(TAG, "redownload" + R.id.tag_path);
        // Only the download is queued again; the row stays where it is and its bar changes when
        // status callbacks arrive for this id.
        final long page_id = dataManager.getPageID(page_path);

        downloader.queueDownload(page_id);
    }


    @Override
    public void onClick(final View v)
    {
        if(actionMode != null)
            onLongClick(v); // pretend we long clicked when a thing is selected
        else
        {
            // play the downloaded video
            Log.i(TAG, "Play ");
            // tag_id holds the page id set in onStart; the downloader maps it to the stored file,
            // and that location's string goes to the player as video_url.
            long id = (Long) v.getTag(R.id.tag_id);
            String path = downloader.getDownloadLocation(id).toString();
            Intent intent = new Intent(getActivity(), VideoActivity.class);
            intent.putExtra("video_url", path);
            getActivity().startActivity(intent);
        }
    }

    /***************************************
     * ACTION MODE ABSTRACTION
     ***************************************/
    @Override
    public boolean onLongClick(final View view)
    {
        // Toggles the row: deselecting may end the action mode and selecting may start it.
        if(view.isSelected())
        {
            view.setSelected(false);
            ViewGroup results = (ViewGroup) rootView.findViewById(R.id.elements);
            if(actionMode != null)
            {
                // After a deselect, the mode ends only when no row in the grid is still selected.
                // With two selected rows, the first deselect keeps the mode open and the second
                // closes it.
                boolean all_deselected = true;
                for(int i = 0; i < results.getChildCount(); i++)
                    if(results.getChildAt(i).isSelected())
                    {
                        all_deselected = false;
                        break;
                    }

                if(all_deselected)
                    actionMode.finish();

                return true; // consume long press
            }
        }
        else
        {
            view.setSelected(true);
            // The mode starts once, on the first selection; later selections only mark more rows.
            if(actionMode == null)
                actionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        return true; // consume long press
    }

    /**
     * Linear scan by tag_path. String.valueOf turns a missing tag into the text null rather than
     * throwing, and null is returned when no row matches.
     */
    private View findResultViewByPagePath(final String content_path)
    {
        View view = null;
        ViewGroup results = (ViewGroup) rootView.findViewById(R.id.elements);
        for(int i = 0; i < results.getChildCount(); i++)
        {
            view = results.getChildAt(i);
            if(content_path.equals(String.valueOf(view.getTag(R.id.tag_path))))
                break;
            else
                view = null;
        }

        return view;
    }


    /**
     * Linear scan by tag_id that skips rows without the tag. The loop variable doubles as the
     * result, so it is reset to null after each miss and null is returned when no row holds the
     * id.
     */
    private View findResultViewByPageID(final long page_id)
    {
        View view = null;
        ViewGroup results = (ViewGroup) rootView.findViewById(R.id.elements);
        for(int i = 0; i < results.getChildCount(); i++)
        {
            view = results.getChildAt(i);
            if(view.getTag(R.id.tag_id) != null && page_id == (Long) view.getTag(R.id.tag_id))
                break;
            else
                view = null;
        }

        return view;
    }


    @Override
    public void onDownloadProgress(final long id, final float completion)
    {
        // fetch view
        final View download_view = findResultViewByPageID(id);

        // update UI
        if(download_view != null)
        {
            updateProgressBar(download_view);

            final ProgressBar download_progress_bar = (ProgressBar) download_view.findViewById(R.id.download_progress_bar);
            // completion is treated as a fraction from 0 to 1 and scaled to a percentage, so 0.456
            // gives Math.round(45.6) = 46. It is set after updateProgressBar, so this value
            // overwrites the reset to 0 for a QUEUED status.
            download_progress_bar.setProgress(Math.round(100 * completion));
        }
    }


    @Override
    public void onDownloadStatusChange(final long id, final int dl_status)
    {
        // fetch view
        final View view = findResultViewByPageID(id);
        // Ids with no row in the grid are ignored.
        if(view != null)
            updateProgressBar(view);
    }
}
