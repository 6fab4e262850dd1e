package com.torlano.radiolib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import androidx.core.content.FileProvider;

import com.torlano.radiolib.model.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

import radioserver.RadioServer;

/** Runs the app against the replacement server, started once per sandbox, with a fresh Model per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioTestCase {
	protected static RadioServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null) server = RadioServer.start();
		System.setProperty("radio.server", server.baseUrl());
		// MediaPlayer calls in a state that refuses them throw, as on a device.
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		Field instance = Model.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stopPlayer() {
		if (Model.getInstance() != null) Model.getInstance().player.stop();
		TimeZone.setDefault(null);
		// FileProvider keeps the folders it found; the next test has folders of its own.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	/** How many runs of the screen's poll (its timerRunnable) wait on the main looper. */
	protected static int pendingPolls(Object screen) {
		Runnable poll = ReflectionHelpers.getField(screen, "timerRunnable");
		int n = 0;
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
			if (m.getCallback() == poll) n++;
		}
		return n;
	}

	/** Signs a new user up and validates it through the app's Model, with the code the server mailed. */
	protected static Model signUp() throws Exception {
		Model model = Model.getInstance(RuntimeEnvironment.getApplication());
		String email = UUID.randomUUID() + "@mail.test";
		model.apiSignup(email, null);
		waitFor(() -> model.user != null);
		model.apiValidateEmail(server.lastMail(email), null);
		waitFor(() -> model.user.isLogged());
		return model;
	}

	/** Runs the main looper, moving the clock a frame at a time, until the background replies have made the condition true. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) return;
			Thread.sleep(25);
		}
		fail("condition not reached");
	}
}
