/*
 * Runs one HTTP form request on a shared cached thread pool. Callers set the URL, pairs, method,
 * name and listener, then call execute. execute tells the model a task began and runs request on a
 * worker. It then calls onAsyncCompletion on that worker and posts onCompletion to the main
 * thread. onDestroyTask runs in a finally block, so each onCreateTask is matched even when the
 * listener throws. A listener is required, since both callbacks call it unconditionally.
 */
package com.torlano.radiolib.tools;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.torlano.radiolib.model.G;
import com.torlano.radiolib.model.Model;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One form request (POST, or GET with the pairs in the query) run on a shared pool.
 * onAsyncCompletion runs on the worker, then onCompletion on the main thread; both always,
 * with (false, null) on failure.
 */
public class RemoteExecutor {
	public interface OnCompletionListener {
		void onAsyncCompletion(boolean success, String result);
		void onCompletion(boolean success, String result);
	}

	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private String url;
	private List<Pair<String, String>> params;
	/**
	 * Only "GET" in any letter case selects GET; every other value is sent as POST.
	 */
	private String method = "POST";
	/**
	 * Used only to label log lines.
	 */
	private String name;
	private OnCompletionListener listener;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setNameValuePairs(List<Pair<String, String>> params) {
		this.params = params;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		this.listener = listener;
	}

	public void execute() {
		final Model model = Model.getInstance();
		// Paired with onDestroyTask in the posted runnable below.
		if (model != null) model.onCreateTask();
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			public void run() {
				String result = request();
				boolean ok = result != null;
				try {
					listener.onAsyncCompletion(ok, result);
				} catch (Throwable ex) {
					Log.w("RemoteExecutor", name, ex);
					// An exception in the worker callback turns the main-thread callback into a
					// failure with no body.
					ok = false;
					result = null;
				}
				final boolean success = ok;
				final String body = result;
				handler.post(new Runnable() {
					public void run() {
						try {
							listener.onCompletion(success, body);
						} finally {
							// The finally block runs even if onCompletion throws, so the model's
							// task count is still decremented.
							if (model != null) model.onDestroyTask();
						}
					}
				});
			}
		});
	}

	private String request() {
		HttpURLConnection conn = null;
		try {
			StringBuilder query = new StringBuilder();
			if (params != null) {
				for (Pair<String, String> p : params) {
					if (query.length() > 0) query.append('&');
					// Pairs ("a","1") and ("b",null) encode as "a=1&b=".
					query.append(URLEncoder.encode(p.first, "UTF-8")).append('=').append(URLEncoder.encode(p.second != null ? p.second : "", "UTF-8"));
				}
			}
			boolean get = "GET".equalsIgnoreCase(method);
			String u = url;
			// A URL that already has a query, such as "x?k=v", becomes "x?k=v&a=1".
			if (get && query.length() > 0) u += (u.indexOf('?') < 0 ? "?" : "&") + query;

			conn = (HttpURLConnection) new URL(u).openConnection();
			conn.setConnectTimeout(G.CONNECT_TIMEOUT);
			conn.setReadTimeout(G.READ_TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestProperty("Connection", "close");
			if (!get) {
				byte[] data = query.toString().getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The body length is known in advance, so the body is streamed with a fixed length
				// instead of being buffered.
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			// Any status other than 200 counts as failure, whatever the body says.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

			StringBuilder builder = new StringBuilder();
			try (Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8")) {
				char[] buffer = new char[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					builder.append(buffer, 0, n);
					// Too large (1MB)
					if (builder.length() > 1024*1024) return null;
				}
			}
			// An empty body returns "", which counts as success because only null means failure.
			return builder.toString();
		} catch (Exception ex) {
			Log.w("RemoteExecutor", name + ": " + ex);
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
