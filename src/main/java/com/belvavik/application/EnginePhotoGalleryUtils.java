package com.belvavik.application;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.OutputStream;

/**
 * Saves images into the device gallery, dated now so they show up first.
 */
public class EnginePhotoGalleryUtils
{
	private static final String TAG = "EnginePhotoGalleryUtils";

	/**
	 * Returns the gallery URL of the stored image, or null when it could not be stored.
	 */
	public static String insertImage(ContentResolver cr, Bitmap source, String title, String description)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

		Uri url = null;
		try
		{
			url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream out = cr.openOutputStream(url);
			try
			{
				source.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to insert image", e);
			if (url != null)
			{
				cr.delete(url, null, null);
			}
			return null;
		}
		return url.toString();
	}
}
