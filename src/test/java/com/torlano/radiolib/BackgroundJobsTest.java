/*
 * Robolectric tests that launch the main screen, and in places a service or other screens, against
 * the shared test `server` object, then check what the app does in the background. Covered are
 * device registration and likes sync, relogin and banned accounts, the Play services alert and its
 * pacing, push tokens, catalogue caching and the bundled fallback, cache clearing, the review
 * flow, the notification permission and ad bars. Each test seeds preferences, files or server
 * state first, then launches and asserts. `newProcess` clears the Model singleton so the next
 * access rebuilds it from disk as a fresh process would. Server state is read under the server
 * object's monitor through `onServer`.
 */
package com.torlano.radiolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.torlano.radiolib.activities.ChannelActivity;
import com.torlano.radiolib.activities.ListContactsActivity;
import com.torlano.radiolib.activities.MainActivity;
import com.torlano.radiolib.activities.MessagesActivity;
import com.torlano.radiolib.activities.NewsActivity;
import com.torlano.radiolib.activities.ProfileActivity;
import com.torlano.radiolib.model.Model;
import com.torlano.radiolib.model.RadioFcmListenerService;
import com.torlano.radiolib.model.RadioPost;
import com.torlano.radiolib.model.RadioService;
import com.torlano.radiolib.tools.FileCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class BackgroundJobsTest extends RadioTestCase {
	/**
	 * One day in milliseconds (86,400,000). The `L` makes the whole product long, so sums such as
	 * `shown - 3 * DAY` are computed in long arithmetic.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void pauseFrames() {
		// With frames paused, frame callbacks run only when the main looper's clock is moved, so
		// animations cannot spin the looper on their own during `waitFor`.
		ShadowChoreographer.setPaused(true);
	}

	static SharedPreferences prefs() {
		// The app's default preferences. Tests write keys here before a launch and read back what
		// the app stored.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The app's process ends: the next activity makes a new Model. */
	static void newProcess() throws Exception {
		// Clears the static `instance` field by reflection. The next `Model.getInstance` call then
		// builds a new Model from files and preferences, as the tests at 146, 166 and 193 rely on.
		Field instance = Model.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static ActivityController<MainActivity> launch() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * Depth-first walk of the view tree. It returns true at the first TextView (subclasses
	 * included) whose whole text equals `text`, and false when no view matches.
	 */
	static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/**
	 * Runs `read` while holding the `server` object's monitor and returns its result; exceptions
	 * from the callable pass through.
	 */
	static <T> T onServer(Callable<T> read) throws Exception {
		synchronized (server) {
			return read.call();
		}
	}

	static JSONObject serverConfig() throws Exception {
		// Copies the config through `toString` and a reparse, so a test can change the copy (as at
		// 273) while `server.config` stays as it is.
		return onServer(() -> new JSONObject(server.config.toString()));
	}

	static void write(File file, String text) throws Exception {
		// Creates or overwrites the file with the UTF-8 bytes of `text`.
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void startRegistersDeviceSyncsLikesStartsServiceAndBadgesOnStop() throws Exception {
		// The Model is created before launch so the device uid is known when the server's
		// favorites are seeded.
		Model model = Model.getInstance(app);
		String uid = model.getDeviceUid();
		// An older stored version (0.9) lets the launch be checked for sending and storing the new
		// version "1.0".
		prefs().edit().putString("app_version", "0.9").commit();
		onServer(() -> server.favorites.put(uid, new HashSet<>(Collections.singleton(5))));
		ActivityController<MainActivity> main = launch();
		// The server starts with favorite 5 for this device. An empty set after launch shows the
		// app's own likes replaced the server's list.
		waitFor(() -> onServer(() -> server.devices.containsKey(uid) && server.favorites.get(uid).isEmpty()));
		JSONObject device = onServer(() -> server.devices.get(uid));
		assertEquals(Build.MODEL, device.getString("sys_machine"));
		assertEquals("1.0", device.getString("app_version"));
		assertEquals("1.0", prefs().getString("app_version", ""));
		assertEquals(RadioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// 12 channels is the count in the server's catalogue; the bundled one has 6 (see 218).
		waitFor(() -> model.config.getChannels().size() == 12);

		main.pause().stop();
		// The badge broadcast is expected to be the last one sent after stop, carrying count 0 for
		// MainActivity.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent badge = sent.get(sent.size() - 1);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(0, badge.getIntExtra("badge_count", -1));
		assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
	}

	@Test
	public void reloginCopiesProfileAndBannedAccountLogsOut() throws Exception {
		String uuid = UUID.randomUUID().toString();
		JSONObject account = new JSONObject().put("uuid", uuid).put("name", "Nadia Relogin").put("color", "3F7FBF").put("status", "active");
		onServer(() -> server.users.put(uuid, account));
		// A stored user file with an old name; the launch is expected to copy the server's name
		// and color into the Model's user.
		write(new File(app.getFilesDir(), "user.json"), new JSONObject().put("uuid", uuid).put("email", uuid + "@mail.test").put("name", "Old").toString());
		launch();
		waitFor(() -> "Nadia Relogin".equals(Model.getInstance().getUser().getName()));
		assertEquals("3F7FBF", Model.getInstance().getUser().getColor());

		// The account is banned on the server, then a fresh process launches. The user is expected
		// to be logged out and `user.json` deleted.
		onServer(() -> account.put("status", "banned"));
		newProcess();
		launch();
		waitFor(() -> Model.getInstance().getUser() == null);
		assertFalse(new File(app.getFilesDir(), "user.json").exists());
	}

	@Test
	public void missingPlayServicesDialogAtMostEveryThreeDays() throws Exception {
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.cgm_error_title), shadowOf(dialog).getTitle().toString());
		// The first launch stores when the alert was shown; that stamp paces later alerts.
		long shown = prefs().getLong("lastGcmAlert", 0);
		assertTrue(shown > 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 20 ms of looper time lets the positive button's follow-up dialog appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Dialog playDialog = ShadowDialog.getLatestDialog();
		assertNotSame(dialog, playDialog);
		assertTrue(playDialog.isShowing());

		// Dialogs are reset so a null at 168 means this relaunch showed none, because the stamp is
		// less than three days old.
		ShadowDialog.reset();
		newProcess();
		launch();
		assertNull(ShadowDialog.getLatestDialog());

		// Moving the stamp back exactly three days makes the elapsed time at least 3 * DAY, so the
		// alert shows again and the stamp is renewed (at least `shown`).
		prefs().edit().putLong("lastGcmAlert", shown - 3 * DAY).commit();
		newProcess();
		launch();
		assertEquals(app.getString(R.string.cgm_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(prefs().getLong("lastGcmAlert", 0) >= shown);
	}

	@Test
	public void newPushTokenReachesServer() throws Exception {
		String uid = Model.getInstance(app).getDeviceUid();
		String token = "token-" + UUID.randomUUID();
		// The service's `onNewToken` is called directly. The token must then appear in the
		// server's device record for this uid.
		Robolectric.buildService(RadioFcmListenerService.class).create().get().onNewToken(token);
		waitFor(() -> onServer(() -> server.devices.containsKey(uid) && token.equals(server.devices.get(uid).optString("token"))));
	}

	@Test
	public void staleCatalogueFetchedCachedAndListRedrawn() throws Exception {
		// A saved country makes the launch draw the station list, so "Atlas Radio" appears in the
		// view tree.
		prefs().edit().putString("radio_country", "ma").commit();
		View root = launch().get().getWindow().getDecorView();
		waitFor(() -> shows(root, "Atlas Radio"));
		assertFalse(shows(root, "Radio Maroc 1"));
		assertTrue(new File(app.getCacheDir(), "config.json").exists());

		newProcess();
		// Read right after `newProcess` with no activity launched, the 12 channels must come from
		// the cached `config.json`.
		assertEquals(12, Model.getInstance(app).config.getChannels().size());
	}

	@Test
	public void modelCallAnswersInItsListener() throws Exception {
		List<ArrayList<RadioPost>> answer = new ArrayList<>();
		// The listener adds either the posts or null, so exactly one entry shows the call answered
		// once, success or not.
		Model.getInstance(app).apiGetNews("ma", "fr", (success, posts) -> answer.add(success ? posts : null));
		waitFor(() -> answer.size() == 1);
		// Expected title: the first server news item for country "ma" and language "fr", compared
		// with the first post returned.
		String title = onServer(() -> server.news.stream().filter(n -> "ma".equals(n.optString("country")) && "fr".equals(n.optString("lang"))).findFirst().get().getString("title"));
		assertEquals(title, answer.get(0).get(0).getTitle());
	}

	@Test
	public void bundledCatalogueServesFirstStartWithoutServer() throws Exception {
		// Port 0 gives a free port. Closing the socket leaves nothing listening there, so requests
		// to `radio.server` fail.
		ServerSocket socket = new ServerSocket(0);
		System.setProperty("radio.server", "http://localhost:" + socket.getLocalPort() + "/");
		socket.close();
		MainActivity activity = launch().get();
		ExpandableListView continents = activity.findViewById(R.id.country_list);
		// Two continent groups and, at 218, six channels come from the catalogue bundled with the
		// app, since the server cannot be reached.
		assertEquals(2, continents.getExpandableListAdapter().getGroupCount());
		List<Boolean> answer = new ArrayList<>();
		Model.getInstance().apiGetNews("ma", "fr", (success, posts) -> answer.add(success));
		waitFor(() -> answer.size() == 1);
		assertFalse(answer.get(0));
		assertEquals(6, Model.getInstance().config.getChannels().size());
	}

	@Test
	public void fileCacheClearedAfterSevenDays() throws Exception {
		// A file in the image cache for a URL under the server's base URL, written before launch.
		File old = new FileCache(app).getFile(server.baseUrl() + "img/old.png");
		write(old, "png");
		ActivityController<MainActivity> main = launch();
		long first = prefs().getLong("radio_last_cache_clear", 0);
		// The first launch only stamps the clear time; the cached file survives (228).
		assertTrue(first > 0);
		assertTrue(old.exists());

		// Moving the stamp back eight days, more than seven, makes the next start delete the
		// cached file and renew the stamp.
		prefs().edit().putLong("radio_last_cache_clear", first - 8 * DAY).commit();
		main.pause().stop().restart().resume();
		waitFor(() -> !old.exists());
		assertTrue(prefs().getLong("radio_last_cache_clear", 0) >= first);
	}

	private static boolean reviewRequested() {
		// The review request is detected only through log lines under the "PlayCore" tag that
		// contain "requestInAppReview".
		return ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(l -> l.msg.contains("requestInAppReview"));
	}

	@Test
	public void reviewFlowAskedAfterThirtyLaunchesAndFifteenDays() throws Exception {
		// Use count 29 with the date one day ahead: this launch raises the count to 30, but the
		// date is not reached, so no review is asked for.
		prefs().edit().putString("radio_rate_version", "1.0").putInt("radio_rate_uses", 29)
				.putLong("radio_rate_time", System.currentTimeMillis() + DAY).commit();
		launch();
		assertEquals(30, prefs().getInt("radio_rate_uses", 0));
		assertFalse(reviewRequested());

		// With the date one second in the past, the next launch asks for a review. The count stays
		// at 30 and no alert dialog is shown; dialogs were reset just before so earlier ones are
		// not counted.
		prefs().edit().putLong("radio_rate_time", System.currentTimeMillis() - 1000).commit();
		ShadowAlertDialog.reset();
		launch();
		waitFor(BackgroundJobsTest::reviewRequested);
		assertEquals(30, prefs().getInt("radio_rate_uses", 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void notificationPermissionAskedOnceACountryIsSaved() throws Exception {
		ActivityController<MainActivity> main = launch();
		// With no country saved, the launch requests no permission.
		assertNull(shadowOf(main.get()).getLastRequestedPermission());
		prefs().edit().putString("radio_country", "ma").commit();
		// After a country is saved, the next start requests POST_NOTIFICATIONS. Once granted
		// (264), a new launch requests nothing.
		main.pause().stop().restart().resume();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		assertNull(shadowOf(launch().get()).getLastRequestedPermission());
	}

	@Test
	public void bannerScreensRunAdAndConsentCodeAndInterstitialEndsCleanly() throws Exception {
		JSONObject config = serverConfig();
		JSONObject units = new JSONObject();
		// Ad unit ids for every ad key. They are written into a cached config so the launch reads
		// them without contacting the server.
		for (String k : new String[] {"phone-ad1", "phone-ad2", "phone-ad3", "phone-ad4", "phone-ad5", "phone-inter"}) units.put(k, "unit-" + k);
		write(new File(app.getCacheDir(), "config.json"), config.put("app", units).toString());
		// The last interstitial is stamped 11 minutes (660,000 ms) ago.
		long lastAd = System.currentTimeMillis() - 11 * 60 * 1000;
		prefs().edit().putString("radio_country", "ma").putLong("radio_last_interstitial", lastAd).commit();

		MainActivity main = launch().get();
		ViewGroup bar = main.findViewById(R.id.admob_linear);
		// The main screen puts an AdView as the first child of its ad bar.
		assertTrue(bar.getChildAt(0) instanceof AdView);
		Intent profile = new Intent(app, ProfileActivity.class).putExtra("uuid", UUID.randomUUID().toString());
		Intent contact = new Intent(app, MessagesActivity.class).putExtra("uuid", UUID.randomUUID().toString()).putExtra("name", "Sami");
		for (Intent intent : new Intent[] {new Intent(app, NewsActivity.class), profile, new Intent(app, ListContactsActivity.class), contact}) {
			@SuppressWarnings("unchecked")
			Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			bar = Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.admob_linear);
			// The class name is the assertion message, so a failure names the screen whose ad bar
			// is not GONE.
			assertEquals(intent.getComponent().getClassName(), View.GONE, bar.getVisibility());
		}
		ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class, new Intent(app, ChannelActivity.class).putExtra("channel", 1)).setup().get();
		assertEquals(View.GONE, channel.findViewById(R.id.admob_linear).getVisibility());
		channel.finish();
		// One second of looper time lets work that follows `finish` run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(main.isFinishing());
		// An unchanged stamp shows that no new interstitial was recorded after the channel screen
		// closed.
		assertEquals(lastAd, prefs().getLong("radio_last_interstitial", 0));
	}
}
