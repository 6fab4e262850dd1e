/*
 * Shows the app's first screen against the replacement server and saves it as a PNG. Each channel
 * URL in the server's config is registered with the shadow media player, the main activity is
 * built and waited on until the Model holds channels, and then its window is drawn into a bitmap
 * and written to disk.
 */
package com.torlano.radiolib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torlano.radiolib.activities.MainActivity;
import com.torlano.radiolib.model.Model;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** README's start command: the app's first screen against the replacement server, saved as target/screens/main.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends RadioTestCase {
	@Test
	public void start() throws Exception {
		JSONArray channels = server.config.getJSONArray("channels");
		for (int i = 0; i < channels.length(); i++) {
			String url = channels.getJSONObject(i).getString("url");
			// Gives the shadow player a one-hour (3,600,000 ms) source with no preparation delay
			// for this URL, so playback of any configured channel has media info to prepare from.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Channels arrive from the server off the main thread, so the looper is run until the
		// Model has at least one channel and the screen shows the list.
		waitFor(() -> Model.getInstance().config.getChannels().size() > 0);
		View root = activity.getWindow().getDecorView();
		// The decor view already has its laid-out size here because setup() took the activity
		// through layout.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/main.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file.getAbsolutePath());
	}
}
