/*
 * Runs Robolectric UI tests of the account screens against the inherited server object, whose
 * users, privates and lastMail the tests read and change. The tap helper finds a view by the
 * method named in its android:onClick. The answer helper waits for a dialog with a given message
 * and presses its positive button. waitFor lets the tests wait for asynchronous replies. Each test
 * uses fresh addresses and names from tag, so records left by earlier tests do not collide. The
 * steps must follow the screen order, because each tap needs its view to be present.
 */
package com.torlano.radiolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.radiolib.activities.AboutActivity;
import com.torlano.radiolib.activities.AccountActivity;
import com.torlano.radiolib.activities.DeleteAccountActivity;
import com.torlano.radiolib.activities.EditProfileActivity;
import com.torlano.radiolib.model.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

public class AccountTest extends RadioTestCase {
	@Test
	public void signUpAfterAgreementWithMailedCode() throws Exception {
		AccountActivity first = open();
		assertTrue(text(first, R.id.agreement_text).startsWith("Terms of use"));
		tap(first, "onClickReject");
		// Rejecting the agreement finishes the screen.
		assertTrue(first.isFinishing());
		AccountActivity a = open();
		tap(a, "onClickAccept");
		assertFalse(a.findViewById(R.id.agreement_bloc).isShown());
		// A newly opened screen also hides the agreement, so acceptance outlasts the activity that
		// recorded it.
		assertFalse(open().findViewById(R.id.agreement_bloc).isShown());
		String email = mail();
		requestCode(a, "onClickSignup", email);
		answer(R.string.message_code_sent);
		assertEquals(email, text(a, R.id.code_email));
		tap(a, "onClickResend");
		// Resend first asks for confirmation and only then reports that a code was sent.
		answer(R.string.resend_alert_message);
		answer(R.string.message_code_sent);
		// The code comes from the last mail the fake server sent to this address.
		type(a, R.id.code_field, server.lastMail(email));
		tap(a, "onClickOkCode");
		waitFor(() -> a.findViewById(R.id.profile_view).isShown());
		// A new account has no name yet and shows "???".
		assertEquals("???", text(a, R.id.user_name));
		assertEquals(email, text(a, R.id.account_email));
		assertEquals(email, server.users.get(model().user.getUuid()).getString("email"));
	}

	@Test
	public void badAddressUnknownAccountWrongCodeAndCancel() throws Exception {
		AccountActivity a = open();
		tap(a, "onClickAccept");
		// An address without "@" is refused with signup error code 1.
		requestCode(a, "onClickSignup", "nobody.mail.test");
		answer(R.string.signup_error_code_1);
		tap(a, "onClickCancelEmail");
		String email = mail();
		// Logging in with an address that has no account gives login error code 2.
		requestCode(a, "onClickLogin", email);
		answer(R.string.login_error_code_2);
		tap(a, "onClickCancelEmail");
		requestCode(a, "onClickSignup", email);
		answer(R.string.message_code_sent);
		type(a, R.id.code_field, "12345");
		tap(a, "onClickOkCode");
		answer(R.string.validate_error_code_1);
		// While a code is pending, a newly opened screen starts on the code view.
		assertTrue(open().findViewById(R.id.code_view).isShown());
		tap(a, "onClickCancelCode");
		assertNull(model().user);
		// Cancelling the code leaves no user and returns every new screen to the choice view.
		assertTrue(open().findViewById(R.id.select_view).isShown());
	}

