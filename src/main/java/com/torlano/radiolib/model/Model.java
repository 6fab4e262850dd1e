/*
 * Holds the app-wide state of a radio app in one lazily created instance: the channel/country
 * config, favorites, the signed-in user, news preferences, private-message contacts and counters,
 * and the RadioPlayer. getInstance(Context) builds the instance and runs load(), which reads
 * cached or bundled data and registers receivers for the notification media buttons.
 * onStartActivity and onStopActivity count visible activities, calling start() on the first and
 * stop() after the last. Most api* methods post parameter pairs through a RemoteExecutor, parse
 * the JSON reply into listener fields in onAsyncCompletion, then in onCompletion update shared
 * fields, save to disk, send package-restricted broadcasts or call the caller's listener. The
 * image and audio uploads instead build multipart bodies themselves on an AsyncTask, and files in
 * the app's files and cache directories plus default SharedPreferences carry state across
 * launches.
 */
package com.torlano.radiolib.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torlano.radiolib.R;
import com.torlano.radiolib.activities.MainActivity;
import com.torlano.radiolib.activities.ParentActivity;
import com.torlano.radiolib.tools.FileCache;
import com.torlano.radiolib.tools.RemoteExecutor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation silences unused-member warnings across the class; the class is a singleton whose
 * one instance is created by getInstance(Context) and then reached through getInstance().
 */
@SuppressWarnings("unused")

public class Model {
	/**
	 * Null until the first getInstance(Context); getInstance() returns null before that.
	 */
	private static Model instance = null;
	/**
	 * Base prefix for the page addresses built by the contentURL_* methods near the end of the
	 * class.
	 */
	private static final String contentURL = "https://content.example";
	/**
	 * Current channel and country catalog; it is replaced as a whole when apiGetChannels succeeds,
	 * so anything holding the old reference keeps the old data.
	 */
	public RadioConfig config;
	/**
	 * Set from R.string.current_language in load() and again in start(), so a language change is
	 * picked up when the app returns to the foreground.
	 */
	private boolean inFrench;
	private boolean inArabic;
	
	/**
	 * The five receivers are registered once on the application context and are not unregistered
	 * here; the null checks in setupBroadcastListeners keep a repeated call from registering any
	 * of them twice.
	 */
	private BroadcastReceiver playReceiver = null;
	private BroadcastReceiver previousReceiver = null;
	private BroadcastReceiver nextReceiver = null;
	private BroadcastReceiver closeReceiver = null;
	private BroadcastReceiver privateReceiver = null;

	// Player Radio Service
	public RadioService radioService = null;
	
	// Cache
	private final String PREF_LAST_CACHE_CLEAR = "radio_last_cache_clear";
	
	// Countries
	private HashMap<String,String> countriesMap = null;
	/**
	 * Code/name pairs sorted by localized name; countriesMap holds the same pairs keyed by
	 * lower-cased code. Both stay null if the raw resource cannot be read.
	 */
	private ArrayList<Pair<String, String>> countriesArray = null;

	// Ads
	private long lastAdsRequest = 0;

	// Player
	public RadioPlayer player;

	/**
	 * CONSTRUCTOR AND ACCESS TO THE SINGLETON INSTANCE
	 */
	private Context appContext;
	/**
	 * Instance of the class named <package>.App, or null when that class is absent or cannot be
	 * created; see initAppInterface.
	 */
	public AppInterface app;
	
	/**
	 * Only builds fields; load() runs separately from getInstance once the instance exists.
	 */
	private Model(Context context) {
		// The application context outlives activities, so keeping it in this long-lived object
		// does not hold an Activity in memory.
		appContext = context.getApplicationContext();

		// Must run after appContext is set because it reads the package name.
		app = initAppInterface();

		// Servers
		String server = System.getProperty("radio.server");
		// A radio.server system property replaces all five server bases at once; otherwise each
		// falls back to a Base64-decoded built-in value (flag 0 is Base64.DEFAULT). The five
		// fields are final, so they must be assigned here in the constructor.
		apiServer = server != null ? server : new String(Base64.decode("aHR0cDovL2FwaS5yYWRpby5iYWJkcmVhbXMuY29tL2FwaS9yYWRpby8=", 0));
		secureServer = server != null ? server : new String(Base64.decode("aHR0cHM6Ly9hcGkucmFkaW8uYmFiZHJlYW1zLmNvbS9hcGkvcmFkaW8v", 0));
		imgServer = server != null ? server : new String(Base64.decode("aHR0cDovL2FwaS5yYWRpby5iYWJkcmVhbXMuY29tL2FwaS9yYWRpby8=", 0));
		chatServer = server != null ? server : new String(Base64.decode("aHR0cDovL2FwaS5yYWRpby5iYWJkcmVhbXMuY29tL25vZGUvcmFkaW8v", 0));
		privateServer = server != null ? server : new String(Base64.decode("aHR0cDovL2FwaS5yYWRpby5iYWJkcmVhbXMuY29tL2FwaS9yYWRpby8=", 0));

		// Player
		player = new RadioPlayer(appContext);
		// user starts null and favorites empty so both fields are usable before load() reads the
		// saved copies.
		user = null;
		favorites = new ArrayList<RadioFavorite>();
	}
	
	/**
	 * Creates the singleton on the first call and loads it; later calls ignore the context
	 * argument and return the same object.
	 */
	public static Model getInstance(Context context) {
		if (instance == null) {
			instance = new Model(context);
			// load() runs after instance is assigned, so anything reached from load that calls
			// Model.getInstance() already gets this object.
			instance.load();
		}
		return instance;
	}

	/**
	 * Returns null until getInstance(Context) has run once; the upload AsyncTasks and
	 * bitmapOfChannel use this form.
	 */
	public static Model getInstance() {
		return instance;
	}

	public Context getAppContext() {
		return appContext;
	}
	
	/**
	 * LOAD :
	 * - Config
	 * - Preselected country
	 * - News preferences, user, favorites (and check for update), countries
	 * - BroadcastLister (action buttons notification media)
	 * - Firebase
	 */
	 public void load() {
		 // Language FR / AR ?
		inFrench = ("fr".equals(appContext.getString(R.string.current_language)));
		inArabic = ("ar".equals(appContext.getString(R.string.current_language)));

		 // Config
		 config = RadioConfig.readFromCache(appContext);
		 // Config source order: the server copy cached by apiGetChannels, then the bundled
		 // resource, then an empty RadioConfig, so config is never null after these three steps.
		 if (config == null) {
		 	config = RadioConfig.readFromResource(appContext);
		 }
		 if (config == null) {
		 	config = new RadioConfig();
		 }

		// Preselect country
		if (getSavedCountry() == null) {
			// Runs only when no saved country code matches the config, and must follow the config
			// load because both this and getSavedCountry look codes up in config.
			preselectCountryFromPreviousApps();
		}

		// Preferences, user, favorites, countries
		loadNewsPreferences();
		// loadNewsPreferences just above also reads config and the saved country; updateFavorites
		// must follow both loadFavorites and the config load because it flags config channels and
		// drops favorites whose id config no longer has.
		loadUser();
		loadFavorites();
		updateFavorites();
		loadCountries();
		
		// Broadcast listeners (notification media)
		setupBroadcastListeners();

		// Firebase
		try {
			// Any exception from Firebase setup is swallowed, so a missing or failing Firebase
			// configuration still leaves the rest of the model loaded.
			FirebaseApp.initializeApp(appContext);
		}
		catch (Exception ex) { }
	 }

