/*
 * Robolectric tests of push handling: each test hands data maps to
 * RadioFcmListenerService.onMessageReceived and checks the result against the app's state. With no
 * running activity, or with MainActivity stopped, a push posts a notification whose saved intent
 * is then delivered to MainActivity as a tap would deliver it. With MainActivity in the
 * foreground, pushes show a banner, an alert or a channel badge and post no notification. Each
 * push idles the main looper 20 ms so the work it posts runs, with frames paused.
 */
package com.torlano.radiolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.torlano.radiolib.activities.ChannelActivity;
import com.torlano.radiolib.activities.ChannelFragment;
import com.torlano.radiolib.activities.ListContactsActivity;
import com.torlano.radiolib.activities.MainActivity;
import com.torlano.radiolib.model.RadioFcmListenerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushTest extends RadioTestCase {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance per test, so each test gets its own created service.
	 */
	private final RadioFcmListenerService service = Robolectric.buildService(RadioFcmListenerService.class).create().get();

	@Before
	public void pauseFrames() {
		// Paused, the choreographer runs frames only as idleFor moves the clock.
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Arguments alternate key and value: push("do", "wall", "channel", "3") sends {do=wall,
	 * channel=3}. An odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private void push(String... keyValues) {
		Map<String, String> data = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
		service.onMessageReceived(new RemoteMessage("sender", data));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private List<Notification> notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/**
	 * Fails unless exactly one notification is posted.
	 */
	private Notification shown() {
		assertEquals(1, notifications().size());
		return notifications().get(0);
	}

	/** Taps the one notification shown (auto-cancel removes it) and gives the intent it opens. */
	private Intent tap() {
		Intent intent = shadowOf(shown().contentIntent).getSavedIntent();
		// cancelAll plays the part of auto-cancel, so the next shown() sees only notifications
		// from later pushes.
		app.getSystemService(NotificationManager.class).cancelAll();
		return intent;
	}

	@Test
	public void backgroundPushNotifiesBadgesAndTapOpensTheChannel() throws Exception {
		// A server config is written to the cache's config.json before any push reads it.
		BackgroundJobsTest.write(new File(app.getCacheDir(), "config.json"), BackgroundJobsTest.serverConfig().toString());
		// The first push has no title or text; shown() below then requires a single notification,
		// the one with title, text and badge.
		push("do", "wall", "channel", "3");
		push("do", "wall", "channel", "3", "title", "Medina Musique", "text", "New on the wall", "badge", "3", "sound", "mess");
		Notification n = shown();
		assertEquals("radio_push", n.getChannelId());
		assertEquals("Medina Musique", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("New on the wall", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast carries the push's badge value, 3.
		assertEquals(3, sent.get(sent.size() - 1).getIntExtra("badge_count", 0));

		// MainActivity started from the tapped intent forwards to ChannelActivity for channel 3,
		// whose fragment opens that channel.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap()).setup().get();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(3, open.getIntExtra("channel", 0));
		ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class, open).setup().get();
		ChannelFragment fragment = (ChannelFragment) channel.getSupportFragmentManager().findFragmentById(R.id.channel_fragment);
		assertEquals(3, fragment.getCurrentChannel().getId());
	}

	@Test
	public void backgroundMessageAndPlainPushRouteThroughRunningMainActivity() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Paused and stopped, the activity still exists but is in the background; resetting
		// dialogs clears any that were shown during setup.
		main.pause().stop();
		ShadowAlertDialog.reset();

		// A message from an unknown user is titled with the app name, and its tap, delivered
		// through newIntent, opens the contacts list.
		push("do", "mess", "user", "u-unknown", "text", "Salut");
		assertEquals(app.getString(R.string.app_name), shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		main.newIntent(tap());
		assertEquals(ListContactsActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

		// A push without a do key becomes, once tapped, an alert with its title and text.
		push("title", "News", "text", "Maintenance tonight");
		main.newIntent(tap());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("News", shadowOf(alert).getTitle().toString());
		assertEquals("Maintenance tonight", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void foregroundPushShowsBannerAlertOrWallBadge() throws Exception {
		BackgroundJobsTest.write(new File(app.getCacheDir(), "config.json"), BackgroundJobsTest.serverConfig().toString());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowAlertDialog.reset();

		// In the foreground, a message push shows the in-app banner with its text instead of a
		// notification.
		push("do", "mess", "user", "u-sender", "text", "Salut Sami");
		assertEquals(View.VISIBLE, main.findViewById(R.id.push_view).getVisibility());
		assertEquals("Salut Sami", ((TextView) main.findViewById(R.id.push_text)).getText().toString());

		// A listen push raises no alert while a plain push does, and none of the three pushes
		// posts a notification.
		push("do", "listen", "channel", "2", "text", "Live now");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		push("title", "Info", "text", "Maintenance tonight");
		assertEquals("Maintenance tonight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(notifications().isEmpty());

		// With channel 1 open, a wall push for that channel leaves the back badge hidden; one for
		// channel 2 shows it.
		ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class, new Intent(app, ChannelActivity.class).putExtra("channel", 1)).setup().get();
		View badge = channel.findViewById(R.id.badge_back);
		push("do", "wall", "channel", "1", "text", "Here");
		assertEquals(View.GONE, badge.getVisibility());
		push("do", "wall", "channel", "2", "text", "Elsewhere");
		assertEquals(View.VISIBLE, badge.getVisibility());
	}
}
