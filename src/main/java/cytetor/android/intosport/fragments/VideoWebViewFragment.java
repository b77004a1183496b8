package cytetor.android.intosport.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import cytetor.android.intosport.IntosportApplication;
import cytetor.android.intosport.R;
import cytetor.android.intosport.activities.VideoActivity;
import cytetor.android.intosport.helpers.APIManager;
import cytetor.android.intosport.helpers.DataManager;
import cytetor.android.intosport.helpers.DeviceHelper;
import cytetor.android.intosport.helpers.DownloadJSON;
import cytetor.android.intosport.helpers.DownloadListener;
import cytetor.android.intosport.helpers.DownloadManager;
import cytetor.android.intosport.helpers.DownloadStatus;
import cytetor.android.intosport.helpers.IntosportDownloadManager;
import cytetor.android.intosport.helpers.LinkManager;
import cytetor.android.intosport.helpers.PurchaseHelper;
import cytetor.android.intosport.helpers.TrackingManager;
import cytetor.android.intosport.helpers.UserManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.vending.billing.IInAppBillingService;
import com.yozio.android.Yozio;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as a LinkContext so followed links load here, and as a DownloadListener so download
 * progress reaches the progress bar.
 */
public class VideoWebViewFragment extends IntosportFragment implements LinkManager.LinkContext, DownloadListener {
    private static final String TAG = "WebViewFragment";

    /**
     * Set by both onPageFinished and onReceivedError and not reset by the shown code; it gates the
     * delayed loading dialog, the JavaScript button update, the page title in the tracked screen
     * name and sharing.
     */
    private boolean loadingFinished = false;
    /**
     * Set on a failed load and cleared by followLink before each new load; while true the purchase
     * button stays hidden and share and playlist actions do nothing.
     */
    private boolean pageLoadError = false;
    /**
     * Starts true, so a page is treated as locked unless onCreateView finds a page path whose
     * access is not "paid".
     */
    public boolean is_premium = true;
    /**
     * Filled from PurchaseHelper when the SKU details arrive and again in purchaseComplete.
     */
    public boolean has_purchased = false;
    /**
     * Inflated in onCreateView but not attached; showConnectionError puts it inside the WebView as
     * an overlay.
     */
    private View requestErrorView = null;

    /**
     * Display price string from the billing details; stays null until they arrive, and then the
     * button keeps its layout text.
     */
    private String sku_price;
    /**
     * Price in micros, one millionth of the currency unit; optInt gives 0 when the field is
     * absent.
     */
    private Integer sku_price_micros;

    DataManager dataManager;
    LinkManager linkManager;
    LinkManager.LinkContext outerLinkContext;
    DownloadManager downloader;
    WebView web;
    Button purchase_button;
    String currentLink;
    /**
     * Resolved in onCreateView from the page path; addToPlaylist refuses a negative value and
     * onDownloadProgress matches download IDs against it.
     */
    public long page_id;
    /**
     * Cached by getPagePath the first time it is computed from currentLink.
     */
    String page_path;
    APIManager api;
    APIManager.OnCSRFTokenListener csrfListener;

    /**
     * Created only by the delayed runnable in onCreateView when the page has not loaded within
     * 1500 ms.
     */
    SweetAlertDialog pDialog;

    View view;

    private ViewGroup container;

    private boolean video_played = false;