	/**
	 * Registers five receivers on the application context, each created only while its field is
	 * null. RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to them.
	 */
	private void setupBroadcastListeners() {
		// Broadcast listeners (notification media)
		if (playReceiver == null) {
			playReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					// Toggles pause/play when a channel is loaded; with none, starts the first
					// channel of the saved country, and does nothing if there is no saved country
					// or it has no channels.
					if (G.BROADCAST_PLAY.equals(intent.getAction())) {
						if (player.channel != null) {
							if (player.isPlaying()) player.pause();
							else player.play();
						}
						else {
							RadioCountry country = getSavedCountry();
							if (country != null) {
								ArrayList<RadioChannel> channels = country.getChannels();
								if (channels.size() > 0) {
									RadioChannel ch = channels.get(0);
									player.play(ch);
								}
							}
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter(G.BROADCAST_PLAY);
			ContextCompat.registerReceiver(appContext, playReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
		if (previousReceiver == null) {
			previousReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					if (G.BROADCAST_PREVIOUS.equals(intent.getAction())) {

						// Segment value 1 means the favorites list is the current view, so
						// stepping walks config's favorite channels; the other value, 0, walks the
						// playing channel's own country list.
						int nPos = getSavedSegmentValue();
						if (nPos == 1) {
							ArrayList<RadioChannel> channels = config.getFavoriteChannels();
							if (player.channel != null) {
								int nID = player.channel.getId();
								
								// Linear search by id, so position comes from list order, not from
								// id order.
								int foundIndex = -1;
								for (int i = 0; i < channels.size(); i++) {
									RadioChannel ch = channels.get(i);
									if (ch.getId() == nID) {
										foundIndex = i;
										break;
									}
								}
								
								// The playing channel is not a favorite: jump to the first
								// favorite, or return without any broadcast when there are none.
								if (foundIndex == -1) {
									if (channels.size() > 0) {
										RadioChannel ch = channels.get(0);
										player.play(ch);
									}
									else {
										return;
									}
								}
								else {
									// Wraps around: with 4 favorites and the current one at index
									// 0, previousIndex becomes -1 and is reset to 3, the last
									// favorite.
									int previousIndex = foundIndex - 1;
									if (previousIndex < 0) {
										previousIndex = channels.size() - 1;
									}
									RadioChannel ch = channels.get(previousIndex);
									player.play(ch);
								}
								
							}
							else {
								if (channels.size() > 0) {
									RadioChannel ch = channels.get(0);
									player.play(ch);
								}
								else {
									return;
								}
							}
						}
						else {
							if (player.channel != null) {
								// The country comes from the playing channel rather than the saved
								// country, so stepping stays inside that channel's list even after
								// the user picked another country.
								RadioCountry country = config.getCountryWithCode(player.channel.getCountry());
								if (country == null) return;
								ArrayList<RadioChannel> channels = country.getChannels();
								
								int foundIndex = -1;
								for (int i = 0; i < channels.size(); i++) {
									RadioChannel ch = channels.get(i);
									if (ch.getId() == player.channel.getId()) {
										foundIndex = i;
										break;
									}
								}
								
								// If the channel is missing from its country's list, nothing is
								// played and no broadcast goes out.
								if (foundIndex == -1) {
									return;
								}
								else {
									int previousIndex = foundIndex - 1;
									if (previousIndex < 0) {
										previousIndex = channels.size() - 1;
									}
									RadioChannel ch = channels.get(previousIndex);
									player.play(ch);
								}
							}
							else {
								// Nothing is playing: start with the first channel of the saved
								// country.
								RadioCountry country = getSavedCountry();
								if (country == null) return;
								
								ArrayList<RadioChannel> channels = country.getChannels();
								if (channels.size() > 0) {
									RadioChannel ch = channels.get(0);
									player.play(ch);
								}
								else {
									return;
								}
							}
						}
						
						// Reached only after a play() call; sent to this package only, carrying
						// the new channel id with donotplay set to true since playback has already
						// started here.
						Intent bcIntent = new Intent();
						bcIntent.setAction(G.BROADCAST_SELECT_CHANNEL);
						bcIntent.setPackage(appContext.getPackageName());
						bcIntent.putExtra("channel", player.channel.getId());
						bcIntent.putExtra("donotplay", true);
						context.sendBroadcast(bcIntent);
					}
				}
			};
			IntentFilter filter = new IntentFilter(G.BROADCAST_PREVIOUS);
			ContextCompat.registerReceiver(appContext, previousReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
		if (nextReceiver == null) {
			nextReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					if (G.BROADCAST_NEXT.equals(intent.getAction())) {
						
						// Same selection rules as the previous-button receiver, with the index
						// moving forward instead of back.
						int nPos = getSavedSegmentValue();
						if (nPos == 1) {
							ArrayList<RadioChannel> channels = config.getFavoriteChannels();
							if (player.channel != null) {
								int nID = player.channel.getId();
								
								int foundIndex = -1;
								for (int i = 0; i < channels.size(); i++) {
									RadioChannel ch = channels.get(i);
									if (ch.getId() == nID) {
										foundIndex = i;
										break;
									}
								}
								
								// As with previous: a playing channel outside the favorites jumps
								// to the first favorite, or nothing happens if the favorites list
								// is empty.
								if (foundIndex == -1) {
									if (channels.size() > 0) {
										RadioChannel ch = channels.get(0);
										player.play(ch);
									}
									else {
										return;
									}
								}
								else {
									// Wraps forward: with 4 channels and the current one at index
									// 3, nextIndex 4 is reset to 0.
									int nextIndex = foundIndex + 1;
									if (nextIndex >= channels.size()) {
										nextIndex = 0;
									}
									RadioChannel ch = channels.get(nextIndex);
									player.play(ch);
								}
								
							}
							else {
								if (channels.size() > 0) {
									RadioChannel ch = channels.get(0);
									player.play(ch);
								}
								else {
									return;
								}
							}
						}
						else {
							// Outside favorites mode, steps through the playing channel's country
							// list; an unknown country code ends the handler.
							if (player.channel != null) {
								RadioCountry country = config.getCountryWithCode(player.channel.getCountry());
								if (country == null) return;
								ArrayList<RadioChannel> channels = country.getChannels();
								
								int foundIndex = -1;
								for (int i = 0; i < channels.size(); i++) {
									RadioChannel ch = channels.get(i);
									if (ch.getId() == player.channel.getId()) {
										foundIndex = i;
										break;
									}
								}
								
								// Channel not found in its country list: nothing is played and no
								// broadcast is sent.
								if (foundIndex == -1) {
									return;
								}
								else {
									int nextIndex = foundIndex + 1;
									if (nextIndex >= channels.size()) {
										nextIndex = 0;
									}
									RadioChannel ch = channels.get(nextIndex);
									player.play(ch);
								}
							}
							else {
								// Nothing playing: start at the saved country's first channel, or
								// return if there is no saved country or it has no channels.
								RadioCountry country = getSavedCountry();
								if (country == null) return;
								
								ArrayList<RadioChannel> channels = country.getChannels();
								if (channels.size() > 0) {
									RadioChannel ch = channels.get(0);
									player.play(ch);
								}
								else {
									return;
								}
							}
						}
						
						// Same package-only select broadcast as in the previous-button receiver,
						// sent after the new channel has started.
						Intent bcIntent = new Intent();
						bcIntent.setAction(G.BROADCAST_SELECT_CHANNEL);
						bcIntent.setPackage(appContext.getPackageName());
						bcIntent.putExtra("channel", player.channel.getId());
						bcIntent.putExtra("donotplay", true);
						context.sendBroadcast(bcIntent);
					}
				}
			};
			IntentFilter filter = new IntentFilter(G.BROADCAST_NEXT);
			ContextCompat.registerReceiver(appContext, nextReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
		if (closeReceiver == null) {
			closeReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					if (G.BROADCAST_CLOSE_NOTIF.equals(intent.getAction())) {
						// Stops playback on the close-notification action; the player is otherwise
						// left as it is.
						if (player != null) {
							player.stop();
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter(G.BROADCAST_CLOSE_NOTIF);
			ContextCompat.registerReceiver(appContext, closeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
		if (privateReceiver == null) {
			privateReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					if (G.BROADCAST_PUSH_PRIVATE.equals(intent.getAction())) {
						// A private-message push triggers a poll of the server's last/read
						// counters; apiPrivateLast returns at once when no user is signed in.
						apiPrivateLast(null);
					}
				}
			};
			IntentFilter filter = new IntentFilter(G.BROADCAST_PUSH_PRIVATE);
			ContextCompat.registerReceiver(appContext, privateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}
	
	/**
	 * Creates <package>.App by reflection through its no-argument constructor; any failure (class
	 * missing, wrong type, constructor error) yields null, so every use of app must handle null.
	 */
	private AppInterface initAppInterface() {
		AppInterface app = null;
		try {
			String mainClass = appContext.getPackageName() + ".App";
			app = (AppInterface)Class.forName(mainClass).newInstance();
		}
		catch (Exception ex) {
			app = null;
		}
		
		return app;
	}
	
	/*
	 * START AND STOP
	 */
	public void start() {
		// Language FR / AR ?
		inFrench = ("fr".equals(appContext.getString(R.string.current_language)));
		inArabic = ("ar".equals(appContext.getString(R.string.current_language)));

		// One timestamp is reused for every age check below and stored as lastStartMillis at the
		// end.
		long nowMillis = new Date().getTime();

		// Private erase
		if (this.timePrivateRead != 0 && Math.abs(nowMillis - timePrivateRead) > 43200000) {
			// private messages too old: delete them
			privateContacts = null;
			// Contacts older than 12 hours (43,200,000 ms) since the last apiPrivateRead are
			// dropped together with the id cursor, so the next read asks from id 0 and rebuilds
			// the whole list.
			lastPrivateMessage = 0;
			timePrivateRead = 0;
			nbPrivateUnread = 0;
		}

		// Periodic device update, relogin and push registration
		if (Math.abs(nowMillis - lastStartMillis) > 120000) {
			// Runs when more than 2 minutes (120,000 ms) have passed since the last start(); on
			// the first start lastStartMillis is 0, so it always runs then. Math.abs also counts a
			// clock moved backwards as elapsed time.
			apiUpdateDevice();

			// Relogin is tried only for a saved user that has an email and a uuid but no pending
			// token, which is the state apiValidateEmail leaves after a successful confirmation.
			if (user != null && user.getEmail() != null && user.getEmail().length() > 0 && (user.getToken() == null || user.getToken().length() == 0) && user.getUuid() != null && user.getUuid().length() > 0) {
				apiRelogin();
			}

			// registerPush checks Google Play services and either fetches a push token or may show
			// an alert dialog.
			registerPush();
		}

		boolean bConfigOK = true;
		
		// The channel list is refetched when it is empty or when the config's last-modified time
		// is more than 30 minutes (1,800,000 ms) away from now in either direction.
		if (config.getChannels().size() == 0) bConfigOK = false;
		if (Math.abs(config.getLastModified() - nowMillis) > 1800000) bConfigOK = false;
		
		if (!bConfigOK) {
			apiGetChannels();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// An empty stored version is treated as a first launch, and the like sync further down is
		// skipped in that case.
		String lastVersion = prefs.getString(G.PREF_APP_VERSION, "");
		boolean isFirstLaunch = "".equals(lastVersion);

		String currentVersion = getAppVersion();
		// The stored version is rewritten only when it differs from the installed one, so an app
		// update refreshes it.
		if (currentVersion != null && !currentVersion.equals(lastVersion)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(G.PREF_APP_VERSION, currentVersion);
			editor.apply();
		}

		if (!isFirstLaunch) {
			// Sends the whole favorites list to the server on every start except a first launch.
			apiUpdateLikes();
		}

		// Stored after the checks above so that they compare against the previous start, not this
		// one.
		this.lastStartMillis = nowMillis;

		// Start service
		if (!RadioService.isRunning(appContext)) {
			// startService can throw when the app is not allowed to start a service at this
			// moment; the exception is swallowed.
			try {
				Intent intent = new Intent(appContext, RadioService.class);
				appContext.startService(intent);
			}
			catch (Exception ex) { }
		}

		// Check last cache erase
		checkLastCacheClear();
	}
	
	/**
	 * Runs when the last visible activity stops.
	 */
	public void stop() {
		// Delete player notification if inactive
		if (player != null && !player.isLoading() && !player.isPlaying()) {
    		// The notification is removed only when the player is neither loading nor playing, so
    		// background playback keeps its notification.
    		player.removePlayerNotification();
	    	RadioService.isRunning(appContext);
    	}

		// Dropping the cached formatters and news posts frees memory while in background; the
		// formatters are rebuilt lazily and posts are fetched again through apiGetNews.
		inputDateFormatter = null;
		hourFormatter = null;
		postArray = null;

		// Publishes the locally counted unread private messages as a launcher badge; the
		// server-side difference added by numberOfUnreadPrivateMessages is not included.
		setAppBadge(appContext, nbPrivateUnread);
	}

	/*
	 * LISTENER OF ACTIVITIES
	 */
	private WeakReference<Activity> lastActivity;
	/**
	 * Number of started, not yet stopped activities; drives start(), stop() and
	 * isAppInForeground().
	 */
	private int nbCurrentActivities = 0;
	/**
	 * Counts AsyncTask uploads in flight through onCreateTask and onDestroyTask.
	 */
	private int nbCurrentTasks = 0;
	/**
	 * Time of the last start(), 0 before the first; used for the 2-minute refresh gate.
	 */
	private long lastStartMillis = 0;

	public void onCreateActivity(Activity activity) {
	}

	public void onDestroyActivity(Activity activity) {
	}

	/**
	 * The first activity start (count 0 to 1) triggers start(); during a switch between activities
	 * the next one starts before the old one stops, so the count stays above 0 and start() does
	 * not rerun.
	 */
	public void onStartActivity(Activity activity) {
		this.lastActivity = new WeakReference<Activity>(activity);

		if (nbCurrentActivities == 0)
			start();
		nbCurrentActivities++;
	}

	public void onStopActivity(Activity activity) {
		// Matching decrement; reaching 0 clears the activity reference and calls stop(). Calls
		// must pair with onStartActivity or the count drifts and start/stop fire at the wrong
		// times.
		nbCurrentActivities--;

		if (nbCurrentActivities == 0) {
			lastActivity = null;
			stop();
		}
	}

	public boolean isAppInForeground() {
		return nbCurrentActivities > 0;
	}

	public void onCreateTask() {
		nbCurrentTasks++;
	}

	public void onDestroyTask() {
		nbCurrentTasks--;
	}
	
	/**
	 * Uses the NetworkInfo API; true only when an active network exists and reports itself
	 * connected.
	 */
	public boolean checkConnection() {
		ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected());
	}
	
	/*
	 * GET the asset paths and URL images
	 */
	public String getAssetPathOfCountryImages() {
		return "countries/";
	}
	
	public String getAssetPathOfFlagImages() {
		return "flags/";
	}
	
	/**
	 * Asset folder for a country's bundled channel logos, e.g. "radios/fr/" for code fr;
	 * bitmapOfChannel looks here first.
	 */
	public String getAssetPathOfRadioImagesForCountry(String country) {
		return "radios/" + country + "/";
	}
	
	
	/**
	 * Remote folder under imgServer; the same server base also serves avatars.
	 */
	public String getRemotePathOfCountryImages() {
		return imgServer + "img/flags/";
	}
	
	/**
	 * Remote counterpart of the asset path; bitmapOfChannel builds file-cache keys from it.
	 */
	public String getRemotePathOfRadioImagesForCountry(String country) {
		return imgServer + "img/radios/" + country + "/";
	}

	public long getLastStart() {
		return lastStartMillis;
	}

	/*
	 * MEDIA DEBUG TOOLS
	 */
	private static MediaCodecInfo getCodecInfoForMimeType(String mimeType) {
    	// Returns the first encoder whose supported types include the MIME type, compared without
    	// case, or null when none does.
    	int codecCount = MediaCodecList.getCodecCount();
    	for (int i = 0; i < codecCount; i++) {
    		MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
    		if (codecInfo.isEncoder()) {
    			String types[] = codecInfo.getSupportedTypes();
    			for (int j = 0; j < types.length; j++) {
    				if (types[j].equalsIgnoreCase(mimeType)) {
    					return codecInfo;
    				}
    			}
    		}
    	}
    	return null;
    }
	
	private static void debugListCodec() {
		int codecCount = MediaCodecList.getCodecCount();
		for (int i = 0; i < codecCount; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			codecInfo.isEncoder();
			String types[] = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
			}
		}
	}
	
	
	/*
	 * STRING <=> DISK
	 */
	public static String stream2String(InputStream inputStream) {
		// Reads the whole stream as text with the platform default charset in 4 KB chunks; any
		// read error yields null rather than a partial string.
		String str = "";
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[4096];
			int readSize = 0;
			// read returns -1 at end of stream; the > 0 test also stops the loop on a zero-length
			// read.
			while ( (readSize = inputStreamReader.read(buffer)) > 0 ) {
				builder.append(buffer, 0, readSize);
			}
			str = builder.toString();
			inputStreamReader.close();
		}
		catch (Exception e) {
			str = null;
		}
		
		return str;
	}
	
	public void saveToFile(String str, String pFN) {
		// Null or empty strings are not written, so an existing file is never replaced by an empty
		// one; saveFavorites always passes at least "[]". Write errors are dropped without notice.
		if (str == null || str.length() <= 0) return;

		try {
			// Overwrites the file in the app's private files directory, encoded with the platform
			// default charset.
			File filePath = new File(appContext.getFilesDir(), pFN);
			FileOutputStream fout = new FileOutputStream(filePath);
			
			OutputStreamWriter out = new OutputStreamWriter(fout);
			out.write(str);
			out.flush();
			out.close();
			fout.close();
		}
		catch (Exception e) { }
	}

	/**
	 * Same as saveToFile but in the cache directory, which the system may clear; used for the
	 * downloaded config.
	 */
	public void saveToCache(String str, String pFN) {
		if (str == null || str.length() <= 0) return;

		try {
			File filePath = new File(appContext.getCacheDir(), pFN);
			FileOutputStream fout = new FileOutputStream(filePath);
			
			OutputStreamWriter out = new OutputStreamWriter(fout);
			out.write(str);
			out.flush();
			out.close();
			fout.close();
		}
		catch (Exception e) { }
	}

	/**
	 * Returns null when the file is missing or unreadable; loadFavorites and loadUser treat null
	 * as nothing saved.
	 */
	public String readFromFile(String pFN) {
		try {
			File filePath = new File(appContext.getFilesDir(), pFN);
			FileInputStream in = new FileInputStream(filePath);
			String str = stream2String(in);
			in.close();
			return str;
		}
		catch (Exception e) { }

		return null;
	}

	public String readFromCache(String pFN) {
		try {
			File filePath = new File(appContext.getCacheDir(), pFN);
			FileInputStream in = new FileInputStream(filePath);
			String str = stream2String(in);
			in.close();
			return str;
		}
		catch (Exception e) { }
		
		return null;
	}
	
	/**
	 * Resolves a raw resource by name at run time, so an absent resource gives id 0 and a null
	 * result instead of a build error; used for "country".
	 */
	public static String readFromResource(Context context, String pResName) {
		int resId = context.getResources().getIdentifier(pResName, "raw", context.getPackageName());
		if (resId != 0) {
	    	try {
	    		InputStream in = context.getResources().openRawResource(resId);
	    		String str = stream2String(in);
	    		in.close();
	    		return str;
	    	}
	    	catch (Resources.NotFoundException ex) {
	    	}
	    	catch (IOException ex) {
	    	}
		}
		return null;
	}
	
	/**
	 * A missing file is not an error, and the delete result is ignored.
	 */
	public void deleteFile(String pFN) {
		File filePath = new File(appContext.getFilesDir(), pFN);
		if (filePath.exists()) {
			filePath.delete();
		}
	}
	
	/*
	 * FAVORITES
	 */
	public ArrayList<RadioFavorite> favorites = null;
	
	/**
	 * Always starts from a fresh list; entries that parse to null are skipped, and a JSON error
	 * keeps whatever was read before it.
	 */
	private void loadFavorites() {
		favorites = new ArrayList<RadioFavorite>();
		
		String str = readFromFile("favorites.json");
		if (str != null) {
			try {
				JSONArray favsJSON = new JSONArray(str);
				for (int i = 0; i < favsJSON.length(); i++) {
					JSONObject fvObj = (JSONObject)favsJSON.get(i);
					RadioFavorite fv = RadioFavorite.favoriteFromJSONObject(fvObj);
					if (fv != null) {
						favorites.add(fv);
					}
				}
			}
			catch (JSONException ex) { }
		}
	}

	/**
	 * Flags the passed channel and, when it is a different object, config's channel with the same
	 * id, so both copies agree.
	 */
	public void addFavorite(RadioChannel ch) {
		if (ch == null) return;
		
		// modified records whether the passed channel's flag actually changed and gates the
		// broadcast; the stored list is saved only when the id was not already present.
		boolean modified = ch.isFavorite() ? false : true;
		ch.setFavorite(true);
		
		RadioChannel config_ch = config.getChannelById(ch.getId());
		if (config_ch != null && config_ch != ch) {
			config_ch.setFavorite(true);
		}
		
		if (!isFavorite(ch)) {
			RadioFavorite fav = new RadioFavorite(ch.getId());
			favorites.add(fav);
			saveFavorites();
		}
		if (modified) {
			// Send notification
			Intent intent = new Intent();
			intent.setAction(G.BROADCAST_FAVORITES_UPDATED);
			intent.setPackage(appContext.getPackageName());
			appContext.sendBroadcast(intent);
		}
		// The like request is sent on every call, even when the channel was already a favorite.
		apiAddLike(ch);
	}
	
	public void removeFavorite(RadioChannel ch) {
		if (ch == null) return;
		
		// The broadcast is sent only when the passed channel was flagged before this call.
		boolean modified = ch.isFavorite() ? true : false;
		ch.setFavorite(false);
		
		RadioChannel config_ch = config.getChannelById(ch.getId());
		if (config_ch != null && config_ch != ch) {
			config_ch.setFavorite(false);
		}
		
		if (isFavorite(ch)) {
			// remove only one occurrence
			for (RadioFavorite fv : favorites) {
				if (fv.getId() == ch.getId()) {
					favorites.remove(fv);
					break;
				}
			}
			saveFavorites();
		}
		if (modified) {
			// Send notification
			Intent intent = new Intent();
			intent.setAction(G.BROADCAST_FAVORITES_UPDATED);
			intent.setPackage(appContext.getPackageName());
			appContext.sendBroadcast(intent);
		}
		// The unlike request is sent even when nothing changed locally.
		apiDeleteLike(ch);
	}
	
	/**
	 * Matches by channel id, walking the whole favorites list in the worst case.
	 */
	private boolean isFavorite(RadioChannel ch) {
		if (favorites == null || ch == null) return false;
		for (RadioFavorite fv : favorites) 
			if (fv.getId() == ch.getId()) return true;

		return false;
	}
	
	/**
	 * Reconciles favorites with config: channels still in config get their favorite flag, and
	 * favorites whose id config lacks are removed. Removals are gathered first so the list is not
	 * changed while being iterated. The pruned list is not saved here, so favorites.json keeps the
	 * dropped ids until the next saveFavorites.
	 */
	private void updateFavorites() {
		if (favorites != null) {
			ArrayList<RadioFavorite> toDelete = new ArrayList<RadioFavorite>();
			for (RadioFavorite favorite : favorites) {
				RadioChannel ch = config.getChannelById(favorite.getId());
				if (ch != null) {
					ch.setFavorite(true);
				}
				else {
					toDelete.add(favorite);
				}
			}
			for (RadioFavorite favorite : toDelete) {
				favorites.remove(favorite);
			}
		}
	}
	
	/**
	 * Rewrites favorites.json from the whole list; entries whose JSON object is null are left out.
	 */
	private void saveFavorites() {
		JSONArray favsJSON = new JSONArray();
		for (int i = 0; i < favorites.size(); i++) {
			RadioFavorite favorite = favorites.get(i);
			JSONObject jObj = favorite.getJSONObject();
			if (jObj != null) {
				favsJSON.put(jObj);
			}
		}
		
		saveToFile(favsJSON.toString(), "favorites.json");
	}
	
	/*
	 * USER
	 */
	public RadioUser user;

	public RadioUser getUser() {
		return user;
	}

	/**
	 * Replaces the user, persists it (null deletes user.json) and broadcasts
	 * BROADCAST_USER_UPDATED to this package only.
	 */
	public void changeUser(RadioUser user) {
		this.user = user;
		saveUser();

		Intent intent = new Intent();
		intent.setAction(G.BROADCAST_USER_UPDATED);
		intent.setPackage(appContext.getPackageName());
		appContext.sendBroadcast(intent);
	}

	/**
	 * A saved user whose email is empty is discarded, so a user loaded from disk always has a
	 * non-empty email.
	 */
	private void loadUser() {
		user = null;

		String str = readFromFile("user.json");
		if (str != null) {
			try {
				JSONObject uObj = new JSONObject(str);
				user = RadioUser.userFromJSONObject(uObj);
				if (user.getEmail().length() == 0) {
					user = null;
				}
			}
			catch (JSONException ex) { }
		}
	}

	/**
	 * A null user removes the file so the next launch starts signed out.
	 */
	private void saveUser() {
		if (user != null) {
			String str = user.getJSONObject().toString();
			saveToFile(str, "user.json");
		} else {
			deleteFile("user.json");
		}
	}
	
	/*
	 * GETTERS AND SETTERS
	 */
	public Context getContext() {
		return appContext;
	}
	
	/**
	 * Replaces the context used by every later call, including preferences, files and broadcasts.
	 */
	public void setContext(Context pContext) {
		appContext = pContext;
	}
	
	public boolean getAgreementAccepted() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		return prefs.getBoolean(G.PREF_AGREEMENT_ACCEPTED, false);
	}
	
	public void setAgreementAccepted(boolean accepted) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(G.PREF_AGREEMENT_ACCEPTED, accepted);
		editor.apply();
	}
    
    public boolean isFrench() {
    	return inFrench;
	}
    
    public boolean isArabic() {
    	return inArabic;
	}

	/*
	 * MD5
	 */
	public String md5(String s) {
		// Returns the lowercase 32-character hex MD5 of the string's bytes in the default charset,
		// or "" if MD5 is unavailable.
		String hashtext = "";
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.update(s.getBytes());
			byte[] digest = md.digest();

	        StringBuffer hexString = new StringBuffer(32);
	        for (int i = 0; i < digest.length; i++) {
	            // Masking with 0xFF turns a negative byte into 0..255, and a single hex digit gets
	            // a leading zero: byte 0x0A gives "a", stored as "0a".
	            String h = java.lang.Integer.toHexString(0xFF & digest[i]);
	            if (h.length() < 2) h = "0" + h;
	        	hexString.append(h);
	        }
	        hashtext = hexString.toString();
		} 
		catch (java.security.NoSuchAlgorithmException e) {
		}

		return hashtext;
	}

	/*
	 * INFOS DE L'APPLICATION
	 */
	private String app_version = null;

	/**
	 * Cached after the first successful lookup; API 33 and later need the PackageInfoFlags
	 * overload. If the lookup fails the cache stays null, the lookup is retried on the next call,
	 * and callers get "".
	 */
	public String getAppVersion() {
		if (app_version == null) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					app_version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName;
				} else {
					app_version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
				}
			} 
			catch (PackageManager.NameNotFoundException e) {
			}
		}

		return app_version != null ? app_version : "";
	}

