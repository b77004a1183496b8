package cytetor.android.intosport.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ImageView;

import cytetor.android.intosport.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A node in the navigation structure
 */
public abstract class NavigationNode {
    /**
     * The event that is broadcast to LocalBroadcastManager when a node is reloaded. The uri of
     * the node reloaded is passed as the 'uri' extra for the event.
     */
    public static final String EVENT_RELOAD = "navigation_node_reload";

    public static final String URI_SCHEME = "navigation";

    /**
     * Top level URI for traversing the nav structure created in the navigation XML
     */
    public static final Uri ROOT_URI = Uri.parse(URI_SCHEME+"://xml/");

    public static final String FRAGMENT_ARG_URI = "navigation_uri";

    private static final String TAG = "NavigationNode";

    private NavigationNode[] children;
    private String title_link;
    private String title_page;
    private String subtitle;
    private NavigationNode src;
    /* the intosport:// URI */
    private String link;

    /**
     * Get a NavigationNode instance from a URI
     * @param context {@link Context} to be used to load and parse any XML required
     * @param nav_uri a URI that must have a scheme of 'navigation://' and have specific paths
     *                for each type of node handled by this class
     * @return an instance of {@link NavigationNode} populated with fields from the
     *         XML or the database, representing the given URI or null if
     *         given URI could not be found or parsed
     */
    public static NavigationNode getFrom(Context context, Uri nav_uri) {
        NavigationNode node = null;

        if (nav_uri == null) {
            Log.e(TAG, "attempt to get node for null uri");
        } else if(!URI_SCHEME.equals(nav_uri.getScheme())) {
            Log.e(TAG, "attempt to get node from non-" + URI_SCHEME + "://" + " uri: " + nav_uri);
        } else {
            String domain = nav_uri.getAuthority();
            if ("xml".equals(domain)) {
                List<String> path = nav_uri.getPathSegments();
                switch (path.size()) {
                    case 0:
                        return loadRoot(context);
                    case 1:
                        int pos;
                        try {
                            pos = Integer.parseInt(path.get(0));
                        } catch (NumberFormatException exc) {
                            break;
                        }
                        return loadFromPos(context, pos);
                    default:
                        // not found, below
                }
            } else if ("categories".equals(domain)) {
                List<String> path = nav_uri.getPathSegments();
                switch (path.size()) {
                    case 0:
                        return new CategoryRoot(context);
                    case 1:
                        if ("all-videos".equals(path.get(0))) {
                            return new AllVideos();
                        } else {
                            long category_id;
                            try {
                                category_id = Long.parseLong(path.get(0));
                            } catch (NumberFormatException exc) {
                                break;
                            }
                            DataManager m = new DataManager(context);
                            try {
                                return new Category(context, m.findCategoryNameByID(category_id),
                                        null, category_id, null);
                            } finally {
                                m.close();
                            }
                        }
                    default:
                        // else below
                }
            } else if ("content-pages".equals(domain)) {
                List<String> path = nav_uri.getPathSegments();
                if (path.size() == 1) {
                    String content_path = path.get(0);
                    DataManager m = new DataManager(context);
                    try {
                        Cursor c = m.findContentPageByPath(content_path);
                        try {
                            if (!c.moveToNext()) {
                                Log.e(TAG, "not found: " + nav_uri);
                                return null;
                            }
                            long content_page_id = m.getPageID(content_path);
                            int name_col = c.getColumnIndex("name");
                            int image_url_col = c.getColumnIndex("image_url");
                            int access_col = c.getColumnIndex("access");
                            String name = c.getString(name_col);
                            String image_url = c.getString(image_url_col);
                            String access = c.getString(access_col);
                            Category category = null;
                            String category_uri_str = nav_uri.getQueryParameter("category");
                            if (category_uri_str != null) {
                                Uri category_uri = Uri.parse(category_uri_str);
                                NavigationNode parent = NavigationNode.getFrom(context, category_uri);
                                if (parent instanceof Category) {
                                    category = (Category) parent;
                                }
                            }
                            return new ContentPage(context, name, null, category, content_path,
                                    image_url, access, m.findPrimaryCategoryForPage(content_page_id));
                        } finally {
                            c.close();
                        }
                    } finally {
                        m.close();
                    }

                }
                // not found, below
            }
            Log.e(TAG, "not found: " + nav_uri);
        }
        return node;
    }

