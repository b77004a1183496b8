/*
 * Turns link strings into web URLs, screens and stored navigation state. Absolute URLs are built
 * from a base URL string resource, plus a content-base path kept in the default preferences. Links
 * in the app scheme are mapped to an activity to start or a fragment to show, and ids and query
 * values are read out of links. Bare links are normalised first: a leading slash puts them under
 * the custom-pages authority, anything else under content-pages. The root and current links live
 * in a private "navigation" preference set, and changes to them reach registered listeners through
 * onSharedPreferenceChanged, which the first register call hooks up.
 */
package cytetor.android.intosport.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cytetor.android.intosport.IntosportApplication;
import cytetor.android.intosport.R;
import cytetor.android.intosport.activities.AppTourActivity;
import cytetor.android.intosport.activities.HomeActivity;
import cytetor.android.intosport.fragments.AboutFragment;
import cytetor.android.intosport.fragments.AllVideosFragment;
import cytetor.android.intosport.fragments.MyDownloadsFragment;
import cytetor.android.intosport.fragments.MyFavouritesFragment;
import cytetor.android.intosport.fragments.MyPlaylistsFragment;
import cytetor.android.intosport.fragments.OfficialPlaylistsFragment;
import cytetor.android.intosport.fragments.TabbedFragment;
import cytetor.android.intosport.fragments.TilesFragment;
import cytetor.android.intosport.fragments.VideoWebViewFragment;
import cytetor.android.intosport.fragments.WebViewFragment;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own preference listener, so the navigation preference file calls back into this
 * instance whenever a link stored there is written.
 */
public class LinkManager implements SharedPreferences.OnSharedPreferenceChangeListener {
   public static final String BUNDLE_ROOT_LINK = "root_link";
   public static final String BUNDLE_CURRENT_LINK = "current_link";
   public static final String EXTRA_LINK = "context_link";
   public static final String EVENT_NEW_LINK = "new_link";
   public static final String FRAGMENT_ARG_LINK = "link";
   /**
    * Name of the private preference file holding the root and current links, separate from the
    * default preferences used for the content base.
    */
   private static final String PREFSET_NAVIGATION = "navigation";
   private static final String PREF_ROOT_LINK = "root_link";
   private static final String PREF_CURRENT_LINK = "current_link";
   /**
    * Stored in the default preferences; until it is set, every method that resolves against the
    * content base returns null.
    */
   private static final String PREF_CONTENT_BASE_PATH = "content_base_path";

   private static final String TAG = "LinkManager";
   public static final int TYPE_ACTIVITY = 1;
   public static final int TYPE_FRAGMENT = 2;

   /**
    * Both listener lists stay null until the first register call, which creates them together and
    * registers the preference listener at the same time.
    */
   ArrayList<OnRootLinkChangeListener> root_listeners;
   ArrayList<OnCurrentLinkChangeListener> current_listeners;
   /**
    * Used for resources, preferences and starting activities; getAppName casts it to Activity, so
    * the share-app link needs an Activity context.
    */
   Context context;

   //----- Interfaces -----
   public interface OnRootLinkChangeListener {
      /**
       * Receives the stored root link string, or the categories default if the key has no value.
       */
      public void onRootLinkChanged(String new_link);
   }

   public interface OnCurrentLinkChangeListener {
      /**
       * Receives a node rebuilt from the stored current-link URI, not the object passed to
       * setCurrentLink.
       */
      public void onCurrentLinkChanged(NavigationNode new_link);
   }

   public interface LinkContext {
      public void followLink(String link);
      public String getLink();
   }

   //--------------------------------------------------------------------------------
   public LinkManager(Context context) {
      this.context = context;
   }

   /**
    * Every relative resolution in this class starts from this resource value.
    */
   public String getBaseAbsolute() {
      return context.getResources().getString(R.string.content_base_url);
   }

