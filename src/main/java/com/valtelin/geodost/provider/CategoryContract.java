/*
 * Defines the column names, content URIs, MIME types and a fixed read projection for the category
 * table that HeadlineProvider serves. Categories builds URIs under the category path and reads
 * values back out of them by path-segment position. CategoryQuery pairs a column array with index
 * constants for reading cursors.
 */
package com.valtelin.geodost.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class CategoryContract {

    interface CategoryColumns {

        /** The ID of this category */
        public static final String CATEGORY_REMOTE_ID = "CAT_ID";

        /** The name of this category */
        public static final String CATEGORY_NAME = "NAME";

        public static final String CATEGORY_IS_DEFAULT = "IS_DEFAULT";

        public static final String CATEGORY_SORT_NUMBER = "SORT_NUMBER";

        public static final String CATEGORY_TYPE = "TYPE";

    }

    private static final String PATH_CATEGORIES = "category";

    public static class Categories implements CategoryColumns, BaseColumns {

        public static final Uri CONTENT_URI =
                HeadlineProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATEGORIES).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.geodost.category";

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.geodost.category";

        /** Default "ORDER BY" clause. */
        public static final String DEFAULT_SORT = _ID + " ASC";

        /**
         * Appends the id as a second path segment, giving category/<id>; the provider's insert
         * returns this, built from a new category's remote id.
         */
        public static Uri buildBlockUri(String blockId) {
            return CONTENT_URI.buildUpon().appendPath(blockId).build();
        }

        public static String getBlockId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Reads the third segment, so category/type/video yields video; a URI with fewer than
         * three segments makes List.get throw IndexOutOfBoundsException.
         */
        public static String getCategoryType(Uri uri) {
            return uri.getPathSegments().get(2);
        }

    }

    public interface CategoryQuery {

        String[] PROJECTION = {
                BaseColumns._ID,
                CategoryContract.CategoryColumns.CATEGORY_REMOTE_ID,
                CategoryContract.CategoryColumns.CATEGORY_NAME,
                CategoryContract.CategoryColumns.CATEGORY_IS_DEFAULT,
                CategoryContract.CategoryColumns.CATEGORY_SORT_NUMBER,
                CategoryContract.CategoryColumns.CATEGORY_TYPE
        };

        /**
         * Each index is the position of the same column in PROJECTION, so it is valid only for
         * cursors queried with that array; reorder both together.
         */
        int _ID = 0;
        int CATEGORY_REMOTE_ID = 1;
        int CATEGORY_NAME = 2;
        int CATEGORY_IS_DEFAULT = 3;
        int CATEGORY_SORT_NUMBER = 4;
        int CATEGORY_TYPE = 5;
    }
}
