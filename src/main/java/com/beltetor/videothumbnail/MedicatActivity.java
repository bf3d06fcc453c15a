/*
 * Screen with two buttons that fetch the device's image or video list through Medicat's async
 * calls. It prints a count summary and the pretty-printed JSON in a scrollable text view. Each
 * button shows a placeholder and scrolls to the top before the fetch starts. The listener callback
 * then logs the counters and passes the outcome to showList, which replaces the placeholder.
 */
package com.beltetor.videothumbnail;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class MedicatActivity extends Activity
{
	private static final String LOGTAG = "MedicatActivity.java";

	
	/**
	 * Set in onCreate, then written both before a fetch and from the listener callbacks on the
	 * main thread.
	 */
	private TextView m_TextView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medicat);
		m_TextView = findViewById(R.id.text);
		// Lets the text view scroll its own content, since the JSON output can be far longer than
		// the screen.
		m_TextView.setMovementMethod(new ScrollingMovementMethod());
		findViewById(R.id.images).setOnClickListener(v -> getImages());
		findViewById(R.id.videos).setOnClickListener(v -> getVideos());
	}

	private void getImages()
	{
		// script runs async
		m_TextView.scrollTo(0, 0);
		m_TextView.setText("Please wait...");
		
		Log.d(LOGTAG, "getImages async");

		// The listener runs on the main thread after the background query, so it may write to the
		// text view. Here result is always a fresh object, never null.
		Medicat.getImagesAsync(this, new Medicat.MedicatListener() {

			@Override
			public void onDone(String list, MedicatResult result) {
				Log.d(LOGTAG, "Images found: " + result.fullCount);
				Log.d(LOGTAG, "Thumbs found: " + result.thumbCount);
				Log.d(LOGTAG, "Thumbs created: " + result.createCount);
				showList(list, "Images", result);
			}
			
		});
	}

	private void getVideos()
	{
		// script runs async
		m_TextView.scrollTo(0, 0);
		m_TextView.setText("Please wait...");

		Log.d(LOGTAG, "getVideos - async");
		
		Medicat.getVideosAsync(this, new Medicat.MedicatListener() {

			@Override
			public void onDone(String list, MedicatResult result) {
				Log.d(LOGTAG, "Videos found: " + result.fullCount);
				Log.d(LOGTAG, "Thumbs found: " + result.thumbCount);
				Log.d(LOGTAG, "Thumbs created: " + result.createCount);
				showList(list, "Videos", result);
			}
			
		});
	}

	/**
	 * If json is null (the query failed) or does not parse, the text view keeps its "Please wait..."
	 * placeholder. The summary header goes above the array, pretty-printed with a 2-space indent.
	 */
	private void showList(String json, String type, MedicatResult result)
	{
		String out = null;
		if (json == null) {
			return;
		}
		try {
			JSONArray list = new JSONArray(json);
			// Example header for three images where two had thumbnails and one needed a single
			// request: "Success", "Images: 3", "Thumbs: 3", "Created: 1".
			out = result.description + "\n"
					+ type + ": " + result.fullCount + "\n"
					+ "Thumbs: " + result.thumbCount + "\n"
					+ "Created: " + result.createCount + "\n\n"
					+ list.toString(2);
		}
		catch (JSONException e) {
		}
		if (out != null) {
			m_TextView.setText(out);
		}
	}

}
