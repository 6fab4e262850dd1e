package com.torlano.radiolib.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows remote images: memory cache, else FileCache file or download, decoded off the main thread.
 * A view only gets the image last asked for it.
 */
public class ImageLoader {
	public interface OnCompletionListener {
		void onCompletion(boolean success, ImageView imageView);
	}

	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	// Last URL asked for each view (main thread only).
	private static final Map<ImageView, String> views = new WeakHashMap<ImageView, String>();
	private static final ExecutorService executor = Executors.newFixedThreadPool(4);

	private final FileCache fileCache;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	// Returns true when the image was set at once (memory cache); otherwise the listener is called later.
	// The third argument is not used.
	public boolean DisplayImage(final String url, final ImageView imageView, boolean flag, final OnCompletionListener listener) {
		if (url == null || url.length() == 0) {
			views.remove(imageView);
			return false;
		}
		views.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return true;
		}
		executor.execute(new Runnable() {
			public void run() {
				Bitmap b = null;
				try {
					File file = fileCache.getFile(url);
					if (file.exists() || fileCache.download(url)) b = decode(file);
				} catch (Throwable ex) { }
				final Bitmap bmp = b;
				if (bmp != null) memoryCache.put(url, bmp);
				handler.post(new Runnable() {
					public void run() {
						if (!url.equals(views.get(imageView))) return;
						if (bmp != null) imageView.setImageBitmap(bmp);
						if (listener != null) listener.onCompletion(bmp != null, imageView);
					}
				});
			}
		});
		return false;
	}

	public void saveBitmapToCache(final String url, final Bitmap bitmap) {
		memoryCache.put(url, bitmap);
		executor.execute(new Runnable() {
			public void run() {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
				fileCache.write(new ByteArrayInputStream(bytes.toByteArray()), fileCache.getFile(url));
			}
		});
	}

	// Decodes with a power-of-2 sample size so that no side exceeds 1024 px.
	private static Bitmap decode(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int scale = 1;
		while (options.outWidth / scale > 1024 || options.outHeight / scale > 1024) scale *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
