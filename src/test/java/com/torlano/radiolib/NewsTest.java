/*
 * Robolectric tests for the news ticker on the main screen and for the news screen, run against
 * the test `server`. A country is picked in the expandable country list; the tests then check the
 * ticker's text and scroll direction and the news tiles. They also cover the language segments,
 * the country picker and what a tile tap opens. `frames` moves the main looper's clock so paused
 * frames run. `mainWithMorocco` and `openNews` build the main screen with a saved country, then
 * start the news screen from a ticker tap, pausing and stopping the main screen around it. The
 * controller in `main` is kept so a test can later bring the main screen back.
 */
package com.torlano.radiolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlano.radiolib.activities.MainActivity;
import com.torlano.radiolib.activities.NewsActivity;
import com.torlano.radiolib.model.Model;
import com.torlano.radiolib.model.RadioCountry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

public class NewsTest extends RadioTestCase {
	/**
	 * Set by `mainWithMorocco`. Tests use it to drive the main screen's lifecycle after leaving
	 * the news screen (476).
	 */
	private ActivityController<MainActivity> main;

	/** The ticker's animator restarts for ever: frames run only when a test moves the clock. */
	@Before
	public void pauseFrames() {
		ShadowChoreographer.setPaused(true);
	}

	/** Each step moves the clock 100 ms and runs one frame. */
	private static void frames(int n) {
		for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Goes through every group and child and clicks the flat position of each child whose country
	 * code equals `code`. No match means no click. The adapter's children are cast to
	 * RadioCountry.
	 */
	private static void pick(Activity screen, String code) {
		ExpandableListView list = screen.findViewById(R.id.country_list);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				if (((RadioCountry) a.getChild(g, c)).getCode().equals(code)) {
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
				}
			}
		}
	}

	private static String text(View v, int id) {
		// A missing view yields "" rather than a NullPointerException, so `waitFor` at 460 can
		// check a tile that is not shown yet.
		return v == null ? "" : ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String pref(String key) {
		// Returns null when the key is unset.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
	}

	/** A later launch: Morocco was saved (as the picker saves it), so onStart fills the ticker. */
	private MainActivity mainWithMorocco() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("radio_country", "ma").commit();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		TextView ticker = main.get().findViewById(R.id.actu_text);
		// The ticker text starts with two spaces (see 397), so a length above 2 means at least one
		// title has arrived.
		waitFor(() -> Model.getInstance().config.getCountryWithCode("dz") != null && ticker.getText().length() > 2);
		return main.get();
	}

	/** Taps the ticker and shows the news screen it starts over the main screen. */
	private NewsActivity openNews() throws Exception {
		MainActivity m = mainWithMorocco();
		m.findViewById(R.id.actu_scroll).performClick();
		Intent intent = shadowOf(m).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
		// The main screen is paused before the news screen is created and stopped after it, the
		// order of a real screen change.
		main.pause();
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
		main.stop();
		// Five 100 ms frames let the news screen lay out and run its first frames.
		frames(5);
		return news;
	}

	@Test
	public void tickerScrollsTitlesOfPickedCountry() throws Exception {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> Model.getInstance().config.getCountryWithCode("dz") != null);
		pick(m, "ma");
		TextView text = m.findViewById(R.id.actu_text);
		waitFor(() -> text.getText().length() > 2);
		// The ticker joins the titles with a two-space lead and a bullet separator.
		assertEquals("  La saison des pluies commence au Maroc  \u2022  Un nouveau tramway \u00e0 Casablanca", text.getText().toString());
		assertEquals("ma", pref("radio_country"));
		assertEquals("fr", pref("news_language"));
		View ticker = m.findViewById(R.id.actu_scroll);
		// Two readings five frames apart: a larger scroll offset the second time shows the French
		// ticker moves forward.
		frames(5);
		int x = ticker.getScrollX();
		frames(5);
		assertTrue(x > 0 && ticker.getScrollX() > x);
	}

	@Test
	public void countryWithoutNewsLanguageCanBePicked() throws Exception {
		// The last country in the server catalogue is treated as "us". Its "news_lang" entry is
		// removed here and put back in `finally` so later tests see the full catalogue.
		JSONArray countries = server.config.getJSONArray("countries");
		JSONObject us = countries.getJSONObject(countries.length() - 1);
		Object languages;
		synchronized (server) {
			languages = us.remove("news_lang");
		}
		try {
			MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor(() -> Model.getInstance().config.getCountryWithCode("dz") != null);
			frames(1);
			pick(m, "us");
			// Picking a country without news languages still hides the picker and saves it as the
			// news country.
			assertEquals(View.GONE, m.findViewById(R.id.country_view).getVisibility());
			assertEquals("us", pref("radio_country"));
			assertEquals("us", Model.getInstance().getCurrentCountryOfNews());
		} finally {
			synchronized (server) {
				us.put("news_lang", languages);
			}
		}
	}

	@Test
	public void tickerTapShowsNewsTiles() throws Exception {
		NewsActivity news = openNews();
		assertEquals("Country: Morocco", text(news.getWindow().getDecorView(), R.id.country_label));
		View large = news.findViewById(1000);
		View small = news.findViewById(1001);
		View app = news.findViewById(1002);
		assertEquals("La saison des pluies commence au Maroc", text(large, R.id.item_news_title));
		assertTrue(text(large, R.id.item_news_date).startsWith("Atlas Radio - "));
		assertEquals("Un nouveau tramway \u00e0 Casablanca", text(small, R.id.item_news_title));
		assertEquals("L'application d'actualit\u00e9s", text(app, R.id.item_news_title));
		assertEquals("Actu Maroc", text(app, R.id.item_news_name));
		// The tiles found by ids 1000, 1001 and 1002 must stack downward below the language
		// segment, with the first tile taller than the second.
		assertTrue(large.getTop() >= news.findViewById(R.id.segment_language).getBottom());
		assertTrue(small.getTop() >= large.getBottom() && app.getTop() >= small.getBottom());
		assertTrue(large.getHeight() > small.getHeight());
		for (View tile : new View[] {large, small, app}) {
			ImageView img = tile.findViewById(R.id.item_news_img);
			// Each tile's image must finish loading.
			waitFor(() -> img.getDrawable() != null);
		}
	}

	@Test
	public void languageSegmentsReloadNewsAndTicker() throws Exception {
		NewsActivity news = openNews();
		TextView left = news.findViewById(R.id.segment_left);
		TextView right = news.findViewById(R.id.segment_right);
		assertEquals("Fran\u00e7ais", left.getText().toString());
		assertEquals("\u0627\u0644\u0639\u0631\u0628\u064a\u0629", right.getText().toString());
		String rain = "\u0628\u062f\u0627\u064a\u0629 \u0645\u0648\u0633\u0645 \u0627\u0644\u0623\u0645\u0637\u0627\u0631 \u0641\u064a \u0627\u0644\u0645\u063a\u0631\u0628";
		right.performClick();
		waitFor(() -> text(news.findViewById(1000), R.id.item_news_title).equals(rain));
		assertEquals("\u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0623\u062e\u0628\u0627\u0631", text(news.findViewById(1002), R.id.item_news_title));
		// Tapping the right segment stores "ar" as the news language and reloads the tiles in
		// Arabic.
		assertEquals("ar", pref("news_language"));

		// French asked for, then Arabic again before its answer: the French answer is not shown.
		left.performClick();
		// Half a second gives the French request time to reach the server before the Arabic tap.
		Thread.sleep(500);
		// The Arabic tap and the check run while this test holds the server object's monitor. The
		// tiles must already be cleared (470), and after release only the Arabic answer may fill
		// them.
		synchronized (server) {
			right.performClick();
			frames(1);
			assertNull(news.findViewById(1000));
		}
		waitFor(() -> text(news.findViewById(1000), R.id.item_news_title).equals(rain));

		news.onBackPressed();
		assertTrue(news.isFinishing());
		main.restart().start().resume();
		TextView ticker = main.get().findViewById(R.id.actu_text);
		// The restarted main screen's ticker now starts with the Arabic title.
		assertTrue(ticker.getText().toString().startsWith("  \u0628\u062f\u0627\u064a\u0629"));
		View scroll = main.get().findViewById(R.id.actu_scroll);
		frames(5);
		int x = scroll.getScrollX();
		frames(5);
		// A shrinking offset shows the Arabic ticker scrolls the other way.
		assertTrue(scroll.getScrollX() < x);
	}

	@Test
	public void countryButtonPicksCountryAndReloads() throws Exception {
		NewsActivity news = openNews();
		View picker = news.findViewById(R.id.country_view);
		View first = news.findViewById(1000);
		news.findViewById(R.id.country_button).performClick();
		assertEquals(View.VISIBLE, picker.getVisibility());
		// Picking the country already shown hides the picker and keeps the same tile view, so
		// nothing was reloaded.
		pick(news, "ma");
		assertEquals(View.GONE, picker.getVisibility());
		assertSame(first, news.findViewById(1000));

		news.findViewById(R.id.country_button).performClick();
		// France then shows its own title and label. The language segment is hidden, there is a
		// second tile but no third, and "fr" is stored as both news country and language.
		pick(news, "fr");
		waitFor(() -> text(news.findViewById(1000), R.id.item_news_title).equals("Gr\u00e8ve des transports ce jeudi"));
		assertEquals("Country: France", text(news.getWindow().getDecorView(), R.id.country_label));
		assertEquals(View.GONE, news.findViewById(R.id.segment_group).getVisibility());
		assertNotNull(news.findViewById(1001));
		assertNull(news.findViewById(1002));
		assertEquals("fr", pref("news_country"));
		assertEquals("fr", pref("news_language"));
	}

	@Test
	public void postOpensLinkAndAppBlockOpensStoreOrApp() throws Exception {
		NewsActivity news = openNews();
		news.findViewById(1000).performClick();
		Intent link = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The first tile opens its link with ACTION_VIEW.
		assertEquals("http://example.org/ma/fr/1", link.getDataString());

		View app = news.findViewById(1002);
		app.performClick();
		// With the app not installed, the app tile opens its store page by package id.
		assertEquals("market://details?id=org.example.news.ma", shadowOf(news).getNextStartedActivity().getDataString());

		ComponentName installed = new ComponentName("org.example.news.ma", "org.example.news.ma.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// A launcher activity is registered for the package, so the next tap starts that activity
		// instead.
		shadowOf(news.getPackageManager()).addActivityIfNotPresent(installed);
		shadowOf(news.getPackageManager()).addIntentFilterForActivity(installed, launcher);
		app.performClick();
		assertEquals(installed, shadowOf(news).getNextStartedActivity().getComponent());
	}
}