	/*
	 * INFOS DE L'APPAREIL
	 */
	private static final String PREF_DEVICE_ID = "deviceID";
	/**
	 * Build.MODEL is stored beside the uid so that a change of model invalidates the saved uid.
	 */
	private static final String PREF_DEVICE_MODEL = "radio_device_model";
	private String device_uid = null;

	/**
	 * Returns the memoized id, else the saved one unless the stored model differs from
	 * Build.MODEL, else derives a new id, saves it and returns it.
	 */
	public String getDeviceUid() {
		if (device_uid != null) return device_uid;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		device_uid = prefs.getString(PREF_DEVICE_ID, null);

		String model = Build.MODEL;

		// Récupérer le modèle mémorisé, s'il a changé, annuler le UID mémorisé
		String prefModel = prefs.getString(PREF_DEVICE_MODEL, null);
		// The saved uid is discarded only when both the current and the stored model are non-empty
		// and differ; preferences restored onto a different model therefore produce a new uid.
		if (model != null && model.length() > 0 && prefModel != null && prefModel.length() > 0 && !prefModel.equals(model)) {
			device_uid = null;
		}
		// The model is written when none was stored or when it changed.
		if (prefModel == null || prefModel.length() == 0 || (model != null && model.length() > 0 && !prefModel.equals(model))) {
			prefs.edit().putString(PREF_DEVICE_MODEL, model).apply();
		}

		if (device_uid != null && device_uid.length() > 0) {
			return device_uid;
		}

		String android_id = getAndroidID();
		// A missing or empty Android ID, or one equal to the fixed value in this test, is replaced
		// by a random UUID, which makes that uid unique per install rather than per device.
		if (android_id == null || android_id.length() == 0 || android_id.equals("9774d56d682e549c")) {
			String uuid = UUID.randomUUID().toString();
			// Prefixing the package name gives different uids to different apps on the same device
			// with the same Android ID.
			device_uid = md5(appContext.getPackageName() + uuid);
		} else {
			device_uid = md5(appContext.getPackageName() + android_id);
		}

		prefs.edit().putString(PREF_DEVICE_ID, device_uid).apply();
		return device_uid;
	}

	/**
	 * A signed-in user with a server uuid is identified by it; everyone else by the device uid.
	 */
	public String getUserOrDeviceUUID() {
		if (user != null && user.getUuid() != null && user.getUuid().length() > 0) {
			return user.getUuid();
		}
		else {
			return getDeviceUid();
		}
	}

	public String getAndroidID() {
		return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Upper-cased MD5 of the Android ID, or null when the ID is missing.
	 */
	public String getAdmobDeviceID() {
		String android_id = getAndroidID();

		if (android_id != null) {
			return md5(android_id).toUpperCase(Locale.US);
		}
		else {
			return null;
		}
	}

	public String getFBDeviceID() {
		// ID android Facebook
		SharedPreferences settings = appContext.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE);
		return settings.getString("deviceIdHash", null);
	}

	/**
	 * Sends a badge-count broadcast naming this package and MainActivity; launchers that do not
	 * handle this action ignore it, and any exception is swallowed.
	 */
	public static void setAppBadge(Context context, int count) {
		try {
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count", count);
			intent.putExtra("badge_count_package_name", context.getApplicationContext().getPackageName());
			intent.putExtra("badge_count_class_name", MainActivity.class.getName());
			context.sendBroadcast(intent);
		}
		catch (Exception ex) { }
	}

	public int getSelectedNetwork() {
		return 0;
	}

	/*
	 * API
	 */
	private final String apiServer;
	private final String secureServer;
	private final String imgServer;
	private final String chatServer;
	private final String privateServer;
	
