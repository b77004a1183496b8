/*
 * Keeps the app's catalog in a private SQLite database: categories, pages, the links between them,
 * favourites and download records. initData must run before anything else, because it creates the
 * tables and adds any missing columns. After that, loadData fills the catalog from a JSON
 * document. Most queries return raw Cursors, and the current* accessors read them by fixed column
 * position, so an accessor only works on a cursor whose query puts that column at the same index.
 * Download rows start out holding a system download id. getDownloadLocation then swaps that id for
 * the saved file location once DownloadManager reports the download as finished.
 */
package cytetor.android.intosport.helpers;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cytetor.android.intosport.IntosportApplication;
import cytetor.android.intosport.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
    private static final String TAG = "DataManager";
    
    Context context;
    Resources resources;
    /**
     * Opened in the constructor and shared by every query; close() releases it, so call that only
     * when no more queries or cursors are needed.
     */
    SQLiteDatabase db;
    SharedPreferences pref;
    
    public DataManager(Context context) {
        this.context = context;
        this.resources = context.getResources();

        String app_name = context.getResources().getString(R.string.app_name);
        // The database file is named from the app_name string plus "_db" and is created on first
        // use; MODE_PRIVATE keeps it to this app.
        this.db = context.openOrCreateDatabase(app_name + "_db", Context.MODE_PRIVATE, null);
        this.pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void close() {
        if ( db != null )
            db.close();
    }
    
    public Context getContext() {
        return this.context;
    }

    /**
     * The text is parsed before loadData(JSONObject) runs, so malformed text throws JSONException
     * without touching any table.
     */
    public void loadData(String jsonText) throws JSONException {
        loadData(new JSONObject(jsonText));
    }

    /**
     * Columns are id, name, image URL and page count, in the order the currentCategory* accessors
     * read them; the count comes from a correlated subquery over category_page for each category.
     */
    public Cursor findCategories() {
        return db.rawQuery("SELECT " +
                "external_id, " +
                "name, " +
                "image_url, " +
                " (SELECT count(*) FROM category_page WHERE category_id = category.external_id) AS page_count " +
                "FROM category" , null);
    }

    /**
     * Returns the name from the first matching row, or null when no category has that external id.
     */
    public String findCategoryNameByID(long category_id) {
        String result = null;
        Cursor cursor = db.query("category", new String[] {"name"}, "external_id = " + category_id, null, null, null, null);
        if ( cursor.moveToNext() ) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Two lookups: the page rowid gives primary_category, then that category id gives the name;
     * null when no page has that rowid.
     */
    public String findCategoryNameForPage(long page_id) {
        Long cat_id = findPrimaryCategoryForPage(page_id);
        return cat_id == null ? null : findCategoryNameByID(cat_id);
    }

    /**
     * Looks the page up by rowid rather than external_id, so pass the rowid column of a page
     * cursor; null only when no row has that rowid.
     */
    public Long findPrimaryCategoryForPage(long page_id) {
        Long categoryId = null;
        Cursor cur = db.query("page", new String[] { "primary_category"}, "rowid = " + page_id, null, null, null, null);
        if ( cur.moveToNext() ) {
            categoryId = cur.getLong(0);
        }
        cur.close();
        return categoryId;
    }

    /**
     * Keyed by external_id; the finally block closes the cursor on both return paths.
     */
    public String findImageURLForPage(long page_id) {
        Cursor cur = db.query("page", new String[] {"image_url"}, "external_id = " + page_id, null, null, null, null);
        try {
            if (!cur.moveToNext())
                return null;
            return cur.getString(0);
        } finally {
            cur.close();
        }
    }

    /**
     * Reads column 0 of a findCategories cursor that is positioned on a row.
     */
    public long currentCategoryID(Cursor cursor) {
        return cursor.getLong(0);
    }

    public String currentCategoryName(Cursor cursor) {
        return cursor.getString(1);
    }

    public String currentCategoryImageURL(Cursor cursor) {
        return cursor.getString(2);
    }

    /**
     * Index 3 is the page_count subquery column of findCategories.
     */
    public int currentCategoryPageCount(Cursor cursor) {
        return cursor.getInt(3);
    }

    /**
     * Returns rowid, name, image_url, path, video_url and primary_category, ordered by name, so
     * primary_category sits at index 5 here.
     */
    public Cursor findAllPages() {
        return db.query("page", new String[] {
                "rowid",
                "name",
                "image_url",
                "path",
                "video_url",
                "primary_category"
        }, null, null, null, null, "name");
    }

    /**
     * Same six columns as findAllPages, for the page rows whose external id matches.
     */
    public Cursor findPageWithID(long id) {
        return db.query("page", new String[] {
                "rowid",
                "name",
                "image_url",
                "path",
                "video_url",
                "primary_category"
        }, "external_id = " + id, null, null, null, null);
    }

    /**
     * Builds one SELECT per id and joins them with UNION ALL, which keeps duplicates; for example,
     * ids [4, 9] give two SELECTs with one UNION ALL between them, and [4, 4] returns that page
     * twice.
     */
    public Cursor findPagesWithIDs(long[] ids) {
        Cursor cursor;
        if (ids == null || ids.length == 0) {
            // A null or empty array gets a query that yields no rows, so callers receive an empty
            // cursor rather than null.
            cursor = db.rawQuery("SELECT 1 WHERE 1=0", null);
        } else {
            String q = "";
            for (int i = 0; i < ids.length; i++) {
                // Seven columns, with access at index 5 and primary_category at 6, matching
                // currentPageAccess and currentPageMainCategory.
                q += "SELECT page.rowid, page.name, page.image_url, page.path, page.video_url, page.access, page.primary_category FROM page WHERE page.external_id = " + ids[i];
                if (i < ids.length - 1) { q += " UNION ALL "; }
            }
            cursor = db.rawQuery(q, null);
        }
        return cursor;
    }

    /**
     * Joins through category_page on the page path, not on an id, so a page appears under every
     * category whose JSON listed its path.
     */
    public Cursor findPagesForCategory(long category_id) {
        return db.rawQuery(
                "SELECT page.rowid, page.name, page.image_url, page.path, page.video_url, page.access, page.primary_category " +
                "FROM category_page " +
                "INNER JOIN page ON category_page.page_path = page.path " +
                "WHERE category_page.category_id = " + category_id,
                null);
    }

    // search for pages whose name contains every given term
    public Cursor findPagesByTitleSearch(String search_terms) {
        Cursor cursor;
        // The pattern needs at least one non-whitespace character; null, empty or blank input
        // falls back to every page, sorted by name.
        if ( search_terms != null && search_terms.matches("\\s*\\S.*") ) {
            // Leading whitespace produces an empty first term (" run" splits to ["", "run"]),
            // which the loop skips.
            String[] terms = search_terms.split("[\\s]+");
            StringBuilder tbuilder = new StringBuilder();

            for (int i = 0; i < terms.length; i++) {
                if ( terms[i].length() == 0 )
                    continue;
                if ( tbuilder.length() != 0 )
                    tbuilder.append(" AND ");
                // Doubles single quotes for the SQL string literal and puts a backslash before %,
                // _ and backslash so LIKE matches them literally; for example, the term 50%_off
                // becomes 50\%\_off.
                terms[i] = terms[i].replace("'", "''").replaceAll("[%_\\\\]", "\\\\$0");
                // Each term becomes name LIKE '%term%', so it may match anywhere in the name, and
                // the escape clause names the backslash added above.
                tbuilder.append("name LIKE '%" + terms[i] + "%' escape '\\'");
            }
            final String selection = tbuilder.toString();

            cursor = db.query(
                    "page",
                    new String[]{
                            "rowid",
                            "name",
                            "image_url",
                            "path",
                            "video_url",
                            "access",
                            "primary_category"
                    },
                    selection,
                    null,
                    null,
                    null,
                    "name");
        } else {
            cursor = findAllPages();
        }

        return cursor;
    }

    /**
     * Index 1 is name in every seven-column page cursor and in findAllPages.
     */
    public String currentPageName(Cursor page_cursor) {
        return page_cursor.getString(1);
    }

    public String currentPageImageURL(Cursor page_cursor) {
        return page_cursor.getString(2);
    }

    public String currentPagePath(Cursor page_cursor) {
        return page_cursor.getString(3);
    }

    /**
     * Looks the page up by rowid and passes its stored path, with true, to
     * LinkManager.getRelativeToContentBase; null when no row matches.
     */
    public String findPageFullURL(long page_id) {
        String fullUrl = null;
        Cursor c = db.query("page", new String[] {"path"}, "rowid = " + page_id, null, null, null, null);
        if ( !c.moveToNext() ) {
            c.close();
            
        } else {
            String path = c.getString(0);
            c.close();
            fullUrl = new LinkManager(context).getRelativeToContentBase(path, true);
        }
        return fullUrl;
    }

    /**
     * Keyed by external_id, unlike findPageFullURL; the stored video_url goes through the same
     * LinkManager call before Uri.parse.
     */
    public Uri findPageVideoUri(long page_id) {
        Uri uri = null;
        Cursor c = db.query("page", new String[] {"video_url"}, "external_id = " + page_id, null, null, null, null);
        if ( !c.moveToNext() ) {
            c.close();
            
        } else {
            String path = c.getString(0);
            c.close();
            uri = Uri.parse(new LinkManager(context).getRelativeToContentBase(path, true));
        }
        return uri;
    }

    public String currentPageVideoURL(Cursor page_cursor) {
        return page_cursor.getString(4);
    }

    /**
     * Index 6 is primary_category only in the seven-column page cursors.
     */
    public long currentPageMainCategory(Cursor page_cursor) {
        return page_cursor.getLong(6);
    }

    /**
     * Reads the seven-column cursors; findAllPages and findPageWithID have no access column.
     */
    public String currentPageAccess(Cursor page_cursor) {
        return page_cursor.getString(5);
    }

    /**
     * group_concat joins, with ", ", the names of every category linked to this path; an aggregate
     * without GROUP BY always yields one row, so with no links getString returns null rather than
     * "".
     */
    public String getPageCategoryNames(String page_path) {
        Cursor result = db.rawQuery("SELECT group_concat(name, ', ') FROM category WHERE EXISTS ( SELECT 1 FROM category_page " +
                " WHERE category_id = category.external_id AND page_path = ? )", new String[] { page_path });
        String names;
        if ( !result.moveToNext() ) {
            result.close();
            names = "";
        } else {
            names = result.getString(0);
            result.close();
        }
        return names;
    }

    /**
     * Uses the application-level bitmap cache, keyed by category and id, when it already holds
     * one; otherwise it starts a DownloadImage task for the URL and, on success, caches the bitmap
     * and shows it with a fade-in and centre crop.
     */
    public void putImageFromURL(final String itemCategory, final long item_id, final String image_url, final ImageView recipient) {
        final IntosportApplication app = (IntosportApplication)context.getApplicationContext();
        
        Bitmap cached = app.tryGetCachedImage(itemCategory, item_id);
        if ( cached != null ) {
            recipient.setImageBitmap(cached);
            
        } else {
            final Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            new DownloadImage() {
    
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // A failed download is only logged, and the view keeps whatever image it
                    // already had.
                    if ( bitmap == null ) {
                        Log.e(TAG, "failed to download image: " + image_url);
                    } else {
                        // Cached before display, so the next call with the same category and id
                        // skips the download.
                        app.setCachedImage(itemCategory, item_id, bitmap);
                        recipient.setAnimation(fadeIn);
                        recipient.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        recipient.setImageBitmap(bitmap);
                    }
                }
                
            }.execute(image_url);
        }
    }

    /**
     * Each CREATE uses IF NOT EXISTS and the two columns are added only when missing, so this can
     * run on every start and also upgrades a page table that lacks them.
     */
    public void initData() throws SQLException {
        db.execSQL("CREATE TABLE IF NOT EXISTS category (external_id, name, image_url)");
        db.execSQL("CREATE TABLE IF NOT EXISTS page (external_id, name, image_url, path, video_url, primary_category)");
        db.execSQL("CREATE TABLE IF NOT EXISTS category_page (category_id, page_path)");
        // ON CONFLICT IGNORE turns a second insert of the same category and page pair into a
        // no-op.
        db.execSQL("CREATE TABLE IF NOT EXISTS fave_page (category_id, page_id, UNIQUE (category_id, page_id) ON CONFLICT IGNORE)");
        if ( !columnExists("access", "page") ) {
            db.execSQL("ALTER TABLE page ADD COLUMN access TEXT;");
        }
        if ( !columnExists("description", "page") ) {
            db.execSQL("ALTER TABLE page ADD COLUMN description TEXT;");
        }
        // ON CONFLICT REPLACE keeps at most one row per page, because a new insert for the same
        // page_external_id deletes the old row; setDownloadID and setDownloadLocation rely on
        // this.
        db.execSQL("CREATE TABLE IF NOT EXISTS page_download (page_external_id, download_id, saved_location, UNIQUE(page_external_id) ON CONFLICT REPLACE)");
    }

    /**
     * Reads the column names of a zero-row SELECT; any error, such as a missing table, is logged
     * and reported as false.
     */
    private boolean columnExists(String fieldName, String tableName) {
        boolean found = false;
        try {
            Cursor mCursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (mCursor.getColumnIndex(fieldName) != -1)
                found = true;
            mCursor.close();
        } catch (Exception Exp) {
            Log.d("existsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + Exp.getMessage());
        }
        return found;
    }

    /**
     * Stores the given category as it is, unlike addFave(String), which takes the page's
     * primary_category.
     */
    public void addFave(long category_id, long page_id) {
        ContentValues v = new ContentValues();
        v.put("category_id", category_id);
        v.put("page_id", page_id);
        db.insert("fave_page", null, v);
    }

    /**
     * Copies primary_category and external_id from the page with this path; when no page matches,
     * nothing is inserted.
     */
    public void addFave(String pagePath) {
        db.execSQL("INSERT INTO fave_page (category_id, page_id) SELECT primary_category, external_id FROM page WHERE path = ?",
            new String[]{pagePath});
    }

    /**
     * Returns -1 when no page has this path.
     */
    public long getPageID(String path) {
        Cursor c = db.query("page",
            new String[]{"external_id"}, "path = ?",
            new String[]{ path },
            null, null, null, null);
        try {
            if (!c.moveToNext())
                return -1;
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /**
     * An unknown id counts as locked, because getPageAccess(long) returns "paid" for it.
     */
    public boolean isPageLocked(long page_id) {
        return getPageAccess(page_id).equals("paid");
    }

    /**
     * An unknown path counts as unlocked, because getPageAccess(String) returns "" for it.
     */
    public boolean isPageLocked(String page_path) {
        return getPageAccess(page_path).equals("paid");
    }

    /**
     * Resolves the external id to a path first, then reads access by that path.
     */
    public String getPageAccess(long page_id) {
        String path = getPagePathForExternalID(page_id);
        String access;
        if ( path == null ) {
            Log.e(TAG, "PlaylistView page not found");
            access = "paid"; // unknown pages are treated as locked
        } else {
            access = getPageAccess(path);
        }
        return access;
    }

    /**
     * Returns an empty string when no page has this path.
     */
    public String getPageAccess(String path) {
        Cursor c = db.query("page",
            new String[]{"access"}, "path = ?",
            new String[]{ path },
            null, null, null, null);
        try {
            if (!c.moveToNext())
                return "";
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * Same lookup as getPageAccess(String), but for the description column.
     */
    public String getPageDescription(String path) {
        Cursor c = db.query("page",
                new String[]{"description"}, "path = ?",
                new String[]{ path },
                null, null, null, null);
        try {
            if (!c.moveToNext())
                return "";
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * Removes only the pair for this category; the subquery maps the path to every page external
     * id stored with it.
     */
    public void removeFave(long category_id, String page_path) {
        db.delete("fave_page", "category_id = " + category_id + " AND page_id IN (SELECT external_id FROM page WHERE path = ?)", new String[]{ page_path });
    }

    /**
     * Removes the page from favourites under every category at once.
     */
    public void removeFave(String pagePath) {
        db.execSQL("DELETE FROM fave_page WHERE EXISTS (SELECT 1 FROM page WHERE page.external_id = fave_page.page_id AND page.path = ?)",
            new String[] { pagePath });
    }

    /**
     * True when at least one fave_page row joins to a page with this path.
     */
    public boolean isFave(String pagePath) {
        boolean found = false;
        Cursor c = db.rawQuery("SELECT 1 FROM fave_page INNER JOIN page ON page.external_id = fave_page.page_id WHERE page.path = ?", new String[] {pagePath});
        if ( c != null ) {
            try {
                found = c.moveToNext();
            } finally {
                c.close();
            }
        }
        return found;
    }

    /**
     * Seven columns in the same order as findPagesWithIDs; a page faved under two categories
     * appears twice.
     */
    public Cursor findFaves() {
        return db.rawQuery(
                "SELECT page.rowid, page.name AS name, page.image_url AS image_url, page.path AS path, page.video_url, page.access, page.primary_category " +
                "FROM fave_page " +
                "INNER JOIN page ON fave_page.page_id = page.external_id",
                 null);
    }

    /**
     * Replaces the catalog: category, page and category_page are emptied and then refilled from
     * the categories array, while fave_page and page_download are left as they are.
     */
    public void loadData(JSONObject data) throws JSONException, SQLException {

        // A null object leaves every table untouched.
        if ( data == null )
            return;
            
        // These deletes run before the transaction begins, so a JSON error later on rolls back the
        // inserts but leaves the three tables empty.
        db.execSQL("DELETE FROM category");
        db.execSQL("DELETE FROM page");
        db.execSQL("DELETE FROM category_page");
        
        String base_path = data.getString("base_path");
        // base_path is handed to LinkManager before any category is read; the page URL lookups
        // later call the same class.
        new LinkManager(context).setContentBaseRelative(base_path);

        JSONArray categories = data.getJSONArray("categories");
        // One transaction covers all inserts; without setTransactionSuccessful, endTransaction
        // rolls them back, so any missing JSON key discards the whole load.
        db.beginTransaction();
        try {
            int i_max = categories.length();
            for ( int i = 0; i < i_max; i++ ) {
                JSONObject category = categories.getJSONObject(i);
                ContentValues category_values = new ContentValues();
                long category_external_id = category.getLong("id");
                category_values.put("external_id", category_external_id);
                category_values.put("name", category.getString("name"));
                category_values.put("image_url", category.getString("image"));
    
                db.insert("category", null, category_values);
                Log.d(TAG, "VALUES: " + category_values.toString());
    
                JSONArray pages = category.getJSONArray("pages");
                int j_max = pages.length();
                for ( int j = 0; j < j_max; j++ ) {
                    JSONObject page = pages.getJSONObject(j);
                    String page_path = page.getString("path");
                    // A page listed under several categories is stored once, keyed by path; later
                    // sightings only update primary_category.
                    Cursor idc = db.query("page", new String[]{"rowid"}, "path = ?", new String[]{page_path}, null, null, null, "1");
                    if ( idc.moveToNext() ) {
                        long page_id = idc.getLong(0);
                        // The primary category is the one whose name equals the page's
                        // category_name; for example, a page with category_name "Tennis" seen
                        // first under "Sport" and then under "Tennis" gets the Tennis id on the
                        // second sighting.
                        if ( page.getString("category_name").equals(category.getString("name")) ) {
                            ContentValues values = new ContentValues();
                            values.put("primary_category", category_external_id);
                            db.update("page", values, "rowid = " + page_id, null);
                        }
                    } else {
                        ContentValues page_values = new ContentValues();
                        page_values.put("external_id", page.getLong("id"));
    
                        page_values.put("name", page.getString("title"));
                        page_values.put("image_url", page.getString("poster"));
                        page_values.put("path", page_path);
                        page_values.put("video_url", page.getString("video_mp4_url"));
                        page_values.put("access", page.getString("access"));
                        page_values.put("description", page.getString("description"));
                        if ( page.getString("category_name").equals(category.getString("name")) ) {
                            page_values.put("primary_category", category_external_id);
                        }
                        db.insert("page", null, page_values);
                    }
                    idc.close();
    
                    // Every sighting, first or repeated, adds a link row, so page counts and
                    // category listings include shared pages.
                    ContentValues pair = new ContentValues();
                    pair.put("category_id", category_external_id);
                    pair.put("page_path", page_path);
                    db.insert("category_page", null, pair);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The columns are name, image_url and access at indexes 0 to 2, which differ from the indexes
     * the currentPage* accessors use; at most one row comes back.
     */
    public Cursor findContentPageByPath(String path) {
        return db.query("page",
            new String[] { "name", "image_url", "access" },
            "path = ?",
            new String[] { path },
            null, null, null, "1");
    }

    public Cursor traverseHomeTiles() {
        Cursor tile_cursor = db.rawQuery("SELECT" +
            " name AS title," +
            " image_url AS image, " +
            " ('intosport://categories/' || external_id || '/') AS link, " +
            " (SELECT count(*) FROM category_page WHERE category_id = category.external_id) AS page_count," +
            " external_id " +
            "FROM category",
            null);
        // Looked up once, so the wrapper can read the count whenever a subtitle is requested.
        final int page_count_idx = tile_cursor.getColumnIndex("page_count");
        // exposes an extra "subtitle" column holding the localized page count
        return new CursorWrapper(tile_cursor) {
            @Override
            public int getColumnCount() {
                // The virtual column takes the index just past the real ones, which here is 5.
                return super.getColumnCount() + 1;
            }

            @Override
            public int getColumnIndex(String columnName) {
                return "subtitle".equals(columnName) ? super.getColumnCount() : super.getColumnIndex(columnName);
            }

            @Override
            public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
                return "subtitle".equals(columnName) ? super.getColumnCount() : super.getColumnIndexOrThrow(columnName);
            }

            @Override
            public String getString(int columnIndex) {
                // Only getString is overridden, so the subtitle must be read as a string.
                if (columnIndex == super.getColumnCount()) {
                    int video_count = getInt(page_count_idx);
                    // Picks the plural form for the count and formats it in; for example, a
                    // page_count of 3 is passed both as the quantity and as the format argument.
                    return resources.getQuantityString(
                        R.plurals.category_entries,
                        video_count, video_count);
                } else {
                    return super.getString(columnIndex);
                }
            }
        };
    }

    /**
     * Same columns as findFaves, for one category's pages joined by path.
     */
    public Cursor traversePagesForCategory(long external_id) {
        return db.rawQuery("SELECT" +
            " page.rowid," +
            " page.name AS name," +
            " page.image_url AS image_url," +
            " page.path AS path," +
            " page.video_url," +
            " page.access," + 
            " page.primary_category " +
            "FROM category_page " +
            "INNER JOIN page ON category_page.page_path = page.path " +
            "WHERE category_page.category_id = " + external_id,
            null);
    }

    /**
     * Same result as findCategoryNameByID, with the cursor closed in a finally block.
     */
    public String getCategoryName(long external_id) {
        Cursor c = db.query("category", new String[] { "name" }, "external_id = " + external_id, null, null, null, null, null);
        try {
            if ( !c.moveToNext() )
                return null;
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * Returns null when no page has this external id.
     */
    public String getPagePathForExternalID(long id) {
        Cursor c = db.query("page", new String[] { "path" }, "external_id = " + id, null, null, null, null, null);
        try {
            if ( !c.moveToNext() )
                return null;
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * Every tracked download, in progress or saved; read the rows with the getCurrentDownload*
     * accessors.
     */
    public Cursor findDownloads() {
        return db.query(
            "page_download",
            new String[] { "page_external_id", "download_id", "saved_location" },
            null, null, null, null, null);
    }

    public int getCurrentDownloadPageID(Cursor c) {
        return c.getInt(0);
    }

    public long getCurrentDownloadID(Cursor c) {
        return c.getLong(1);
    }

    /**
     * A null id deletes the page's row; otherwise the insert replaces any earlier row for the page
     * through the REPLACE rule, which also clears a saved location.
     */
    public void setDownloadID(long page_id, Long download_id) {
        if ( download_id == null ) {
            db.delete("page_download", "page_external_id = " + page_id, null);
        } else {
            ContentValues values = new ContentValues();
            values.put("page_external_id", page_id);
            values.put("download_id", download_id);
            db.insert("page_download", null, values);
        }
    }

    /**
     * Returns null when the page has no row, or when its row holds only a saved location, because
     * setDownloadLocation stores download_id as NULL.
     */
    public Long getDownloadID(long page_id) {
        Cursor c = db.query("page_download", new String[] { "download_id" }, "page_external_id = " + page_id, null, null, null, null);
        try {
            if ( !c.moveToNext() )
                return null;
            if ( c.isNull(0) )
                return null;
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /**
     * Maps a system download id back to its page; null when no row tracks that id.
     */
    public Long getPageIDForDownload(long download_id) {
        Cursor c = db.query("page_download", new String[] { "page_external_id" }, "download_id = " + download_id, null, null, null, null);
        try {
            if ( !c.moveToNext() )
                return null;
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /**
     * Returns the stored location if there is one; otherwise asks DownloadManager whether the
     * recorded download finished successfully and stores its local URI, so later calls skip that
     * query. Null when there is no row or the download has not completed.
     */
    public Uri getDownloadLocation(long page_id) {
        Cursor c = db.query("page_download",
                new String[] {"saved_location", "download_id"}, "page_external_id = " + page_id,
                null, null, null, null);
        try {
            if (!c.moveToNext()) {
                return null;
            } else {
                String location = c.getString(0);
                if (location != null) {
                    return Uri.parse(location);
                } else {
                    // find the completed download
                    DownloadManager dlManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

                    DownloadManager.Query dlQuery = new DownloadManager.Query();
                    // Index 1 is download_id in this cursor's projection.
                    dlQuery.setFilterById(c.getLong(1));
                    dlQuery.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
                    Cursor dlCursor = dlManager.query(dlQuery);
                    try {
                        if (!dlCursor.moveToNext())
                            return null;
                        else {
                            location = dlCursor.getString(dlCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            Log.d(TAG, location);
                            Uri uri = Uri.parse(location);
                            // Storing the location replaces the row and sets download_id to NULL.
                            setDownloadLocation(page_id, uri);
                            return uri;
                        }
                    } finally {
                        dlCursor.close();
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Replaces the page's row, so the download id is NULL from then on and the saved location
     * marks the download complete.
     */
    public void setDownloadLocation(long page_id, Uri location) {
        ContentValues update = new ContentValues();
        update.put("page_external_id", page_id);
        update.put("saved_location", location.toString());
        update.putNull("download_id");
        db.insert("page_download", "", update);
    }

    /**
     * Only the row is deleted; nothing here cancels the system download or removes the file.
     */
    public void deleteDownloadForPageID(long page_id) {
        db.delete("page_download", "page_external_id = " + page_id, null);
    }
}
