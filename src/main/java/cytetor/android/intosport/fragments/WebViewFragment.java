package cytetor.android.intosport.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cytetor.android.intosport.IntosportApplication;
import cytetor.android.intosport.R;
import cytetor.android.intosport.helpers.APIManager;
import cytetor.android.intosport.helpers.DataManager;
import cytetor.android.intosport.helpers.LinkManager;
import cytetor.android.intosport.helpers.TrackingManager;

public class WebViewFragment extends IntosportFragment implements LinkManager.LinkContext {
    private static final String TAG = "WebViewFragment";

    WebView web;

    String currentLink;
    /**
     * Gets links that LinkManager cannot turn into a web URL; if it is null, such links are only
     * logged.
     */
    LinkManager.LinkContext outerLinkContext;

    /**
     * Set on page finish or on error and never reset, so after the first load onResume always adds
     * the page title to the tracked screen name.
     */
    private boolean loadingFinished = false;
    DataManager dataManager;
    LinkManager linkManager;
    APIManager api;
    private ViewGroup container;
    private View requestErrorView = null;

    public void setOuterLinkContext(LinkManager.LinkContext outer) {
        outerLinkContext = outer;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The error view is inflated but not attached here; showConnectionError adds it to the
        // WebView and followLink removes it on the next load.
        requestErrorView = inflater.inflate(R.layout.fragment_no_connection, container, false);
        requestErrorView.findViewById(R.id.downloads_still_available_message).setVisibility(View.GONE);
        this.container = container;

        // Uses the container's context, so this throws if the fragment is created without a
        // container.
        web = new WebView(container.getContext());
        web.getSettings().setJavaScriptEnabled(true);
        web.setBackgroundColor(getResources().getColor(R.color.web_view_background));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the app link itself; any other URL
                // loads normally.
                boolean ret = false;
                // app-internal links are resolved by the link manager instead of the web view
                if (url.startsWith("intosport://")) {
                    followLink(url);
                    ret = true;
                }

                return ret;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingFinished = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i(TAG, "onReceivedError");
                // An error also counts as finished, so the title of whatever the WebView shows
                // gets tracked.
                loadingFinished = true;
                showConnectionError();
            }

        });


        Bundle args = getArguments();
        if (args != null) {
            // The link is only stored here because followLink needs linkManager, which exists only
            // after onStart.
            currentLink = args.getString("link");
        }
        api = new APIManager(getActivity());
        return web;
    }

    private void showConnectionError() {
        web.addView(requestErrorView);
        // Clears the page behind the error overlay.
        web.loadData("", "text/html; charset=UTF-8", null);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Must come before followLink below, which calls linkManager.getWebURL.
        linkManager = new LinkManager(getActivity());
        dataManager = new DataManager(getActivity());
        if (currentLink != null) {
            followLink(currentLink);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        String screen_name = "About Page";
        if (loadingFinished) {
            screen_name += " " + web.getTitle();
        }
        new TrackingManager((IntosportApplication) getActivity().getApplication()).trackScreen(screen_name);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closed on each stop and rebuilt in the next onStart, so dataManager is null between
        // onStop and onStart.
        dataManager.close();
        dataManager = null;
    }

    @Override
    public String getLink() {
        return currentLink;
    }

    @Override
    public void followLink(String link) {
        // The link is recorded even when it is passed to the outer context, so getLink reports the
        // last link requested.
        currentLink = link;
        String url = linkManager.getWebURL(link);


        if (url != null) {
            // A new load takes away the error view of a failed one; it comes back if this fails.
            web.removeView(requestErrorView);
            web.loadUrl(url);
        } else {
            Log.d("WebViewFragment", "link has no web form: " + link);
            if (outerLinkContext != null) {
                outerLinkContext.followLink(link);
            }
        }
    }

    @Override
    public void initActionBar(ActionBar actionBar, MenuInflater menuInflater, Menu menu) {
        if (isTopLevel()) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_menu);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
        }
        menuInflater.inflate(R.menu.empty, menu);
    }

    @Override
    public boolean isTopLevel() {
        String rootLink = (linkManager == null) ? null : (linkManager.getRootLink());
        return rootLink == null || !rootLink.equals("intosport://about/");
    }

    private String getAppName() {
        return getResources().getString(R.string.app_name);
    }


}
