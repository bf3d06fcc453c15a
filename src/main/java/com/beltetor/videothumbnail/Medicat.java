/*
 * Lists every image or video in the device's external media store as a JSON array string. Each
 * entry holds the file path under fullSrc and, when one is found, the mini thumbnail path under
 * thumbSrc. getImages and getVideos follow the same steps: query the media table, then, for each
 * row, query the thumbnails table, asking the media store to generate a thumbnail and querying
 * again while none exists. An optional MedicatResult collects the outcome code and counters. The
 * async variants run this blocking work in an AsyncTask and deliver the string and result to a
 * listener on the main thread.
 */
package com.beltetor.videothumbnail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Medicat
{
	private static final String LOGTAG = "Medicat.java";

	
	/**
	 * Caps the thumbnail queries per media item. After the last empty query a generation is still
	 * requested but never checked, so that entry goes out without thumbSrc.
	 */
	private static final int MAX_RETRY = 8;
	public static final String FULL_PATH = "fullSrc";
	public static final String THUMB_PATH = "thumbSrc";

	/**
	 * Blocks on provider queries and thumbnail generation, so call it off the main thread. It
	 * returns null with INVALID_PARAMS for a null context, or with DATABASE_ERROR when the media
	 * query gives no cursor. Otherwise it returns the array, which is "[]" when no images exist.
	 * When result is null, nothing is counted.
	 */
	public static String getImages(Context context, MedicatResult result)
	{
		String[] basicProjection = new String[] { Images.Media._ID, Images.Media.DATA };
		String[] thumbsProjection = new String[] { Images.Thumbnails.DATA };

		if (context == null) {
			Log.w(LOGTAG, "context null");
			if (result != null) {
				result.code = MedicatResult.INVALID_PARAMS;
				result.description = "Invalid parameters";
			}
			return null;
		}
		
		ContentResolver resolver = context.getContentResolver();
		// Sorting by DATE_ADDED DESC puts the newest images first in the output array.
		Cursor cursor = resolver.query(Images.Media.EXTERNAL_CONTENT_URI,
				basicProjection, null, null, Images.Media.DATE_ADDED + " DESC");
		
		if (cursor == null) {
			Log.w(LOGTAG, "cursor null");
			if (result != null) {
				result.code = MedicatResult.DATABASE_ERROR;
				result.description = "database error";
			}			
			return null;
		}
		
		JSONArray list = new JSONArray();
		String imagePath;
		int imageID;			
		// moveToFirst is false for an empty table, so the loop body runs only when at least one
		// row exists.
		if (cursor.moveToFirst()) {
			do {
				imageID = cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
				imagePath = cursor.getString(cursor.getColumnIndex(Images.Media.DATA));
				if (result != null) {
					result.fullCount++;
				}
				String thumbPath = null;
				// Counting example: an image whose thumbnail appears after one request adds 1 to
				// createCount and then 1 to thumbCount. One whose thumbnail never appears adds 8
				// to createCount and nothing to thumbCount.
				for (int retry=0; retry < MAX_RETRY; retry++) {
					Cursor thumbCursor = resolver.query(Images.Thumbnails.EXTERNAL_CONTENT_URI,
							thumbsProjection,
							Images.Thumbnails.KIND + " = " +  Images.Thumbnails.MINI_KIND
								+ " AND "
								+ Images.Thumbnails.IMAGE_ID + " = ?",
							new String[] { imageID + "" }, null);
					if (thumbCursor == null) {
						Log.w(LOGTAG, "thumbCursor null");						
					}
					else {
						if (thumbCursor.moveToFirst()) {
							thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(Images.Thumbnails.DATA));				
						}
						thumbCursor.close();
					}
					if (thumbPath == null) {
						// no thumbnail yet: have the media store generate one, then query again
						Images.Thumbnails.getThumbnail(resolver, imageID, Images.Thumbnails.MINI_KIND, null);
						if (result != null) {
							result.createCount++;
						}
					}
					else {
						if (result != null) {
							result.thumbCount++;
						}
					}
					if (thumbPath != null) {
						break;
					}
				}
				// The entry is added even when no thumbnail was found, so the array has one entry
				// per media row.
				addToList(list, imagePath, thumbPath);			
			} while (cursor.moveToNext());
		}
		cursor.close();
		if (result != null) {
			result.code = MedicatResult.SUCCESS;
			result.description = "Success";
		}
		return list.toString();
	}

	/**
	 * Same steps as getImages, run against the video tables with VIDEO_ID in place of IMAGE_ID.
	 * The same null returns, counters and retry cap apply.
	 */
	public static String getVideos(Context context, MedicatResult result)
	{
		String[] basicProjection = { Video.Media._ID, Video.Media.DATA };
		String[] thumbsProjection = new String[] { Video.Thumbnails.DATA };

		if (context == null) {
			Log.w(LOGTAG, "context null");
			if (result != null) {
				result.code = MedicatResult.INVALID_PARAMS;
				result.description = "Invalid parameters";				
			}
			return null;
		}
		
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(Video.Media.EXTERNAL_CONTENT_URI,
				basicProjection, null, null, Video.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			Log.w(LOGTAG, "cursor null");
			if (result != null) {
				result.code = MedicatResult.DATABASE_ERROR;
				result.description = "database error";
			}			
			return null;
		}
		
		JSONArray list = new JSONArray();			
		String videoPath;
		int videoID;
		if (cursor.moveToFirst()) {
			do {
				videoID = cursor.getInt(cursor.getColumnIndex(Video.Media._ID));
				videoPath = cursor.getString(cursor.getColumnIndex(Video.Media.DATA));
				if (result != null) {	
					result.fullCount++;
				}
				String thumbPath = null;
				for (int retry=0; retry < MAX_RETRY; retry++) {
					Cursor thumbCursor = resolver.query(Video.Thumbnails.EXTERNAL_CONTENT_URI,
							thumbsProjection,
							Video.Thumbnails.KIND + " = " +  Video.Thumbnails.MINI_KIND
								+ " AND "
								+ Video.Thumbnails.VIDEO_ID + " = ?",
							new String[] { videoID + "" }, null);
					if (thumbCursor == null) {
						Log.w(LOGTAG, "thumbCursor null");						
					}
					else {
						if (thumbCursor.moveToFirst()) {
							thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(Video.Thumbnails.DATA));				
						}
						thumbCursor.close();
					}
					if (thumbPath == null) {
						// no thumbnail yet: have the media store generate one, then query again
						Video.Thumbnails.getThumbnail(resolver, videoID, Video.Thumbnails.MINI_KIND, null);
						if (result != null) {					
							result.createCount++;
						}
					}
					else {
						if (result != null) {
							result.thumbCount++;
						}
					}				
					if (thumbPath != null) {
						break;
					}
				}
				addToList(list, videoPath, thumbPath);
			} while (cursor.moveToNext());
		}
		cursor.close();
		if (result != null) {
			result.code = MedicatResult.SUCCESS;
			result.description = "Success";
		}	
		return list.toString();
	}

	/**
	 * Builds one entry from the full path and the thumbnail path; with both null it adds an empty
	 * object. If put throws, the exception is logged and that entry is left out of the array.
	 */
	private static void addToList(JSONArray list, String imagePath, String thumbPath)
	{
		try {
			JSONObject obj = new JSONObject();
			if (imagePath != null) {
				obj.put(FULL_PATH, imagePath);
			}
			if (thumbPath != null) {
				obj.put(THUMB_PATH, thumbPath);
			}
			list.put(obj);
		}
		catch (JSONException e) {
			Log.w(LOGTAG, "addToList", e);
		}
	}


	/**
	 * Each task owns its own MedicatResult. doInBackground fills it on a worker thread, and
	 * onPostExecute hands it to the listener on the main thread once that work has ended. When the
	 * query could not run, the listener gets a null list with the code set.
	 */
	public static void getImagesAsync(final Context context, final MedicatListener listener)
	{
		new AsyncTask<Void, Void, String>() {
			final MedicatResult result = new MedicatResult();

			@Override
			protected String doInBackground(Void... params) {
				return getImages(context, result);
			}

			@Override
			protected void onPostExecute(String list) {
				if (listener != null) {
					listener.onDone(list, result);					
				}
			}
		}.execute();
	}
	
	/**
	 * Video counterpart of getImagesAsync, with the same threading and null-list behaviour.
	 */
	public static void getVideosAsync(final Context context, final MedicatListener listener)
	{
		new AsyncTask<Void, Void, String>() {
			final MedicatResult result = new MedicatResult();

			@Override
			protected String doInBackground(Void... params) {
				return getVideos(context, result);
			}

			@Override
			protected void onPostExecute(String list) {
				if (listener != null) {
					listener.onDone(list, result);
				}
			}
		}.execute();

	}


	/**
	 * Receives the JSON array string, or null when the query could not run, together with the
	 * counters for that run.
	 */
	public static interface MedicatListener
	{
		public void onDone(String list, MedicatResult result);
	}
	
}
