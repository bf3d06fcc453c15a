/*
 * Launcher that does the device's part under Robolectric: it puts MediaStoreStandIn on the folder
 * -Dmedia names, starts MedicatActivity, presses the buttons -Dpress names in order (Images or
 * Videos) and prints the screen's text after each result. Run it by name (see README).
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.beltetor.videothumbnail.MedicatActivity;
import com.beltetor.videothumbnail.R;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MedicatLauncher
{
	public static void install(File media)
	{
		MediaStoreStandIn.folder = media;
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
	}

	/**
	 * Runs the main looper until done, for a minute at most.
	 */
	public static void await(BooleanSupplier done) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Presses the button labelled name and returns the screen's text once the result shows.
	 */
	public static String press(Activity activity, String name) throws InterruptedException
	{
		TextView text = activity.findViewById(R.id.text);
		activity.findViewById(name.equals("Images") ? R.id.images : R.id.videos).performClick();
		await(() -> !text.getText().toString().equals("Please wait..."));
		return text.getText().toString();
	}

	@Test
	public void run() throws InterruptedException
	{
		install(new File(System.getProperty("media")));
		Activity activity = Robolectric.buildActivity(MedicatActivity.class).setup().get();
		for (String name : System.getProperty("press", "Images,Videos").split(",")) {
			System.out.println("[" + name + "]\n" + press(activity, name) + "\n");
		}
	}
}
