/*
 * Serves the category, report, show and show-video tables over content URIs under one authority,
 * using a database helper created in onCreate. Each call first maps its URI to an integer code
 * with one shared static UriMatcher. query and delete turn that code into a SelectionBuilder that
 * names the table and any filter taken from a path segment, then add the caller's selection.
 * insert writes directly to a table chosen by the code and returns a URI built from the row's
 * remote id, update is not supported, and applyBatch runs a list of operations inside one database
 * transaction.
 */
package com.valtelin.geodost.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valtelin.geodost.db.DBHelper;
import com.valtelin.geodost.utils.SelectionBuilder;

import java.util.ArrayList;

public class HeadlineProvider extends ContentProvider {

    /**
     * Set in onCreate, which the framework runs before query, insert or delete can reach it.
     */
    private DBHelper mOpenHelper;

	/*
     * AUTHORITY
	 */
    public static final String CONTENT_AUTHORITY = "com.valtelin.geodost";

    /**
     * Every contract appends its table path to this URI, and delete treats a URI equal to it as a
     * special case.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	/*
     * Int constants to determine what query to trigger
	 */
    private static final int CATEGORIES = 100;
    private static final int CATEGORIES_TYPE = 101;

    private static final int HEADLINES = 102;
    private static final int HEADLINES_BETWEEN = 103;
    private static final int HEADLINES_CAT_REPORT = 105;

    private static final int POPULAR_FEATURED = 106;

    private static final int SHOWS = 107;

    private static final int SHOW_VIDEOS = 108;
    private static final int SHOW_CAT_VIDEOS = 109;

	/*
     * Sets up the URI matches to run based on the int codes above
	 */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(CONTENT_AUTHORITY, "category", CATEGORIES);
        // category/type/video reaches CATEGORIES_TYPE, category/7/report reaches
        // HEADLINES_CAT_REPORT, and the two-segment category/news reaches POPULAR_FEATURED.
        matcher.addURI(CONTENT_AUTHORITY, "category/type/*", CATEGORIES_TYPE);

        matcher.addURI(CONTENT_AUTHORITY, "report", HEADLINES);
        matcher.addURI(CONTENT_AUTHORITY, "report/between/*/*", HEADLINES_BETWEEN);
        matcher.addURI(CONTENT_AUTHORITY, "category/*/report", HEADLINES_CAT_REPORT);

        matcher.addURI(CONTENT_AUTHORITY, "category/*", POPULAR_FEATURED);

        matcher.addURI(CONTENT_AUTHORITY, "show", SHOWS);

        matcher.addURI(CONTENT_AUTHORITY, "showvideo", SHOW_VIDEOS);
        matcher.addURI(CONTENT_AUTHORITY, "showvideo/*", SHOW_CAT_VIDEOS);