   /**
    * Uses java.net.URL resolution, so a relative path without a leading slash replaces the base's
    * last segment, while a leading slash replaces the whole path. For example, a base path
    * "/api/v1" with "x" gives "/api/x", and with "/x" gives "/x". Returns null after logging if
    * either part is malformed.
    */
   public String getRelativeToBase(String relative) {
      String base = getBaseAbsolute();
      String result = null;
      
      try {
         java.net.URL base_url = new java.net.URL(base);
         java.net.URL full_url = new java.net.URL(base_url, relative);

         result = full_url.toExternalForm();
      }
      catch (java.net.MalformedURLException err) {
         Log.e(TAG, "Unable to get relative path: " + "(" + base + ")" + "(" + relative + ")");
      }

      return result;
   }

   public String getJSONStoreAbsolute() {
      return getRelativeToBase(context.getResources().getString(R.string.json_data_path));
   }

   public String getPlaylistsAbsolute() {
      return getRelativeToBase(context.getResources().getString(R.string.playlists_path));
   }

   /**
    * The resource is used as a format pattern with the id as its only argument, and the formatted
    * path is then resolved against the base URL.
    */
   public String getPlaylistAbsolute(long id) {
      String str = context.getResources().getString(R.string.playlist_path);
      str = String.format(str, id);
      return getRelativeToBase(str);
   }

   /**
    * commit() writes synchronously, so a following getContentBaseAbsolute call sees the new path.
    */
   public void setContentBaseRelative(String content_base_path) {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

      pref.edit().putString(PREF_CONTENT_BASE_PATH, content_base_path).commit();
   }

   public String getContentBaseRelative() {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
      return pref.getString(PREF_CONTENT_BASE_PATH, null);
   }

   /**
    * Resolves the stored relative path against the base URL. It returns null when nothing is
    * stored or the URL is malformed, so callers must handle null before building content-page
    * URLs.
    */
   public String getContentBaseAbsolute() {
      String base = getBaseAbsolute();
      String rel_base = getContentBaseRelative();
      String result = null;

      if (rel_base != null) {
         try {
            java.net.URL base_url = new java.net.URL(base);
            java.net.URL full_url = new java.net.URL(base_url, rel_base);

            result = full_url.toExternalForm();
         }
         catch (java.net.MalformedURLException err) {
            Log.e(TAG, "Unable to get relative path: " + "(" + base + ")" + "(" + rel_base + ")");
         }
      }

      return result;
   }

   /**
    * Defaults the device flag to "phone".
    */
   public String getRelativeToContentBase(String relative, boolean include_suffix) {
      return getRelativeToContentBase(relative, include_suffix, "phone");
   }

   /**
    * Resolves against the content base rather than the base URL. With include_suffix set, it
    * appends the suffix resource, the percent-encoded user email and token, and a device flag. For
    * example, with an empty suffix resource, email "a@b", token "t" and device "phone", the page
    * URL gains "?X-User-Email=a%40b&X-User-Token=t&phone=1". When the resource is not empty, its
    * value is followed by "&" instead.
    */
   public String getRelativeToContentBase(String relative, boolean include_suffix, String device_type) {
      String base = getContentBaseAbsolute();

      // No content base is stored yet, so there is nothing to resolve against.
      if (base == null) return null;

      String result = null;
      
      try {
         java.net.URL base_url = new java.net.URL(base);
         java.net.URL full_url = new java.net.URL(base_url, relative);

         result = full_url.toExternalForm();

         // Append suffix with the user's email and token
         if (include_suffix) {
            String addin = context.getResources().getString(R.string.content_url_suffix);
            
            // An empty suffix needs "?" to start the query, while a non-empty one only needs "&"
            // to join the next parameters.
            if (addin.length() == 0) addin = "?";
            else addin += "&";
            
            UserManager user = new UserManager(context);

            addin += "X-User-Email=" + Uri.encode(user.getEmail()) + "&X-User-Token=" + Uri.encode(user.getToken()); 
            // Add flag to indicate which device type the page is being viewed on
            addin += "&" + device_type + "=1";
            result += addin;
         }
      }
      catch (java.net.MalformedURLException err) {
         Log.e(TAG, "Unable to get relative path: " + "(" + base + ")" + "(" + relative + ")");
      }

      return result;
   }

