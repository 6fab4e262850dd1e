/*
 * Robolectric tests of the profile screen. Each test puts users and follow links straight into the
 * shared server object under its lock, opens ProfileActivity with an intent carrying the user's
 * uuid, name, avatar and color, and then polls with waitFor until the views filled from the
 * server's answer show the expected state. Helpers read a TextView by id, find a list row by its
 * name and collect the server-error dialogs still showing. The tests cover the header, a deleted
 * user, following with an unfollow confirmation, and navigation out of the follow lists.
 */
package com.torlano.radiolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.radiolib.activities.MessagesActivity;
import com.torlano.radiolib.activities.ProfileActivity;
import com.torlano.radiolib.model.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ProfileTest extends RadioTestCase {

	static ProfileActivity open(Intent intent) {
		return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
	}

	/**
	 * getString throws JSONException when any of the four keys is missing, so the user object must
	 * carry all of them.
	 */
	static ProfileActivity open(JSONObject u) throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("uuid", u.getString("uuid"))
				.putExtra("name", u.getString("name")).putExtra("avatar", u.getString("avatar")).putExtra("color", u.getString("color")));
	}

	static String text(ProfileActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Records that from follows to. The first follow creates an insertion-ordered set, and a
	 * repeated follow leaves it unchanged. The lock is the server lock that every server read and
	 * write in these tests takes.
	 */
	static void follow(JSONObject from, JSONObject to) throws Exception {
		synchronized (server) {
			Set<String> s = server.follows.computeIfAbsent(from.getString("uuid"), k -> new LinkedHashSet<>());
			s.add(to.getString("uuid"));
		}
	}

	/**
	 * False both when from follows nobody and when to is absent from its set.
	 */
	static boolean follows(String from, JSONObject to) throws Exception {
		synchronized (server) {
			Set<String> s = server.follows.get(from);
			return s != null && s.contains(to.getString("uuid"));
		}
	}

	/**
	 * Scans only the rows currently laid out, starting at child 1, so child 0 is never returned;
	 * null when no laid-out row carries the name.
	 */
	static View row(ListView list, String name) {
		for (int i = 1; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.item_profile_name)).getText().toString())) return list.getChildAt(i);
		}
		return null;
	}

	@Test
	public void profileShowsHeaderFromServer() throws Exception {
		JSONObject u = WallTest.user("Yasmine");
		// Thirty years and ten days back puts the last birthday ten days ago, so the computed age
		// is 30 on any run date.
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -30);
		born.add(Calendar.DAY_OF_MONTH, -10);
		u.put("birthday", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(born.getTime()));
		// Omar following Yasmine gives the one follower and zero subscriptions checked below.
		follow(WallTest.user("Omar"), u);
		ProfileActivity a = open(u);
		// The age is filled only after the server answers, so its text is the sign that the header
		// has loaded.
		waitFor(() -> text(a, R.id.profile_age).length() > 0);
		assertEquals(a.getString(R.string.title_profile), text(a, R.id.profile_title));
		assertEquals("Yasmine", text(a, R.id.profile_name));
		assertTrue(text(a, R.id.profile_date).matches(a.getString(R.string.profile_date) + " \\S+ 2015"));
		assertEquals("30 " + a.getString(R.string.profile_years), text(a, R.id.profile_age));
		assertEquals("Morocco", text(a, R.id.profile_city));
		assertEquals(R.drawable.gender_f, shadowOf(((ImageView) a.findViewById(R.id.profile_gender)).getDrawable()).getCreatedFromResId());
		assertEquals("Hi Yasmine", text(a, R.id.profile_intro));
		assertEquals(a.getString(R.string.profile_subscription_zero), text(a, R.id.segment_follows));
		assertEquals(a.getString(R.string.profile_follower_one), text(a, R.id.segment_followers));
		// This test calls no WallTest.login, and both the follow button and the private button
		// stay hidden.
		assertEquals(View.GONE, a.findViewById(R.id.profile_button).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_private).getVisibility());
	}

	/**
	 * Every shown dialog is cast to AlertDialog; only those still showing with the
	 * profile_error_server message are kept.
	 */
	static List<AlertDialog> errors(ProfileActivity a) {
		List<AlertDialog> l = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && a.getString(R.string.profile_error_server).equals(shadowOf((AlertDialog) d).getMessage().toString())) l.add((AlertDialog) d);
		}
		return l;
	}

	@Test
	public void unknownProfileShowsErrorAndCloses() throws Exception {
		JSONObject u = WallTest.user("Gone");
		// The user object is changed under the server lock, like every other server write here.
		synchronized (server) {
			u.put("status", "deleted");
		}
		ProfileActivity a = open(u);
		// A deleted user yields two server-error dialogs; acknowledging both leaves the activity
		// finishing.
		waitFor(() -> errors(a).size() == 2);
		for (AlertDialog d : errors(a)) WallTest.ok(d);
		assertTrue(a.isFinishing());
	}

	@Test
	public void followAndUnfollowWithConfirmation() throws Exception {
		// With a logged-in viewer the follow button becomes visible.
		Model model = WallTest.login("Rami");
		JSONObject u = WallTest.user("Salma");
		ProfileActivity a = open(u);
		TextView button = a.findViewById(R.id.profile_button);
		waitFor(() -> button.getVisibility() == View.VISIBLE && button.getText().toString().equals(a.getString(R.string.button_follow)));
		// Following needs no confirmation: the follower count moves from zero to one and the
		// server set gains the viewer.
		button.performClick();
		waitFor(() -> button.getText().toString().equals(a.getString(R.string.button_unfollow)));
		assertEquals(a.getString(R.string.profile_follower_one), text(a, R.id.segment_followers));
		assertTrue(follows(model.user.getUuid(), u));

		// Unfollowing asks first: the unfollow alert must be confirmed before the button and the
		// count revert.
		button.performClick();
		WallTest.ok(WallTest.dialog(R.string.unfollow_alert_title, R.string.unfollow_alert_message));
		waitFor(() -> button.getText().toString().equals(a.getString(R.string.button_follow)));
		assertEquals(a.getString(R.string.profile_follower_zero), text(a, R.id.segment_followers));
		assertFalse(follows(model.user.getUuid(), u));
	}

	@Test
	public void listsOpenProfilesAndPrivateButtonOpensChat() throws Exception {
		WallTest.login("Hind");
		JSONObject u = WallTest.user("Tarik");
		follow(u, WallTest.user("Zina"));
		follow(WallTest.user("Badr"), u);
		ProfileActivity a = open(u);
		ListView list = a.findViewById(R.id.profile_list_view);
		// The list first shows the follows segment, where Tarik's followee Zina appears.
		waitFor(() -> row(list, "Zina") != null);
		a.findViewById(R.id.segment_followers).performClick();
		// Switching to followers swaps the rows: Badr shows and Zina goes.
		waitFor(() -> row(list, "Badr") != null && row(list, "Zina") == null);
		View r = row(list, "Badr");
		// The adapter position is the row's child index plus the first visible position.
		list.performItemClick(r, list.indexOfChild(r) + list.getFirstVisiblePosition(), 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		// The intent started by the row click is opened to check that it loads Badr's profile.
		ProfileActivity b = open(intent);
		waitFor(() -> text(b, R.id.profile_name).equals("Badr") && text(b, R.id.profile_age).length() > 0);

		// The private button on Tarik's profile opens a chat with him, and the chat's user view
		// leads back to his uuid.
		a.findViewById(R.id.btn_private).performClick();
		intent = shadowOf(a).getNextStartedActivity();
		assertEquals(MessagesActivity.class.getName(), intent.getComponent().getClassName());
		MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
		assertEquals("Tarik", ((TextView) chat.findViewById(R.id.name_view)).getText().toString());
		chat.findViewById(R.id.user_view).performClick();
		assertEquals(u.getString("uuid"), shadowOf(chat).getNextStartedActivity().getStringExtra("uuid"));
	}
}
