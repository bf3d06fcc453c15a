/*
 * Stand-in for the device's media store (authority "media") under Robolectric, answering only what
 * Medicat calls, with no SQLite. It lists the files directly in `folder`: images and videos by
 * extension, ids in name order. getThumbnail reaches openTypedAssetFile, which writes a thumbnail in
 * folder/.thumbnails (an image scaled to fit 512x384, a plain picture for a video, none for an image
 * that can't be read) and records it for the thumbnail queries.
 */
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class MediaStoreStandIn extends ContentProvider
{
	public static File folder;

	private final List<File> m_Files = new ArrayList<>();	// id - 1 is the index
	private final Map<String, String> m_Thumbs = new HashMap<>();	// id -> thumbnail path

	private static boolean isOf(File file, String type)
	{
		String name = file.getName().toLowerCase();
		String extensions = type.equals("images") ? "jpg jpeg png gif bmp" : "mp4 3gp webm mkv";
		return Arrays.asList(extensions.split(" ")).contains(name.substring(name.lastIndexOf('.') + 1));
	}

	@Override
	public boolean onCreate()
	{
		for (File file : folder.listFiles()) {
			if (file.isFile() && (isOf(file, "images") || isOf(file, "video"))) {
				m_Files.add(file);
			}
		}
		Collections.sort(m_Files);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// content://media/external/{images,video}/{media,thumbnails}
		List<String> path = uri.getPathSegments();
		MatrixCursor cursor = new MatrixCursor(projection);
		if (path.get(2).equals("thumbnails")) {
			String thumb = m_Thumbs.get(selectionArgs[0]);
			if (thumb != null) {
				cursor.addRow(new Object[] { thumb });
			}
			return cursor;
		}
		List<File> items = new ArrayList<>();
		for (File file : m_Files) {
			if (isOf(file, path.get(1))) {
				items.add(file);
			}
		}
		items.sort(Comparator.comparingLong(file -> file.lastModified() / 1000));
		if (sortOrder != null && sortOrder.endsWith("DESC")) {
			Collections.reverse(items);
		}
		for (File file : items) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++) {
				// Only _id and _data get values; any other projected column stays null, and the
				// selection is ignored, whereas the device's media store fills every column it
				// knows and applies the selection.
				switch (projection[i]) {
				case "_id": row[i] = m_Files.indexOf(file) + 1; break;
				case "_data": row[i] = file.getAbsolutePath(); break;
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	/**
	 * content://media/external/{images,video}/media/ID: makes and records the thumbnail, hands back
	 * no descriptor (a returned one would be decoded, which legacy graphics can't do).
	 */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal)
	{
		String id = uri.getLastPathSegment();
		File file = m_Files.get(Integer.parseInt(id) - 1);
		File thumb = new File(folder, ".thumbnails/" + id + ".jpg");
		try {
			BufferedImage image = isOf(file, "images") ? ImageIO.read(file) : new BufferedImage(512, 384, BufferedImage.TYPE_INT_RGB);
			if (image != null) {
				double scale = Math.min(1, Math.min(512.0 / image.getWidth(), 384.0 / image.getHeight()));
				BufferedImage small = new BufferedImage((int) Math.ceil(image.getWidth() * scale),
						(int) Math.ceil(image.getHeight() * scale), BufferedImage.TYPE_INT_RGB);
				small.createGraphics().drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
				thumb.getParentFile().mkdirs();
				ImageIO.write(small, "jpg", thumb);
				m_Thumbs.put(id, thumb.getAbsolutePath());
			}
		}
		catch (IOException e) {
			// unreadable: no thumbnail
		}
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		// Always null here, while the device's media store answers with a MIME type for its URIs.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
