package com.torlano.radiolib.tools;

import android.content.Context;

import com.torlano.radiolib.model.G;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloaded files (images, audio), one per URL, in the app's cache folder.
 */
public class FileCache {
	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists()) cacheDir.mkdirs();
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files == null) return;
		for (File f : files) f.delete();
	}

	// Downloads url into getFile(url); false on HTTP != 200 or error.
	boolean download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(G.CONNECT_TIMEOUT);
			conn.setReadTimeout(G.READ_TIMEOUT);
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK && write(conn.getInputStream(), getFile(url));
		} catch (Exception ex) {
			return false;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	// Copies in to a temp file then renames it to file, so readers never see a partial file.
	boolean write(InputStream in, File file) {
		File tmp = null;
		try (InputStream input = in) {
			tmp = File.createTempFile("download", ".tmp", cacheDir);
			try (OutputStream out = new FileOutputStream(tmp)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
			}
			if (tmp.renameTo(file)) return true;
		} catch (Exception ex) { }
		if (tmp != null) tmp.delete();
		return false;
	}
}
