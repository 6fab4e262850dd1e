package com.torlano.radiolib.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Audio files of private messages, kept in the FileCache folder.
 */
public class AudioLoader {
	public interface OnCompletionListener {
		void onCompletion(boolean success, File file);
	}

	// URL being downloaded -> listener of the last request (main thread only).
	private static final Map<String, OnCompletionListener> pending = new HashMap<String, OnCompletionListener>();
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private final FileCache fileCache;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AudioLoader(Context context) {
		fileCache = new FileCache(context);
	}

	// Returns the cached file, or null and downloads it once, then calls the listener on the main thread.
	public File GetAudioOrDownload(final String url, OnCompletionListener listener) {
		final File file = fileCache.getFile(url);
		if (file.exists()) return file;
		boolean running = pending.containsKey(url);
		pending.put(url, listener);
		if (!running) {
			executor.execute(new Runnable() {
				public void run() {
					final boolean ok = fileCache.download(url);
					handler.post(new Runnable() {
						public void run() {
							OnCompletionListener l = pending.remove(url);
							if (l != null) l.onCompletion(ok, ok ? file : null);
						}
					});
				}
			});
		}
		return null;
	}

	public File getFile(String url) {
		return fileCache.getFile(url);
	}

	public void moveFileToCache(File src, String url) {
		File file = fileCache.getFile(url);
		if (src.renameTo(file)) return;
		try {
			if (fileCache.write(new FileInputStream(src), file)) src.delete();
		} catch (IOException ex) { }
	}
}
