/*
 * Shows the children of a navigation node as a grid of tappable tiles inside a pull-to-refresh
 * layout. The USE_LARGE_TILES argument and DeviceHelper's size checks choose the layout: a plain
 * stack on the phone home screen, two per row on phones with an odd first tile on its own row, or
 * rows of two or three on tablets. populate clears and rebuilds all tiles on start, on resume and
 * on each "navigation_node_reload" broadcast. Pull to refresh clears the tiles and reloads the
 * node, and the resulting broadcast repopulates the grid and stops the spinner. Tapping a tile
 * broadcasts its node as the new current link.
 */
package cytetor.android.intosport.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cytetor.android.intosport.R;
import cytetor.android.intosport.helpers.DataManager;
import cytetor.android.intosport.helpers.DeviceHelper;
import cytetor.android.intosport.helpers.LinkManager;
import cytetor.android.intosport.helpers.NavigationNode;
import cytetor.android.intosport.helpers.PurchaseHelper;

public class TilesFragment extends IntosportFragment
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "TilesFragment";

    /**
     * Argument key; when true, the fragment shows large home-screen tiles and counts as a
     * top-level screen.
     */
    public static final String USE_LARGE_TILES = "use_large_tiles";

    ViewGroup tilesGroup;
    SwipeRefreshLayout pull_refresh_layout;
    LinkManager.LinkContext link_context;
    DataManager dataManager;
    SwipeRefreshLayout.OnRefreshListener refresh_listener;
    /**
     * Set in onActivityCreated and used by addTileTabletCategory, so tablet layout needs that
     * callback to have run first.
     */
    DeviceHelper device;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dataManager = new DataManager(getActivity());
        device = new DeviceHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup root, Bundle state) {

        View v = inflater.inflate(R.layout.fragment_tiles, root, false);

        boolean homeScreen = getArguments().getBoolean(USE_LARGE_TILES, false);
        if (homeScreen) {
            //This removes the padding from the tiles fragment that appears on the home screen
            v.findViewById(R.id.tiles).setPadding(0,0,0,0);
        }

        tilesGroup = (ViewGroup)v.findViewById(R.id.tiles);
        // The inflated root is itself the SwipeRefreshLayout, so the cast uses the root view.
        pull_refresh_layout = (SwipeRefreshLayout)v;
        int color_res_id = R.color.app_background;
        pull_refresh_layout.setProgressBackgroundColor(color_res_id);
        // The spinner arrows use white for every step of the color scheme.
        pull_refresh_layout.setColorSchemeColors(Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE);
        pull_refresh_layout.setOnRefreshListener(this);

        return v;
    }

    public void populate() {
        DeviceHelper device = new DeviceHelper(getActivity());

        // if populate is called, stop progress indicator
        pull_refresh_layout.setRefreshing(false);

        NavigationNode node = getEntryNode();

        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // remove existing tiles if we're refreshing
        tilesGroup.removeAllViews();

        boolean homeScreen = getArguments().getBoolean(USE_LARGE_TILES, false);

        LinearLayout tileContainer = null;
        // Columns per row for the phone and large-home layouts; tablet category rows work out
        // their own count.
        int num_cols = 2;
        // Zero means no fixed height, so later rows take a third of the narrowest screen width
        // instead.
        int tile_height = 0;
        if (homeScreen) {
            // main screen tiles use large height
            tile_height = activity.getResources().getDimensionPixelSize(R.dimen.large_tile_height);
        }
        else {
            // small tiles use a fixed height only on small devices
            if (device.isSmall()) {
                tile_height = activity.getResources().getDimensionPixelSize(R.dimen.small_tile_height);
            }
        }

        // Width of the white border placed between two tiles in a row.
        int tile_sep = activity.getResources().getDimensionPixelSize(R.dimen.small_tile_separator_width);

        PurchaseHelper purchase = new PurchaseHelper(getActivity());

        for (int i = 0; i < node.getChildCount(); i++) {
            NavigationNode item = node.getChild(i);

            View tile;

            if (homeScreen) {
                tile = inflater.inflate(R.layout.tile_large, tilesGroup, false);
            }
            else {
                tile = inflater.inflate(R.layout.tile_small, tilesGroup, false);
            }

            // The node is stored as the tag so onClick can read it back.
            tile.setTag(item);
            tile.setOnClickListener(this);

            ImageView category_image = (ImageView) tile.findViewById(R.id.tile_image);
            item.setImage(category_image);

            TextView title_label = (TextView) tile.findViewById(R.id.tile_title);
            title_label.setText(item.getLinkTitle());

            TextView subtitle_label = (TextView) tile.findViewById(R.id.tile_subtitle);
            // subtitle exists on large tiles but not small ones
            if (subtitle_label != null) {
                String subtitle = item.getLinkSubtitle();
                if (subtitle == null) {
                    subtitle = "";
                }
                subtitle_label.setText(subtitle);
            }

            // The lock is shown only on locked content pages, and only while the user has not
            // purchased.
            if (item instanceof NavigationNode.ContentPage && !purchase.hasPurchased()) {
                RelativeLayout lock_image_section = (RelativeLayout) tile.findViewById(R.id.lock_image_section);
                if (((NavigationNode.ContentPage) item).isLocked()) {
                    lock_image_section.setVisibility(View.VISIBLE);
                }
            }

            if (device.isLarge() && !homeScreen) {
                // on tablets, category tiles are laid out in rows of several columns
                tileContainer = addTileTabletCategory(tile, tileContainer);
            }
            else {
                Boolean is_narrow_tile;
                if (homeScreen && device.isSmall()) {
                    // on the phone home screen, tiles are added directly without a row container
                    tilesGroup.addView(tile);
                }
                else {
                    // on phones, two tiles per row, sharing the same left/right edges.
                    // two columns. If odd number of tiles, first tile spans row.
                    if (device.isSmall()) {
                        // if there is an odd number of tiles,
                        // the first row should only have one tile.
                        is_narrow_tile = i > 1 || node.getChildCount() % 2 == 0;
                    } else {
                        // Outside small devices every tile may share a row.
                        is_narrow_tile = true;
                    }

                    if (tileContainer != null && is_narrow_tile) {
                        // put second tile into same container, separated by a border
                        View border = new View(activity);
                        border.setBackgroundColor(Color.WHITE);
                        tileContainer.addView(border, tile_sep, ViewGroup.LayoutParams.MATCH_PARENT);
                        tileContainer.addView(tile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        // The child count includes the border, so after border and second tile the
                        // count is 3, which reaches num_cols 2 and closes the row.
                        if (tileContainer.getChildCount() >= num_cols) {
                            tileContainer = null;
                        }

                        if (device.isLarge()) {
                            // hide the border on large devices
                            border.setVisibility(View.GONE);
                        }
                    } else {
                        // add tile to new container for a new row
                        tileContainer = new LinearLayout(activity);
                        tileContainer.setOrientation(LinearLayout.HORIZONTAL);
                        tileContainer.addView(tile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        if (device.isLarge() && homeScreen) {
                            // add white border after the tile on large home screens
                            View border = new View(activity);
                            border.setBackgroundColor(Color.WHITE);
                            tileContainer.addView(border, tile_sep, ViewGroup.LayoutParams.MATCH_PARENT);
                        }

                        if (device.isLarge()) {
                            // add container to fill full width
                            tileContainer.setWeightSum(num_cols);
                        }

                        // The fixed height applies to the large home tiles or to small tiles on
                        // small devices.
                        if (tile_height > 0) {
                            // use the fixed tile height for the row
                            tilesGroup.addView(tileContainer, ViewGroup.LayoutParams.MATCH_PARENT, tile_height);
                        } else {
                            tilesGroup.addView(tileContainer, ViewGroup.LayoutParams.MATCH_PARENT);

                            // make tileContainer height one third of the narrowest screen width
                            int width_bound = device.getNarrowestwidth();
                            ViewGroup.LayoutParams tileContainerParams = tileContainer.getLayoutParams();
                            // For example, a narrowest width of 720 px gives rows 240 px high.
                            tileContainerParams.height = width_bound / 3;
                            tileContainer.setLayoutParams(tileContainerParams);
                        }
                    }
                }
            }

        }
        // Called once every tile's purchase check is done.
        purchase.onDestroy();
    }

    private LinearLayout addTileTabletCategory(View tile, LinearLayout tileContainer) {
        // Row height is a third of the narrowest screen width, the same rule populate uses when
        // there is no fixed height.
        int width_bound = device.getNarrowestwidth();
        int tile_height = width_bound / 3;
        int num_cols;
        // A width of 1400 or more gives three columns; for example, 1600 puts tiles 0 to 2 in one
        // row and starts tile 3 on the next.
        if (device.getWidth() >= 1400) {
            num_cols = 3;
        }
        else {
            num_cols = 2;
        }

        boolean tileContainerFull;
        // No borders are added here, so the child count equals the number of tiles in the row.
        tileContainerFull = tileContainer != null && tileContainer.getChildCount() == num_cols;

        if (tileContainerFull || tileContainer == null) {
            // add tile to new container for a new row
            tileContainer = new LinearLayout(getActivity());
            tileContainer.setOrientation(LinearLayout.HORIZONTAL);
            tileContainer.addView(tile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Setting the weight sum to the column count keeps tiles at equal width even when the
            // last row is not full.
            tileContainer.setWeightSum(num_cols);
            tilesGroup.addView(tileContainer, ViewGroup.LayoutParams.MATCH_PARENT);

            // make tileContainer height one third of the narrowest screen width
            ViewGroup.LayoutParams tileContainerParams = tileContainer.getLayoutParams();
            tileContainerParams.height = tile_height;
            tileContainer.setLayoutParams(tileContainerParams);
        }
        else {
            // same row, add to previous container
            if (tileContainer != null) {
                tileContainer.addView(tile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }

        return tileContainer;
    }

    public void setLinkContext(LinkManager.LinkContext lc) {
        link_context = lc;
    }

    @Override
    public void onClick(View tileView) {
        // The tag is the NavigationNode set in populate.
        NavigationNode node = (NavigationNode) tileView.getTag();
        LinkManager linkManager = new LinkManager(getActivity());
        Log.d(TAG, "onClick: " + node.getUri().toString());
        linkManager.broadcastNewCurrentLink(node);
    }

    @Override
    public void onRefresh() {
        // Clears the grid at once; it is rebuilt when the reload broadcast reaches reloadReceiver.
        tilesGroup.removeAllViews();
        NavigationNode entryNode = getEntryNode();
        entryNode.reload(getActivity());
    }

    /**
     * Rebuilds the tiles on any "navigation_node_reload" broadcast, since the filter matches only
     * that action and not a particular node.
     */
    private BroadcastReceiver reloadReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    populate();
                }
            };

    @Override
    public void onStart() {
        super.onStart();

        NavigationNode entryNode = getEntryNode();
        // Nodes that cannot reload get no pull-to-refresh and no receiver.
        if (!entryNode.isReloadable()) {
            // disable swipe to refresh when no content to load
            pull_refresh_layout.setEnabled(false);
        }
        else {
            // subscribe to reload calls for this node
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    reloadReceiver,
                    new IntentFilter("navigation_node_reload"));
        }

        // Builds the tiles here, and onResume rebuilds them again; populate starts by clearing
        // tilesGroup, so the repeat leaves no duplicates.
        populate();
    }

    @Override
    public void onResume() {
        super.onResume();
        populate();
    }

    @Override
    public void onStop() {
        super.onStop();
        // stop listening to node broadcast receiver
        if (reloadReceiver != null) {
            // Runs even when the receiver was never registered, because the field is always set.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    reloadReceiver);
        }
    }

    @Override
    public void initActionBar(ActionBar actionBar, MenuInflater menuInflater, Menu menu) {
        // The menu icon marks a top-level screen, and the back arrow marks a nested one.
        if (isTopLevel()) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_menu);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
        }
        menuInflater.inflate(R.menu.categories, menu);
    }

    @Override
    public boolean isTopLevel() {
        // only the large-tile home screen is a top-level screen
        return getArguments().getBoolean(USE_LARGE_TILES, false);
    }
}
