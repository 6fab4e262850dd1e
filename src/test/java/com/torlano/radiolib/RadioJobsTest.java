/*
 * End-to-end Robolectric tests of browsing and playing channels. launch stores a country
 * preference, builds MainActivity and waits until the model's config holds 12 channels. The tests
 * then locate channel tiles by the RadioChannel in their tag, click them, and check the shared
 * Model's player together with the server object's plays and favorites maps. Playback is driven
 * from the channel screen, the tablet detail pane, the notification's inflated RemoteViews, the
 * home-screen widget and media-key broadcasts. Every wait polls with waitFor and then idles 16 ms;
 * long idles move the clock past timers such as the tile refresh and the pause timeout.
 */
package com.torlano.radiolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlano.radiolib.activities.ChannelActivity;
import com.torlano.radiolib.activities.MainActivity;
import com.torlano.radiolib.model.Model;
import com.torlano.radiolib.model.RadioChannel;
import com.torlano.radiolib.model.RadioCountry;
import com.torlano.radiolib.model.RadioService;
import com.torlano.radiolib.model.RadioWidgetProvider;
import com.torlano.radiolib.model.RemoteControlReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

// A tall screen lays out every tile of a country.
@Config(qualifiers = "h1500dp")
public class RadioJobsTest extends RadioTestCase {

	@Before
	public void pauseFrames() {
		// The news ticker animates for ever: frames run only as the clock moves.
		ShadowChoreographer.setPaused(true);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		waitFor(condition);
		idle(16); // broadcasts sent on the way arrive
	}

	/**
	 * Runs the main-looper work that falls due within ms of virtual time, moving the clock by that
	 * much.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Model model() {
		return Model.getInstance();
	}

	/**
	 * A null country leaves the preference unset, as on a first run; commit writes synchronously,
	 * so the activity reads the value when it is created.
	 */
	private static ActivityController<MainActivity> launch(String country) throws Exception {
		if (country != null) PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("radio_country", country).commit();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The wait ends once all 12 channels of the config are loaded, whatever country is chosen.
		await(() -> model().config.getChannels().size() == 12);
		return c;
	}

	private static ChannelActivity channelScreen(int id) {
		return Robolectric.buildActivity(ChannelActivity.class, new Intent().putExtra("channel", id)).setup().get();
	}

