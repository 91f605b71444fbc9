/*
 * Converts model lists into ContentValues rows and pushes them through the content resolver:
 * categories of one type, reports for one category or popular list, shows, and the videos of one
 * show. Each update method first stores or clears rows and then removes stale ones, either by
 * listing the kept remote IDs in a NOT IN selection or by reading IDs from the JSON "to_delete"
 * array in the server response. loadCategories goes the other way, reading one type's categories
 * back in sort order into the shared AppData.CategoryList map, which it writes under a lock on
 * that map.
 */
package com.valtelin.geodost.db;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.valtelin.geodost.AppData;
import com.valtelin.geodost.data.Report;
import com.valtelin.geodost.data.Show;
import com.valtelin.geodost.data.Subcategories;
import com.valtelin.geodost.provider.CategoryContract;
import com.valtelin.geodost.provider.HeadlineContract;
import com.valtelin.geodost.provider.HeadlineProvider;
import com.valtelin.geodost.provider.ShowContract;
import com.valtelin.geodost.provider.ShowVideoContract;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes remote lists into the local tables through the "com.valtelin.geodost" provider. Each batch is
 * applied on its own, so a later batch can fail after an earlier one is stored. Failures are only
 * printed.
 */
public class DBUtils {
	/**
	 * Inserts every given subcategory, then deletes rows under the category/type/<mCurrentCat> URI
	 * whose CAT_ID is not among the given ones, so that type's rows follow the remote list.
	 */
	public static void updateCategories(Context context,
			ArrayList<Subcategories> remoteSubCategories, String mCurrentCat) {

		ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
        // Collects the remote IDs in list order for the NOT IN clause built after the inserts.
        int ids[] = new int[remoteSubCategories.size()];

		for (int i = 0; i < remoteSubCategories.size(); i++) {
            ids[i] = remoteSubCategories.get(i).remoteID;

			ContentValues values = new ContentValues();
			values.put("CAT_ID", remoteSubCategories.get(i).remoteID);
			values.put("NAME", remoteSubCategories.get(i).name);
			values.put("IS_DEFAULT", remoteSubCategories.get(i).isDefault);
			values.put("SORT_NUMBER", remoteSubCategories.get(i).sort_number);
			values.put("TYPE", remoteSubCategories.get(i).type);

			op_list.add(ContentProviderOperation
					.newInsert(CategoryContract.Categories.CONTENT_URI)
					.withValues(values).build());
		}

		/* Be safe by wrapping in a try-catch block.*/
		try {
			// The insert batch is applied before the delete is built, and a failure here is only
			// printed, so the delete below still runs.
			context.getContentResolver().applyBatch("com.valtelin.geodost", op_list);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

		/* Deleting categories which were not found for current category type */

		op_list = new ArrayList<ContentProviderOperation>();
		Uri CONTENT_URI = HeadlineProvider.BASE_CONTENT_URI.buildUpon()
                .appendPath("category")
                .appendPath("type")
                .appendPath(mCurrentCat).build();

        // Arrays.toString gives "[4, 9]" for IDs 4 and 9, and swapping the brackets yields "(4,
        // 9)" for the SQL IN list; the IDs are ints, so the text holds only digits, signs, commas
        // and spaces.
        String remoteIds = java.util.Arrays.toString(ids).replace('[', '(').replace(']', ')');

		// The IDs are written into the selection text itself, so no selection arguments are
		// passed.
		op_list.add(ContentProviderOperation.newDelete(CONTENT_URI).
                withSelection("CAT_ID NOT IN " + remoteIds, null).build());

		/* Be safe by wrapping in a try-catch block.*/
		try {
			context.getContentResolver().applyBatch("com.valtelin.geodost", op_list);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}

	public static void loadCategories(Context context, String mCurrentCat) {
        Uri CONTENT_URI = HeadlineProvider.BASE_CONTENT_URI.buildUpon()
                .appendPath("category")
                .appendPath("type")
                .appendPath(mCurrentCat).build();

		// Rows come back ordered by SORT_NUMBER ascending, using Android's LOCALIZED collation for
		// any text comparison.
		String sortOrder = "SORT_NUMBER COLLATE LOCALIZED ASC";
		Cursor cursor = context.getContentResolver().query(
                CONTENT_URI,
				CategoryContract.CategoryQuery.PROJECTION, null, null,
				sortOrder);

		ArrayList<Subcategories> categoryList = new ArrayList<Subcategories>();
		// With no rows the map is not touched, so an earlier list for this type stays in
		// AppData.CategoryList.
		if (cursor.moveToFirst()) {
			do {
				Subcategories category = new Subcategories();
				category.remoteID = cursor.getInt(CategoryContract.CategoryQuery.CATEGORY_REMOTE_ID);
				category.name = cursor.getString(CategoryContract.CategoryQuery.CATEGORY_NAME);
				category.isDefault = cursor.getInt(CategoryContract.CategoryQuery.CATEGORY_IS_DEFAULT);
				category.sort_number = cursor.getInt(CategoryContract.CategoryQuery.CATEGORY_SORT_NUMBER);
				category.type = cursor.getString(CategoryContract.CategoryQuery.CATEGORY_TYPE);
				categoryList.add(category);
			} while (cursor.moveToNext());
			// The lock is the shared map object itself, so other code reading or writing
			// AppData.CategoryList must lock the same object to see a complete entry.
			synchronized (AppData.CategoryList) {
				AppData.CategoryList.put(mCurrentCat, categoryList);
			}
		}
		cursor.close();
	}

	/**
	 * Does nothing for an empty list; otherwise it clears the old rows for this list, inserts all
	 * given reports, and for non-popular types applies the response's to_delete IDs.
	 */
	public static void updateHeadlines(Context context,
			ArrayList<Report> remoteReportList, String type, Hashtable<String, String> response) {
        ArrayList<ContentProviderOperation> op_list;

        if(remoteReportList.size() > 0) {
            // A substring match: any type containing "popular" clears every row under
            // category/<type>, while any other type clears only rows whose CAT_ID equals the first
            // report's, so all reports in one call must share that category.
            if(type.contains("popular")) {
                op_list = new ArrayList<ContentProviderOperation>();

                Uri CONTENT_URI = HeadlineProvider.BASE_CONTENT_URI.buildUpon()
                        .appendPath("category")
                        .appendPath(type).build();
                op_list.add(ContentProviderOperation.newDelete(CONTENT_URI).withSelection(null, null).build());
                try {
                    context.getContentResolver().applyBatch("com.valtelin.geodost", op_list);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

            }else{
                op_list = new ArrayList<ContentProviderOperation>();

                Uri CONTENT_URI = HeadlineProvider.BASE_CONTENT_URI.buildUpon()
                        .appendPath("category")
                        .appendPath(type).build();
                op_list.add(ContentProviderOperation.newDelete(CONTENT_URI).withSelection("CAT_ID=?", new String[]{String.valueOf(remoteReportList.get(0).catID)}).build());
                try {
                    context.getContentResolver().applyBatch("com.valtelin.geodost", op_list);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }

            op_list = new ArrayList<ContentProviderOperation>();
            for (int i = 0; i < remoteReportList.size(); i++) {
                // Popular reports get the list type written into their TYPE field, which changes
                // the caller's Report objects as well as the stored rows.
                if (type.contains("popular")) {
                    remoteReportList.get(i).type = type;
                }

                ContentValues values = new ContentValues();
                values.put("REMOTE_ID", remoteReportList.get(i).remoteID);
                values.put("TITLE", remoteReportList.get(i).title);
                values.put("DETAILS", remoteReportList.get(i).details);
                values.put("CAT_ID", remoteReportList.get(i).catID);
                values.put("ABSOLUTE_URL", remoteReportList.get(i).absoluteURL);
                values.put("LOCATION", remoteReportList.get(i).location);
                values.put("TOP_BITMAP_URL", remoteReportList.get(i).topBitmapURL);
                values.put("LARGE_BITMAP_URL", remoteReportList.get(i).largeBitmapURL);
                values.put("SMALL_BITMAP_URL", remoteReportList.get(i).smallBitmapURL);
                values.put("POSITION", remoteReportList.get(i).position);
                values.put("TYPE", remoteReportList.get(i).type);
                values.put("TITLE_TYPE", remoteReportList.get(i).titleType);
                values.put("PLAY_URL", remoteReportList.get(i).playURL);

                op_list.add(ContentProviderOperation.newInsert(HeadlineContract.Headlines.CONTENT_URI).withValues(values).build());
            }

			/* Be safe by wrapping in a try-catch block.*/
            try {
                // The inserts run in a batch separate from the clear above, so if this batch fails
                // the cleared rows stay gone.
                context.getContentResolver().applyBatch("com.valtelin.geodost", op_list);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
            if (!type.contains("popular")) {

            /* Deleting reports listed in the response's "to_delete" array */
                try{
                    // response must hold a "data" entry with a JSON object containing a
                    // "to_delete" array; a missing key or bad JSON throws, and the outer catch
                    // skips all deletions silently.
                    JSONObject json_data = new JSONObject(response.get("data"));
                    JSONArray to_delete_ids = json_data.getJSONArray("to_delete");

                    for (int k = 0; k < to_delete_ids.length(); k++) {
                        op_list = new ArrayList<ContentProviderOperation>();
                        // Each ID arrives as a string that is trimmed and parsed, so " 07" becomes
                        // 7 and the selection argument "7"; a non-numeric entry throws and stops
                        // the rest, while deletions already applied stay.
                        int delete_id = Integer.parseInt(to_delete_ids.getString(k).trim());

                        // One batch per ID, so each deletion commits on its own.
                        op_list.add(ContentProviderOperation.newDelete(HeadlineContract.Headlines.CONTENT_URI).
                                withSelection("REMOTE_ID=?", new String[]{String.valueOf(delete_id)}).build());

                        /* Be safe by wrapping in a try-catch block.*/
                        try {
                            context.getContentResolver().applyBatch("com.valtelin.geodost", op_list);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        }
                    }
                }catch (Exception ex){}
            }
        }
	}

	/**
	 * Inserts every given show, then, unless isDummyShow is true, deletes shows whose REMOTE_ID is
	 * not in the list.
	 */
	public static void updateShows(Context context, ArrayList<Show> remoteShowList, boolean isDummyShow) {
		ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();

		// One slot more than the list: the last slot stays 0, so shows 3 and 8 give "(3, 8, 0)"
		// and an empty list still gives "(0)" instead of an empty IN list.
		int ids[] = new int[remoteShowList.size()+1];

		for (int i = 0; i < remoteShowList.size(); i++) {
			ids[i] = remoteShowList.get(i).remoteID;
			ContentValues values = new ContentValues();
			values.put("REMOTE_ID", remoteShowList.get(i).remoteID);
			values.put("TITLE", remoteShowList.get(i).title);
			values.put("ABOUT", remoteShowList.get(i).about);
			values.put("SORT_NUMBER", remoteShowList.get(i).sort_number);
			values.put("LOGO", remoteShowList.get(i).logo);
			values.put("WALLPAPER", remoteShowList.get(i).wallpaper);

			op_list.add(ContentProviderOperation.newInsert(ShowContract.Shows.CONTENT_URI).withValues(values).build());
		}

		/* Be safe by wrapping in a try-catch block.*/
		try {
			context.getContentResolver().applyBatch("com.valtelin.geodost", op_list);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

		/* Deleting shows which were not found in the remote list. */
		ids[remoteShowList.size()] = 0;

		// A dummy-show update skips the pruning step, so it only adds or replaces shows.
		if(!isDummyShow) {
			op_list = new ArrayList<ContentProviderOperation>();

            Uri CONTENT_URI = HeadlineProvider.BASE_CONTENT_URI.buildUpon()
                    .appendPath("show").build();

			String remoteIds = java.util.Arrays.toString(ids).replace('[', '(').replace(']', ')');

			// Rows with REMOTE_ID 0 survive this delete, since 0 is in every list built here.
			op_list.add(ContentProviderOperation.newDelete(CONTENT_URI).
					withSelection("REMOTE_ID NOT IN " + remoteIds, null).build());

			/* Be safe by wrapping in a try-catch block.*/
			try {
				context.getContentResolver().applyBatch("com.valtelin.geodost", op_list);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the first show in the list is used: all its stored videos are deleted by SHOW_ID, its
	 * videoList is inserted, then the response's to_delete IDs are removed from the show videos.
	 */
	public static void updateShowVideos(Context context, ArrayList<Show> remoteShowList, Hashtable<String, String> response) {
		ArrayList<ContentProviderOperation> op_list;
		//deleting all the old videos for the current show
		if(remoteShowList.size() > 0) {
			op_list = new ArrayList<ContentProviderOperation>();

            Uri CONTENT_URI = HeadlineProvider.BASE_CONTENT_URI.buildUpon()
                    .appendPath("showvideo").build();

			op_list.add(ContentProviderOperation.newDelete(CONTENT_URI).
					withSelection("SHOW_ID=?", new String[]{String.valueOf(remoteShowList.get(0).remoteID)}).build());
			/* Be safe by wrapping in a try-catch block.*/
			try {
				context.getContentResolver().applyBatch("com.valtelin.geodost", op_list);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
			// op_list is not reset after the first batch, so the batch below replays the SHOW_ID
			// delete and then applies these inserts.
			for(int i=0;i<remoteShowList.get(0).videoList.size();i++) {
				ContentValues values = new ContentValues();
				values.put("REMOTE_ID", remoteShowList.get(0).videoList.get(i).remoteID);
				values.put("TITLE", remoteShowList.get(0).videoList.get(i).title);
				values.put("SHOW_ID", remoteShowList.get(0).remoteID);
				values.put("DURATION", remoteShowList.get(0).videoList.get(i).duration);
				values.put("BITMAP_URL", remoteShowList.get(0).videoList.get(i).thumbURL);
				values.put("HTTP_HQ_URL", remoteShowList.get(0).videoList.get(i).urlCdn);
				values.put("DATE", remoteShowList.get(0).videoList.get(i).date);

				op_list.add(ContentProviderOperation.newInsert(ShowVideoContract.ShowVideos.CONTENT_URI).withValues(values).build());
			}

			/* Be safe by wrapping in a try-catch block.*/
			try {
				context.getContentResolver().applyBatch("com.valtelin.geodost", op_list);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}

			/* Deleting show videos listed in the response's "to_delete" array */
			try{
				// Same to_delete handling as for headlines: each ID is deleted in its own batch,
				// and any parse failure ends the loop silently.
				JSONObject json_data = new JSONObject(response.get("data"));
				JSONArray to_delete_ids = json_data.getJSONArray("to_delete");

				for (int k = 0; k < to_delete_ids.length(); k++) {
					op_list = new ArrayList<ContentProviderOperation>();
					int delete_id = Integer.parseInt(to_delete_ids.getString(k).trim());

					op_list.add(ContentProviderOperation.newDelete(ShowVideoContract.ShowVideos.CONTENT_URI).
							withSelection("REMOTE_ID=?", new String[]{String.valueOf(delete_id)}).build());

					/* Be safe by wrapping in a try-catch block.*/
					try {
						context.getContentResolver().applyBatch("com.valtelin.geodost", op_list);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
				}
			}catch (Exception ex){}
		}
	}
}
