/*
 * Shows the user's favourite pages as a grid of rows and lets several be removed at once through a
 * support-library action mode. onStart opens a data manager, queries the favourites and inflates
 * one row per page, tagging it with its content-page NavigationNode and its page path. A download
 * manager is attached only for that loop, to choose each row's icon from lock state and download
 * status. A tap broadcasts the row's node as the new current link, and a long press toggles
 * selection and opens the action mode; while the mode is open, a tap also toggles selection.
 * onStop closes the data manager and ends any open selection.
 */
package cytetor.android.intosport.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cytetor.android.intosport.IntosportApplication;
import cytetor.android.intosport.R;
import cytetor.android.intosport.helpers.DataManager;
import cytetor.android.intosport.helpers.DownloadManager;
import cytetor.android.intosport.helpers.GridHelper;
import cytetor.android.intosport.helpers.IntosportDownloadManager;
import cytetor.android.intosport.helpers.LinkManager;
import cytetor.android.intosport.helpers.NavigationNode;
import cytetor.android.intosport.helpers.TrackingManager;

public class MyFavouritesFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener
{

    /**
     * Non-null only while the contextual bar is open; it is cleared in onDestroyActionMode.
     */
    private ActionMode actionMode;
    /**
     * Created in onStart and closed and nulled in onStop, so delete only works between those two
     * calls.
     */
    DataManager dataManager;
    View rootView;

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback()
    {


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.fav_context, menu);
            return true;
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // The menu is not changed after it has been created.
            return false;
        }


        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem)
        {
            boolean result = true;
            if(menuItem.getItemId() == R.id.action_del_fav)
            {
                ViewGroup results = (ViewGroup) rootView.findViewById(R.id.elements);
                // Walks backwards because delete removes each selected row from this container,
                // which shifts every later row down by one index.
                for(int i = results.getChildCount() - 1; i >= 0; i--)
                {
                    final View view = results.getChildAt(i);
                    if(view.isSelected())
                        delete(view);
                }
                // Finishing the mode runs onDestroyActionMode, which deselects whatever rows
                // remain.
                mode.finish();
            }
            else
                result = false;

            return result;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Cleared first so the next long press opens a new mode.
            actionMode = null;
            ViewGroup results = (ViewGroup) rootView.findViewById(R.id.elements);
            for(int i = 0; i < results.getChildCount(); i++)
            {
                final View view = results.getChildAt(i);
                view.setSelected(false);
            }
        }
    };


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        rootView = inflater.inflate(R.layout.fragment_my_favourites, container, false);

        return rootView;
    }


    @Override
    public void onStart()
    {
        super.onStart();

        final View view = rootView;
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        dataManager = new DataManager(getActivity());
        final Cursor cursor = dataManager.findFaves();
        final ViewGroup results = (ViewGroup) view.findViewById(R.id.elements);

        // reset result grid
        results.removeAllViews();

        // An empty result hides the grid and shows the empty message, and no download manager is
        // created in that case.
        if(cursor.getCount() == 0)
        {
            results.setVisibility(View.GONE);
            view.findViewById(R.id.none_found_message).setVisibility(View.VISIBLE);
        }
        else
        {
            results.setVisibility(View.VISIBLE);
            view.findViewById(R.id.none_found_message).setVisibility(View.GONE);
            // Attached only for the loop below, to read each page's download status, and detached
            // right after it.
            final DownloadManager downloader = new IntosportDownloadManager();
            downloader.attach(getActivity());
            final GridHelper grid_helper = new GridHelper(getActivity(), results);

            while(cursor.moveToNext())
            {
                final String page_path = dataManager.currentPagePath(cursor);
                final String category_title = dataManager.getPageCategoryNames(page_path);
                final String video_title = dataManager.currentPageName(cursor);
                final String poster_url = dataManager.currentPageImageURL(cursor);
                final String lock_type = dataManager.currentPageAccess(cursor);
                final String content_url = "intosport://content-pages/" + page_path + "/?category=" + dataManager.currentPageMainCategory(cursor);

                final long page_id = dataManager.getPageID(page_path);

                final View result_view = inflater.inflate(R.layout.row_search_result, results, false);
                result_view.setOnLongClickListener(this);
                // The cast assumes every favourite path resolves to a content page, whose lock
                // state then feeds the row icon.
                NavigationNode.ContentPage node = (NavigationNode.ContentPage) NavigationNode.getFrom(getActivity(), Uri.parse("navigation://content-pages/" + page_path + "/"));
                result_view.setTag(node);
                result_view.setTag(R.id.tag_path, page_path);
                result_view.setOnClickListener(this);

                final ImageView thumbnail = (ImageView) result_view.findViewById(R.id.result_thumbnail);
                dataManager.putImageFromURL("video", page_id, poster_url, thumbnail);
                // The icon depends on both whether the page is locked and its current download
                // status.
                grid_helper.setAppropriateCellIcon(result_view, node.isLocked(), downloader.getDownloadStatus(page_id));

                final TextView title_label = (TextView) result_view.findViewById(R.id.result_title);
                title_label.setText(video_title);
                final TextView subtitle_label = (TextView) result_view.findViewById(R.id.result_subtitle);
                subtitle_label.setText(category_title);

                // adjust layout -- should be last step
                grid_helper.setAppropriateCellWidth(result_view);

                results.addView(result_view);
            }

            downloader.detach();
        }
        // The cursor is closed on both the empty path and the filled path.
        cursor.close();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // report screen
        final TrackingManager tracking_manager = new TrackingManager((IntosportApplication) getActivity().getApplication());
        tracking_manager.trackScreen("My Favourites Screen");
    }


    @Override
    public void onStop()
    {
        super.onStop();

        // The next onStart opens a new data manager.
        dataManager.close();
        dataManager = null;

        if(actionMode != null)
            actionMode.finish();
    }


    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Ends the selection once the fragment is reported as no longer visible to the user.
        if(!isVisibleToUser && actionMode != null)
            actionMode.finish();
    }


    private void delete(final View view)
    {

        ((ViewGroup) view.getParent()).removeView(view);
        // The favourite is removed by the page path kept in the tag_path tag, after its row has
        // already left the grid.
        dataManager.removeFave((String) view.getTag(R.id.tag_path));
    }

    @Override
    public void onClick(final View v)
    {
        if(actionMode != null)
            onLongClick(v); // pretend we long clicked when a thing is selected
        else
        {
            NavigationNode node = (NavigationNode) v.getTag();

            // A new LinkManager is built for each tap. The node tag set in onStart is broadcast as
            // the new current link, and the stored root link is left unchanged.
            final LinkManager linkManager = new LinkManager(this.getActivity());
            linkManager.broadcastNewCurrentLink(node);
        }
    }


    @Override
    public boolean onLongClick(final View view)
    {
        if(view.isSelected())
        {
            view.setSelected(false);
            final ViewGroup results = (ViewGroup) rootView.findViewById(R.id.elements);
            if(actionMode != null)
            {
                // check whether all are deselected
                boolean all_deselected = true;
                // The mode ends only when no row is still selected.
                for(int i = 0; i < results.getChildCount(); i++)
                    if(results.getChildAt(i).isSelected())
                    {
                        all_deselected = false;
                        break;
                    }

                if(all_deselected)
                    actionMode.finish();

                return true;
            }
        }
        else
        {
            view.setSelected(true);

            // The first selection opens the mode; later selections only mark more rows.
            if(actionMode == null)
                actionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }

        return true;
    }

}
