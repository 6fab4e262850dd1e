/*
 * Exercises the channel wall against the replacement server, which persists across tests. Helpers
 * put users and messages straight into the server's maps under a lock on the server object, open a
 * channel screen once the Model knows that channel, and imitate taps, typing with Enter, and
 * confirming dialogs. The tests check how messages are shown and polled, posting one's own
 * messages, the dialog for each refused send, the account needed before typing, and reporting a
 * message.
 */
package com.torlano.radiolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.radiolib.activities.AccountActivity;
import com.torlano.radiolib.activities.ChannelActivity;
import com.torlano.radiolib.activities.ProfileActivity;
import com.torlano.radiolib.model.Model;
import com.torlano.radiolib.model.RadioProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WallTest extends RadioTestCase {

	/** Signs up and validates a user through the app's Model, then names it. */
	static Model login(String name) throws Exception {
		final Model model = signUp();
		RadioProfile p = new RadioProfile(model.user);
		p.setName(name);
		model.apiUpdateProfile(p, null);
		// The name counts as saved only once the server's reply has updated the Model's user.
		waitFor(() -> name.equals(model.user.getName()));
		return model;
	}

	/** Another active user, put in the server's state. */
	static JSONObject user(String name) throws Exception {
		// Each user gets a random uuid, and tests put it into message texts, so data left by
		// earlier tests on the shared server never matches.
		String id = UUID.randomUUID().toString();
		JSONObject u = new JSONObject().put("uuid", id).put("email", id + "@mail.test").put("name", name).put("avatar", "20")
				.put("color", "3366CC").put("gender", "F").put("country", "ma").put("city", "")
				.put("intro", "Hi " + name).put("date_first", "2015-03-10 10:00:00").put("date_last", "2024-01-01 10:00:00")
				.put("status", "active").put("changes", new JSONArray());
		synchronized (server) {
			server.users.put(id, u);
		}
		return u;
	}

	/**
	 * Appends a message to a channel's list on the server; ids count up from 1 per channel in
	 * order, and time is in seconds, so the second message on a channel has id 2.
	 */
	static JSONObject post(int ch, JSONObject u, String text) throws Exception {
		synchronized (server) {
			List<JSONObject> l = server.wall.computeIfAbsent(ch, k -> new ArrayList<>());
			JSONObject m = new JSONObject().put("id", l.size() + 1).put("time", System.currentTimeMillis() / 1000)
					.put("uuid", u.getString("uuid")).put("name", u.getString("name")).put("avatar", u.getString("avatar"))
					.put("color", u.getString("color")).put("text", text).put("lang", "en");
			l.add(m);
			return m;
		}
	}

	static ChannelActivity open(int ch) throws Exception {
		Model model = Model.getInstance(RuntimeEnvironment.getApplication());
		// ChannelActivity gets only the channel id as an extra, so channels are fetched first and
		// the looper runs until this id is in the Model's config.
		model.apiGetChannels();
		waitFor(() -> model.config.getChannelById(ch) != null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class).putExtra("channel", ch);
		return Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
	}

	/**
	 * Looks only at rows the ListView currently has as children, so it returns null for a message
	 * not yet shown or scrolled off; every row must hold a msg_text TextView.
	 */
	static View row(ChannelActivity activity, String text) {
		ListView wall = activity.findViewById(R.id.wall);
		for (int i = 0; i < wall.getChildCount(); i++) {
			View v = wall.getChildAt(i);
			if (text.equals(((TextView) v.findViewById(R.id.msg_text)).getText().toString())) return v;
		}
		return null;
	}

	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same time and at point (5,5) make a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	static void write(ChannelActivity activity, String text) {
		EditText field = activity.findViewById(R.id.message_text);
		// The field is tapped first because a tap is what triggers the account checks seen in
		// postingNeedsAValidatedAccount.
		touch(field);
		field.setText(text);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	static AlertDialog dialog(int title, int message) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The wait requires the expected message, not just any dialog, so a dialog left over from
		// an earlier step is not taken for the new one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& c.getString(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(c.getString(title), shadowOf(d).getTitle().toString());
		return d;
	}

	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click lets whatever the button posted to the main looper run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void report(ChannelActivity activity, String text) throws Exception {
		row(activity, text).findViewById(R.id.btn_report).performClick();
		// The report button first asks for confirmation, which is accepted here.
		ok(dialog(R.string.title_report, R.string.ask_report));
	}

	@Test
	public void wallShowsServerMessagesAndPollsForNewOnes() throws Exception {
		JSONObject u = user("Amina");
		String first = "Salam " + u.getString("uuid");
		long time = post(1, u, first).getLong("time");
		ChannelActivity activity = open(1);
		waitFor(() -> row(activity, first) != null);
		// The wall's fragment must have exactly one poll queued, so loading the first messages did
		// not schedule a second one.
		assertEquals(1, pendingPolls(activity.getSupportFragmentManager().findFragmentById(R.id.channel_fragment)));
		View r = row(activity, first);
		TextView name = r.findViewById(R.id.msg_name);
		assertEquals("Amina", name.getText().toString());
		// The user's color "3366CC" is shown with full alpha.
		assertEquals(0xFF3366CC, name.getCurrentTextColor());
		// Message time is in seconds, while the formatter takes milliseconds.
		assertEquals(Model.getInstance().getFormattedHour(time * 1000), ((TextView) r.findViewById(R.id.msg_date)).getText().toString());
		// Avatars load after the row appears, so the image is waited for separately.
		waitFor(() -> ((ImageView) row(activity, first).findViewById(R.id.msg_avatar)).getDrawable() != null);

		String second = "Again " + u.getString("uuid");
		post(1, u, second);
		// Moving the clock 15 seconds lets the next poll fire; waitFor then lets its reply arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		waitFor(() -> row(activity, second) != null);

		row(activity, second).findViewById(R.id.msg_name).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(u.getString("uuid"), intent.getStringExtra("uuid"));

		// A read of channel 1 is answered once channel 4 is shown: its message stays off 4's wall.
		String late = "Late " + u.getString("uuid"), other = "On four " + u.getString("uuid");
		post(1, u, late);
		post(4, u, other);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		// The pause lets the channel 1 read already sent reach the server before the screen moves
		// on, so its reply comes in after the switch.
		Thread.sleep(500);
		activity.findViewById(R.id.btn_aftward).performClick();
		waitFor(() -> row(activity, other) != null);
		assertNull(row(activity, late));
	}

	@Test
	public void loggedUserPostsAndSeesOwnMessageAtOnce() throws Exception {
		Model model = login("Karim");
		ChannelActivity activity = open(2);
		String text = "Bonjour " + model.user.getUuid();
		write(activity, text);
		waitFor(() -> row(activity, text) != null);
		synchronized (server) {
			List<JSONObject> l = server.wall.get(2);
			// The last message in the server's channel 2 list must be the one just typed, under
			// this user's uuid.
			assertEquals(text, l.get(l.size() - 1).getString("text"));
			assertEquals(model.user.getUuid(), l.get(l.size() - 1).getString("uuid"));
		}
		// A sent message clears the field.
		assertEquals("", ((EditText) activity.findViewById(R.id.message_text)).getText().toString());
		View r = row(activity, text);
		// A user's own message has no report button.
		assertEquals(View.GONE, r.findViewById(R.id.btn_report).getVisibility());
		r.findViewById(R.id.msg_name).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(model.user.getUuid(), intent.getStringExtra("uuid"));
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		assertEquals(profile.getString(R.string.title_my_profile), ((TextView) profile.findViewById(R.id.profile_title)).getText().toString());
	}

	/**
	 * Each refusal is set up by changing the server's own record for this user, since the map
	 * returns the stored object: same text twice, banned, deleted, then over quota.
	 */
	@Test
	public void sendErrorsShowTheirDialogs() throws Exception {
		Model model = login("Nadia");
		ChannelActivity activity = open(3);
		JSONObject me = server.users.get(model.user.getUuid());
		String text = "Twice " + model.user.getUuid();
		write(activity, text);
		waitFor(() -> row(activity, text) != null);
		write(activity, text);
		dialog(R.string.title_thanks, R.string.send_duplicate).dismiss();
		synchronized (server) {
			me.put("status", "banned");
		}
		write(activity, "banned");
		dialog(R.string.title_sorry, R.string.send_blocked).dismiss();
		synchronized (server) {
			me.put("status", "deleted");
		}
		write(activity, "deleted");
		dialog(R.string.title_sorry, R.string.send_new_user).dismiss();
		synchronized (server) {
			me.put("status", "active");
		}
		// Ten messages from this user on channel 11 are enough for a send on channel 3 to be
		// refused for quota, so the quota counts messages on every channel.
		for (int i = 0; i < 10; i++) post(11, me, "flood " + i);
		write(activity, "quota");
		dialog(R.string.title_thanks, R.string.send_quota);
		// The field is cleared even when the server refused the message.
		assertEquals("", ((EditText) activity.findViewById(R.id.message_text)).getText().toString());
	}

	@Test
	public void postingNeedsAValidatedAccount() throws Exception {
		ChannelActivity activity = open(4);
		EditText field = activity.findViewById(R.id.message_text);
		touch(field);
		// With no user at all, tapping the field asks to connect, and OK opens the account screen.
		ok(dialog(R.string.title_profile, R.string.account_error_connect));
		assertEquals(AccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Model model = Model.getInstance();
		// An account that is signed up but not validated gets a different dialog, and the field
		// stays unfocusable.
		model.apiSignup(UUID.randomUUID() + "@mail.test", null);
		waitFor(() -> model.user != null);
		touch(field);
		dialog(R.string.title_profile, R.string.account_error_validate);
		assertTrue(!field.isFocusable());
	}

	@Test
	public void reportingAMessageThanksAndIsStored() throws Exception {
		JSONObject u = user("Samir");
		String text = "Spam " + u.getString("uuid");
		int id = post(5, u, text).getInt("id");
		ChannelActivity activity = open(5);
		waitFor(() -> row(activity, text) != null);
		report(activity, text);
		// Without a logged user the report is refused after confirming.
		dialog(R.string.title_sorry, R.string.report_blocked).dismiss();

		// Logging in updates the Model shared by the already open screen, so the same row can now
		// be reported.
		Model model = login("Lina");
		report(activity, text);
		dialog(R.string.title_thanks, R.string.report_ok);
		synchronized (server) {
			// The newest stored report must name the reporter, the author, the message id and
			// channel 5.
			JSONObject r = server.reports.get(server.reports.size() - 1);
			assertEquals(model.user.getUuid(), r.getString("reporter"));
			assertEquals(u.getString("uuid"), r.getString("user"));
			assertEquals(id, r.getInt("id"));
			assertEquals(5, r.getInt("ch"));
		}
	}
}