    private static NavigationNode loadFromPos(Context context, int pos) {
        if (pos < 0) {
            Log.e(TAG, "navigation node ID out of range: " + pos);
            return null;
        }

        ParsePosition xpp = new ParsePosition(context.getResources().getXml(R.xml.navigation));
        try {
            for (int i = 0; i < pos; i++) {
                if (xpp.next() == XmlResourceParser.END_DOCUMENT) {
                    Log.e(TAG, "navigation node ID out of range: " + pos);
                    return null;
                }
            }
            if (xpp.getEventType() != XmlResourceParser.START_TAG) {
                Log.e(TAG, "navigation node #" + pos + " is not an element");
                return null;
            }

            return parse(context, xpp);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "navigation XML parse error", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "navigation XML I/O error", e);
            return null;
        } finally {
            xpp.close();
        }
    }

    /**
     * Parses the navigation XML to get root node, which should have views as children
     * @param context Context to load XML resources on
     * @return the root {@link NavigationNode}
     */
    private static NavigationNode loadRoot(Context context) {
        ParsePosition xpp = new ParsePosition(context.getResources().getXml(R.xml.navigation));
        try {
            // move past the document start
            xpp.next();
            // go to the next tag
            xpp.nextTag();
            // load it as a node, which should have all others as children
            return parse(context, xpp);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "navigation XML parse error", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "navigation XML I/O error", e);
            return null;
        } finally {
            xpp.close();
        }
    }

    private static NavigationNode parse(Context context, ParsePosition xpp)
            throws IOException, XmlPullParserException {
        if (xpp.getEventType() != XmlResourceParser.START_TAG) {
            return null;
        }

        int pos = xpp.pos;
        String title_link = xpp.xpp.getAttributeValue(null, "title_link");
        if (title_link == null) {
            title_link = xpp.xpp.getAttributeValue(null, "title");
        }

        String title_page = xpp.xpp.getAttributeValue(null, "title_page");
        if (title_page == null) {
            title_page = xpp.xpp.getAttributeValue(null, "title");
        }
        if (title_page != null && title_page.startsWith("@")) {
            Log.d(TAG, title_page.substring(1));
            title_page = context.getString(
                    context.getResources().getIdentifier(title_page.substring(1), null,
                            context.getPackageName()));
        }

        String subtitle = xpp.xpp.getAttributeValue(null, "subtitle");

        String link = xpp.xpp.getAttributeValue(null, "link");
        String src = xpp.xpp.getAttributeValue(null, "src");
        int icon = xpp.xpp.getAttributeResourceValue(null, "icon", -1);

        NavigationNode[] children = null;
        NavigationNode src_node = null;
        // can be end tag or start tag
        if (xpp.nextTag() != XmlResourceParser.END_TAG) {
            ArrayList<NavigationNode> nodes = new ArrayList<NavigationNode>();
            NavigationNode node;
            while ((node = parse(context, xpp)) != null) {
                nodes.add(node);
            }
            children = nodes.toArray(new NavigationNode[nodes.size()]);
        } else if (src != null) {
            src_node = getFrom(context, Uri.parse(src));
            // copy the children of the src node
            if (src_node != null) {
                children = new NavigationNode[src_node.getChildCount()];
                for (int i = 0; i < children.length; i++) {
                    children[i] = src_node.getChild(i);
                }
                Log.d(TAG, src + " - " + children.length + " subnodes");
            }
        }
        // skip whitespace text after the element
        if (xpp.next() == XmlResourceParser.TEXT && xpp.isWhitespace()) {
            xpp.next();
        }

        if (src_node == null) {
            return new Xml(pos, title_link, title_page, subtitle, link, children, icon);
        } else {
            return new Xml(pos, title_link, title_page, subtitle, link, src_node, icon);
        }
    }

    private NavigationNode(String title_link, String title_page, String subtitle, String link) {
        this.title_link = title_link;
        this.title_page = title_page;
        this.subtitle = subtitle;
        this.link = link;
    }

    private NavigationNode(String title_link, String title_page, String subtitle,
                             String link, NavigationNode[] children) {
        this(title_link, title_page, subtitle, link);
        this.children = children;
    }

    private NavigationNode(String title_link, String title_page, String subtitle,
                             String link, NavigationNode src) {
        this(title_link, title_page, subtitle, link);
        this.src = src;
    }

    /**
     * Get a count of how many children nodes this has
     * @return number of child nodes, 0 if is leaf
     */
    public int getChildCount() {
        return (src != null) ? src.getChildCount() : ((children == null) ? 0 : children.length);
    }

    /**
     * Get the child node at index 'at_index'
     * @param at_index index of child
     * @return child node
     * @throws IndexOutOfBoundsException if index is out of bounds
     */
    public NavigationNode getChild(int at_index) {
        if (src != null) {
            return src.getChild(at_index);
        } else if (at_index < 0 || children == null || at_index >= children.length) {
            throw new IndexOutOfBoundsException();
        } else {
            return children[at_index];
        }
    }

    /**
     * Get the title that should be shown on links to this node
     * @return title
     */
    public String getLinkTitle() {
        return title_link;
    }

    /**
     * Get the subtitle that should be shown on views for this node, in addition to title.
     * May return null if there's no subtitle for this node.
     * @return subtitle or null
     */
    public String getLinkSubtitle() {
        return subtitle;
    }

    /**
     * Get the title of the page for this node
     * @return page title
     */
    public String getPageTitle() {
        return title_page;
    }

    /**
     * Get the URI (intosport://) for the default action that should be executed when this node is
     * selected.
     * @return URI string to link to
     */
    public String getLink() {
        return link;
    }

    /**
     * Gets an Uri that can be used with <code>getFrom(context, uri)</code> to reconstruct the node.
     * No guarantee is made that the same instance is returned by <code>getFrom</code> but all
     * fields may be assumed to be the same.
     * @return Uri representing a 'root' to traverse to arrive at this node
     */
    public abstract Uri getUri();

    /**
     * Sets (maybe fetches and sets) the image for this node
     * @param image ImageView to set image on
     */
    public abstract void setImage(ImageView image);

    public boolean isReloadable() {
        return (src == null) ? false : src.isReloadable();
    }

    /**
     * Reload node, if reloadable. Reloading data may result in underlying children changing.
     * Should only be called if {@link #isReloadable()} is true.
     * @param context Context used to reload the data
     */
    public void reload(Context context) {
        if (src != null) {
            src.reload(context);
        }
    }

    /**
     * Node loaded from the navigation XML resource
     */
    public static class Xml extends NavigationNode {
        private int icon_id;
        private int pos;

        private Xml(int pos, String title_link, String title_page, String subtitle,
                    String link, NavigationNode[] children, int icon) {
            super(title_link, title_page, subtitle, link, children);
            this.icon_id = icon;
            this.pos = pos;
        }

        private Xml(int pos, String title_link, String title_page, String subtitle,
                    String link, NavigationNode src, int icon) {
            super(title_link, title_page, subtitle, link, src);
            this.icon_id = icon;
            this.pos = pos;
        }

        @Override
        public Uri getUri() {
            return Uri.withAppendedPath(ROOT_URI, pos + "/");
        }

        @Override
        public void setImage(ImageView image) {
            image.setImageResource(icon_id);
        }

    }

    public static class Category extends NavigationNode {
        private long id;
        private Context context;
        NavigationNode[] children;
        private String image_url;

        private Category(Context context, String name, String subtitle, long id, String image_url)
        {
            super(name, name, subtitle, "intosport://categories/" + id + "/");
            this.id = id;
            this.context = context;
            this.image_url = image_url;
        }

        NavigationNode[] findChildren() {
            DataManager m = new DataManager(context);
            NavigationNode[] found;
            try {
                Cursor c = m.traversePagesForCategory(id);
                try {
                    int title_col = c.getColumnIndex("name");
                    int path_col = c.getColumnIndex("path");
                    int access_col = c.getColumnIndex("access");
                    int image_url_col = c.getColumnIndex("image_url");
                    found = new NavigationNode[c.getCount()];

                    int i = 0;
                    while (c.moveToNext()) {
                        String name = c.getString(title_col);
                        String path = c.getString(path_col);
                        String image_url = c.getString(image_url_col);
                        String access = c.getString(access_col);
                        long content_page_id = m.getPageID(path);
                        NavigationNode node = new ContentPage(
                                context, name, null, this, path, image_url, access,
                                m.findPrimaryCategoryForPage(content_page_id));
                        found[i++] = node;
                    }
                } finally {
                    c.close();
                }
            } finally {
                m.close();
            }
            return found;
        }

        @Override
        public int getChildCount() {
            if (children == null) {
                children = findChildren();
            }
            return children.length;
        }

        @Override
        public NavigationNode getChild(int at_index) {
            if (children == null) {
                children = findChildren();
            }
            return children[at_index];
        }

        @Override
        public Uri getUri() {
            return Uri.withAppendedPath(CategoryRoot.URI, id + "/");
        }

        @Override
        public void setImage(ImageView image) {
            Log.d(TAG, String.valueOf(image_url));
            if (image_url != null) {
                DataManager m = new DataManager(image.getContext());
                try {
                    m.putImageFromURL("category", id, image_url, image);
                } finally {
                    m.close();
                }
            }
        }
    }

    public static class ContentPage extends NavigationNode {
        private Context context;
        private String path;
        private String image_url;
        private String access;
        private Category category;
        private Long primary_category_id;

        private ContentPage(Context context, String name, String subtitle, Category category,
                            String path, String image_url, String access, Long primary_category_id)
        {
            super(name, name, subtitle, "intosport://content-pages/" + path + ((category == null) ? "" : "?category=" + Uri.encode(category.getUri().toString())));
            this.path = path;
            this.image_url = image_url;
            this.access = access;
            this.primary_category_id = primary_category_id;
            this.context = context;
            this.category = category;
        }

        @Override
        public String getPageTitle() {
            if (category != null) {
                return category.getPageTitle();
            } else {
                DataManager m = new DataManager(context);
                try {
                    if (primary_category_id != null) {
                        return m.findCategoryNameByID(primary_category_id);
                    }
                } finally {
                    m.close();
                }
            }
            return null;
        }

        public boolean isLocked() {
            return access.equals("paid");
        }

        @Override
        public Uri getUri() {
            return (category == null) ? Uri.parse("navigation://content-pages/" + path) :
                    Uri.parse("navigation://content-pages/" + path +
                            "?category=" + Uri.encode(category.getUri().toString()));
        }

        @Override
        public void setImage(ImageView image) {
            Log.d(TAG, String.valueOf(image_url));
            if (image_url != null) {
                DataManager m = new DataManager(image.getContext());
                try {
                    m.putImageFromURL("video", m.getPageID(path),
                            image_url, image);
                } finally {
                    m.close();
                }
            }
        }
    }

    public static class CategoryRoot extends NavigationNode {
        public static final Uri URI = Uri.parse("navigation://categories/");
        private NavigationNode[] children;
        private Context context;

        private CategoryRoot(Context context) {
            // TODO: could get the name from a resource
            super(null, null, null, null);
            this.context = context;
        }

        @Override
        public Uri getUri() {
            return URI;
        }

        @Override
        public void setImage(ImageView image) {
        }

        @Override
        public boolean isReloadable() {
            return true;
        }

        private NavigationNode[] getChildren() {
            if (this.children == null) {
                DataManager m = new DataManager(context);
                try {
                    Cursor category_cursor = m.traverseHomeTiles();
                    try {
                        children = new NavigationNode[category_cursor.getCount()];
                        int title_col = category_cursor.getColumnIndex("title");
                        int subtitle_col = category_cursor.getColumnIndex("subtitle");
                        int id_col = category_cursor.getColumnIndex("external_id");
                        int image_col = category_cursor.getColumnIndex("image");

                        int i = 0;
                        while (category_cursor.moveToNext()) {
                            NavigationNode node = new Category(
                                    context,
                                    category_cursor.getString(title_col),
                                    category_cursor.getString(subtitle_col),
                                    category_cursor.getLong(id_col),
                                    category_cursor.getString(image_col)
                            );
                            children[i++] = node;
                        }
                    } finally {
                        category_cursor.close();
                    }
                } finally {
                    m.close();
                }
            }
            return children;
        }

        @Override
        public int getChildCount() {
            return getChildren().length;
        }

        @Override
        public NavigationNode getChild(int at_index) {
            return getChildren()[at_index];
        }

        @Override
        public void reload(final Context context) {
            this.children = null;
            LinkManager lm = new LinkManager(context);
            new DownloadJSON() {
                @Override
                protected void initConnection(HttpURLConnection conn) {
                    UserManager um = new UserManager(context);
                    conn.addRequestProperty("X-User-Email", um.getEmail());
                    conn.addRequestProperty("X-User-Token", um.getToken());
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    try {
                        DataManager dm = new DataManager(context);
                        try {
                            dm.loadData(result);
                        } finally {
                            dm.close();
                        }

                        Intent intent = new Intent(EVENT_RELOAD);
                        intent.putExtra("uri", CategoryRoot.this.getUri().toString());
                        // ask subscribers to refresh
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } catch (JSONException e) {
                        // TODO: show error message?
                    }
                }
            }.execute(lm.getJSONStoreAbsolute());
        }
    }

    public static class AllVideos extends NavigationNode {
        public static final Uri URI = Uri.parse("navigation://categories/all-videos/");

        public AllVideos() {
            super("All Videos", "All Videos", null, "intosport://all-videos/");
        }

        @Override
        public Uri getUri() {
            return URI;
        }

        @Override
        public void setImage(ImageView image) {
        }
    }

    /**
     * Class to help keep track of number of XmlPullParser#next() that
     * has been called, to be able to later load an XML item by position
     * <pre>
     * {@code
     *     ParsePosition xpp = new ParsePosition(context.getResources().getXml(R.xml.something));
     *     xpp.next(); // position 1, tag <withattributes>
     *     xpp.next(); // position 2, text (whitespace)
     *     xpp.next(); // position 3, tag <withattributes>
     *     // ...
     *     xpp.pos == 3; // true
     * }
     * </pre>
     */
    private static class ParsePosition {
        public int pos;
        public XmlResourceParser xpp;

        public ParsePosition(XmlResourceParser xpp) {
            this.xpp = xpp;
        }

        public int next()
                throws IOException, XmlPullParserException {
            int result = xpp.next();
            pos++;
            return result;
        }

        public int nextTag()
                throws IOException, XmlPullParserException {
            int result = next();
            if (result == XmlPullParser.TEXT && xpp.isWhitespace()) {
                result = next();
            }
            if (result != XmlPullParser.START_TAG && result != XmlPullParser.END_TAG) {
                xpp.nextTag();
            }
            return result;
        }

        public int getEventType()
                throws XmlPullParserException {
            return xpp.getEventType();
        }

        public boolean isWhitespace()
                throws XmlPullParserException {
            return xpp.isWhitespace();
        }

        public void close() {
            xpp.close();
        }
    }
}
