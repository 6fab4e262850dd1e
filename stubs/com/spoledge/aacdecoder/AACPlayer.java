// Stand-in for aacdecoder-android's AACPlayer (jar + native decoder): no decoder or audio device;
// it reads the stream over HTTP on its own thread and reports to the callback as the bytes arrive.
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AACPlayer {

	private final PlayerCallback playerCallback;
	private int audioBufferCapacityMs = 1500;
	private boolean responseCodeCheckEnabled = true;
	private volatile boolean stopped;

	public AACPlayer(PlayerCallback playerCallback) {
		this.playerCallback = playerCallback;
	}

	public void setAudioBufferCapacityMs(int ms) {
		audioBufferCapacityMs = ms;
	}

	public void setResponseCodeCheckEnabled(boolean enabled) {
		responseCodeCheckEnabled = enabled;
	}

	public void playAsync(final String url) {
		stopped = false;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					play(url);
				} catch (Exception e) {
					if (!stopped) {
						stopped = true;
						playerCallback.playerException(e);
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void play(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		int code = connection.getResponseCode();
		if (responseCodeCheckEnabled && code != HttpURLConnection.HTTP_OK) {
			throw new IOException("Invalid HTTP response code: " + code);
		}
		try {
			InputStream in = connection.getInputStream();
			byte[] buf = new byte[4096];
			int n;
			long total = 0;
			while ((n = in.read(buf)) != -1 && !stopped) {
				// Like the decoder, it starts once more than one chunk is buffered.
				boolean buffered = total > buf.length;
				total += n;
				if (buffered) playerCallback.playerPCMFeedBuffer(true, audioBufferCapacityMs, audioBufferCapacityMs);
				else if (total > buf.length) playerCallback.playerStarted();
			}
		} finally {
			connection.disconnect();
		}
		stop();
	}

	// Reports at once; the reading thread ends at its next chunk and reports nothing more.
	public void stop() {
		if (!stopped) {
			stopped = true;
			playerCallback.playerStopped(0);
		}
	}
}
