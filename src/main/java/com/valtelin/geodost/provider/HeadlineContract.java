package com.valtelin.geodost.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names, URIs and MIME types for the REPORT table served by HeadlineProvider.
 */
public class HeadlineContract {

    interface HeadlineColumns {
        /** The ID of a headline */
        public static final String HEADLINE_REMOTE_ID = "REMOTE_ID";
        /** The ID of a category */
        public static final String HEADLINE_CAT_ID = "CAT_ID";
        /** The type of a headline */
        public static final String HEADLINE_TYPE = "TYPE";
        /** The title of a headline */
        public static final String HEADLINE_TITLE = "TITLE";
        /** The absolute URL of a headline */
        public static final String HEADLINE_ABSOLUTE_URL = "ABSOLUTE_URL";
        /** The url to the top thumb of the headline. */
        public static final String HEADLINE_THUMB_TOP = "TOP_BITMAP_URL";
        /** The url to the large thumb of the headline. */
        public static final String HEADLINE_THUMB_LARGE = "LARGE_BITMAP_URL";
        /** The url to the small thumb of the headline. */
        public static final String HEADLINE_THUMB_SMALL = "SMALL_BITMAP_URL";
        /** The type of the title */
        public static final String HEADLINE_TITLE_TYPE = "TITLE_TYPE";
        /** The headline's location */
        public static final String HEADLINE_LOCATION = "LOCATION";
        /** The headline's details */
        public static final String HEADLINE_DETAILS = "DETAILS";

        public static final String HEADLINE_PLAY_URL = "PLAY_URL";
        /** The position of the headline */
        public static final String HEADLINE_POSITION = "POSITION";
    }

    private static final String PATH_REPORTS = "report";

    public static class Headlines implements HeadlineColumns, BaseColumns {

        public static final Uri CONTENT_URI =
                HeadlineProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH_REPORTS).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.geodost.headline";

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.geodost.headline";

        /** Default "ORDER BY" clause. */
        public static final String DEFAULT_SORT = _ID + " ASC";

        public static Uri buildBlockUri(String blockId) {
            return CONTENT_URI.buildUpon().appendPath(blockId).build();
        }

        /**
         * Second path segment. This is the category id in category/<id>/report, the report type in
         * category/<type>, and the show id in showvideo/<id>.
         */
        public static String getBlockId1(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Third path segment. For report/between/a/b this returns "a", not "b".
         */
        public static String getBlockId2(Uri uri) {
            return uri.getPathSegments().get(2);
        }

    }
}
