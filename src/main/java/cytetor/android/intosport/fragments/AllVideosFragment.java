/*
 * Shows a searchable list of every page. Each time the fragment starts, and after each change to
 * the search text, showResults clears the results container and refills it from the data manager's
 * title search for the current text. Each row carries its content-page navigation node as its tag
 * and shows the name, category names, thumbnail and a lock or download icon. A tap broadcasts that
 * node as the new current link. The screen is top level, so its home button shows the menu icon.
 */
package cytetor.android.intosport.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

/**
 * Lists every page by name, narrowed to the titles that hold each typed word. A tap navigates to
 * the page.
 */
public class AllVideosFragment extends IntosportFragment implements View.OnClickListener, TextWatcher {
    View rootView;
    EditText search_field;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_all_videos, container, false);
        search_field = (EditText) rootView.findViewById(R.id.search_field);
        search_field.addTextChangedListener(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on every start, for whatever text the field holds, so lock and download icons
        // reflect changes made while the screen was stopped.
        showResults(search_field.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        new TrackingManager((IntosportApplication) getActivity().getApplication()).trackScreen("All Videos Screen");
    }

    private void showResults(String search_terms) {
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        ViewGroup results = (ViewGroup) rootView.findViewById(R.id.elements);
        // Every call starts from an empty container, so rows from the previous search never
        // remain.
        results.removeAllViews();

        // These helpers are made afresh for each rebuild and all released in the finally block
        // below.
        DataManager dataManager = new DataManager(activity);
        DownloadManager downloader = new IntosportDownloadManager();
        downloader.attach(activity);
        GridHelper grid_helper = new GridHelper(activity, results);
        Cursor cursor = dataManager.findPagesByTitleSearch(search_terms);
        try {
            while (cursor.moveToNext()) {
                String page_path = dataManager.currentPagePath(cursor);
                long page_id = dataManager.getPageID(page_path);

                View row = inflater.inflate(R.layout.row_search_result, results, false);
                row.setTag(NavigationNode.getFrom(activity, Uri.parse("navigation://content-pages/" + page_path + "/")));
                row.setOnClickListener(this);

                ((TextView) row.findViewById(R.id.result_title)).setText(dataManager.currentPageName(cursor));
                ((TextView) row.findViewById(R.id.result_subtitle)).setText(dataManager.getPageCategoryNames(page_path));
                // The thumbnail is requested under category "video" and the page id, the same id
                // the download status is looked up by.
                dataManager.putImageFromURL("video", page_id, dataManager.currentPageImageURL(cursor),
                        (ImageView) row.findViewById(R.id.result_thumbnail));
                // The blank search's cursor has no access column, so the lock is looked up by path.
                grid_helper.setAppropriateCellIcon(row, dataManager.isPageLocked(page_path),
                        downloader.getDownloadStatus(page_id));
                grid_helper.setAppropriateCellWidth(row);

                results.addView(row);
            }
        } finally {
            // Cursor, database, download-manager attachment and grid helper are released even if
            // building a row throws.
            cursor.close();
            dataManager.close();
            downloader.detach();
            grid_helper.onDestroy();
        }

        // Zero rows, including a search with no matching title, shows the none-found message; any
        // row hides it.
        rootView.findViewById(R.id.none_found_message)
                .setVisibility(results.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View row) {
        // The home activity's receiver turns this broadcast into the current link and shows the
        // node's screen.
        new LinkManager(getActivity()).broadcastNewCurrentLink((NavigationNode) row.getTag());
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    /**
     * Only this callback acts, so each edit re-runs the query and rebuilds every row on the main
     * thread.
     */
    @Override
    public void afterTextChanged(Editable text) {
        showResults(text.toString());
    }

    @Override
    public void initActionBar(ActionBar actionBar, MenuInflater menuInflater, Menu menu) {
        // The menu icon instead of an up arrow matches isTopLevel; the empty menu adds no actions.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_menu);
        menuInflater.inflate(R.menu.empty, menu);
    }

    @Override
    public boolean isTopLevel() {
        return true;
    }
}
