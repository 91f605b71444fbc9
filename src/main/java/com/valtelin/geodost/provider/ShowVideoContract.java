/*
 * Defines the column names, content URI, MIME types and default sort for the SHOW_VIDEO table,
 * whose rows point at a show through the SHOW_ID column. It also provides helpers that build URIs
 * under the showvideo path and read them back.
 */
package com.valtelin.geodost.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class ShowVideoContract {

    interface ShowVideoColumns {

        public static final String SHOW_VIDEO_REMOTE_ID = "REMOTE_ID";

        public static final String SHOW_VIDEO_TITLE = "TITLE";

        public static final String SHOW_VIDEO_HQ_URL = "HTTP_HQ_URL";

        /**
         * HeadlineProvider filters on this column when a URI has a segment after showvideo,
         * binding that segment as the value.
         */
        public static final String SHOW_ID = "SHOW_ID";

        public static final String SHOW_VIDEO_BITMAP_URL = "BITMAP_URL";

        public static final String SHOW_VIDEO_DATE = "DATE";

        public static final String SHOW_VIDEO_DURATION = "DURATION";

    }

    private static final String PATH_VIDEOS = "showvideo";

    public static class ShowVideos implements ShowVideoColumns, BaseColumns {

        public static final Uri CONTENT_URI =
                HeadlineProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH_VIDEOS).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.geodost.showvideo";

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.geodost.showvideo";

        /** Default "ORDER BY" clause. */
        public static final String DEFAULT_SORT = _ID + " ASC";

        /**
         * Gives showvideo/<id>, the URI that insert returns for a new video's remote id.
         */
        public static Uri buildBlockUri(String blockId) {
            return CONTENT_URI.buildUpon().appendPath(blockId).build();
        }

        /**
         * Reads segment 1, so showvideo/42 yields 42; a shorter URI makes List.get throw.
         */
        public static String getBlockId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }


}