   /**
    * Inverse of getRelativeToContentBase: gives the page path of a full URL inside the content
    * base, or null. For example, relativizing the content base followed by "team/news/" gives
    * "team/news/", and stripping the slash gives "team/news". A link equal to the base yields an
    * empty string.
    */
   public String extractContentPageName(String full_link) {
      String content_base = getContentBaseAbsolute();

      if (content_base == null) return null;
      URI base_uri;

      try {
         base_uri = new URI(content_base);
      }
      catch (URISyntaxException err) {
         Log.e(TAG, "Invalid URI syntax: " + content_base);
         return null;
      }

      // Remove the base suffix (if present) before running relativize()
      String suffix = context.getResources().getString(R.string.content_url_suffix);
      // If the suffix resource is empty, endsWith matches and the substring leaves the link
      // unchanged.
      if (full_link.endsWith(suffix)) full_link = full_link.substring(0, full_link.length() - suffix.length());

      URI child_uri;

      try {
         child_uri = new URI(full_link);
      }
      catch (URISyntaxException err) {
         Log.e(TAG, "Invalid URI syntax: " + full_link);
         return null;
      }

      URI diff_uri = base_uri.relativize(child_uri);

      // relativize returns the child unchanged when it is not under the base, and an absolute
      // result marks that case.
      if (diff_uri.isAbsolute()) return null;
         
      String page_name = diff_uri.getPath();

      // Reject paths pointing outside the content base
      if (page_name.matches("(\\.\\.?)?/.*")) {
         return null;
      }
      // Strip trailing slash
      else if (page_name.endsWith("/")) {
         page_name = page_name.substring(0, page_name.length() - 1);
      }

      return page_name;
   }

   
   /**
    * Starts the activity for a link. Links in the app scheme are routed by authority. Any other
    * link is rewritten under custom-pages (leading slash) or content-pages and opened in
    * HomeActivity. An unknown authority only logs, and nothing is launched. The rewritten link
    * travels as EXTRA_LINK for the target to read.
    */
   public void follow(String link) {
      URI uri;

      try {
         uri = new URI(link);
      }
      catch (URISyntaxException err) {
         Log.e(TAG, "Invalid URI: " + link);
         return;
      }

      Intent intent = null;
      boolean anim_none = false;
      boolean anim_left = false;
      
      if ("intosport".equals(uri.getScheme())) {
         String authority = uri.getAuthority();
         
         if ("categories".equals(authority)) {
            intent = new Intent(context, HomeActivity.class);
            // Only the categories link slides in from the left; every other launch slides in from
            // the right.
            anim_left = true;
         }
         else if ("all-videos".equals(authority)) {
            intent = new Intent(context, HomeActivity.class);
         }
         else if ("my-area".equals(authority)) {
            intent = new Intent(context, HomeActivity.class);
         }
         else if ("playlists".equals(authority)) {
            intent = new Intent(context, HomeActivity.class);
         }
         else if ("about".equals(authority)) {
            intent = new Intent(context, HomeActivity.class);
         }
         else if ("share-app".equals(authority)) {
            // getAppName casts the context to Activity, so this branch fails on a non-Activity
            // context.
            String share_text = "I just found this great " + getAppName(context) +  " app from http://www.videoapp.example/";
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getAppName(context) + " from videoapp.example");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, share_text);
         }
         else if ("app-tour".equals(authority)) {
            intent = new Intent(context, AppTourActivity.class);
         }
         else if ("custom-pages".equals(authority) || "content-pages".equals(authority)) {
            intent = new Intent(context, HomeActivity.class);
         }
         else {
            Log.e(TAG, "Unsupported URI: " + link);
         }
      }
      else {
         // Normalisation here runs only for links outside the app scheme; getFragment and
         // getLinkType apply the same rules to every link.
         if (link.startsWith("/"))
            link = "intosport://custom-pages" + link;
         else
            link = "intosport://content-pages/" + link;

         intent = new Intent(context, HomeActivity.class);
         intent.putExtra(EXTRA_LINK, link);
      }

      if (intent != null) {
         intent.putExtra(EXTRA_LINK, link);
         context.startActivity(intent);

         // overridePendingTransition must follow startActivity to affect this launch, and it
         // exists only on Activity, hence the instanceof check.
         if (anim_none == false && context instanceof Activity) {
            if (anim_left) {
               ((Activity) context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            else {
               ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
         }
      }
   }

   //-------------------------------------------------------------------------
   // Extract the numeric ID from the path segment of the link
   public long getPathID(String link, long default_id) {
      // Accepts only a single all-digit segment with an optional trailing slash, so a path of
      // "/42/" gives 42, while "/a/42" or a link that fails to parse gives default_id.
      URI uri;

      try {
         uri = new URI(link);
      }
      catch (URISyntaxException err) {
         return default_id;
      }

      String path = uri.getPath();

      if (path.matches("/\\d+/?")) {
         path = path.substring(1);
         if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
         return Long.parseLong(path);
      } 

      return default_id;
   }

   /**
    * Builds the fragment for a navigation node after normalising its link. Most authorities must
    * match exactly, including the trailing slash, so a link without the slash matches nothing and
    * null is returned. all-videos, custom-pages, content-pages and categories match by prefix and
    * may carry a path.
    */
   public Fragment getFragment(NavigationNode node) {
      String link = node.getLink();

      // If link begins with '/' then assume relative path
      if (link.startsWith("/"))
         link = "intosport://custom-pages" + link;

      // Otherwise require the scheme
      else if (link.startsWith("intosport://") == false)
         link = "intosport://content-pages/" + link;

      Fragment fragment = null;

      if ("intosport://my-favourites/".equals(link)) {
         fragment = new MyFavouritesFragment();
      }
      else if ("intosport://my-playlists/".equals(link)) {
         fragment = new MyPlaylistsFragment();
      }
      else if ("intosport://my-downloads/".equals(link)) {
         fragment = new MyDownloadsFragment();
      }
      else if (link.startsWith("intosport://all-videos/")) {
         fragment = new AllVideosFragment();
      }
      else if ("intosport://official-playlists/".equals(link)) {
         fragment = new OfficialPlaylistsFragment();
      }
      else if ("intosport://about/".equals(link)) {
         fragment = new AboutFragment();
      }
      else if ("intosport://playlists/".equals(link) || "intosport://my-area/".equals(link)) {
         fragment = new TabbedFragment();
      }
      else if (link.startsWith("intosport://custom-pages/")) {
         fragment = new WebViewFragment();
      }
      else if (link.startsWith("intosport://content-pages/")) {
         fragment = new VideoWebViewFragment();
      }
      else if (link.startsWith("intosport://categories/")) {
         TilesFragment tf = new TilesFragment();
         fragment = tf;
         Uri uri = Uri.parse(link);
         List<String> path = uri.getPathSegments();

         // Only the bare categories link, with no path segments, asks for large tiles; deeper
         // category links keep the fragment's default.
         if (path.size() == 0) {
            Bundle args = new Bundle();
            args.putBoolean(TilesFragment.USE_LARGE_TILES, true);
            tf.setArguments(args);
         }
      }
      
      if (fragment == null) {
         Log.e(TAG, "Invalid link for fragment: " + link);
      }
      else {
         // Reuses any bundle set above so the large-tiles flag survives. The fragment gets the
         // normalised link and the node's URI string.
         Bundle args = fragment.getArguments();
         if (args == null) args = new Bundle();
         
         args.putString(LinkManager.FRAGMENT_ARG_LINK, link);
         args.putString("navigation_uri", node.getUri().toString());
         fragment.setArguments(args);
      }

      return fragment;
   }


   /**
    * Returns null when the link fails to parse as a URI.
    */
   public String getAuthority(String link) {
      URI uri;

      try {
         uri = new URI(link);
      }
      catch (URISyntaxException err) {
         return null;
      }

      return uri.getAuthority();
   }

   public String getWebURL(String link) {
      return getWebURL(link, "phone");
   }

   /**
    * content-pages paths resolve against the content base with the user suffix; custom-pages paths
    * resolve against the plain base with no suffix. show-video looks up the page path for the id
    * query parameter. Other authorities give null. For example, a content-pages link with path
    * "/team/news" resolves "team/news" against the content base.
    */
   public String getWebURL(String link, String device_type) {
      Uri uri = Uri.parse(link);

      String web_link = null;

      if ("content-pages".equals(uri.getAuthority())) {
         String path = uri.getPath();
         // Drops the leading slash so the path resolves under the content base instead of
         // replacing its whole path.
         web_link = getRelativeToContentBase(path.substring(1), true, device_type);
      }
      else if ("custom-pages".equals(uri.getAuthority())) {
         String path = uri.getPath();
         web_link = getRelativeToBase(path.substring(1));
      }
      else if ("show-video".equals(uri.getAuthority())) {
         long id;

         try {
            // A missing id parameter also ends here, because Long.parseLong(null) throws
            // NumberFormatException.
            id = Long.parseLong(uri.getQueryParameter("id"));
         }
         catch (NumberFormatException err) {
            return null;
         }

         // The manager is closed in finally so the lookup releases it even when it throws.
         DataManager dm = new DataManager(context);

         try {
            String page_path = dm.getPagePathForExternalID(id);
            web_link = getRelativeToContentBase(page_path, true, device_type);
         }
         finally {
            dm.close();
         }
      }

      return web_link;
   }

   /**
    * Splits the URI's query by hand and returns the value of the first pair whose name matches
    * exactly. Pairs without "=" are skipped. Splitting with limit 2 keeps later "=" in the value,
    * so "b=x=y" gives "x=y" for param "b".
    */
   public String getParam(String link, String param) {
      URI uri;

      try {
         uri = new URI(link);
      }
      catch (URISyntaxException err) {
         return null;
      }

      String query = uri.getQuery();
      
      if (query == null) return null;

      if (query.startsWith("?")) query = query.substring(1);

      String[] params = query.split("&");

      for (int i = 0; i < params.length; i++) {
         String[] pair = params[i].split("=", 2);
         Log.d(TAG, "params[" + i + "]: " + params[i]);

         if (pair.length == 2 && pair[0].equals(param)) return pair[1];
      }

      return null;
   }

   //----------

   public int getLinkType(String link) {
      // Returns TYPE_FRAGMENT only for links that normalise to the custom-pages authority, and 0
      // for null, unparsable or any other link.
      if (link == null) return 0;

      // If link begins with '/' then assume relative path
      if (link.startsWith("/"))
         link = "intosport://custom-pages" + link;

      // Otherwise require the scheme
      else if (link.startsWith("intosport://") == false)
         link = "intosport://content-pages/" + link;

      URI uri;

      try {
         uri = new URI(link);
      }
      catch (URISyntaxException err) {
         Log.e(TAG, "Invalid URI: " + link);
         return 0;
      }

      if ("intosport".equals(uri.getScheme())) {
         String authority = uri.getAuthority();

         if ("custom-pages".equals(authority)) {
            return TYPE_FRAGMENT;
         }
      }

      return 0;
   }


   
   /**
    * Defaults to the categories link when no root has been stored.
    */
   public String getRootLink() {
      SharedPreferences nav_pref = context.getSharedPreferences(PREFSET_NAVIGATION, Context.MODE_PRIVATE);
      return nav_pref.getString(PREF_ROOT_LINK, "intosport://categories/");
   }
   
   /**
    * With nothing stored, this falls back to the node for NavigationNode.ROOT_URI rather than the
    * root link string.
    */
   public NavigationNode getCurrentLink() {
      SharedPreferences nav_pref = context.getSharedPreferences(PREFSET_NAVIGATION, Context.MODE_PRIVATE);
      String link = nav_pref.getString(PREF_CURRENT_LINK, null);

      if (link == null)
         return NavigationNode.getFrom(context, NavigationNode.ROOT_URI);
      else
         return NavigationNode.getFrom(context, Uri.parse(link));
   }

   /**
    * After the commit, the preference callback passes the new value to every registered root
    * listener.
    */
   public void setRootLink(String new_root_link) {
      SharedPreferences nav_pref = context.getSharedPreferences(PREFSET_NAVIGATION, Context.MODE_PRIVATE);
      nav_pref.edit().putString(PREF_ROOT_LINK, new_root_link).commit();
   }

   //-------------------------------------------------------------------------
   // Synchronously broadcast the new current link to local receivers
   public void broadcastNewCurrentLink(NavigationNode new_link) {
      // This only notifies local receivers and stores nothing; receivers read the node's URI as a
      // string from EXTRA_LINK.
      Intent event = new Intent(EVENT_NEW_LINK);
      event.putExtra(EXTRA_LINK, new_link.getUri().toString());
      LocalBroadcastManager.getInstance(context).sendBroadcastSync(event);
   }
   
   /**
    * Persisting here also reaches current-link listeners through onSharedPreferenceChanged, so
    * callers need not notify them directly.
    */
   public void setCurrentLink(NavigationNode new_link) {
      SharedPreferences nav_pref = context.getSharedPreferences(PREFSET_NAVIGATION, Context.MODE_PRIVATE);
      nav_pref.edit().putString(PREF_CURRENT_LINK, new_link.getUri().toString()).commit();
   }

   /**
    * Whichever register method runs first creates both lists and adds this instance as a
    * preference listener once. Null listeners are rejected, and a listener added twice is called
    * twice. Android holds preference listeners weakly, so this LinkManager must stay referenced
    * for callbacks to keep arriving.
    */
   public void registerRootLinkChangeListener(OnRootLinkChangeListener listener) {
      if (listener == null) throw new NullPointerException();
      
      if (root_listeners == null || current_listeners == null) {
         root_listeners = new ArrayList<OnRootLinkChangeListener>();
         current_listeners = new ArrayList<OnCurrentLinkChangeListener>();
         
         // Register 'this' LinkManager to listen to preference change
         SharedPreferences nav_pref = context.getSharedPreferences(PREFSET_NAVIGATION, Context.MODE_PRIVATE);
         nav_pref.registerOnSharedPreferenceChangeListener(this);
      }
         
      root_listeners.add(listener);
   }

   /**
    * Same lazy set-up as registerRootLinkChangeListener, so either call order leaves both lists
    * ready.
    */
   public void registerCurrentLinkChangeListener(OnCurrentLinkChangeListener listener) {
      if (listener == null) throw new NullPointerException();
      
      if (root_listeners == null || current_listeners == null) {
         root_listeners = new ArrayList<OnRootLinkChangeListener>();
         current_listeners = new ArrayList<OnCurrentLinkChangeListener>();
         
         // Register 'this' LinkManager to listen to preference change
         SharedPreferences nav_pref = context.getSharedPreferences(PREFSET_NAVIGATION, Context.MODE_PRIVATE);
         nav_pref.registerOnSharedPreferenceChangeListener(this);
      }
      
      current_listeners.add(listener);
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences prefset, String key) {
      if (PREF_ROOT_LINK.equals(key)) {
         int i_max = root_listeners.size();
         for (int i = 0; i < i_max; i++) {
            root_listeners.get(i).onRootLinkChanged(prefset.getString(key, "intosport://categories/"));
         }
      }
      else if (PREF_CURRENT_LINK.equals(key)) {
         int i_max = current_listeners.size();
         for (int i = 0; i < i_max; i++) {
            current_listeners.get(i).onCurrentLinkChanged(
               NavigationNode.getFrom(context, Uri.parse(prefset.getString(key, "intosport://categories/")))
            );
         }
      }
   }

   //----------------------------------------------------------------------------------------------------
   private String getAppName(Context context) {
      // Needs an Activity context whose application is IntosportApplication; the casts throw
      // otherwise.
      return ((IntosportApplication) ((Activity) context).getApplication()).getAppName();
   }
}
