/*
 * Tests Medicat's image and video lists under Robolectric against a media provider built on a
 * temporary folder, checking the JSON list, the counts in MedicatResult and the text
 * MedicatActivity shows. Each test calls store first, which writes the files, gives them rising
 * modification times and registers the provider through MedicatLauncher.install, so the expected
 * order is always newest first. The two failure tests skip store, so no provider answers for the
 * media authority. Screen tests press a button and wait on the main looper until the waiting text
 * is replaced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.beltetor.videothumbnail.Medicat;
import com.beltetor.videothumbnail.MedicatActivity;
import com.beltetor.videothumbnail.MedicatResult;
import com.beltetor.videothumbnail.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MedicatTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A media store on a new folder holding names, each newer than the one before; .png files are
	 * real images.
	 */
	private File store(String... names) throws Exception
	{
		File folder = tmp.newFolder();
		for (int i = 0; i < names.length; i++) {
			File file = new File(folder, names[i]);
			if (names[i].endsWith(".png")) {
				// A 600x400 image is larger than a thumbnail, so the thumbnail has to be scaled;
				// other names get one zero byte, which is why a .jpg such as bad.jpg cannot be
				// decoded.
				ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", file);
			}
			else {
				Files.write(file.toPath(), new byte[] { 0 });
			}
			// (i + 1) * 10000 ms gives 10 s, 20 s, 30 s, so each name is newer than the one before
			// by whole seconds; the provider compares seconds, so steps under 1000 ms could tie.
			file.setLastModified((i + 1) * 10000L);
		}
		MedicatLauncher.install(folder);
		return folder;
	}

	/**
	 * json lists names in this order, each with a thumbnail file but those named bad*.
	 */
	private static void assertListed(String json, File folder, String... names) throws Exception
	{
		JSONArray list = new JSONArray(json);
		assertEquals(names.length, list.length());
		for (int i = 0; i < names.length; i++) {
			JSONObject item = list.getJSONObject(i);
			assertEquals(new File(folder, names[i]).getPath(), item.getString(Medicat.FULL_PATH));
			// optString does not throw when the key is absent, so an item with no thumbnail still
			// reaches the isFile check and must fail it exactly when the name starts with bad.
			assertEquals(!names[i].startsWith("bad"), new File(item.optString(Medicat.THUMB_PATH)).isFile());
		}
	}

	private static void assertCounts(MedicatResult result, int full, int thumbs, int created)
	{
		// Comparing two lists checks all five fields in one assertion and shows every field when
		// one differs.
		assertEquals(Arrays.asList(MedicatResult.SUCCESS, "Success", full, thumbs, created),
				Arrays.asList(result.code, result.description, result.fullCount, result.thumbCount, result.createCount));
	}

	private static void assertScreen(String text, String header, File folder, String... names) throws Exception
	{
		// The screen is the header followed by the list, so the list is the text after the header;
		// comparing with header plus the list at indent 2 checks that the list is shown
		// pretty-printed.
		String list = text.substring(header.length());
		assertEquals(header + new JSONArray(list).toString(2), text);
		assertListed(list, folder, names);
	}

	@Test
	public void screenShowsImagesThenVideos() throws Exception
	{
		File folder = store("old.png", "clip.mp4", "new.png");
		Activity activity = Robolectric.buildActivity(MedicatActivity.class).setup().get();
		assertScreen(MedicatLauncher.press(activity, "Images"), "Success\nImages: 2\nThumbs: 2\nCreated: 2\n\n",
				folder, "new.png", "old.png");
		assertScreen(MedicatLauncher.press(activity, "Videos"), "Success\nVideos: 1\nThumbs: 1\nCreated: 1\n\n",
				folder, "clip.mp4");
	}

	@Test
	public void imagesCreatedThenFound() throws Exception
	{
		File folder = store("old.png", "new.png");
		MedicatResult first = new MedicatResult();
		assertListed(Medicat.getImages(context, first), folder, "new.png", "old.png");
		assertCounts(first, 2, 2, 2);
		MedicatResult second = new MedicatResult();
		assertListed(Medicat.getImages(context, second), folder, "new.png", "old.png");
		// The second call finds the thumbnails made by the first, so it lists and counts them but
		// creates none.
		assertCounts(second, 2, 2, 0);
	}

	@Test
	public void unreadableImageListedWithoutThumbAfterEightTries() throws Exception
	{
		File folder = store("bad.jpg");
		MedicatResult result = new MedicatResult();
		assertListed(Medicat.getImages(context, result), folder, "bad.jpg");
		// Here createCount counts attempts: eight for one file that never yields a thumbnail,
		// while thumbCount stays 0.
		assertCounts(result, 1, 0, 8);
	}

	@Test
	public void videosAsyncCallsBackOnMainThread() throws Exception
	{
		// photo.png is in the store but must not appear in the video list.
		File folder = store("old.mp4", "photo.png", "new.webm");
		List<Object> done = new ArrayList<>();
		Medicat.getVideosAsync(context, (list, result) -> done.addAll(Arrays.asList(list, result, Looper.myLooper())));
		// The callback is posted to the main looper, so await has to idle it until the callback
		// has filled done.
		MedicatLauncher.await(() -> !done.isEmpty());
		assertListed((String) done.get(0), folder, "new.webm", "old.mp4");
		assertCounts((MedicatResult) done.get(1), 2, 2, 2);
		// Looper.myLooper() is read inside the callback, so this proves the callback ran on the
		// main thread.
		assertEquals(Looper.getMainLooper(), done.get(2));
	}

	@Test
	public void emptyStoreListsNothing() throws Exception
	{
		store();
		MedicatResult result = new MedicatResult();
		assertEquals("[]", Medicat.getImages(context, result));
		assertEquals("[]", Medicat.getVideos(context, result));
		// One result serves both calls, and all three counts stay 0 after both.
		assertCounts(result, 0, 0, 0);
	}

	private static void assertFails(Context context, int code, String description)
	{
		MedicatResult images = new MedicatResult();
		MedicatResult videos = new MedicatResult();
		// On failure both calls return null instead of a list and set the code and description.
		assertNull(Medicat.getImages(context, images));
		assertNull(Medicat.getVideos(context, videos));
		for (MedicatResult result : new MedicatResult[] { images, videos }) {
			assertEquals(code, result.code);
			assertEquals(description, result.description);
		}
	}

	@Test
	public void nullContextIsInvalid()
	{
		assertFails(null, MedicatResult.INVALID_PARAMS, "Invalid parameters");
	}

	@Test
	public void noMediaStoreIsDatabaseError()
	{
		// No store call here, so no provider is registered for the media authority and the query
		// fails as a database error.
		assertFails(context, MedicatResult.DATABASE_ERROR, "database error");
		// Background work now runs inline at the click and the result is posted to the main
		// looper, so one idle completes the task; the screen keeps the waiting text when the query
		// fails.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity activity = Robolectric.buildActivity(MedicatActivity.class).setup().get();
		activity.findViewById(R.id.images).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please wait...", ((TextView) activity.findViewById(R.id.text)).getText().toString());
	}
}