	/**
	 * Reports device, app, locale and timezone data plus the saved radio country and news
	 * selection; the reply is parsed but its status is not used.
	 */
	public void apiUpdateDevice() {

		Date now = new Date();
		// Short English timezone name, choosing the daylight-saving name when DST applies at this
		// moment.
		String tz = TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(now), TimeZone.SHORT, Locale.ENGLISH);
		// Current UTC offset in seconds including DST: for a UTC+1 zone during summer time,
		// 3,600,000 + 3,600,000 ms gives "7200".
		String gmtsec = "" + ((TimeZone.getDefault().getRawOffset() + (TimeZone.getDefault().inDaylightTime(now) ? TimeZone.getDefault().getDSTSavings() : 0)) / 1000);
		String android_id = getAndroidID();
		RadioCountry saved = getSavedCountry();

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("sys_machine", Build.MODEL));
		params.add(new Pair<String, String>("sys_version", Build.VERSION.RELEASE));
		params.add(new Pair<String, String>("sys_rom", Build.DISPLAY));
		params.add(new Pair<String, String>("app_language", appContext.getString(R.string.current_language)));
		params.add(new Pair<String, String>("sys_language", Locale.getDefault().getLanguage()));
		params.add(new Pair<String, String>("timezone", tz));
		params.add(new Pair<String, String>("gmt_sec", gmtsec));
		// Empty strings replace missing values so every field is always sent.
		params.add(new Pair<String, String>("uuid_vendor", android_id != null ? android_id : ""));
		params.add(new Pair<String, String>("sys_vendor", Build.BRAND));
		params.add(new Pair<String, String>("radio_country", saved != null ? saved.getCode() : ""));
		params.add(new Pair<String, String>("news_country", postCountry != null ? postCountry : ""));
		params.add(new Pair<String, String>("news_language", postLanguage != null ? postLanguage : ""));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(secureServer + G.API_UPDATE_DEVICE + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiUpdateDevice");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}
	    	
	    	public void onCompletion(boolean success, String result) {
	        }
	    });
		executor.execute();
	}
	
	/**
	 * Registers the push token under the device uid, not the user uuid; the reply is ignored.
	 */
	public void apiUpdateToken(String token) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("token", token));
		params.add(new Pair<String, String>("dev", "0"));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(secureServer + G.API_UPDATE_TOKEN + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiUpdateToken");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	public void onAsyncCompletion(boolean success, String result) {
	        }
	    	public void onCompletion(boolean success, String result) {
	        }
	    });
		executor.execute();
	}
	
	/**
	 * Downloads the full config; on status OK the raw reply is cached as config.json for the next
	 * load() and the parsed config replaces the current one.
	 */
	public void apiGetChannels() {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(apiServer + G.API_GET_CONFIG + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiGetChannels");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			RadioConfig conf = null;
			
	    	// conf carries the parsed config from onAsyncCompletion to onCompletion, where it is
	    	// swapped in.
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					// json valid
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						// Caching happens only when parsing produced a config, so a reply
	    						// that does not parse cannot replace a good cached copy.
	    						conf = RadioConfig.configFromJSONObject(jObj);
	    						if (conf != null) {
	    							// save into cache for next launch
	    							saveToCache(result, "config.json");
	    						}
	    					}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}
	    	
	    	public void onCompletion(boolean success, String result) {
	    		// The swap, favorite reconciliation and broadcast happen together, so receivers of
	    		// BROADCAST_CHANNELS_UPDATED see the new config with favorite flags already set.
	    		if (success && conf != null) {
	    			config = conf;
	    			updateFavorites();

	    			Intent intent = new Intent();
	    			intent.setAction(G.BROADCAST_CHANNELS_UPDATED);
	    			intent.setPackage(appContext.getPackageName());
	    			appContext.sendBroadcast(intent);
	    		}
	        }
	    });
		executor.execute();
	}
	
	/**
	 * Records a like for the channel under the device uid; the reply is read but ignored.
	 */
	public void apiAddLike(RadioChannel ch) {
		if (ch == null) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("channel", "" + ch.getId()));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(apiServer + G.API_ADD_LIKE + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiAddLike");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}
	    	
	    	public void onCompletion(boolean success, String result) {
	        }
	    });
		executor.execute();
	}
	
	/**
	 * Counterpart of apiAddLike for the delete endpoint, with the same parameters.
	 */
	public void apiDeleteLike(RadioChannel ch) {
		if (ch == null) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("channel", "" + ch.getId()));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(apiServer + G.API_DELETE_LIKE + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiDeleteLike");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}
	    	
	    	public void onCompletion(boolean success, String result) {
	        }
	    });
		executor.execute();
	}
	
	/**
	 * Sends the complete favorites list as a JSON array string, "[]" when there are none, so an
	 * empty list is still sent explicitly.
	 */
	public void apiUpdateLikes() {
		String favsString = "[]";
		if (favorites != null && favorites.size() > 0) {
			JSONArray favsJSON = new JSONArray();
			for (int i = 0; i < favorites.size(); i++) {
				RadioFavorite favorite = favorites.get(i);
				JSONObject jObj = favorite.getJSONObject();
				if (jObj != null) {
					favsJSON.put(jObj);
				}
			}
			
			favsString = favsJSON.toString();
		}
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("channels", favsString));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(apiServer + G.API_UPDATE_LIKES + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiUpdateLikes");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	        }
	    });
		executor.execute();
	}
	
	
	/**
	 * Returns early without calling the listener when either argument is null. Parsed posts always
	 * reach the listener on success, but are cached in postArray only if the news selection still
	 * matches.
	 */
	public void apiGetNews(final String country, final String language, final ListPostsOnCompletionListener listener) {
		if (country == null || language == null) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("country", country));
		params.add(new Pair<String, String>("lang", language));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(apiServer + G.API_GET_NEWS + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiGetNews");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			ArrayList<RadioPost> posts = null;
			
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					// json valid
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						// A reply with status OK but no posts key leaves posts null, which
	    						// reports failure to the listener.
	    						if (!jObj.isNull("posts")) {
	    							posts = new ArrayList<RadioPost>();
	    							JSONArray pArray = jObj.getJSONArray("posts");
	    					    	for (int i = 0; i < pArray.length(); i++) {
	    					    		JSONObject pObj = pArray.getJSONObject(i);
	    					    		RadioPost post = RadioPost.postFromJSONObject(pObj);
	    					    		if (post != null) {
	    					    			posts.add(post);
	    					    		}
	    					    	}
	    						}
	    					}
		    			}
	    			} catch (JSONException e) {
	    				// A JSON error partway through the array drops every post parsed so far.
	    				posts = null;
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		// If the country or language changed while the request ran, the posts still go to
	    		// the listener but are not cached, so getNews never serves posts for the wrong
	    		// selection.
	    		if (success && posts != null) {
		    		// Sécurité, si le pays ou la langue a changé, ne pas mémoriser les posts
		    		if (language.equals(postLanguage) && country.equals(postCountry))
		    			postArray = posts;
	    			if (listener != null) {
			    		listener.onCompletion(true, posts);
	    			}
	    		}
	    		else {
	    			if (listener != null) {
	    				listener.onCompletion(false, null);
	    			}
	    		}
	    	}
	    });
		executor.execute();
	}
	
	
	/*
	 * PUBLIC NEWS
	 */
	private String postCountry;
	private String postLanguage;
	/**
	 * Cached posts for postCountry/postLanguage; cleared whenever the selection changes and in
	 * stop().
	 */
	private ArrayList<RadioPost> postArray;
	
	public interface ListPostsOnCompletionListener {
		void onCompletion(boolean success, ArrayList<RadioPost> postArray);
	}
	
	public String getCurrentCountryOfNews() {
		return postCountry;
	}
	
	public String getCurrentLanguageOfNews() {
		return postLanguage;
	}
	
	/**
	 * Serves cached posts only when both arguments match the current selection; null tells the
	 * caller to fetch with apiGetNews.
	 */
	public ArrayList<RadioPost> getNews(String country, String language) {
		if (country == null || language == null) return null;
		if (!country.equals(postCountry) || !language.equals(postLanguage)) return null;
		return postArray;
	}
	
	/**
	 * Unknown codes are ignored. The current language is kept when the new country offers it,
	 * otherwise the country's first news language is chosen; a country with no languages leaves
	 * postLanguage unchanged.
	 */
	public void setCurrentCountryOfNews(String countryCode) {
		RadioCountry country = config.getCountryWithCode(countryCode);
		if (country == null) return;
		
		postCountry = countryCode;
		
		if (postLanguage == null || country.getNewsLanguages().indexOf(postLanguage) < 0) {
			if (country.getNewsLanguages().size() > 0) {
				postLanguage = country.getNewsLanguages().get(0);
			}
		}
		
		saveNewsPreferences();
		postArray = null;
	}
	
	/**
	 * Accepted only when the current news country lists the language; otherwise nothing changes.
	 */
	public void setCurrentLanguageOfNews(String language) {
		RadioCountry country = config.getCountryWithCode(postCountry);
		if (country != null && country.getNewsLanguages().indexOf(language) >= 0) {
			postLanguage = language;
			saveNewsPreferences();
			postArray = null;
		}
	}
	
	private void saveNewsPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(G.PREF_NEWS_COUNTRY, postCountry);
		editor.putString(G.PREF_NEWS_LANGUAGE, postLanguage);
		editor.apply();
	}
	
	/**
	 * Restores the news country and language, falling back to the saved radio country when no news
	 * country was stored; a stored country missing from config clears both fields to null.
	 */
	private void loadNewsPreferences() {
		boolean countrySaved = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		
		postCountry = prefs.getString(G.PREF_NEWS_COUNTRY, "");
		postLanguage = prefs.getString(G.PREF_NEWS_LANGUAGE, "");
		
		RadioCountry country = null;
		if (postCountry.length() > 0) {
			country = config.getCountryWithCode(postCountry);
			// countrySaved records whether the country came from the radio-country fallback and so
			// still needs to be written.
			countrySaved = false;
		}
		else {
			country = getSavedCountry();
			if (country != null) {
				postCountry = country.getCode();
				countrySaved = true;
			}
		}
		
		if (country == null) {
			postCountry = null;
			postLanguage = null;
		}
		else {
			ArrayList<String> languages = country.getNewsLanguages();
			// An unknown language, including the empty default, makes indexOf return -1: with
			// languages [fr, ar] and saved "en", postLanguage becomes fr and both values are
			// written at once.
			if (languages.indexOf(postLanguage) < 0) {
				// Langue introuvable
				if (languages.size() > 0) {
					postLanguage = country.getNewsLanguages().get(0);
					saveNewsPreferences();
					return;
				}
			}
		}
		
		// Reached when the language needed no change; writes only when the country came from the
		// fallback.
		if (!countrySaved) return;
		saveNewsPreferences();
	}
	
	/**
	 * Fetches chat messages for a channel starting from id nFirst; the listener gets the parsed
	 * list, or false and null when the request, status or JSON fails.
	 */
	public void apiChatRead(final RadioChannel ch, final int nFirst, final ApiOnCompletionListener listener) {
		if (ch == null) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app", appContext.getPackageName()));
		params.add(new Pair<String, String>("vers", getAppVersion()));
		params.add(new Pair<String, String>("os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getUserOrDeviceUUID()));
		params.add(new Pair<String, String>("ch", "" + ch.getId()));
		params.add(new Pair<String, String>("id", "" + nFirst));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(chatServer + G.API_CHAT_READ);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiChatRead");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			ArrayList<RadioMessage> messages = null;
			
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					// json valid
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						if (!jObj.isNull("msg")) {
	    							messages = new ArrayList<RadioMessage>();
	    							JSONArray mArray = jObj.getJSONArray("msg");
	    					    	for (int i = 0; i < mArray.length(); i++) {
	    					    		JSONObject mObj = mArray.getJSONObject(i);
										RadioMessage mes = RadioMessage.messageFromJSONObject(mObj);
	    					    		if (mes != null) {
	    					    			messages.add(mes);
	    					    		}
	    					    	}
	    						}
	    					}
		    			}
	    			} catch (JSONException e) {
	    				messages = null;
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		if (success && messages != null) {
	    			if (listener != null) {
	    				listener.onCompletion(true, messages);
	    			}
	    		}
	    		else {
	    			if (listener != null) {
	    				listener.onCompletion(false, null);
	    			}
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/**
	 * Generic callback; resultObj depends on the call: a message or counter list, an
	 * ApiSendResult, an Integer error code, or null.
	 */
	public interface ApiOnCompletionListener {
		void onCompletion(boolean success, Object resultObj);
	}
	
	/**
	 * Requires a signed-in user and non-empty text, returning without calling the listener
	 * otherwise. The user's name, avatar and color are sent with each message.
	 */
	public void apiChatWrite(RadioChannel ch, String text, final ApiOnCompletionListener listener) {
		if (this.user == null || ch == null || text == null || text.length() == 0) return;

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app", appContext.getPackageName()));
		params.add(new Pair<String, String>("vers", getAppVersion()));
		params.add(new Pair<String, String>("os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getUserOrDeviceUUID()));
		params.add(new Pair<String, String>("valid", "1"));
		params.add(new Pair<String, String>("ch", "" + ch.getId()));
		params.add(new Pair<String, String>("name", user.getName()));
		params.add(new Pair<String, String>("avatar", user.getAvatar()));
		params.add(new Pair<String, String>("color", user.getColor()));
		params.add(new Pair<String, String>("text", text));
		params.add(new Pair<String, String>("lang", appContext.getString(R.string.current_language)));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(chatServer + G.API_CHAT_WRITE);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiChatWrite");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			ApiSendResult resultObject = null;
			
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					// json valid
	    					String statut = jObj.optString("status");
	    					statusOK = statut.equals("OK");

	    					// optInt, optLong and optString never throw, so any reply with a
	    					// status builds a result holding id, time, code and desc, with 0 or ""
	    					// where keys are missing.
	    					resultObject = new ApiSendResult();
	    					resultObject.messageId = jObj.optInt("id");
	    					resultObject.time = jObj.optLong("time");
	    					resultObject.errorCode = jObj.optInt("code");
	    					resultObject.errorDesc = jObj.optString("desc");
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	// The listener always runs; after a network failure it gets false and a null result.
	    	public void onCompletion(boolean success, String result) {
	    		if (listener != null) {
	    			listener.onCompletion(statusOK, resultObject);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/**
	 * messageId 0 is rejected as no message. On failure the listener gets the server error code
	 * boxed as an Integer, 0 when the reply gave none.
	 */
	public void apiChatReport(RadioChannel ch, int messageId, String userId, final ApiOnCompletionListener listener) {
		if (ch == null || messageId == 0 || userId == null) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app", appContext.getPackageName()));
		params.add(new Pair<String, String>("vers", getAppVersion()));
		params.add(new Pair<String, String>("os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getUserOrDeviceUUID()));
		params.add(new Pair<String, String>("valid", "1"));
		params.add(new Pair<String, String>("ch", "" + ch.getId()));
		params.add(new Pair<String, String>("id", "" + messageId));
		params.add(new Pair<String, String>("user", userId));
		params.add(new Pair<String, String>("lang", appContext.getString(R.string.current_language)));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(chatServer + G.API_CHAT_REPORT);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiChatReport");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean jsonOK = false;
	    	int errorCode = 0;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					// json valid
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						jsonOK = true;
	    					}
	    					else if (!jObj.isNull("code")) {
		    					errorCode = jObj.getInt("code");
		    				}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		if (success && jsonOK) {
	    			if (listener != null) {
	    				listener.onCompletion(true, null);
	    			}
	    		}
	    		else {
	    			if (listener != null) {
	    				listener.onCompletion(false, errorCode);
	    			}
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/**
	 * Fetches per-channel counters; no user or device id is sent.
	 */
	public void apiGetCount(final ApiOnCompletionListener listener) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app", appContext.getPackageName()));
		params.add(new Pair<String, String>("vers", getAppVersion()));
		params.add(new Pair<String, String>("os", G.SYS_OS));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(chatServer + G.API_GET_COUNT);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiGetCount");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			ArrayList<RadioCount> counters = null;
			
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					// json valid
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						if (!jObj.isNull("channels")) {
	    							counters = new ArrayList<RadioCount>();
	    							JSONArray cArray = jObj.getJSONArray("channels");
	    					    	for (int i = 0; i < cArray.length(); i++) {
	    					    		JSONObject cObj = cArray.getJSONObject(i);
	    					    		RadioCount cntObj = RadioCount.countFromJSONObject(cObj);
	    					    		if (cntObj != null) {
	    					    			counters.add(cntObj);
	    					    		}
	    					    	}
	    						}
	    					}
		    			}
	    			} catch (JSONException e) {
	    				counters = null;
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		if (success && counters != null) {
	    			if (listener != null) {
	    				listener.onCompletion(true, counters);
	    			}
	    		}
	    		else {
	    			if (listener != null) {
	    				listener.onCompletion(false, null);
	    			}
	    		}
	    	}
	    });
		executor.execute();
	}
	
	
	/**
	 * Tells the chat server that this device is playing the channel; both callbacks ignore the
	 * reply.
	 */
	public void apiSendPlay(RadioChannel ch) {
		if (ch == null) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app", appContext.getPackageName()));
		params.add(new Pair<String, String>("vers", getAppVersion()));
		params.add(new Pair<String, String>("os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("ch", "" + ch.getId()));
		params.add(new Pair<String, String>("playing", "1"));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(chatServer + G.API_SEND_PLAY);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiSendPlay");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			
	    	public void onAsyncCompletion(boolean success, String result) {
	    		
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		
	    	}
	    });
		executor.execute();
	}
	
	/*
	 * PRIVATE MESSAGES
	 */
	private int lastPrivateMessage = 0;
	/**
	 * Time of the last private read, 0 when none; start() uses it to expire contacts after 12
	 * hours.
	 */
	private long timePrivateRead = 0;
	/**
	 * Contacts ordered with the most recent activity first; null until the first message arrives
	 * and again after logout.
	 */
	private ArrayList<RadioPrivateContact> privateContacts = null;
	/**
	 * Local unread total, kept in step by updateUnreadPrivateMessages and updateUnreadForContact.
	 */
	private int nbPrivateUnread = 0;
	/**
	 * Highest message id and highest read id reported by apiPrivateLast;
	 * numberOfUnreadPrivateMessages adds their difference to the local unread total.
	 */
	private int lastMessageOnServer = 0;
	private int lastReadOnServer = 0;
	
	/**
	 * Fetches private messages newer than lastPrivateMessage and merges them through
	 * updatePrivateMessagesWithJson.
	 */
	public void apiPrivateRead(final ApiOnCompletionListener listener) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app", appContext.getPackageName()));
		params.add(new Pair<String, String>("vers", getAppVersion()));
		params.add(new Pair<String, String>("os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getUserOrDeviceUUID()));
		params.add(new Pair<String, String>("id", "" + lastPrivateMessage));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(chatServer + G.API_PRIVATE_READ);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiPrivateRead");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			JSONObject jObj = null;
			
	    	public void onAsyncCompletion(boolean success, String result) {
	    		try {
	    			if (success && result != null) {
    					jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						statusOK = true;
	    					}
		    			}
	    			}
	    		} catch (JSONException e) {
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		// The JSON is merged whenever it parsed, even if status was not OK; the merge acts
	    		// only when a non-empty msg array is present.
	    		if (jObj != null) {
	    			updatePrivateMessagesWithJson(jObj);
	    			// Records the read time used by the 12-hour expiry in start().
	    			timePrivateRead = new Date().getTime();
	    		}
	    		
	    		if (listener != null) {
	    			listener.onCompletion(statusOK, null);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/**
	 * Merges a msg array into privateContacts, grouping messages by counterpart uuid, moving
	 * contacts that got new messages to the front, advancing lastPrivateMessage to the highest id
	 * seen, and recounting unread when anything was added.
	 */
	private void updatePrivateMessagesWithJson(JSONObject jObj) {
		try {
			if (!jObj.isNull("msg")) {
				JSONArray mArray = jObj.getJSONArray("msg");
				if (mArray != null && mArray.length() > 0) {

					int lastRead = jObj.optInt("read", 0);

					if (privateContacts == null) {
						privateContacts = new ArrayList<RadioPrivateContact>();
					}
					
					int maxId = 0;
					boolean newMessages = false;
				    for (int i = 0; i < mArray.length(); i++) {
				    	JSONObject mObj = mArray.getJSONObject(i);
				    	RadioPrivateMessage message = RadioPrivateMessage.instanceFromJSONObject(mObj);
				    	if (message == null) continue;
				    	
				    	// Only on the first load, while the cursor is still 0, are messages up to
				    	// the server's read marker flagged read: read 42 marks ids up to 42 read
				    	// and leaves 43 unread. Later loads keep each message's own flag.
				    	if (lastPrivateMessage == 0 && message.getId() <= lastRead) {
				    		message.setRead(true);
				    	}

				    	// Messages without a sender are marked read and so never count as unread.
				    	if (message.getFrom() == null) {
				    		// Sans expéditeur : marqué comme lu
				    		message.setRead(true);
				    	}
				    	
				    	if (message.getId() > maxId) {
				    		maxId = message.getId();
				    	}
				    	
				    	String contactUuid = message.getUuid();
				    	
				    	// Trouver le contact existant s'il y en a un
				    	int idx_contact = -1;
						// Contacts are matched by uuid with a linear search.
						for (int k = 0; k < privateContacts.size(); k++) {
							RadioPrivateContact contact = privateContacts.get(k);
							if (contact.getUuid().equals(contactUuid)) {
								idx_contact = k;
								break;
							}
						}
						
						// Existing contact: the message is added unless its id is already stored;
						// otherwise the else branch builds a new contact from the message and puts
						// it first.
						if (idx_contact != -1) {
							// Contact existant
							RadioPrivateContact contact = privateContacts.get(idx_contact);
							
							// Déjà mémorisé ?
							boolean noAdd = false;
							// Duplicate ids are skipped, so overlapping replies do not store a
							// message twice.
							for (int i2 = 0; i2 < contact.getMessages().size(); i2++) {
								if (contact.getMessages().get(i2).getId() == message.getId()) {
									noAdd = true;
									break;
								}
							}
							
							// Mémoriser s'il n'est pas déjà présent
							if (!noAdd) {
								contact.getMessages().add(message);
								// Name, color and avatar follow the newest added message, so the
								// sender's profile changes appear here.
								contact.setName(message.getName());
								contact.setColor(message.getColor());
								contact.setAvatar(message.getAvatar());
								
								// Réorganiser la liste des contact
								privateContacts.remove(idx_contact);
								// Moving to index 0 keeps contacts ordered by latest arrival;
								// after the loop the contact of the last new message in the array
								// is first.
								privateContacts.add(0, contact);
								
								newMessages = true;
							}
							
						}
						else {
							// Nouveau contact
							
							// Construire depuis le message
		    				RadioPrivateContact newContact = RadioPrivateContact.instanceFromPrivateMessage(message);
		    				
		    				// Mémoriser le message
		    				newContact.getMessages().add(message);
		    				
		    				// Le placer au sommet de la liste
		    				privateContacts.add(0, newContact);
		    				
		    				newMessages = true;
						}
				    }
				    
				    // The cursor only grows; a reply containing lower ids cannot move it back.
				    if (maxId > lastPrivateMessage) {
				    	lastPrivateMessage = maxId;
				    }
				    
				    if (newMessages) {
				    	updateUnreadPrivateMessages();
				    }
				}
			}
		}
		catch (JSONException e) {
		}
	}
	
	/**
	 * Full recount: sets each contact's unread count and the total from the per-message read
	 * flags.
	 */
	public void updateUnreadPrivateMessages() {
		int unread = 0;
		if (privateContacts != null) {
			for (RadioPrivateContact contact : privateContacts) {
				int cnt = 0;
				for (RadioPrivateMessage message : contact.getMessages()) {
					if (!message.isRead()) {
						cnt++;
					}
				}
				contact.setUnread(cnt);
				unread += cnt;
			}
		}
		
		this.nbPrivateUnread = unread;
	}

	/**
	 * Recounts one contact and shifts the total by the difference: a contact going from 3 unread
	 * to 0 lowers nbPrivateUnread by 3 without walking the other contacts.
	 */
	public void updateUnreadForContact(RadioPrivateContact contact) {
		if (contact == null) {
			return;
		}

		int oldUnread = contact.getUnread();

		int cnt = 0;
		for (RadioPrivateMessage message : contact.getMessages()) {
			if (!message.isRead()) {
				cnt++;
			}
		}

		if (cnt != oldUnread) {
			contact.setUnread(cnt);
			nbPrivateUnread += (cnt - oldUnread);
		}
	}

	/**
	 * Linear lookup by uuid; null when no contacts are loaded or none match.
	 */
	public RadioPrivateContact contactWithUUID(String uuid) {
		if (uuid == null || privateContacts == null) {
			return null;
		}

		for (RadioPrivateContact contact : privateContacts) {
			if (uuid.equals(contact.getUuid())) {
				return contact;
			}
		}

		return null;
	}
	
	/**
	 * Local unread plus the messages the server has beyond its read marker: with 2 local unread,
	 * last 50 and read 47, the result is 5.
	 */
	public int numberOfUnreadPrivateMessages() {
		int unread = nbPrivateUnread;

		// Complément de calcul depuis le serveur
		unread += (lastMessageOnServer - lastReadOnServer);
		
		return unread;
	}
	
	public ArrayList<RadioPrivateContact> getPrivateContacts() {
		return privateContacts;
	}

	/**
	 * Files a message under its contact and moves that contact to the front; a contact not yet
	 * listed is inserted as given. Unlike the JSON merge, no duplicate-id check is made and unread
	 * counts are not recomputed.
	 */
	public void addMessageToContact(RadioPrivateMessage message, RadioPrivateContact contact) {
		if (message == null || contact == null) {
			return;
		}

		String contactUuid = contact.getUuid();
		int idx_contact = -1;

		if (privateContacts != null) {
			for (int k = 0; k < privateContacts.size(); k++) {
				RadioPrivateContact curContact = privateContacts.get(k);
				if (curContact.getUuid().equals(contactUuid)) {
					idx_contact = k;
					break;
				}
			}
		}
		else {
			privateContacts = new ArrayList<RadioPrivateContact>();
		}

		if (idx_contact == -1) {
			// Placer en tête de liste
			privateContacts.add(0, contact);
			contact.getMessages().add(message);
		}
		else {
			// Contact existant
			RadioPrivateContact curContact = privateContacts.get(idx_contact);
			
			// Mémoriser
			curContact.getMessages().add(message);
			
			// Mettre en tête s'il était pas déjà en tête
			if (idx_contact > 0) {
				privateContacts.remove(idx_contact);
				privateContacts.add(0, curContact);
			}
		}
	}
	
	/**
	 * Sends a private text along with the recipient's name, color and avatar; requires a signed-in
	 * user and non-empty text, otherwise returns without calling the listener.
	 */
	public void apiPrivateSendText(String dest_uuid, String dest_name, String dest_color, String dest_avatar, String text, final ApiOnCompletionListener listener) {
		if (this.user == null || text == null || text.length() == 0) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app", appContext.getPackageName()));
		params.add(new Pair<String, String>("vers", getAppVersion()));
		params.add(new Pair<String, String>("os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getUserOrDeviceUUID()));
		params.add(new Pair<String, String>("valid", "1"));
		params.add(new Pair<String, String>("name", user.getName()));
		params.add(new Pair<String, String>("avatar", user.getAvatar()));
		params.add(new Pair<String, String>("color", user.getColor()));
		params.add(new Pair<String, String>("user", dest_uuid));
		params.add(new Pair<String, String>("uname", dest_name));
		params.add(new Pair<String, String>("ucolor", dest_color));
		params.add(new Pair<String, String>("uavatar", dest_avatar));
		params.add(new Pair<String, String>("text", text));
		params.add(new Pair<String, String>("lang", appContext.getString(R.string.current_language)));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(chatServer + G.API_PRIVATE_WRITE);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiPrivateSendText");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			ApiSendResult resultObject = null;
			
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					// json valid
	    					String statut = jObj.optString("status");
	    					statusOK = statut.equals("OK");
	    					
	    					resultObject = new ApiSendResult();
	    					resultObject.messageId = jObj.optInt("id");
	    					resultObject.time = jObj.optLong("time");
	    					resultObject.errorCode = jObj.optInt("code");
	    					resultObject.errorDesc = jObj.optString("desc");
		    			}
	    			} catch (JSONException e) {

	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		if (listener != null) {
	    			listener.onCompletion(statusOK, resultObject);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/**
	 * Uploads the bitmap as JPEG in a hand-built multipart POST on an AsyncTask instead of
	 * RemoteExecutor; the task counter rises in onPreExecute and falls in onPostExecute, both on
	 * the main thread.
	 */
	public void apiPrivateSendImage(final Bitmap bitmap, final String dest_uuid, final String dest_name, final String dest_color, final String dest_avatar, final ApiOnCompletionListener listener) {
		if (this.user == null || bitmap == null) return;

    	(new AsyncTask<Void, Void, String>() {
    		boolean statusOK = false;
    		ApiSendResult resultObject = null;

    		@Override
    		protected void onPreExecute() {
    			Model.getInstance().onCreateTask();
    		}

    		@Override
    		protected String doInBackground(Void... params) {
    			String twoHyphens = "--";
    			// The boundary includes the current time so it is unlikely to occur in the body;
    			// each part opens with "--" plus the boundary, and the body ends with "--", the
    			// boundary and "--".
    			String boundary = "===*=" + System.currentTimeMillis() + "===*=";
    			String lineEnd = "\r\n";
    			String result = null;

    			HttpURLConnection urlConnection = null;
    			try {
    				// Turns off HTTP keep-alive process-wide and, with Connection: close, makes
    				// each upload use a fresh connection.
    				System.setProperty("http.keepAlive", "false");
    				URL url = new URL(chatServer + G.API_PRIVATE_SEND_IMG);
    				urlConnection = (HttpURLConnection) url.openConnection();
    				urlConnection.setConnectTimeout(G.CONNECT_TIMEOUT);
    				urlConnection.setReadTimeout(G.READ_TIMEOUT);
    				urlConnection.setRequestProperty("Connection", "close");

    				urlConnection.setDoInput(true);
    				urlConnection.setDoOutput(true);
    				urlConnection.setUseCaches(false);
    				urlConnection.setRequestMethod("POST");
    				urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

    				DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());

    				// Form fields then image
    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"app\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				// DataOutputStream.writeBytes keeps only the low byte of each char, so it is
    				// correct only for ASCII values; free-text fields such as names go through
    				// getBytes("UTF-8") instead.
    				outputStream.writeBytes(appContext.getPackageName());
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"os\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				outputStream.writeBytes(G.SYS_OS);
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"vers\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				outputStream.writeBytes(getAppVersion());
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"uuid\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				outputStream.writeBytes(getUserOrDeviceUUID());
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"valid\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				outputStream.writeBytes("1");
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"name\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				// Names can hold non-ASCII characters, hence the explicit UTF-8 bytes.
    				outputStream.write(user.getName().getBytes("UTF-8"));
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"color\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				outputStream.writeBytes(user.getColor());
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"avatar\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				outputStream.writeBytes(user.getAvatar());
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"user\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				outputStream.writeBytes(dest_uuid);
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"uname\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				outputStream.write(dest_name.getBytes("UTF-8"));
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"ucolor\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				outputStream.writeBytes(dest_color);
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"uavatar\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				outputStream.writeBytes(dest_avatar);
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"width\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				// Pixel size of the bitmap, which the JPEG below encodes unchanged.
    				int width = bitmap.getWidth();
    				outputStream.writeBytes("" + width);
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"height\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				int height = bitmap.getHeight();
    				outputStream.writeBytes("" + height);
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"lang\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				outputStream.writeBytes(appContext.getString(R.string.current_language));
    				outputStream.writeBytes(lineEnd);

    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"" + lineEnd);
    				outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				ByteArrayOutputStream bos = new ByteArrayOutputStream();
    				// Compressed at JPEG quality 80 into memory first, then copied into the
    				// request body.
    				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
    				bos.writeTo(outputStream);
    				outputStream.writeBytes(lineEnd);

    				// End
    				outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
    				// Closing the stream ends the request body before the response code is read.
    				outputStream.close();

    				// Get response
    				int serverResponseCode = urlConnection.getResponseCode();
    				urlConnection.getResponseMessage();

    				// Only a 200 response body is read; any other code leaves result null and the
    				// listener reports failure.
    				if (serverResponseCode == HttpURLConnection.HTTP_OK) {
    					BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
    					InputStreamReader inputStreamReader = new InputStreamReader(bis, "UTF-8");
    					char[] buffer = new char[8*1024];
    					StringBuffer builder = new StringBuffer();
    					long size = 0;
    					int readSize = 0;
    					while ( (readSize = inputStreamReader.read(buffer)) > 0 ) {
    						size += readSize;
    						// The 1 MB limit counts chars, not bytes (1,048,576); a longer reply
    						// aborts and returns null.
    						if (size > 1024*1024) {
    							// Too large (1MB)
    							inputStreamReader.close();
    							urlConnection.disconnect();
    							return null;
    						}
    						builder.append(buffer, 0, readSize);
    					}
    					result = builder.toString();
    					inputStreamReader.close();
    				}

    			} catch (Exception ex) { }
    			finally {
    				// Disconnects on every path, including after the size-limit return above.
    				urlConnection.disconnect();
    			}

    			// The reply is parsed here on the background thread; statusOK and resultObject are
    			// then read in onPostExecute.
    			if (result != null) {
						try {
		    				JSONObject jObj = new JSONObject(result);
		    				if (!jObj.isNull("status")) {
		    					// json valid
		    					String statut = jObj.optString("status");
		    					statusOK = statut.equals("OK");

		    					resultObject = new ApiSendResult();
		    					resultObject.errorCode = jObj.optInt("code");
		    					resultObject.errorDesc = jObj.optString("desc");
		    					resultObject.messageId = jObj.optInt("id");
		    					resultObject.time = jObj.optLong("time");
		    					// The reply's text key is kept as fileName, the stored file's
		    					// name.
		    					resultObject.fileName = jObj.optString("text");
		    				}
						} catch (JSONException e) {

						}
					}

    			return result;
    		}

    		@Override
    		protected void onPostExecute(String result) {
    			if (listener != null) {
    				// The listener runs on the main thread, before the task counter is lowered.
    				listener.onCompletion(statusOK, resultObject);
    			}

    			Model.getInstance().onDestroyTask();
    		}

    	}).execute();
	}

	/**
	 * Same multipart upload as apiPrivateSendImage, with a duration field and the file streamed as
	 * audio/mp4 in 4 KB blocks.
	 */
	public void apiPrivateSendAudio(final File file, final long durationSec, final String dest_uuid, final String dest_name, final String dest_color, final String dest_avatar, final ApiOnCompletionListener listener) {
		if (this.user == null || file == null) return;

    	(new AsyncTask<Void, Void, String>() {
    		boolean statusOK = false;
    		ApiSendResult resultObject = null;

    		@Override
    		protected void onPreExecute() {
    			Model.getInstance().onCreateTask();
    		}

    		@Override
    		protected String doInBackground(Void... params) {
    			String twoHyphens = "--";
    			String boundary = "===*=" + System.currentTimeMillis() + "===*=";
    			String lineEnd = "\r\n";
    			String result = null;

    			HttpURLConnection urlConnection = null;
    			try {
    				System.setProperty("http.keepAlive", "false");
    				URL url = new URL(chatServer + G.API_PRIVATE_SEND_SND);
    				urlConnection = (HttpURLConnection) url.openConnection();
    				urlConnection.setConnectTimeout(G.CONNECT_TIMEOUT);
    				urlConnection.setReadTimeout(G.READ_TIMEOUT);
    				urlConnection.setRequestProperty("Connection", "close");

    				urlConnection.setDoInput(true);
    				urlConnection.setDoOutput(true);
    				urlConnection.setUseCaches(false);
    				urlConnection.setRequestMethod("POST");
    				urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

    				DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());

    				// Form fields then sound file
    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"app\"" + lineEnd);
					outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes(appContext.getPackageName());
					outputStream.writeBytes(lineEnd);

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"os\"" + lineEnd);
					outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes(G.SYS_OS);
					outputStream.writeBytes(lineEnd);

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"vers\"" + lineEnd);
					outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes(getAppVersion());
					outputStream.writeBytes(lineEnd);

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"uuid\"" + lineEnd);
					outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes(getUserOrDeviceUUID());
					outputStream.writeBytes(lineEnd);

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"valid\"" + lineEnd);
					outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes("1");
					outputStream.writeBytes(lineEnd);

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"name\"" + lineEnd);
					outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
					outputStream.writeBytes(lineEnd);
					outputStream.write(user.getName().getBytes("UTF-8"));
					outputStream.writeBytes(lineEnd);

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"color\"" + lineEnd);
					outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes(user.getColor());
					outputStream.writeBytes(lineEnd);

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"avatar\"" + lineEnd);
					outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes(user.getAvatar());
					outputStream.writeBytes(lineEnd);

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"user\"" + lineEnd);
					outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes(dest_uuid);
					outputStream.writeBytes(lineEnd);

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"uname\"" + lineEnd);
					outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
					outputStream.writeBytes(lineEnd);
					outputStream.write(dest_name.getBytes("UTF-8"));
					outputStream.writeBytes(lineEnd);

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"ucolor\"" + lineEnd);
					outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes(dest_color);
					outputStream.writeBytes(lineEnd);

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"uavatar\"" + lineEnd);
					outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes(dest_avatar);
					outputStream.writeBytes(lineEnd);

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"duration\"" + lineEnd);
					outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes("" + durationSec);
					outputStream.writeBytes(lineEnd);

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"lang\"" + lineEnd);
					outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes(appContext.getString(R.string.current_language));
					outputStream.writeBytes(lineEnd);

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"audio.m4a\"" + lineEnd);
					outputStream.writeBytes("Content-Type: audio/mp4" + lineEnd);
					outputStream.writeBytes(lineEnd);

					// A read error while copying is swallowed, so a partly copied file still gets
					// the closing boundary and is submitted.
					try (FileInputStream stream = new FileInputStream(file)) {
						byte buffer[] = new byte[4*1024];
						int readSize = 0;
						while ((readSize = stream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, readSize);
						}
					} catch (IOException ex) { }
					outputStream.writeBytes(lineEnd);

					// End
					outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
					outputStream.close();

    				// Get response
    				int serverResponseCode = urlConnection.getResponseCode();
    				urlConnection.getResponseMessage();

    				if (serverResponseCode == HttpURLConnection.HTTP_OK) {
    					BufferedInputStream bs = new BufferedInputStream(urlConnection.getInputStream());
    					InputStreamReader inputStreamReader = new InputStreamReader(bs, "UTF-8");
    					char[] buffer = new char[8*1024];
    					StringBuffer builder = new StringBuffer();
    					long size = 0;
    					int readSize = 0;
    					while ( (readSize = inputStreamReader.read(buffer)) > 0 ) {
    						size += readSize;
    						if (size > 1024*1024) {
    							// Too large (1MB)
    							inputStreamReader.close();
    							urlConnection.disconnect();
    							return null;
    						}
    						builder.append(buffer, 0, readSize);
    					}
    					result = builder.toString();
    					inputStreamReader.close();
    				}

    			} catch (Exception ex) { }
    			finally {
    				urlConnection.disconnect();
    			}

    			if (result != null) {
    				try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					// json valid
	    					String statut = jObj.optString("status");
	    					statusOK = statut.equals("OK");

	    					resultObject = new ApiSendResult();
	    					resultObject.errorCode = jObj.optInt("code");
	    					resultObject.errorDesc = jObj.optString("desc");
	    					resultObject.messageId = jObj.optInt("id");
	    					resultObject.time = jObj.optLong("time");
	    					resultObject.fileName = jObj.optString("text");
	    				}
    				} catch (JSONException e) {

    				}
    			}

    			return result;
    		}

    		@Override
    		protected void onPostExecute(String result) {
    			if (listener != null) {
    				listener.onCompletion(statusOK, resultObject);
    			}

    			Model.getInstance().onDestroyTask();
    		}

    	}).execute();
	}
	
	/**
	 * On failure the listener gets the server code as an Integer, 0 when the reply gave none.
	 */
	public void apiPrivateBlock(String userUuid, final ApiOnCompletionListener listener) {
		if (userUuid == null) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app", appContext.getPackageName()));
		params.add(new Pair<String, String>("vers", getAppVersion()));
		params.add(new Pair<String, String>("os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getUserOrDeviceUUID()));
		params.add(new Pair<String, String>("user", userUuid));
		params.add(new Pair<String, String>("lang", appContext.getString(R.string.current_language)));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(chatServer + G.API_PRIVATE_BLOCK);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiPrivateBlock");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean jsonOK = false;
	    	int errorCode = 0;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					// json valid
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						jsonOK = true;
	    					}
	    					else if (!jObj.isNull("code")) {
		    					errorCode = jObj.getInt("code");
		    				}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		if (success && jsonOK) {
	    			if (listener != null) {
	    				listener.onCompletion(true, null);
	    			}
	    		}
	    		else {
	    			if (listener != null) {
	    				listener.onCompletion(false, errorCode);
	    			}
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/**
	 * Mirror of apiPrivateBlock for the unblock endpoint, with the same parameters and result
	 * handling.
	 */
	public void apiPrivateUnblock(String userUuid, final ApiOnCompletionListener listener) {
		if (userUuid == null) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app", appContext.getPackageName()));
		params.add(new Pair<String, String>("vers", getAppVersion()));
		params.add(new Pair<String, String>("os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getUserOrDeviceUUID()));
		params.add(new Pair<String, String>("user", userUuid));
		params.add(new Pair<String, String>("lang", appContext.getString(R.string.current_language)));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(chatServer + G.API_PRIVATE_UNBLOCK);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiPrivateUnblock");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean jsonOK = false;
	    	int errorCode = 0;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					// json valid
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						jsonOK = true;
	    					}
	    					else if (!jObj.isNull("code")) {
		    					errorCode = jObj.getInt("code");
		    				}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		if (success && jsonOK) {
	    			if (listener != null) {
	    				listener.onCompletion(true, null);
	    			}
	    		}
	    		else {
	    			if (listener != null) {
	    				listener.onCompletion(false, errorCode);
	    			}
	    		}
	    	}
	    });
		executor.execute();
	}

	/**
	 * Polls the highest message id and read marker; any change updates both fields and broadcasts
	 * BROADCAST_PRIVATE_LAST_UPDATED. Without a signed-in user it returns without calling the
	 * listener.
	 */
	public void apiPrivateLast(final ApiOnCompletionListener listener) {
		if (this.user == null) return;

		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app", appContext.getPackageName()));
		params.add(new Pair<String, String>("vers", getAppVersion()));
		params.add(new Pair<String, String>("os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getUserOrDeviceUUID()));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(chatServer + G.API_PRIVATE_LAST);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiPrivateLast");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean jsonOK = false;
			int errorCode = 0;

			public void onAsyncCompletion(boolean success, String result) {
				if (success && result != null) {
					try {
						JSONObject jObj = new JSONObject(result);
						if (!jObj.isNull("status")) {
							// json valid
							String statut = jObj.getString("status");
							if (statut.equals("OK")) {
								jsonOK = true;

								int last = jObj.optInt("last", 0);
								int read = jObj.optInt("read", 0);

								// Broadcasting only on change keeps repeated polls with the same
								// values from triggering refreshes.
								if (last != lastMessageOnServer || read != lastReadOnServer) {
									lastMessageOnServer = last;
									lastReadOnServer = read;
									Intent intent = new Intent();
									intent.setAction(G.BROADCAST_PRIVATE_LAST_UPDATED);
									intent.setPackage(appContext.getPackageName());
									appContext.sendBroadcast(intent);
								}
							}
							else if (!jObj.isNull("code")) {
								errorCode = jObj.getInt("code");
							}
						}
					} catch (JSONException e) {
					}
				}
			}

			public void onCompletion(boolean success, String result) {
				if (success && jsonOK) {
					if (listener != null) {
						listener.onCompletion(true, null);
					}
				}
				else {
					if (listener != null) {
						listener.onCompletion(false, errorCode);
					}
				}
			}
		});
		executor.execute();
	}

	/*
	 * DATES JSON
	 */
	private SimpleDateFormat inputDateFormatter;
	private SimpleDateFormat hourFormatter;
	
	/**
	 * Parses a server date string and formats it relative to today; unparsable, empty or epoch
	 * input gives "".
	 */
	public String formatDate(String str) {
		long timeInMS = millisFromDateString(str);
		if (timeInMS > 0) {
			return getFormattedDate(timeInMS);
		}
		else {
			return "";
		}
	}
	
	/**
	 * Server dates are read as yyyy-MM-dd HH:mm:ss in GMT with the US locale, so the device locale
	 * cannot change parsing; the formatter is reused until stop() clears it.
	 */
	private SimpleDateFormat getInputDateFormatter() {
		if (inputDateFormatter == null) {
			inputDateFormatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US);
			TimeZone timeZone = java.util.TimeZone.getTimeZone("GMT");
			inputDateFormatter.setTimeZone(timeZone);
		}
		return inputDateFormatter;
	}
	
	/**
	 * Returns 0 for null, empty or unparsable input, which formatDate treats as no date.
	 */
	public long millisFromDateString(String str) {
		if (str != null && str.length() > 0) {
			long timeInMS = 0;
			try {
				SimpleDateFormat df = getInputDateFormatter();
				Date date = df.parse(str);
				timeInMS = date.getTime();
			}
			catch (Exception ex) { 
				timeInMS = 0;
			}
			
			return timeInMS;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Compares day, month and year in the device zone: the same day as now gives the today label
	 * plus hour, the day of now minus 24 hours gives the yesterday label plus hour, anything else
	 * the full date format.
	 */
	public String getFormattedDate(long timeInMS) {
		Date date = new Date(timeInMS);
		
		Calendar now = Calendar.getInstance();
		int day_today = now.get(Calendar.DAY_OF_MONTH);
		int month_today = now.get(Calendar.MONTH);
		int year_today = now.get(Calendar.YEAR);
		
		now.setTimeInMillis(now.getTimeInMillis() - 86400000);
		int day_yesterday = now.get(Calendar.DAY_OF_MONTH);
		int month_yesterday = now.get(Calendar.MONTH);
		int year_yesterday = now.get(Calendar.YEAR);
		
		// The same Calendar is reused for the given time.
		now.setTimeInMillis(timeInMS);
		int day = now.get(Calendar.DAY_OF_MONTH);
		int month = now.get(Calendar.MONTH);
		int year = now.get(Calendar.YEAR);
		
		if (day == day_today && month == month_today && year == year_today) {
			SimpleDateFormat sdf = new SimpleDateFormat(appContext.getString(R.string.date_format_hour), Locale.getDefault());
			return appContext.getString(R.string.date_today) + " " + sdf.format(date);
		}
		else if (day == day_yesterday && month == month_yesterday && year == year_yesterday) {
			SimpleDateFormat sdf = new SimpleDateFormat(appContext.getString(R.string.date_format_hour), Locale.getDefault());
			return appContext.getString(R.string.date_yesterday) + " " + sdf.format(date);
		}
		else {
			SimpleDateFormat sdf = new SimpleDateFormat(appContext.getString(R.string.date_format_full), Locale.getDefault());
			return sdf.format(date);
		}
	}
	
	/**
	 * 24-hour HH:mm in the default locale; the formatter is cached until stop() clears it.
	 */
	public String getFormattedHour(long nDate) {
		Date date = new Date(nDate);
		if (hourFormatter == null) {
			hourFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
		}
		return hourFormatter.format(date);
	}

	/**
	 * Maps avatar numbers 0-12 and 997-999 to drawables. Empty or non-numeric strings fall back to
	 * avatar_0, while a number outside those values returns 0, which is no resource.
	 */
	public int getResourceIdOfAvatar(String avatar) {
		if (avatar != null && avatar.length() > 0) {
			try {
				int avatarNumber = Integer.parseInt(avatar);
				switch (avatarNumber) {
				 	case 0 : return R.drawable.avatar_0;
				 	case 1 : return R.drawable.avatar_1;
				 	case 2 : return R.drawable.avatar_2;
				 	case 3 : return R.drawable.avatar_3;
				 	case 4 : return R.drawable.avatar_4;
				 	case 5 : return R.drawable.avatar_5;
				 	case 6 : return R.drawable.avatar_6;
				 	case 7 : return R.drawable.avatar_7;
				 	case 8 : return R.drawable.avatar_8;
				 	case 9 : return R.drawable.avatar_9;
				 	case 10 : return R.drawable.avatar_10;
				 	case 11 : return R.drawable.avatar_11;
				 	case 12 : return R.drawable.avatar_12;
				 	case 999 : return R.drawable.avatar_999;
				 	case 998 : return R.drawable.avatar_998;
				 	case 997 : return R.drawable.avatar_997;
				}
				return 0;
			}
			catch (Exception ex) {
				return R.drawable.avatar_0;
			}
		}
		else {
			return R.drawable.avatar_0;
		}
	}

	/**
	 * Accepts only six hex digits without "#": "FF0000" gives opaque red, while anything else,
	 * including "#FF0000", gives opaque gray 0xFF999999.
	 */
	public int getColorFromColorString(String str) {
		if (str != null && str.length() == 6) {
			try {
				return Color.parseColor("#" + str);
			}
			catch (Exception ex) { }
		}
		return 0xFF999999;
	}
	
	/*
	 * GET IMAGES AND FILES
	 */
	public String getAvatarsPath() {
		return imgServer + "img/avatars/";
	}
	
	public String getPrivateFilesPath() {
		return privateServer + "private/";
	}

	/*
	 * PUSH
	 */
	private void registerPush() {
		// Appeler le service Google
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);
		// Play services available: fetch the token. Otherwise a user-resolvable error shows a
		// dialog at most once every 3 days (259,200,000 ms), and only when a started activity
		// exists.
		if (resultCode == ConnectionResult.SUCCESS) {
			UpdateTokenPush();
		}
		else {
			if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {

				// Mémorisation du délai d'alerte
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
				long last_alert = prefs.getLong("lastGcmAlert", 0);
				long now = new Date().getTime();
				if (last_alert == 0 || Math.abs(now - last_alert) >= 1000 * 60 * 60 * 24 * 3) {
					// Alert
					if (lastActivity != null) {
						// The cast requires every tracked activity to be a ParentActivity.
						ParentActivity activity = (ParentActivity)lastActivity.get();
						if (activity != null) {
							activity.dialogAlertGcmError(resultCode);

							// The alert time is saved only when the dialog was actually requested,
							// so with no activity the next start tries again.
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong("lastGcmAlert", now);
							editor.apply();
						}
					}
				}
			}
		}
	}

	/**
	 * Asks Firebase Messaging for the current token and forwards any non-empty one to the server;
	 * exceptions thrown while asking are swallowed and a failed task is ignored.
	 */
	private void UpdateTokenPush() {
		try {
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

				@Override
				public void onComplete(Task<String> task) {
					if (task.isSuccessful()) {
						String newToken = task.getResult();
						if (newToken != null && !newToken.equals("")) {
							apiUpdateToken(newToken);
						}
					}
				}
			});
		}
		catch (Exception ex) { }
	}

	/*
	 * TOOLS
	 */
	public String getAppName() {
		return appContext.getString(R.string.app_name);
	}
	
	/**
	 * Shows a dialog on the last started activity, using the app name when the title is empty;
	 * does nothing without text or without a live activity. runOnUiThread lets this be called from
	 * any thread.
	 */
	public void dialogAlertPush(String _title, String _text) {
		final String text_final = _text;
		if (_text == null || _text.length() <= 0) return;
		
		if (lastActivity != null) {
			ParentActivity activity = (ParentActivity)lastActivity.get();
			if (activity != null && !activity.isFinishing() && !activity.isDestroyedCompat()) {
				final String titleFinal = (_title == null || _title.length() == 0) ? getAppName() : _title;
				final ParentActivity activity_final = activity;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity_final.dialogAlert(titleFinal, text_final);
					}
				});
			}
		}
	}
	
	public void saveSegmentValue(int n) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(G.PREF_SEGMENT_FAV, n);
		editor.apply();
	}
	
	/**
	 * Stored values are clamped to the two valid segments: 5 reads as 1, -2 reads as 0.
	 */
	public int getSavedSegmentValue() {
		// 0 : liste de pays
		// 1 : favoris
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		int n = prefs.getInt(G.PREF_SEGMENT_FAV, 0);
		if (n < 0) n = 0;
		else if (n > 1) n = 1;
		return n;
	}
	
	public void saveSelectedCountry(RadioCountry country) {
		if (country == null) return;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(G.PREF_RADIO_COUNTRY, country.getCode());
		editor.apply();
	}
	
	/**
	 * Returns null when nothing is saved, when config is null, or when the saved code is no longer
	 * in config.
	 */
	public RadioCountry getSavedCountry() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		
		String saved = prefs.getString(G.PREF_RADIO_COUNTRY, "");
		
		RadioCountry country = null;
		if (config != null) {
			country = config.getCountryWithCode(saved);
		}
		return country;
	}

	/**
	 * Looks for launchable sibling apps whose package ends in one of these country codes; if
	 * exactly one is installed and its country exists in config, that country is saved as the
	 * selection. Two or more matches leave the selection unset.
	 */
	private void preselectCountryFromPreviousApps() {
		String codeApps[] = {"ma", "dz", "tn", "eg", "lb", "jo", "fr"};
		if (config == null) return;

		RadioCountry preselect = null;
		int found = 0;
		for (int i = 0; i < codeApps.length; i++) {
			String packageName = "com.torlano.radio." + codeApps[i];
			Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
			if (launchIntent != null) {
				RadioCountry country = config.getCountryWithCode(codeApps[i]);
				if (country != null) {
					found++;
					preselect = country;
				}
			}
		}

		if (found == 1 && preselect != null) {
			saveSelectedCountry(preselect);
		}
	}
	
	public void playMessageSound() {
		// Builds an android.resource URI for the bundled raw sound; getRingtone can return null,
		// in which case nothing plays.
		Uri soundUri = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.mess);
		if (soundUri == null) return;
		Ringtone ringtone = RingtoneManager.getRingtone(appContext, soundUri);
		if (ringtone == null) return;
		
		// On Lollipop and later the sound is tagged as a notification sonification; older versions
		// use the notification stream type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        } else {
            ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
        }
		
		ringtone.play();
	}
	
	/**
	 * Same as playMessageSound with the sent sound.
	 */
	public void playSentSound() {
		Uri soundUri = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.sent);
		if (soundUri == null) return;
		Ringtone ringtone = RingtoneManager.getRingtone(appContext, soundUri);
		if (ringtone == null) return;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        } else {
            ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
        }
		
		ringtone.play();
		
	}
	
	/**
	 * Scales proportionally to fit inside maxWidth x maxHeight: 2000x1000 into 800x800 uses ratio
	 * min(0.4, 0.8) = 0.4 and gives 800x400. Running out of memory returns null.
	 */
	public Bitmap resizeBitmap(Bitmap src, int maxWidth, int maxHeight) {
		if (src == null) return null;
		
		int width = src.getWidth();
		int height = src.getHeight();
		// The test is strict: an 800x600 bitmap with a maximum of 800x800 is still rescaled with
		// ratio 1.0, producing a new bitmap of the same size.
		if (width < maxWidth && height < maxHeight) return src;
		
		System.gc();
		
		float widthRatio = (float)maxWidth / (float)width;
		float heightRatio = (float)maxHeight / (float)height;
		
		Bitmap resized = null;
		try {
			float ratio = Math.min(widthRatio, heightRatio);
			resized = Bitmap.createScaledBitmap(src, (int)((float)width * ratio), (int)((float)height * ratio), true);
		}
		catch (OutOfMemoryError ex) {
    		System.gc();
    		return null;
    	}

		return resized;
	}
	
	/**
	 * Returns a new bitmap rotated by the given degrees with filtering, or null when src is null
	 * or memory runs out.
	 */
	public static Bitmap rotateBitmap(Bitmap src, float degrees) {
		if (src == null) return null;
		
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		
		System.gc();
		
		Bitmap rotated = null;
		try {
			rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		}
		catch (OutOfMemoryError ex) {
    		System.gc();
    		return null;
    	}

		return rotated;
		
	}
	
	/**
	 * Decodes the file and applies its EXIF rotation; a file without EXIF data or with unreadable
	 * metadata comes back unrotated. Null on decode failure or out of memory.
	 */
	public Bitmap loadBitmapfromFile(String filePath) {
		if (filePath == null) return null;
		
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(filePath);

			int orientation = ExifInterface.ORIENTATION_NORMAL;

			try {
				ExifInterface exif = new ExifInterface(filePath);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			} catch (IOException e) { }

			// Only the three pure rotations are handled; mirrored orientations fall through
			// unchanged.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_180 :
				bitmap = rotateBitmap(bitmap, 180);
				break;
				case ExifInterface.ORIENTATION_ROTATE_90 :
				bitmap = rotateBitmap(bitmap, 90);
				break;
				case ExifInterface.ORIENTATION_ROTATE_270 :
				bitmap = rotateBitmap(bitmap, 270);
				break;
				default:
				break;
			}

		}
		catch (OutOfMemoryError ex) {
    		System.gc();
    		return null;
    	}
		
		return bitmap;
	}

	/**
	 * Applies the same EXIF rotation to an already decoded bitmap; returns src untouched when the
	 * path is null or holds no rotation tag.
	 */
	public Bitmap rotateBitmapIfNeeded(Bitmap src, String filePath) {
		if (filePath == null)
			return src;

		int orientation = ExifInterface.ORIENTATION_NORMAL;

		try {
			ExifInterface exif = new ExifInterface(filePath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e) { }

		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180 :
				src = rotateBitmap(src, 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90 :
				src = rotateBitmap(src, 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270 :
				src = rotateBitmap(src, 270);
				break;
			default:
				break;
		}
		return src;
	}
	
	public Bitmap bitmapOfChannel(RadioChannel ch) {
		if (ch == null) return null;
		
		Bitmap bitmap = null;
		
		if (ch.getImage() != null && ch.getImage().length() != 0) {
			
			String file = ch.getImage() + ".png";
			String file2x = ch.getImage() + "@2x.png";
			
			try {
				InputStream istr = appContext.getAssets().open(getAssetPathOfRadioImagesForCountry(ch.getCountry()) + file);
				bitmap = BitmapFactory.decodeStream(istr);
				istr.close();
			}
			catch (Throwable ex) { }
			
			if (bitmap == null) {
				try {
					// Uses the file that FileCache maps to the remote URL; a missing file throws
					// and falls through to the next source.
					File f = new FileCache(appContext).getFile(Model.getInstance().getRemotePathOfRadioImagesForCountry(ch.getCountry()) + file);
					InputStream istr = new BufferedInputStream(new FileInputStream(f));
					bitmap = BitmapFactory.decodeStream(istr);
					istr.close();
				}
				catch (Throwable ex) { }
			}
			
			if (bitmap == null) {
				try {
					File f = new FileCache(appContext).getFile(Model.getInstance().getRemotePathOfRadioImagesForCountry(ch.getCountry()) + file2x);
					InputStream istr = new BufferedInputStream(new FileInputStream(f));
					bitmap = BitmapFactory.decodeStream(istr);
					istr.close();
				}
				catch (Throwable ex) { }
			}
		}

		return bitmap;
	}
	
	/*
	 * CACHE
	 */
	private void checkLastCacheClear() {
		// The first check only records the time; later, once more than G.IMAGE_CACHE_VALIDITY days
		// have passed, the file cache is cleared in the background and the time reset.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		long lastCache = prefs.getLong(PREF_LAST_CACHE_CLEAR, 0);
		if (lastCache == 0 || Math.abs(System.currentTimeMillis() - lastCache) > 1000*60*60*24*G.IMAGE_CACHE_VALIDITY) {
			if (lastCache != 0) {
				(new ClearCacheTask(appContext)).execute();
			}
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(PREF_LAST_CACHE_CLEAR, System.currentTimeMillis());
			editor.apply();
		}
	}
	
	/**
	 * Clears the FileCache off the main thread; errors are ignored.
	 */
	private class ClearCacheTask extends AsyncTask<Void, Void, Void> {
		private final Context context;

		ClearCacheTask(Context context) {
			// Keeps only the application context, so the task holds no Activity.
			this.context = context.getApplicationContext();
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				new FileCache(context).clear();
			}
			catch (Exception ex) { }

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}
	
	/*
	 * CHAT : SIGNUP, CONNECT
	 */
	public interface OKErrorOnCompletionListener {
		/**
		 * success is the transport result, statusOK the server verdict, and errorCode and
		 * errorDesc come from an ERR reply.
		 */
		void onCompletion(boolean success, boolean statusOK, int errorCode, String errorDesc);
	}
	
	/**
	 * Registers the email; an OK reply with a token creates a local user in action state 'S'
	 * holding the email and token, which apiValidateEmail and apiResendCode later use.
	 */
	public void apiSignup(final String email, final OKErrorOnCompletionListener listener) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("lang", appContext.getString(R.string.current_language)));
		params.add(new Pair<String, String>("email", email));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(apiServer + G.API_SIGNUP + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiSignup");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean statusOK = false;
	    	int errorCode = 0;
	    	String errorDesc = null;
	    	String token = null;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						// A null default keeps a missing token as null, so an OK reply
	    						// without a token still counts as failure.
	    						token = jObj.optString("token", null);
	    						if (token != null) {
	    							statusOK = true;
	    						}
	    					}
	    					else if (jObj.getString("status").equals("ERR")) {
	    						// Only an explicit ERR status fills errorCode and errorDesc; any
	    						// other status leaves them 0 and null.
	    						errorCode = jObj.optInt("code", 0);
	    						errorDesc = jObj.optString("desc", null);
	    					}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		// The user is replaced and broadcast before the listener runs, so the listener
	    		// already sees the new user.
	    		if (statusOK) {
	    			RadioUser newUser = new RadioUser();
					newUser.setAction('S');
					newUser.setEmail(email);
					newUser.setToken(token);
					changeUser(newUser);
	    		}
	    		
	    		if (listener != null) {
	    			listener.onCompletion(success, statusOK, errorCode, errorDesc);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/**
	 * Same flow as apiSignup, sent to secureServer, with action 'L'.
	 */
	public void apiLogin(final String email, final OKErrorOnCompletionListener listener) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("lang", appContext.getString(R.string.current_language)));
		params.add(new Pair<String, String>("email", email));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(secureServer + G.API_LOGIN + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiLogin");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean statusOK = false;
	    	int errorCode = 0;
	    	String errorDesc = null;
	    	String token = null;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						token = jObj.optString("token", null);
	    						if (token != null) {
	    							statusOK = true;
	    						}
	    					}
	    					else if (jObj.getString("status").equals("ERR")) {
	    						errorCode = jObj.optInt("code", 0);
	    						errorDesc = jObj.optString("desc", null);
	    					}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		if (statusOK) {
	    			RadioUser newUser = new RadioUser();
					newUser.setAction('L');
					newUser.setEmail(email);
					newUser.setToken(token);
					changeUser(newUser);
	    		}
	    		
	    		if (listener != null) {
	    			listener.onCompletion(success, statusOK, errorCode, errorDesc);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	public void apiRelogin() {
		apiRelogin(null);
	}

	/**
	 * Refreshes the saved user's profile fields from the server. Error codes 1, 2 and 3 sign the
	 * user out locally; other errors leave the user as it is.
	 */
	public void apiRelogin(final OKErrorOnCompletionListener listener) {
		if (user == null || user.getUuid() == null) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("lang", appContext.getString(R.string.current_language)));
		params.add(new Pair<String, String>("user", user.getUuid()));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(secureServer + G.API_RELOGIN + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiRelogin");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean statusOK = false;
	    	int errorCode = 0;
	    	String errorDesc = null;
	    	RadioUser serverUser = null;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						JSONObject userObj = jObj.optJSONObject("user");
	    						if (userObj != null) {
									serverUser = RadioUser.userFromAPIObject(userObj);
									if (serverUser != null) {
										statusOK = true;
									}
								}
	    					}
	    					else if (jObj.getString("status").equals("ERR")) {
	    						errorCode = jObj.optInt("code", 0);
	    						errorDesc = jObj.optString("desc", null);
	    					}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		if (statusOK && serverUser != null) {
	    			// Only profile fields are copied; email, token and uuid stay as stored
	    			// locally.
	    			user.setName(serverUser.getName());
					user.setColor(serverUser.getColor());
					user.setAvatar(serverUser.getAvatar());
					user.setGender(serverUser.getGender());
					user.setBirthday(serverUser.getBirthday());
					user.setCountry(serverUser.getCountry());
					user.setCity(serverUser.getCity());
					user.setIntro(serverUser.getIntro());
					saveUser();

					Intent intent = new Intent();
					intent.setAction(G.BROADCAST_USER_UPDATED);
					intent.setPackage(appContext.getPackageName());
					appContext.sendBroadcast(intent);
	    		} else if (errorCode != 0) {
	    			if (errorCode == 1 || errorCode == 2 || errorCode == 3) {
						logout();
	    			}
	    		}
	    		
	    		if (listener != null) {
	    			listener.onCompletion(success, statusOK, errorCode, errorDesc);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/**
	 * A user without a server uuid is identified by the device uid; local sign-out happens only
	 * after an OK reply.
	 */
	public void apiLogout(final OKErrorOnCompletionListener listener) {
		if (user == null) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("lang", appContext.getString(R.string.current_language)));
		params.add(new Pair<String, String>("user", user.getUuid().length() > 0 ? user.getUuid() : getDeviceUid()));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(secureServer + G.API_LOGOUT + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiLogout");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean statusOK = false;
	    	int errorCode = 0;
	    	String errorDesc = null;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						statusOK = true;
	    					}
	    					else if (jObj.getString("status").equals("ERR")) {
	    						errorCode = jObj.optInt("code", 0);
	    						errorDesc = jObj.optString("desc", null);
	    					}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		if (statusOK) {
					logout();
	    		}
	    		
	    		if (listener != null) {
	    			listener.onCompletion(success, statusOK, errorCode, errorDesc);
	    		}
	    	}
	    });
		executor.execute();
	}

	/**
	 * Clears the user (deleting user.json and broadcasting) and every private-message field, then
	 * broadcasts BROADCAST_PRIVATE_LAST_UPDATED so views showing counts can refresh.
	 */
	private void logout() {
		changeUser(null);

		// Et on vide les contacts
		privateContacts = null;
		lastPrivateMessage = 0;
		timePrivateRead = 0;
		nbPrivateUnread = 0;
		lastMessageOnServer = 0;
		lastReadOnServer = 0;

		// Notifier la mise à jour des messages privés
		Intent intentLast = new Intent();
		intentLast.setAction(G.BROADCAST_PRIVATE_LAST_UPDATED);
		intentLast.setPackage(appContext.getPackageName());
		appContext.sendBroadcast(intentLast);
	}

	/**
	 * Performs only the local sign-out, with no server call.
	 */
	public void simulatedDeleteAccount() {
		logout();
	}
	
	/**
	 * Identifies the user like apiLogout and signs out locally only after an OK reply.
	 */
	public void apiDeleteAccount(final OKErrorOnCompletionListener listener) {
		if (user == null) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("lang", appContext.getString(R.string.current_language)));
		params.add(new Pair<String, String>("user", user.getUuid().length() > 0 ? user.getUuid() : getDeviceUid()));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(secureServer + G.API_DELETE_ACCOUNT + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiDeleteAccount");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean statusOK = false;
	    	int errorCode = 0;
	    	String errorDesc = null;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						statusOK = true;
	    					}
	    					else if (jObj.getString("status").equals("ERR")) {
	    						errorCode = jObj.optInt("code", 0);
	    						errorDesc = jObj.optString("desc", null);
	    					}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		if (statusOK) {
					logout();
	    		}
	    		
	    		if (listener != null) {
	    			listener.onCompletion(success, statusOK, errorCode, errorDesc);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/**
	 * Needs the pending token from signup or login. On OK the action and token are cleared and the
	 * server uuid and profile are copied in, turning the pending user into a signed-in one; then
	 * the private counters are polled.
	 */
	public void apiValidateEmail(String code, final OKErrorOnCompletionListener listener) {
		if (user == null || user.getToken() == null || user.getToken().length() == 0) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("lang", appContext.getString(R.string.current_language)));
		params.add(new Pair<String, String>("token", user.getToken()));
		params.add(new Pair<String, String>("code", code));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(apiServer + G.API_VALIDATE_EMAIL + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiValidateEmail");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean statusOK = false;
	    	int errorCode = 0;
	    	String errorDesc = null;
	    	RadioUser serverUser = null;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						JSONObject userObj = jObj.optJSONObject("user");
	    						if (userObj != null) {
									serverUser = RadioUser.userFromAPIObject(userObj);
									if (serverUser != null) {
										statusOK = true;
									}
								}
	    					}
	    					else if (jObj.getString("status").equals("ERR")) {
	    						errorCode = jObj.optInt("code", 0);
	    						errorDesc = jObj.optString("desc", null);
	    					}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		if (statusOK && serverUser != null && user != null) {
	    			user.setAction('\0');
					user.setToken(null);
					user.setUuid(serverUser.getUuid());

					user.setName(serverUser.getName());
					user.setColor(serverUser.getColor());
					user.setAvatar(serverUser.getAvatar());
					user.setGender(serverUser.getGender());
					user.setBirthday(serverUser.getBirthday());
					user.setCountry(serverUser.getCountry());
					user.setCity(serverUser.getCity());
					user.setIntro(serverUser.getIntro());
					saveUser();

					Intent intent = new Intent();
					intent.setAction(G.BROADCAST_USER_UPDATED);
					intent.setPackage(appContext.getPackageName());
					appContext.sendBroadcast(intent);

					// Rafraîchir l'état du tchat privé
					apiPrivateLast(null);
	    		}
	    		
	    		if (listener != null) {
	    			listener.onCompletion(success, statusOK, errorCode, errorDesc);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/**
	 * Requests a new code for the pending token; local state stays the same whatever the reply.
	 */
	public void apiResendCode(final OKErrorOnCompletionListener listener) {
		if (user == null || user.getToken() == null || user.getToken().length() == 0) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("lang", appContext.getString(R.string.current_language)));
		params.add(new Pair<String, String>("token", user.getToken()));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(apiServer + G.API_RESEND_CODE + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiResendCode");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean statusOK = false;
	    	int errorCode = 0;
	    	String errorDesc = null;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						statusOK = true;
	    					}
	    					else if (jObj.getString("status").equals("ERR")) {
	    						errorCode = jObj.optInt("code", 0);
	    						errorDesc = jObj.optString("desc", null);
	    					}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		
	    		if (listener != null) {
	    			listener.onCompletion(success, statusOK, errorCode, errorDesc);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/**
	 * Local fields take the profile's values only after the server accepts it, then are saved and
	 * broadcast.
	 */
	public void apiUpdateProfile(final RadioProfile profile, final OKErrorOnCompletionListener listener) {
		if (user == null || user.getUuid() == null || profile == null) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("lang", appContext.getString(R.string.current_language)));
		params.add(new Pair<String, String>("user", user.getUuid()));
		params.add(new Pair<String, String>("name", profile.getName()));
		params.add(new Pair<String, String>("color", profile.getColor()));
		params.add(new Pair<String, String>("avatar", profile.getAvatar()));
		params.add(new Pair<String, String>("gender", profile.getGender()));
		params.add(new Pair<String, String>("birthday", profile.getBirthday()));
		params.add(new Pair<String, String>("country", profile.getCountry()));
		params.add(new Pair<String, String>("city", profile.getCity()));
		params.add(new Pair<String, String>("intro", profile.getIntro()));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(apiServer + G.API_UPDATE_PROFILE + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiUpdateProfile");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean statusOK = false;
	    	int errorCode = 0;
	    	String errorDesc = null;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						statusOK = true;
	    					}
	    					else if (jObj.getString("status").equals("ERR")) {
	    						errorCode = jObj.optInt("code", 0);
	    						errorDesc = jObj.optString("desc", null);
	    					}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		if (statusOK) {
	    			user.setName(profile.getName());
					user.setColor(profile.getColor());
					user.setAvatar(profile.getAvatar());
					user.setGender(profile.getGender());
					user.setBirthday(profile.getBirthday());
					user.setCountry(profile.getCountry());
					user.setCity(profile.getCity());
					user.setIntro(profile.getIntro());
					saveUser();
					
					Intent intent = new Intent();
					intent.setAction(G.BROADCAST_USER_UPDATED);
					intent.setPackage(appContext.getPackageName());
					appContext.sendBroadcast(intent);
	    		}
	    		
	    		if (listener != null) {
	    			listener.onCompletion(success, statusOK, errorCode, errorDesc);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/**
	 * Drops the user, including one still waiting for email validation; no server call is made.
	 */
	public void cancelLogin() {
		if (user != null) {
			changeUser(null);
		}
	}
	
	
	/*
	 * FOLLOW
	 */
	public interface ProfileOnCompletionListener {
		void onCompletion(boolean success, boolean statusOK, int errorCode, String errorDesc, RadioProfile profile);
	}
	
	/**
	 * Returns null for a missing country or code; otherwise appends the country code as a query
	 * parameter.
	 */
	public String contentURL_channelsOfCountry(RadioCountry country) {
		if (country == null || country.getCode() == null) return null;
		return contentURL + "/admob/content_channels.php" + "?country=" + country.getCode();
	}

	public String contentURL_newsOfCountry(RadioCountry country, String language) {
		if (country == null || country.getCode() == null || language == null) return null;
		return contentURL + "/admob/content_news.php" + "?country=" + country.getCode() + "&language=" + language;
	}

	/**
	 * Fetches a profile; the viewer's uuid is sent when signed in, else an empty string. The
	 * listener's own profile field shadows the parameter of the same name.
	 */
	public void apiGetProfile(String profile, final ProfileOnCompletionListener listener) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("user", user != null && user.getUuid() != null ? user.getUuid() : ""));
		params.add(new Pair<String, String>("profile", profile));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(apiServer + G.API_GET_PROFILE + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiGetProfile");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean statusOK = false;
	    	int errorCode = 0;
	    	String errorDesc = null;
	    	RadioProfile profile = null;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						JSONObject pObj = jObj.optJSONObject("user");
	    						if (pObj != null) {
									profile = RadioProfile.fromJSONObject(pObj);
									if (profile != null) {
										statusOK = true;
									}
								}
	    					}
	    					else if (jObj.getString("status").equals("ERR")) {
	    						errorCode = jObj.optInt("code", 0);
	    						errorDesc = jObj.optString("desc", null);
	    					}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {
	    		if (listener != null) {
	    			listener.onCompletion(success, statusOK, errorCode, errorDesc, profile);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/**
	 * Needs a signed-in user with a uuid, returning without calling the listener otherwise;
	 * reports only the server verdict.
	 */
	public void apiFollow(String profile, final OKErrorOnCompletionListener listener) {
		if (user == null || user.getUuid() == null) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("user", user.getUuid()));
		params.add(new Pair<String, String>("profile", profile));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(apiServer + G.API_FOLLOW + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiFollow");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean statusOK = false;
	    	int errorCode = 0;
	    	String errorDesc = null;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						statusOK = true;
	    					}
	    					else if (jObj.getString("status").equals("ERR")) {
	    						errorCode = jObj.optInt("code", 0);
	    						errorDesc = jObj.optString("desc", null);
	    					}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {	    		
	    		if (listener != null) {
	    			listener.onCompletion(success, statusOK, errorCode, errorDesc);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	public void apiUnfollow(String profile, final OKErrorOnCompletionListener listener) {
		if (user == null || user.getUuid() == null) return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("user", user.getUuid()));
		params.add(new Pair<String, String>("profile", profile));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(apiServer + G.API_UNFOLLOW + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiUnfollow");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean statusOK = false;
	    	int errorCode = 0;
	    	String errorDesc = null;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						statusOK = true;
	    					}
	    					else if (jObj.getString("status").equals("ERR")) {
	    						errorCode = jObj.optInt("code", 0);
	    						errorDesc = jObj.optString("desc", null);
	    					}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {	    		
	    		if (listener != null) {
	    			listener.onCompletion(success, statusOK, errorCode, errorDesc);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	public interface ListProfileOnCompletionListener {
		void onCompletion(boolean success, boolean statusOK, int errorCode, String errorDesc, ArrayList<RadioProfile> profiles);
	}
	
	/**
	 * Reports success whenever an OK reply carries a users array, even an empty one.
	 */
	public void apiListFollows(String profileUUID, final ListProfileOnCompletionListener listener) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("user", user != null && user.getUuid() != null ? user.getUuid() : ""));
		params.add(new Pair<String, String>("profile", profileUUID));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(apiServer + G.API_LIST_FOLLOWS + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListFollows");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean statusOK = false;
	    	int errorCode = 0;
	    	String errorDesc = null;
	    	ArrayList<RadioProfile> profileArray = null;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						JSONArray pArray = jObj.optJSONArray("users");
	    						if (pArray != null) {
	    							profileArray = new ArrayList<RadioProfile>();
	    							for (int i = 0; i < pArray.length(); i++) {
	    								JSONObject pObj = pArray.getJSONObject(i);
	    								if (pObj != null) {
	    									RadioProfile profile = RadioProfile.fromJSONObject(pObj);
	    									profileArray.add(profile);
	    								}
	    							}
	    						}
	    						
	    						if (profileArray != null) {
	    							statusOK = true;
	    						}
	    					}
	    					else if (jObj.getString("status").equals("ERR")) {
	    						errorCode = jObj.optInt("code", 0);
	    						errorDesc = jObj.optString("desc", null);
	    					}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {	    		
	    		if (listener != null) {
	    			listener.onCompletion(success, statusOK, errorCode, errorDesc, profileArray);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/**
	 * Same as apiListFollows for the followers endpoint.
	 */
	public void apiListFollowers(String profileUUID, final ListProfileOnCompletionListener listener) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("app_identifier", appContext.getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", G.SYS_OS));
		params.add(new Pair<String, String>("uuid", getDeviceUid()));
		params.add(new Pair<String, String>("user", user != null && user.getUuid() != null ? user.getUuid() : ""));
		params.add(new Pair<String, String>("profile", profileUUID));
		
		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl(apiServer + G.API_LIST_FOLLOWERS + G.PHP);
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListFollowers");
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
	    	boolean statusOK = false;
	    	int errorCode = 0;
	    	String errorDesc = null;
	    	ArrayList<RadioProfile> profileArray = null;
	    	
	    	public void onAsyncCompletion(boolean success, String result) {
	    		if (success && result != null) {
	    			try {
	    				JSONObject jObj = new JSONObject(result);
	    				if (!jObj.isNull("status")) {
	    					String statut = jObj.getString("status");
	    					if (statut.equals("OK")) {
	    						JSONArray pArray = jObj.optJSONArray("users");
	    						if (pArray != null) {
	    							profileArray = new ArrayList<RadioProfile>();
	    							for (int i = 0; i < pArray.length(); i++) {
	    								JSONObject pObj = pArray.getJSONObject(i);
	    								if (pObj != null) {
	    									RadioProfile profile = RadioProfile.fromJSONObject(pObj);
	    									profileArray.add(profile);
	    								}
	    							}
	    						}
	    						
	    						if (profileArray != null) {
	    							statusOK = true;
	    						}
	    					}
	    					else if (jObj.getString("status").equals("ERR")) {
	    						errorCode = jObj.optInt("code", 0);
	    						errorDesc = jObj.optString("desc", null);
	    					}
		    			}
	    			} catch (JSONException e) {
	    			}
	    		}
	    	}

	    	public void onCompletion(boolean success, String result) {	    		
	    		if (listener != null) {
	    			listener.onCompletion(success, statusOK, errorCode, errorDesc, profileArray);
	    		}
	    	}
	    });
		executor.execute();
	}
	
	/*
	 * COUNTRIES
	 */
	private void loadCountries() {
		// Reads the raw "country" resource, a JSON object of code to name; non-string values are
		// skipped and codes are lower-cased. New collections are assigned to the fields only at
		// the end, so an absent resource leaves the previous values.
		String str = Model.readFromResource(appContext, "country");
		if (str != null) {
			HashMap<String,String> countriesMap = new HashMap<String, String>();
			ArrayList<Pair<String, String>> countriesArray = new ArrayList<>();

			try {
				JSONObject jObj = new JSONObject(str);
				Iterator<String> it = jObj.keys();
				
				while (it.hasNext()) {
					String countryCode = it.next();
					Object obj = jObj.get(countryCode);
					if (obj instanceof String) {
						countryCode = countryCode.toLowerCase();
						String countryName = (String)obj;
						countriesMap.put(countryCode, countryName);

						Pair<String, String> pair = new Pair<>(countryCode, countryName);
						countriesArray.add(pair);

					}
				}
			} catch (JSONException e) {
			}

			// PRIMARY strength ignores case and accents when sorting by name in the device locale;
			// after a JSON error, the pairs read before it are still sorted and kept.
			final Collator collator = Collator.getInstance(Locale.getDefault());
			collator.setStrength(Collator.PRIMARY);
			Collections.sort(countriesArray, new Comparator<Pair<String, String>>() {
				@Override
				public int compare(Pair<String, String> p1, Pair<String, String> p2) {
					return collator.compare(p1.second, p2.second);
				}
			});

			this.countriesMap = countriesMap;
			this.countriesArray = countriesArray;
		}
	}
	
	/**
	 * The code is looked up as given; map keys are lower case, so "FR" finds nothing while "fr"
	 * does.
	 */
	public String getNameOfCountry(String code) {
		if (code == null || countriesMap == null) return null;
		return countriesMap.get(code);
	}



	public ArrayList<Pair<String,String>>getCountriesArray() {
		return countriesArray;
	}

	/*
	 * ADS
	 */
	public void didRequestAds() {
		lastAdsRequest = System.currentTimeMillis();
	}

	/**
	 * True when more than G.ADS_INTERVAL seconds have passed since didRequestAds; with
	 * lastAdsRequest still 0 it is true from the start.
	 */
	public boolean shouldRequestAds() {
		return Math.abs(System.currentTimeMillis() - lastAdsRequest) > G.ADS_INTERVAL * 1000;
	}

	/*
	 * SEND RESULT
	 */
	public class ApiSendResult {
		/**
		 * Filled from a send reply: the server error code and text, the new message id and time,
		 * and for uploads the stored file name taken from the text key.
		 */
		public int errorCode;
		public String errorDesc;
		public String fileName;
		public int messageId;
		public long time;
	}

}
