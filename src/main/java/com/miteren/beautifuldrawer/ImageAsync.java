package com.miteren.beautifuldrawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Decodes the image file named by params[0] off the UI thread, caches the bitmap under that same
 * path, then shows it in the given ImageView.
 */
class ImageAsync extends AsyncTask<String, Void, Bitmap> {

	
	// Fields
	ImageView imageView;
	LruCache<String, Bitmap> memCache;
	Bitmap bitmap;
	Context context;

	// Constructor
	ImageAsync(ImageView iv, LruCache<String, Bitmap> memo, Context cntx) {
		this.imageView = iv;
		memCache = memo;
		this.context = cntx;
		
	}

	String tag = "imageAsync";

	@Override
	protected Bitmap doInBackground(String... params) {

		Bitmap result = null;
		Log.d(tag, "inside ImageAsync");
		// Decode the image and put it in the memory cache
		try {
			
			Log.d(tag, Integer.toString(imageView.getWidth()));
			Log.d(tag, Integer.toString(imageView.getHeight()));

			
			if (imageView != null) {
				bitmap = decodeFile(params[0], 640, 480);
				memCache.put(params[0], bitmap);
				result = bitmap;

			}
		} catch (Exception e) {

		}

		return result;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// A null result covers both a failed decode and a swallowed exception. The view is still
		// given null, which clears any image it was showing.
		if (result == null && imageView != null)
			Toast.makeText(context, "Cant load image.", Toast.LENGTH_SHORT)
					.show();
		if (imageView != null)
			imageView.setImageBitmap(result);
		super.onPostExecute(result);

	}

	/**
	 * Example with a 3264x2448 photo and a 640x480 target: the halves are 1632x1224, so the scale
	 * goes 1, 2, 4 and stops when 1224/4 = 306 is no longer above 480. That decodes to about
	 * 816x612.
	 */
	private Bitmap decodeFile(String f, int imageViewWidth, int imageViewHeight) {
		// decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight and allocates no pixels, so the scale
		// can be chosen before the full decode.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f, o);

		// find scale ratio
		int scale = 1;
		if (o.outHeight > imageViewHeight || o.outWidth > imageViewWidth) {

			
			final int halfHeight = o.outHeight / 2;
			final int halfWidth = o.outWidth / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / scale) > imageViewHeight && (halfWidth / scale) > imageViewWidth) {
				scale *= 2;
			}
			

		}
		// decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(f, o2);
	}
}