	/**
	 * Clicks every child row whose local name matches, across all groups. The flat position minus
	 * the first visible position gives the child view's index; a row that is not laid out hands a
	 * null view to the click.
	 */
	private static void pickCountry(MainActivity a, String name) {
		ExpandableListView list = a.findViewById(R.id.country_list);
		ExpandableListAdapter ad = list.getExpandableListAdapter();
		for (int g = 0; g < ad.getGroupCount(); g++) {
			for (int c = 0; c < ad.getChildrenCount(g); c++) {
				if (((RadioCountry) ad.getChild(g, c)).getLocalName().equals(name)) {
					int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, ad.getChildId(g, c));
				}
			}
		}
	}

	/** The visible channel tile of the list, or null. */
	private static View tile(Activity a, int id) {
		return find(a.getWindow().getDecorView(), v -> v.getTag() instanceof RadioChannel && ((RadioChannel) v.getTag()).getId() == id);
	}

	/** The visible view under v whose id name starts with prefix (tiles number their parts 1 to 4). */
	private static View part(View v, String prefix) {
		// Only views with a positive id are tested, which skips views without an id before the id
		// name is looked up.
		return find(v, c -> c.getId() > 0 && c.getResources().getResourceEntryName(c.getId()).startsWith(prefix));
	}

	/**
	 * Predicate used by find, written as lambdas.
	 */
	private interface Match {
		boolean test(View v);
	}

	/**
	 * Depth-first in child order. A view that is not VISIBLE cuts off its whole subtree, so hidden
	 * tiles and parts never match, and the first match is returned.
	 */
	private static View find(View v, Match m) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (m.test(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), m);
			if (f != null) return f;
		}
		return null;
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * The drawable resource the ImageView's image was created from, compared against R.drawable
	 * ids.
	 */
	private static int image(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/**
	 * True only while the player plays and its current channel has this id.
	 */
	private static boolean playing(int id) {
		return model().player.isPlaying() && model().player.channel.getId() == id;
	}

	/**
	 * True once the server has recorded a play of this channel from this device's uid.
	 */
	private static boolean listened(int id) {
		synchronized (server) {
			return server.plays.containsKey(id) && server.plays.get(id).containsKey(model().getDeviceUid());
		}
	}

	/**
	 * Adds a play by another device, timestamped now, so that listener counts rise.
	 */
	private static void listener(int ch, String device) {
		synchronized (server) {
			server.plays.computeIfAbsent(ch, k -> new HashMap<>()).put(device, System.currentTimeMillis());
		}
	}

	/** Another user writes on a channel's wall. */
	private static void say(int ch) throws Exception {
		synchronized (server) {
			List<JSONObject> w = server.wall.computeIfAbsent(ch, k -> new ArrayList<>());
			// Ids run 1, 2, 3 as the wall grows. The time is in seconds, and the text numbers the
			// message by the prior wall size, so the first is "Hello 0".
			w.add(new JSONObject().put("id", w.size() + 1).put("time", System.currentTimeMillis() / 1000).put("uuid", "someone")
					.put("name", "Someone").put("avatar", "1").put("color", "E45757").put("text", "Hello " + w.size()));
		}
	}

	private static Set<Integer> serverFavorites() {
		synchronized (server) {
			// A copy taken under the lock, empty when the device has no favorites, so the checks
			// run on a snapshot.
			return new HashSet<>(server.favorites.getOrDefault(model().getDeviceUid(), new HashSet<>()));
		}
	}

	private static View notificationView() {
		// Notification 99 is the player's. Its big RemoteViews is inflated into a throwaway
		// FrameLayout so its buttons can be found and clicked; each call inflates a fresh view.
		Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(99);
		return n == null ? null : n.bigContentView.apply(app(), new FrameLayout(app()));
	}

	/** One press, delivered as the system does: the key's down, then its up. */
	private static void mediaKey(int code) {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
			new RemoteControlReceiver().onReceive(app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
	}

	// J1
	@Test
	public void firstRunPicksCountryAndListsItsCategories() throws Exception {
		MainActivity a = launch(null).get();
		View picker = a.findViewById(R.id.country_view);
		// Back on the picker with no country chosen keeps the picker open.
		a.findViewById(R.id.country_back).performClick();
		idle(16);
		assertEquals(View.VISIBLE, picker.getVisibility());

		pickCountry(a, "Morocco");
		// Choosing Morocco hides the picker, saves the code ma and lists its channel 4 tile.
		await(() -> tile(a, 4) != null);
		assertEquals(View.GONE, picker.getVisibility());
		assertEquals("ma", PreferenceManager.getDefaultSharedPreferences(app()).getString("radio_country", ""));
		assertEquals("Country: Morocco", text(a.findViewById(R.id.country_label)));
		// Category headings carry their channel count, here two for Music.
		assertNotNull(find(a.getWindow().getDecorView(), v -> v instanceof TextView && text(v).equals("Music (2)")));
		// The news ticker fills with Morocco's news.
		await(() -> text(a.findViewById(R.id.actu_text)).contains("Casablanca"));

		// Reopening the picker and backing out keeps the country.
		a.findViewById(R.id.country_button).performClick();
		assertEquals(View.VISIBLE, picker.getVisibility());
		a.findViewById(R.id.country_back).performClick();
		assertEquals(View.GONE, picker.getVisibility());
		a.findViewById(R.id.country_button).performClick();
		pickCountry(a, "France");
		// Switching to France shows channel 8 and drops Morocco's channel 1, while the news
		// country stays ma.
		await(() -> tile(a, 8) != null);
		assertNull(tile(a, 1));
		assertEquals("fr", model().getSavedCountry().getCode());
		assertEquals("ma", model().getCurrentCountryOfNews());
	}

	// J2
	@Test
	public void tilesShowListenersAndUnreadCountsRefreshedByTimer() throws Exception {
		synchronized (server) {
			server.plays.remove(2); // earlier tests' plays
		}
		// Two wall messages on channel 3 and one listener on channel 2 exist before launch.
		say(3);
		say(3);
		listener(2, "listener-a");
		MainActivity a = launch("ma").get();
		// Tile 2 counts its one listener; tile 3, never opened, shows the new icon rather than a
		// count.
		await(() -> tile(a, 4) != null && text(part(tile(a, 2), "item_nb_user")).equals("1"));
		assertNotNull(part(tile(a, 3), "icon_nouv"));
		assertNull(part(tile(a, 3), "item_nb_new"));

		// Opening channel 3 records its last read message id, and then its screen is torn down.
		tile(a, 3).performClick();
		ActivityController<ChannelActivity> cc = Robolectric.buildActivity(ChannelActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		await(() -> model().config.getChannelById(3).getLastId() > 0);
		cc.pause().stop().destroy();
		// After one more message and one more listener, idling 15 s lets the refresh run: tile 2
		// counts two listeners and tile 3 one unread message, the one after the stored id.
		say(3);
		listener(2, "listener-b");
		idle(15000);
		await(() -> text(part(tile(a, 2), "item_nb_user")).equals("2"));
		assertEquals("1", text(part(tile(a, 3), "item_nb_new")));

		// The favorites segment, with none chosen, shows the zero-favorites text and saves segment
		// value 1; the all segment brings the tiles back.
		a.findViewById(R.id.segment_fav).performClick();
		idle(16);
		assertNull(tile(a, 1));
		assertEquals(a.getString(R.string.zero_favorite), text(a.findViewById(R.id.zero_radio)));
		assertEquals(1, model().getSavedSegmentValue());
		a.findViewById(R.id.segment_all).performClick();
		await(() -> tile(a, 1) != null);
		assertEquals(View.GONE, a.findViewById(R.id.zero_radio).getVisibility());
	}

	// J3
	@Test
	public void favoritesFromTileAndHeartReachServer() throws Exception {
		ActivityController<MainActivity> mc = launch("ma");
		MainActivity a = mc.get();
		await(() -> tile(a, 4) != null);
		// A long click asks to favorite the tile; -1 is DialogInterface.BUTTON_POSITIVE, which
		// confirms.
		for (int id : new int[] {2, 4}) {
			tile(a, id).performLongClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		}
		// Tile 2's heart fills and the server holds both favorites, while tile 1's heart stays
		// empty.
		await(() -> image(part(tile(a, 2), "icon_like")) == R.drawable.heart_white_full && serverFavorites().contains(2) && serverFavorites().contains(4));
		assertEquals(R.drawable.heart_white_empty, image(part(tile(a, 1), "icon_like")));

		// The favorites segment lists only 2 and 4.
		a.findViewById(R.id.segment_fav).performClick();
		await(() -> tile(a, 2) != null && tile(a, 4) != null && tile(a, 1) == null);
		tile(a, 2).performClick();
		ActivityController<ChannelActivity> cc = Robolectric.buildActivity(ChannelActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		ChannelActivity c = cc.get();
		// Stepping stays within the favorites and wraps: forward from Casa Info (2) gives Tanger
		// Hits (4), then Casa Info again.
		c.findViewById(R.id.btn_forward).performClick();
		assertEquals("Tanger Hits", text(c.findViewById(R.id.title_actionbar)));
		c.findViewById(R.id.btn_forward).performClick();
		assertEquals("Casa Info", text(c.findViewById(R.id.title_actionbar)));

		View heart = c.findViewById(R.id.btn_like);
		assertEquals(R.drawable.button_heart_full, image(heart));
		// The heart removes channel 2 from favorites on screen, on the server and in the favorites
		// list, leaving 4.
		heart.performClick();
		idle(16);
		assertEquals(R.drawable.button_heart_empty, image(heart));
		await(() -> !serverFavorites().contains(2));
		await(() -> tile(a, 2) == null && tile(a, 4) != null);

		// Back to the foreground later: update_likes sends the whole set again.
		cc.pause().stop();
		mc.pause().stop();
		synchronized (server) {
			// The server's set is emptied while the app is stopped, so only the resend on restart
			// can refill it, with channel 4 alone.
			server.favorites.get(model().getDeviceUid()).clear();
		}
		mc.restart();
		await(() -> serverFavorites().contains(4) && serverFavorites().size() == 1);
	}

	// J4
	@Test
	public void tapChannelPlaysPausesAndSteps() throws Exception {
		MainActivity a = launch("ma").get();
		await(() -> tile(a, 1) != null);
		// On a phone the tile starts ChannelActivity with the channel id as an int extra.
		tile(a, 1).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(1, open.getIntExtra("channel", 0));
		ChannelActivity c = Robolectric.buildActivity(ChannelActivity.class, open).setup().get();
		View play = c.findViewById(R.id.btn_play);
		assertEquals("Atlas Radio", text(c.findViewById(R.id.title_actionbar)));
		// Opening the screen starts channel 1, reports the play to the server and turns the button
		// into pause; the main screen's playing button appears.
		await(() -> playing(1) && listened(1) && play.getVisibility() == View.VISIBLE && image(play) == R.drawable.button_pause);
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_playing).getVisibility());

		// Pausing hides the main screen's playing button; playing again resumes the same channel.
		play.performClick();
		await(() -> image(play) == R.drawable.button_play);
		assertFalse(model().player.isPlaying());
		await(() -> a.findViewById(R.id.btn_playing).getVisibility() == View.GONE);
		play.performClick();
		await(() -> playing(1) && image(play) == R.drawable.button_pause);

		// Forward goes from 1 to 2; back twice goes from 2 to 1, then wraps round to Tanger Hits
		// (4).
		c.findViewById(R.id.btn_forward).performClick();
		assertEquals("Casa Info", text(c.findViewById(R.id.title_actionbar)));
		await(() -> playing(2) && listened(2));
		c.findViewById(R.id.btn_aftward).performClick();
		c.findViewById(R.id.btn_aftward).performClick();
		assertEquals("Tanger Hits", text(c.findViewById(R.id.title_actionbar)));
		await(() -> playing(4));
	}

	// J4 on a tablet: the channel opens in the detail pane beside the list
	@Test
	@Config(qualifiers = "sw600dp-w960dp-h1500dp")
	public void tabletPlaysTappedChannelInDetailPane() throws Exception {
		MainActivity a = launch("ma").get();
		await(() -> tile(a, 3) != null);
		// Cleared so that the null below proves the tap started no activity and played in the pane
		// instead.
		shadowOf(a).clearNextStartedActivities();
		tile(a, 3).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		await(() -> playing(3) && text(a.findViewById(R.id.title_radio)).equals("Medina Musique"));
	}

	// J4, codecs other than aac/mp3
	@Test
	public void otherCodecPlaysThroughMediaPlayerAndStopsThirtySecondsAfterPause() throws Exception {
		launch("fr");
		String url = model().config.getChannelById(8).getUrl();
		// Registers the stream with a 60 s duration and no preparation delay, so the shadow
		// MediaPlayer can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ChannelActivity c = channelScreen(8);
		View play = c.findViewById(R.id.btn_play);
		await(() -> playing(8) && listened(8) && image(play) == R.drawable.button_pause);

		// Pause and then play resumes at once.
		play.performClick();
		assertFalse(model().player.isPlaying());
		play.performClick();
		assertTrue(playing(8));
		// Left paused for 30 s, the player drops its channel and the notification goes; play then
		// connects again.
		play.performClick();
		idle(30000);
		assertNull(model().player.channel);
		assertNull(notificationView());
		play.performClick();
		await(() -> playing(8) && image(play) == R.drawable.button_pause);

		// Paused, the channel's screen opened again starts it anew on the kept player.
		play.performClick();
		channelScreen(8);
		await(() -> playing(8));
		// The one-minute stream ends; play connects to it again.
		idle(60000);
		assertFalse(model().player.isPlaying());
		// The earlier plays are cleared, so listened(8) proves that the reconnect reported a new
		// play.
		synchronized (server) {
			server.plays.get(8).clear();
		}
		play.performClick();
		await(() -> playing(8) && listened(8));
	}

	// J26
	@Test
	public void notificationShowsChannelAndItsButtonsDriveThePlayer() throws Exception {
		launch("ma");
		ChannelActivity c = channelScreen(1);
		// Playing channel 1 posts notification 99 with a pause button and the channel's title.
		await(() -> playing(1) && notificationView() != null && image(notificationView().findViewById(R.id.notif_btn_play)) == R.drawable.button_pause);
		assertEquals("Atlas Radio", text(notificationView().findViewById(R.id.notif_title)));
		// Its tap opens MainActivity with action listen and the channel id as a string.
		Intent tap = shadowOf(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(99).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("listen", tap.getStringExtra("action"));
		assertEquals("1", tap.getStringExtra("channel"));

		// The notification's forward button moves both the player and the open channel screen to
		// Casa Info; back returns to 1.
		notificationView().findViewById(R.id.notif_btn_forward).performClick();
		await(() -> playing(2) && text(notificationView().findViewById(R.id.notif_title)).equals("Casa Info"));
		assertEquals("Casa Info", text(c.findViewById(R.id.title_actionbar)));
		notificationView().findViewById(R.id.notif_btn_aftward).performClick();
		await(() -> playing(1));
		// Play pauses and shows the play icon; close removes the notification and clears the
		// player's channel.
		notificationView().findViewById(R.id.notif_btn_play).performClick();
		await(() -> !model().player.isPlaying() && image(notificationView().findViewById(R.id.notif_btn_play)) == R.drawable.button_play);
		notificationView().findViewById(R.id.notif_btn_close).performClick();
		await(() -> notificationView() == null);
		assertNull(model().player.channel);
	}

	// J25
	@Test
	public void widgetFollowsThePlayerAndItsButtonsDriveIt() throws Exception {
		launch("ma");
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		// A new widget shows the app name until something plays.
		int id = shadowOf(manager).createWidget(RadioWidgetProvider.class, R.layout.widget);
		View w = shadowOf(manager).getViewFor(id);
		assertEquals("RadioChat", text(w.findViewById(R.id.wi_title)));

		// Play with nothing chosen starts channel 1, and the widget's title and button follow the
		// player.
		w.findViewById(R.id.wi_btn_play).performClick();
		await(() -> playing(1) && image(w.findViewById(R.id.wi_btn_play)) == R.drawable.button_pause);
		assertEquals("Atlas Radio", text(w.findViewById(R.id.wi_title)));
		w.findViewById(R.id.wi_btn_forward).performClick();
		await(() -> playing(2) && text(w.findViewById(R.id.wi_title)).equals("Casa Info"));
		w.findViewById(R.id.wi_btn_play).performClick();
		await(() -> image(w.findViewById(R.id.wi_btn_play)) == R.drawable.button_play);
		assertFalse(model().player.isPlaying());
	}

	// J28
	@Test
	public void mediaKeysToggleAndSwitchChannels() throws Exception {
		// The first receiver for media buttons in this package is RemoteControlReceiver.
		List<ResolveInfo> r = app().getPackageManager().queryBroadcastReceivers(
				new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app().getPackageName()), 0);
		assertEquals(RemoteControlReceiver.class.getName(), r.get(0).activityInfo.name);
		launch("ma");
		mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		await(() -> playing(1));
		mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
		await(() -> playing(2));
		mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		await(() -> playing(1));
		// Volume up changes nothing; the next play/pause pauses, leaving the player not loading
		// and channel 1 kept.
		mediaKey(KeyEvent.KEYCODE_VOLUME_UP);
		mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		await(() -> !model().player.isPlaying());
		assertFalse(model().player.isLoading());
		assertEquals(1, model().player.channel.getId());
	}

	// J27
	@Test
	public void playingRunsInTheForegroundServiceWithTheNotification() throws Exception {
		ActivityController<MainActivity> mc = launch("ma");
		// Launching starts RadioService; building it from that intent registers it on the model.
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(RadioService.class.getName(), start.getComponent().getClassName());
		RadioService service = Robolectric.buildService(RadioService.class, start).create().startCommand(0, 1).get();
		assertEquals(service, model().radioService);

		ActivityController<ChannelActivity> cc = Robolectric.buildActivity(ChannelActivity.class, new Intent().putExtra("channel", 3)).setup();
		await(() -> playing(3));
		// With both screens stopped, playback keeps the service in the foreground with
		// notification 99.
		cc.pause().stop();
		mc.pause().stop();
		assertEquals(99, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(99), shadowOf(service).getLastForegroundNotification());
		assertNotNull(notificationView());

		// Close removes the notification and stops the foreground state.
		notificationView().findViewById(R.id.notif_btn_close).performClick();
		await(() -> notificationView() == null);
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