    /**
     * Read from a string resource in onCreate; used both for the price lookup and for the buy
     * intent.
     */
    private String all_sku;
    private PurchaseHelper purchase;
    IInAppBillingService mService;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the billing interface; purchaseSku relies on this field being
            // set before the user can buy.
            mService = IInAppBillingService.Stub.asInterface(service);
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(all_sku);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            try {
                // API version 3 with type "inapp" and a one-item SKU list; the reply bundle
                // carries RESPONSE_CODE and a DETAILS_LIST of JSON strings.
                Bundle skuDetails = mService.getSkuDetails(3, getActivity().getPackageName(), "inapp", querySkus);
                Log.i(TAG, "getSkuDetails done");
                int response = skuDetails.getInt("RESPONSE_CODE");
                // In billing API version 3 a response code of 0 means success; any other code
                // leaves the price unset.
                if (response == 0) {
                    Log.i(TAG, "response == 0");
                    ArrayList<String> responseList
                            = skuDetails.getStringArrayList("DETAILS_LIST");
                    try {
                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            Log.i(TAG, "Product ID:");
                            Log.i(TAG, sku);
                            Log.i(TAG, all_sku);
                            // Only the entry whose productId matches all_sku sets the price and
                            // purchase state.
                            if (sku.equals(all_sku)) {
                                sku_price = object.getString("price");
                                sku_price_micros = object.optInt("price_amount_micros");

                                Log.i(TAG, "Price:");
                                Log.i(TAG, sku_price);
                                Log.i(TAG, String.valueOf(sku_price_micros));

                                // Ownership is checked here because a known price is needed to
                                // label the button.
                                has_purchased = hasPurchased();
                                if (has_purchased) {
                                    Log.i(TAG, "Already purchased!");
                                }

                                // Shows the priced button for a locked page; updateWebViewStatus
                                // changes the page only once loading has finished and the
                                // downloader exists.
                                if (is_premium && !has_purchased) {
                                    purchase_button.setVisibility(View.VISIBLE);
                                    purchase_button.setText("Purchase All Videos for " + sku_price);
                                    updateWebViewStatus(is_premium, has_purchased);
                                }

                            }
                        }
                    } catch (JSONException e) {
                        // A malformed entry ends the loop at that point, keeping whatever an
                        // earlier entry set.
                        Log.i(TAG, "JSON Exception");
                    }

                }
            } catch (RemoteException e) {
                // On a failed remote call the price stays null and the button keeps its default
                // text.
                Log.i(TAG, "getSkuDetails failed ");
            }
            Log.i(TAG, all_sku);
            Log.i(TAG, "IInAppBillingService DONE");
        }
    };

    /**
     * Links that have no web form are passed here; without an outer context they are only logged.
     */
    public void setOuterLinkContext(LinkManager.LinkContext outer) {
        this.outerLinkContext = outer;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        // Needed so the host calls onPrepareOptionsMenu, which switches the favourite actions.
        setHasOptionsMenu(true);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // Kept in a field because onDownloadProgress looks up the progress bar in it later.
        view = inflater.inflate(R.layout.fragment_video_web_view, container, false);

        // Inflated with attachToRoot false, so it has no parent until showConnectionError adds it.
        requestErrorView = inflater.inflate(R.layout.fragment_no_connection, container, false);

        this.container = container;

        web = (WebView) view.findViewById(R.id.video_page_web_view);
        // JavaScript must be on because updateWebViewStatus drives the page through javascript:
        // URLs.
        web.getSettings().setJavaScriptEnabled(true);
        web.setBackgroundColor(this.getResources().getColor(R.color.web_view_background));


        web.setWebViewClient(new WebViewClient()
        {
            @Override

            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                boolean handled = true;
                final int download_status;

                if (url.startsWith("intosport://")) {
                    if (url.startsWith("intosport://download-video")) { // Download request
                        // The status is read before the lock check but used only when the video is
                        // unlocked.
                        download_status = downloader.getDownloadStatus(getPageID());

                        // A locked video asks for confirmation, and "yes" starts the Play billing
                        // flow through purchaseSku.
                        if (is_premium && !has_purchased) {

                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Video Locked")
                                    .setMessage("Purchase access to all the videos?")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            purchaseSku();

                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_lock_lock)
                                    .show();

                        } else {
                            // NONE queues the download; the listener is set again in case it was
                            // detached.
                            if (download_status == DownloadStatus.NONE) {
                                Log.i(TAG, "Download " + getPagePath());
                                downloader.queueDownload(getPageID());
                                downloader.setDownloadListener(VideoWebViewFragment.this); // in case the listener was detached

                                Log.i(TAG, "queued");
                            } else if (download_status == DownloadStatus.IN_PROGRESS
                                    || download_status == DownloadStatus.QUEUED) {
                                // download already in progress
                                Log.i(TAG, "in progress");
                            } else if (download_status == DownloadStatus.COMPLETE) {
                                Log.i(TAG, "play video");
                                // A finished download opens the player; any status other than the
                                // four checked here does nothing.
                                playVideo();

                            }

                        }

                    } else {
                        // Other intosport links go through followLink, which maps them to a web
                        // URL or hands them to the outer context.
                        followLink(url);
                    }

                } else {
                    // Non-intosport URLs such as http links are left for the WebView to load
                    // normally.
                    handled = false;
                }

                return handled;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                Log.i(TAG, "onPageFinished");
                // Setting this stops the delayed loading dialog from opening once the page has
                // finished.
                loadingFinished = true;
                // The dialog exists only if loading took longer than 1500 ms.
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                updateWebViewStatus(is_premium, has_purchased);

                // pageLoadError keeps the button hidden when a failed load is followed by a finish
                // callback.
                if (!pageLoadError && is_premium && !has_purchased) {
                    purchase_button.setVisibility(View.VISIBLE);
                    if (sku_price != null) {
                        purchase_button.setText("Purchase All Videos for " + sku_price);
                    }
                } else {
                    purchase_button.setVisibility(View.GONE);
                }

            }

            @Override
            public void onReceivedError(WebView view,
                                        int errorCode,
                                        String description,
                                        String failingUrl) {
                Log.i(TAG, "onReceivedError");
                // Marking loading as finished here too stops the delayed dialog from appearing for
                // a failed load.
                loadingFinished = true;
                pageLoadError = true;

                showConnectionError();

                // Offline fallback: a video already on the device plays straight away, once per
                // fragment, since video_played is reset only in onCreate.
                boolean is_downloaded = getIsDownloaded();
                if (is_downloaded && !video_played) {
                    playVideo();
                }

            }
        });

        purchase_button = (Button) view.findViewById(R.id.purchase_button);
        purchase_button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "purchase clicked");
                purchaseSku();

            }
        });

        // The "link" argument is an intosport link; its page path decides the page ID and whether
        // the page is paid.
        Bundle args = getArguments();
        if (args != null) {
            currentLink = args.getString("link");
            Log.i(TAG, currentLink);
            Log.i(TAG, getPagePath());

            if (getPagePath() != null) {
                this.page_id = getPageID();
                Log.i(TAG, dataManager.getPageAccess(getPagePath()));
                // Only an access value of exactly "paid" keeps the page locked; any other value
                // unlocks it.
                is_premium = dataManager.getPageAccess(getPagePath()).equals("paid");
            }
        }

        // Created on the main thread, so the runnable runs there and may show the dialog.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog opens only if neither onPageFinished nor onReceivedError has fired
                // within 1.5 seconds.
                if (!loadingFinished) {
                    pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                    pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                    pDialog.setTitleText("Loading");
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
            }
        }, 1500);

        return view;
    }

    private String getPagePath() {
        if (page_path == null) {
            page_path = currentLink.substring("intosport://content-pages/".length());
            page_path = page_path.split("\\?")[0];
        }
        return page_path;
    }

    private long getPageID() {
        // onStop sets dataManager to null, so it is rebuilt here when a lookup happens after stop.
        if (dataManager == null) {
            dataManager = new DataManager(getActivity());
        }

        return dataManager.getPageID(getPagePath());
    }

    private void playVideo() {
        // Marks playback so the offline fallback in onReceivedError does not start the video
        // twice.
        video_played = true;

        String video_url = downloader.getDownloadLocation(getPageID()).toString();

        // VideoActivity receives the local file location under the "video_url" extra.
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("video_url", video_url);
        getActivity().startActivity(intent);
    }


    private boolean hasPurchased() {
        return purchase.hasPurchased();
    }


    @Override
    public void onStart(){
        Log.i(TAG, "onStart");
        super.onStart();

        // Every helper is rebuilt on each start because onStop closes or detaches them.
        dataManager = new DataManager(getActivity());
        linkManager = new LinkManager(getActivity());
        downloader = new IntosportDownloadManager();
        purchase = new PurchaseHelper(getActivity());

        // The downloader is attached to the activity before the listener is set; onStop detaches
        // it.
        downloader.attach(this.getActivity());
        downloader.setDownloadListener(this);

        // The link is loaded again on every start, so the page reloads whenever the fragment comes
        // back.
        if (currentLink != null) {
            followLink(currentLink);
        }

    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(saveInstanceState);

        // Created here as well because onCreateView runs before onStart and already reads page
        // access.
        dataManager = new DataManager(getActivity());

        all_sku = getActivity().getResources().getString(R.string.purchase_all_sku);

        api = new APIManager(this.getActivity());
        video_played = false;

        // An explicit package is set on the billing bind intent; BIND_AUTO_CREATE starts the
        // service if needed.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "binding billing service");


    }

    @Override
    public void onDestroy(){
        Log.i(TAG, "on Destroy");
        super.onDestroy();
        // Unbinds only while the service is connected, that is, while mService is set.
        if (mService != null) {
            getActivity().unbindService(mServiceConn);
        }

    }

    @Override
    public void onResume(){
        super.onResume();

        String screen_name = "Video Page";
        // The title is meaningful only after loading, giving for example "Video Page Some Title".
        if (loadingFinished) {
            screen_name += " " + web.getTitle();
        }
        TrackingManager tracker = new TrackingManager((IntosportApplication) this.getActivity().getApplication());
        tracker.trackScreen(screen_name);
    }

    @Override
    public void onStop(){
        super.onStop();

        // Pairs with onStart; releases the database and downloader, which updateWebViewStatus
        // checks for null.
        dataManager.close();
        dataManager = null;
        downloader.detach();
        downloader = null;

        if (purchase != null) {
            purchase.onDestroy();
        }

    }

    @Override
    public String getLink() {
        return this.currentLink;
    }

    @Override
    public void followLink(String link) {
        // get the web URL for the link
        this.currentLink = link;
        // The device type picks which web form of the link is loaded.
        DeviceHelper deviceHelper = new DeviceHelper(getActivity());
        String url = linkManager.getWebURL(link, deviceHelper.deviceType());
        if (url != null) {
            // just send it off to the web view; a new load takes away the error view and state of
            // a failed one, which come back if this fails too
            web.removeView(requestErrorView);
            pageLoadError = false;
            web.loadUrl(url);
        } else {
            Log.d(TAG, "link has no web form: " + link);

            if (outerLinkContext != null) {
                outerLinkContext.followLink(link);
            }
        }

    }

    @Override
    public void initActionBar(ActionBar actionBar, MenuInflater menuInflater, Menu menu)
    {
        // isTopLevel returns false, so this fragment always shows the back indicator.
        if (isTopLevel()) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_menu);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
        }

        // Content pages get the menu with share, favourite and playlist actions; other links get
        // an empty menu.
        if (isContentPage()) {
            menuInflater.inflate(R.menu.view_content, menu);
            actionBar.setTitle("Video");
        } else {
            menuInflater.inflate(R.menu.empty, menu);
        }
    }

    public boolean isContentPage() {
        // Assumes currentLink is set.
        return currentLink.startsWith("intosport://content-pages/");
    }

    @Override
    public boolean isTopLevel() {
        return false;
    }

    @Override
    public boolean onAction(int id) {
        // Each branch sets its own result; unknown IDs, and playlist actions after a load error,
        // fall through to the superclass.
        boolean handled = true;

        // If this fragment wants, handle the action ID itself.
        // Returns true if the action ID is understood, false if the ID is unknown.
        // During execution the state of the object may change

        if (id == R.id.action_share) {
            // Sharing is ignored while loading or after an error but still counts as handled, so
            // the superclass does not see it.
            if (!loadingFinished || pageLoadError) {
                handled = true;
            } else {
                handled = true;

                // The shared text names the page by its HTML title.
                String page_title = web.getTitle();
                String share_text = "I just watched " + page_title + " in the " + getAppName() + " app from videoapp.example";

                // share activity
                Log.i("share activity", "on share");

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getAppName() + " from videoapp.example");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);

                startActivity(Intent.createChooser(shareIntent, "Share URL"));

            }

        } else if (id == R.id.action_fav) {
            handled = true;
            String page_path = null;
            // Favourites apply only to content pages; for other links nothing is stored.
            if (currentLink != null && currentLink.startsWith("intosport://content-pages/")) {
                // if this page is a content page, then extract the page_path
                page_path = getPagePath();
            }
            if (page_path != null) {

                dataManager.addFave(page_path);

                // Invalidating the menu makes onPrepareOptionsMenu swap the add and remove
                // favourite actions.
                this.getActivity().supportInvalidateOptionsMenu();
            }
        } else if (id == R.id.action_del_fav) {
            handled = true;
            String page_path = null;
            if (currentLink != null && currentLink.startsWith("intosport://content-pages/")) {
                // if this page is a content page, then extract the page_path
                page_path = getPagePath();
            }
            if (page_path != null) {
                dataManager.removeFave(page_path);

                this.getActivity().supportInvalidateOptionsMenu();
            }
        } else if (id == R.id.action_add_to_playlist && !pageLoadError) {
            handled = addToPlaylist(false);
        } else if (id == R.id.action_new_playlist && !pageLoadError) {
            handled = addToPlaylist(true);
        } else {
            // check if the action matches anything internally
            handled = super.onAction(id);
        }
        return handled;
    }

    /**
     * Add the current page to a playlist.
     * @param createNew  True if a new playlist should be created, false if an existing playlist should be selected
     * @return True if the playlist dialog was shown
     */
    private boolean addToPlaylist(boolean createNew) {
        // The result is true once the dialog is shown, whatever the user picks afterwards.
        boolean added = false;
        String context_path = null;
        if (this.currentLink != null && this.currentLink.startsWith("intosport://content-pages/")) {
            // if this page is a content page, then extract the page_path
            context_path = getPagePath();
        }

        // Needs both a content-page path and a page_id of 0 or more; otherwise it only logs an
        // error and returns false.
        if (context_path == null) {
            Log.e(TAG, "Invalid context path");
        } else if (page_id < 0) {
            Log.e(TAG, "Page ID not found");
        } else {
            // A final copy so the dialog listener can capture the ID.
            final long pl_page_id = page_id;
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            if (createNew) {
                alert.setTitle(getResources().getString(R.string.action_new_playlist));
            } else {
                alert.setTitle(getResources().getString(R.string.action_add_to_playlist));
            }
            // either create a new title edit box, or a drop-down
            final View nameView;
            if (createNew) {
                // create an empty title edit box
                EditText name_edit = new EditText(getActivity());
                name_edit.setHint(getResources().getString(R.string.hint_playlist_title));
                name_edit.setSingleLine(true);
                nameView = name_edit;
            } else {
                // put up a spinner to choose the playlist
                Spinner name_choice = new Spinner(getActivity());
                nameView = name_choice;
                // load from server
                final ArrayList<APIManager.Playlist> names = new ArrayList<APIManager.Playlist>();
                final ArrayAdapter<APIManager.Playlist> name_adapter = new ArrayAdapter<APIManager.Playlist>(getActivity().getApplicationContext(), android.R.layout.simple_spinner_item, names);
                name_adapter.setDropDownViewResource(R.layout.common_spinner_dropdown_item);
                name_choice.setAdapter(name_adapter);
                new DownloadJSON() {
                    @Override
                    protected void initConnection(HttpURLConnection connection) {
                        super.initConnection(connection);
                        // The server request carries the user's email and token as headers.
                        UserManager user = new UserManager(VideoWebViewFragment.this.getActivity());
                        connection.addRequestProperty("X-User-Email", user.getEmail());
                        connection.addRequestProperty("X-User-Token", user.getToken());
                    }
                    @Override
                    protected void onPostExecute(JSONObject data) {
                        APIManager.GetPlaylistsResponse response = new APIManager.GetPlaylistsResponse();
                        try {
                            response.load(data);

                            // Adds the user's playlists to the shared list, then tells the adapter
                            // so the spinner shows them.
                            names.addAll(Arrays.asList(response.getUserPlaylists()));

                            name_adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            // On a parse error the spinner stays empty, and OK then does nothing.
                            Log.e(TAG, "JSON error loading playlists", e);
                        }

                    }
                }.execute(linkManager.getPlaylistsAbsolute());
            }
            alert.setView(nameView);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (createNew) {
                        // create a new playlist on the server (which will be synced locally later)
                        VideoWebViewFragment.this.api.createUserPlaylistAsync(((TextView)nameView).getText().toString(), new long[] { pl_page_id });
                    } else {
                        // add to an existing playlist:
                        // add the page ID, and then send a completion request (which will be synced locally later)
                        APIManager.Playlist playlist = (APIManager.Playlist)((Spinner)nameView).getSelectedItem();
                        // With no playlists, or none loaded yet, nothing is selected.
                        if (playlist == null)
                            return;
                        // The page ID is added to the local playlist object and the whole ID list
                        // is sent with the playlist's ID and name.
                        playlist.addPageID(pl_page_id);
                        VideoWebViewFragment.this.api.updateUserPlaylistAsync(playlist.getID(), playlist.getName(), playlist.getPageIDs());
                    }
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });
            alert.show();
            added = true;
        }

        return added;
    }

    private String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // if a page is already a fave, hide the add fave action
        super.onPrepareOptionsMenu(menu);

        Log.d(TAG, "onPrepareOptionsMenu");

        String page_path = null;
        if (currentLink != null && currentLink.startsWith("intosport://content-pages/")) {
            // if this page is a content page, then extract the page_path
            page_path = getPagePath();
        }

        if (page_path != null) {
            // check whether the page is already a fave
            DataManager dataManager = new DataManager(getActivity());
            // A page that is already a favourite shows only the remove action.
            if (dataManager.isFave(page_path)) {
                MenuItem fav_action = (MenuItem) menu.findItem(R.id.action_fav);
                fav_action.setVisible(false);
                MenuItem del_fav_action = (MenuItem) menu.findItem(R.id.action_del_fav);
                del_fav_action.setVisible(true);
            } else {
                // if there's no fav and there IS a fave action item, show it
                if (menu.findItem(R.id.action_fav) != null) {
                    menu.findItem(R.id.action_fav).setVisible(true);
                }
                if (menu.findItem(R.id.action_del_fav) != null) {
                    menu.findItem(R.id.action_del_fav).setVisible(false);
                }
            }
            dataManager.close();
        }
    }

    public void purchaseSku() {
        try {
            // Billing API version 3 buy request for the all-videos SKU; the reply bundle holds a
            // BUY_INTENT PendingIntent.
            Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(),
                    all_sku, "inapp", "ret");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                try {
                    // The Play purchase screen is started on the hosting activity, so its result
                    // arrives there under request code 1001.
                    getActivity().startIntentSenderForResult(
                            pendingIntent.getIntentSender(),
                            1001, new Intent(), Integer.valueOf(0),
                            Integer.valueOf(0), Integer.valueOf(0));

                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "getSkuDetails failed ");
                }
            } else {
                // With no pending intent the billing flow does not start and nothing else happens.
                Log.i(TAG, "no pending intent");
            }
        } catch (RemoteException e) {
            Log.i(TAG, "getSkuDetails failed ");
        }


    }


    public void purchaseComplete(String receipt_id) {
        // clear the cache in the purchase helper
        PurchaseHelper ph = new PurchaseHelper(getActivity());

        // force update the status
        ph.clearCache();
        // Ownership is queried again so that the lock state, button and page reflect the purchase.
        has_purchased = hasPurchased();
        updateWebViewStatus(is_premium, has_purchased);
        if (is_premium && !has_purchased) {
            // don't remove the purchase button
        } else {
            purchase_button.setVisibility(View.GONE);
        }

        // The receipt is recorded and the payment tracked only when ownership is confirmed.
        if (has_purchased) {

            // record the purchase!
            new RecordReceiptTask(this, getActivity().getApplicationContext(), receipt_id, all_sku).execute();

            // record purchase with YOZIO
            if (sku_price_micros != null) {
                // Micros become currency units; for example 1990000 / 1000000.0 = 1.99, and an
                // unknown price records 0.
                Yozio.trackPayment(getActivity(), sku_price_micros / 1000000.0);
            } else {
                Yozio.trackPayment(getActivity(), 0);
            }
        }


    }




    /**
     * The has_purchase parameter, not the field, decides the lock, so callers pass the current
     * state.
     */
    public void updateWebViewStatus(boolean is_premium, boolean has_purchase) {

        // update the state of the video action button in the page

        if(getActivity() == null || downloader == null) {
            return;
        }

        boolean is_downloaded = getIsDownloaded();

        if (loadingFinished) {
            String js;

            // Precedence: locked wins over download state; otherwise the button needs a download
            // or has neither class, meaning ready to play.
            if (is_premium && !has_purchase) {// lock video
                js = "$('#video_section .action-btn').removeClass('requires_download').addClass('locked')";
            } else if (!is_downloaded) {
                js = "$('#video_section .action-btn').removeClass('locked').addClass('requires_download')";
            } else {
                js = "$('#video_section .action-btn').removeClass('locked').removeClass('requires_download')";
            }

            // A javascript: URL runs the snippet in the loaded page, which is assumed to provide
            // jQuery.
            web.loadUrl("javascript:" + js);
        }

    }

    private void showConnectionError() {
        // Adding a view that already has a parent throws, so the overlay is added only once.
        if (requestErrorView.getParent() != web) {
            web.addView(requestErrorView);
        }

        // Replaces the failed page with an empty document behind the error overlay.
        web.loadData("", "text/html; charset=UTF-8", null);

    }

    private boolean getIsDownloaded() {
        return (downloader.getDownloadStatus(getPageID()) == DownloadStatus.COMPLETE);
    }

    @Override
    public void onDownloadProgress(long id, float completion) {
        // The listener gets progress for every download, so only this page's ID updates the bar.
        if (id == this.page_id) {
            ProgressBar download_progress_bar = (ProgressBar) view.findViewById(R.id.download_progress);

            // Completion is a fraction; for example 0.456 becomes Math.round(45.6) = 46 percent.
            download_progress_bar.setProgress(Math.round(completion * 100));

            // Only exactly 1.0 hides the bar and refreshes the page button to its ready state.
            if (completion == 1.0f) {
                download_progress_bar.setVisibility(View.GONE);
                updateWebViewStatus(is_premium, has_purchased);
            } else {
                download_progress_bar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDownloadStatusChange(long id, int new_status) {
    }

}
