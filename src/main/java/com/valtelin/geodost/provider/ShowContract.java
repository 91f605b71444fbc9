/*
 * Defines the column names, content URI, MIME types and default sort for the show table, plus
 * helpers that build URIs under the show path and read them back.
 */
package com.valtelin.geodost.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class ShowContract {

    interface ShowColumns {

        public static final String SHOW_REMOTE_ID = "REMOTE_ID";

        public static final String SHOW_SORT_NUMBER = "SORT_NUMBER";

        public static final String SHOW_TITLE = "TITLE";

        public static final String SHOW_ABOUT = "ABOUT";

        public static final String SHOW_LOGO = "LOGO";

        public static final String SHOW_WALLPAPER = "WALLPAPER";

    }

    private static final String PATH_SHOWS = "show";

    public static class Shows implements ShowColumns, BaseColumns {

        public static final Uri CONTENT_URI =
                HeadlineProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHOWS).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.geodost.show";

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.geodost.show";

        /** Default "ORDER BY" clause. */
        public static final String DEFAULT_SORT = _ID + " ASC";

        /**
         * Gives show/<id>; HeadlineProvider's insert returns this, built from the new row's remote
         * id.
         */
        public static Uri buildBlockUri(String blockId) {
            return CONTENT_URI.buildUpon().appendPath(blockId).build();
        }

        /**
         * Reads segment 1, so show/12 yields 12; a URI that has only the show segment makes
         * List.get throw.
         */
        public static String getBlockId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }


}