	@Test
	public void logOutLogInAgainAndDeleteAccount() throws Exception {
		String email = mail();
		AccountActivity a = signUp(email);
		String uuid = model().user.getUuid();
		tap(a, "onClickLogout");
		answer(R.string.logout_alert_message);
		waitFor(() -> a.findViewById(R.id.select_view).isShown());
		assertNull(model().user);
		requestCode(a, "onClickSignup", email);
		// the server refuses a second sign-up with code 2
		answer(R.string.signup_error_code_2);
		tap(a, "onClickCancelEmail");
		synchronized (server) {
			// Adds a message from another party to this user while logged out; after logging in
			// again, the model must count it as one unread message.
			server.privates.add(new JSONObject().put("id", server.privates.size() + 1).put("from", "someone").put("to", uuid));
		}
		requestCode(a, "onClickLogin", email);
		answer(R.string.message_code_sent);
		// The code screen title switches to the login variant.
		assertEquals(a.getString(R.string.code_title_login), text(a, R.id.code_title));
		type(a, R.id.code_field, server.lastMail(email));
		tap(a, "onClickOkCode");
		waitFor(() -> model().numberOfUnreadPrivateMessages() == 1);
		assertEquals(uuid, model().user.getUuid());
		tap(a, "onClickDeleteAccount");
		DeleteAccountActivity d = Robolectric.buildActivity(DeleteAccountActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertTrue(text(d, R.id.warningText).length() > 0);
		shadowOf((View) d.findViewById(R.id.btnDeleteAccount)).checkedPerformClick();
		answer(R.string.delete_account_alert_message);
		waitFor(() -> d.isFinishing() && a.findViewById(R.id.select_view).isShown());
		// Deletion marks the server record as deleted rather than removing it.
		assertEquals("deleted", server.users.get(uuid).getString("status"));
		assertNull(model().user);
		// The unread count goes back to zero once the account is gone.
		assertEquals(0, model().numberOfUnreadPrivateMessages());
	}

	@Test
	public void editProfileSendsEveryField() throws Exception {
		// Opened without an intent from the account screen, the edit screen finishes at once.
		assertTrue(Robolectric.buildActivity(EditProfileActivity.class).setup().get().isFinishing());
		// West of GMT, a birthday read back and confirmed stays the same day.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		AccountActivity a = signUp(mail());
		String uuid = model().user.getUuid();
		String name = "Nora" + tag();
		EditProfileActivity e = editProfile(a);
		rename(e, name);
		tap(e, "onClickAvatar");
		tap(e, "onClickAvatar5");
		tap(e, "onClickColor");
		tap(e, "onClickColor3");
		tap(e, "onClickGender");
		tap(e, "onClickGenderF");
		tap(e, "onClickAge");
		((DatePicker) e.findViewById(R.id.age_picker)).updateDate(1990, 4, 20);
		tap(e, "onClickOkAge");
		tap(e, "onClickAge");
		tap(e, "onClickOkAge");
		tap(e, "onClickCountry");
		// The country picked as "France" is sent to the server as "fr".
		shadowOf((ListView) e.findViewById(R.id.country_list)).clickFirstItemContainingText("France");
		tap(e, "onClickCity");
		type(e, R.id.city_field, "Lyon");
		tap(e, "onClickOkCity");
		tap(e, "onClickIntro");
		type(e, R.id.intro_field, "Hello");
		tap(e, "onClickOkIntro");
		tap(e, "onClickOK");
		waitFor(() -> e.isFinishing() && text(a, R.id.user_name).equals(name));
		JSONObject u = server.users.get(uuid);
		String sent = "";
		// The eight fields are joined with "|" so that one assertion compares them all.
		for (String k : new String[] {"name", "avatar", "color", "gender", "birthday", "country", "city", "intro"}) sent += u.getString(k) + "|";
		assertEquals(name + "|5|6282C3|F|1990-05-20|fr|Lyon|Hello|", sent);
	}

	@Test
	public void editProfileNameRuleAndServerRefusals() throws Exception {
		// The suffix keeps the names in this test unique across runs.
		String n = tag();
		AccountActivity other = signUp(mail());
		synchronized (server) {
			// The first account takes "Taken" plus the suffix, so the second account's "taken"
			// variant below is refused as already used despite the different case.
			server.users.get(model().user.getUuid()).put("name", "Taken" + n);
		}
		tap(other, "onClickLogout");
		answer(R.string.logout_alert_message);
		waitFor(() -> model().user == null);
		EditProfileActivity e = editProfile(signUp(mail()));
		tap(e, "onClickOK");
		answer(R.string.select_name);
		// A two-letter name is refused as soon as it is entered, before any server call.
		rename(e, "ab");
		answer(R.string.err_name_size);
		// A name starting with "Admin" is refused by the server as forbidden.
		rename(e, "Admin" + n);
		tap(e, "onClickOK");
		answer(R.string.profile_error_forbidden);
		rename(e, "taken" + n);
		tap(e, "onClickOK");
		answer(R.string.profile_error_used);
		synchronized (server) {
			JSONObject u = server.users.get(model().user.getUuid()).put("name", "Old" + n);
			// Three recent entries in changes make the server refuse another rename as too many.
			for (int i = 0; i < 3; i++) u.getJSONArray("changes").put(System.currentTimeMillis());
		}
		rename(e, "Fresh" + n);
		tap(e, "onClickOK");
		answer(R.string.profile_error_toomany);
		// None of the refused names reached the local user, whose name stays "".
		assertEquals("", model().user.getName());
		tap(e, "onClickClose");
		// Closing with unsaved edits asks for confirmation before the screen finishes.
		answer(R.string.profile_alert_close_body);
		assertTrue(e.isFinishing());
	}

	@Test
	public void aboutShowsVersionAndOpensLinks() throws Exception {
		AccountActivity a = open();
		tap(a, "onClickAccept");
		tap(a, "onClickAbout");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("Version 1.0", text(about, R.id.version));
		String[] links = {"onClickWeb", "onClickEmail", "onClickFacebook", "onClickTwitter", "onClickGoogle"};
		int[] urls = {R.string.url_web, R.string.url_email, R.string.url_facebook, R.string.url_twitter, R.string.url_google};
		// Each link opens a view intent whose data is the matching URL string.
		for (int i = 0; i < links.length; i++) {
			tap(about, links[i]);
			Intent intent = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(about.getString(urls[i]), intent.getDataString());
		}
	}

	private static Model model() {
		return Model.getInstance();
	}

	private static String tag() {
		// Base-36 nanoTime gives a short suffix that differs on every call.
		return Long.toString(System.nanoTime(), 36);
	}

	private static String mail() {
		return "u" + tag() + "@mail.test";
	}

	private static AccountActivity open() {
		return Robolectric.buildActivity(AccountActivity.class).setup().get();
	}

	private static AccountActivity signUp(String email) throws Exception {
		AccountActivity a = open();
		// The agreement shows only until it is accepted once, so later sign-ups skip it.
		if (a.findViewById(R.id.agreement_bloc).isShown()) tap(a, "onClickAccept");
		requestCode(a, "onClickSignup", email);
		answer(R.string.message_code_sent);
		type(a, R.id.code_field, server.lastMail(email));
		tap(a, "onClickOkCode");
		waitFor(() -> a.findViewById(R.id.profile_view).isShown());
		return a;
	}

	private static void requestCode(AccountActivity a, String action, String email) {
		tap(a, action);
		type(a, R.id.email_field, email);
		tap(a, "onClickOkEmail");
	}

	private static EditProfileActivity editProfile(AccountActivity a) {
		tap(a, "onClickUpdate");
		return Robolectric.buildActivity(EditProfileActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	private static void rename(EditProfileActivity e, String name) {
		tap(e, "onClickName");
		type(e, R.id.name_field, name);
		tap(e, "onClickOkName");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Clicks the shown view whose android:onClick names the method. */
	private static void tap(Activity a, String method) {
		// Searches the whole decor view, so views in any layout of the window are found.
		View v = find(a.getWindow().getDecorView(), method);
		assertNotNull(method, v);
		shadowOf(v).checkedPerformClick();
	}

	private static View find(View v, String method) {
		View.OnClickListener l = shadowOf(v).getOnClickListener();
		// Views wired with android:onClick carry a DeclaredOnClickListener; its private
		// mMethodName field, read by reflection, names the handler.
		if (l != null && l.getClass().getSimpleName().equals("DeclaredOnClickListener")
				&& method.equals(ReflectionHelpers.getField(l, "mMethodName"))) return v;
		// Depth-first search: the first matching view wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), method);
			if (f != null) return f;
		}
		return null;
	}

	/** Waits for the alert with this message and presses its positive button. */
	private static void answer(int message) throws Exception {
		String m = RuntimeEnvironment.getApplication().getString(message);
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Matching on the message text means a dialog left over from an earlier step does not
			// count.
			return d != null && d.isShowing() && m.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the button posted before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