        return matcher;
    }

    private static final UriMatcher sUriMatcher = buildUriMatcher();

    @Override
    public String getType(Uri uri) {

        // Every code maps to a directory type, even for URIs that carry an id-like segment; an
        // unmatched URI falls to the default case and throws.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CATEGORIES:
                return CategoryContract.Categories.CONTENT_TYPE;
            case CATEGORIES_TYPE:
                return CategoryContract.Categories.CONTENT_TYPE;
            case HEADLINES:
                return HeadlineContract.Headlines.CONTENT_TYPE;
            case HEADLINES_BETWEEN:
                return HeadlineContract.Headlines.CONTENT_TYPE;
            case HEADLINES_CAT_REPORT:
                return HeadlineContract.Headlines.CONTENT_TYPE;
            case POPULAR_FEATURED:
                return HeadlineContract.Headlines.CONTENT_TYPE;
            case SHOWS:
                return ShowContract.Shows.CONTENT_TYPE;
            case SHOW_VIDEOS:
                return ShowVideoContract.ShowVideos.CONTENT_TYPE;
            case SHOW_CAT_VIDEOS:
                return ShowVideoContract.ShowVideos.CONTENT_TYPE;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow reports a failed insert as an exception rather than a -1 row id, so a
        // batch that calls this rolls back.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);

        Uri outputUri;

        switch (match) {
            case CATEGORIES: {
                db.insertOrThrow("CATEGORY", null, values);
                // The returned URI carries the remote id from values, not the SQLite row id; the
                // CATEGORIES_TYPE case inserts the same way and ignores the type segment.
                outputUri = CategoryContract.Categories.buildBlockUri(values.getAsString(CategoryContract.CategoryColumns.CATEGORY_REMOTE_ID));
                break;
            }

            case CATEGORIES_TYPE: {
                db.insertOrThrow("CATEGORY", null, values);
                outputUri = CategoryContract.Categories.buildBlockUri(values.getAsString(CategoryContract.CategoryColumns.CATEGORY_REMOTE_ID));
                break;
            }

            case HEADLINES: {
                db.insertOrThrow("REPORT", null, values);
                outputUri = HeadlineContract.Headlines.buildBlockUri(values.getAsString(HeadlineContract.HeadlineColumns.HEADLINE_REMOTE_ID));
                break;
            }

            // Inserting through category/<type> writes a REPORT row just as HEADLINES does; the
            // type segment is not used.
            case POPULAR_FEATURED: {
                db.insertOrThrow("REPORT", null, values);
                outputUri = HeadlineContract.Headlines.buildBlockUri(values.getAsString(HeadlineContract.HeadlineColumns.HEADLINE_REMOTE_ID));
                break;
            }

            case SHOWS: {
                db.insertOrThrow("SHOW", null, values);
                outputUri = ShowContract.Shows.buildBlockUri(values.getAsString(ShowContract.ShowColumns.SHOW_REMOTE_ID));
                break;
            }

            case SHOW_VIDEOS: {
                db.insertOrThrow("SHOW_VIDEO", null, values);
                outputUri = ShowVideoContract.ShowVideos.buildBlockUri(values.getAsString(ShowVideoContract.ShowVideoColumns.SHOW_VIDEO_REMOTE_ID));
                break;
            }

            // URIs that only the read path handles, such as category/7/report or showvideo/42, end
            // here and throw.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return outputUri;
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; returning true tells the framework the provider loaded.
        mOpenHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        final int match = sUriMatcher.match(uri);

        // The code is passed in so the URI is matched only once, and an unknown code throws before
        // any SQL runs.
        SelectionBuilder builder = buildExpandedSelection(uri, match);

        // The caller's selection and arguments are added to the builder's own table and filter,
        // then projection and sortOrder are handed to its query.
        Cursor cursor = builder
                .where(selection, selectionArgs)
                .query(db, projection, sortOrder);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Every update call fails, including one issued from applyBatch, which then rolls the
        // whole batch back.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int retVal;

        if (BASE_CONTENT_URI.equals(uri)) {
            // the base uri matches no table; report one row deleted without touching the database
            retVal = 1;
        } else {
            // The simple builder accepts fewer URIs than query: category/7/report has no case
            // there and throws.
            final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            final SelectionBuilder builder = buildSimpleSelection(uri);

            retVal = builder.where(selection, selectionArgs).delete(db);
        }

        return retVal;
    }

    /**
     * Apply the given set of {@link ContentProviderOperation}, executing inside
     * a {@link SQLiteDatabase} transaction. All changes will be rolled back if
     * any single one fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Each operation's apply calls back into this provider's insert, delete or update while
        // the transaction is open.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            // Passing results and i lets an operation resolve back-references to results of
            // earlier operations, which is why the operations run strictly in list order.
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Marked successful only after the last operation has run; an exception skips this
            // line, so endTransaction discards all the work.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
	/*
	 * Private method to help with getting a simple selection for delete
	 */

    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        // delete passes only the URI, so the match is done here; an unmatched URI shows code -1 in
        // the exception message.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CATEGORIES: {
                return builder.table("CATEGORY");
            }

            case CATEGORIES_TYPE: {
                // category/type/video splits into category, type and video, so segment 2 gives
                // video and only CATEGORY rows whose TYPE is video are selected.
                final String catType = CategoryContract.Categories.getCategoryType(uri);
                return builder.table("CATEGORY")
                        .where(CategoryContract.CategoryColumns.CATEGORY_TYPE + "=?", catType);
            }
            case HEADLINES: {
                return builder.table("REPORT");
            }
            case POPULAR_FEATURED: {
                // category/news gives news as segment 1, so REPORT rows whose TYPE is news are
                // selected.
                final String REPORT_TYPE = HeadlineContract.Headlines.getBlockId1(uri);
                return builder.table("REPORT")
                        .where(HeadlineContract.HeadlineColumns.HEADLINE_TYPE + "=?", REPORT_TYPE);
            }

            case SHOWS: {
                return builder.table("SHOW");
            }

            case SHOW_VIDEOS: {
                return builder.table("SHOW_VIDEO");
            }

            case SHOW_CAT_VIDEOS: {
                // getBlockId1 only reads segment 1, so showvideo/42 gives 42 and the filter binds
                // SHOW_ID to 42.
                final String SHOW_ID = HeadlineContract.Headlines.getBlockId1(uri);
                return builder.table("SHOW_VIDEO")
                        .where(ShowVideoContract.ShowVideoColumns.SHOW_ID + "=?", SHOW_ID);
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }
        }
    }

    /**
     * Mirrors buildSimpleSelection for reads and adds the category/<id>/report case, so the two
     * must change together when a table or filter changes.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case CATEGORIES: {
                return builder.table("CATEGORY");
            }

            case CATEGORIES_TYPE: {
                final String catType = CategoryContract.Categories.getCategoryType(uri);
                return builder.table("CATEGORY")
                        .where(CategoryContract.CategoryColumns.CATEGORY_TYPE + "=?", catType);
            }

            case HEADLINES: {
                return builder.table("REPORT");
            }

            case HEADLINES_CAT_REPORT: {
                // category/7/report splits into category, 7 and report, so segment 1 gives 7 and
                // REPORT rows whose CAT_ID is 7 are returned.
                final String catID = HeadlineContract.Headlines.getBlockId1(uri);
                return builder.table("REPORT")
                        .where(HeadlineContract.HeadlineColumns.HEADLINE_CAT_ID + "=?", catID);

            }

            case POPULAR_FEATURED: {
                final String br_type = HeadlineContract.Headlines.getBlockId1(uri);
                return builder.table("REPORT")
                        .where(HeadlineContract.HeadlineColumns.HEADLINE_TYPE + "=?", br_type);

            }

            case SHOWS: {
                return builder.table("SHOW");
            }

            case SHOW_VIDEOS: {
                return builder.table("SHOW_VIDEO");
            }

            case SHOW_CAT_VIDEOS: {
                final String SHOW_ID = HeadlineContract.Headlines.getBlockId1(uri);
                return builder.table("SHOW_VIDEO")
                        .where(ShowVideoContract.ShowVideoColumns.SHOW_ID + "=?", SHOW_ID);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

}
