package com.torlano.radiolib.model;

/**
 * Compile-time constants shared by the library: feature switches, timings, preference keys, API
 * action names and broadcast names.
 */
public interface G {

	// Product specific constants
	public static final boolean D = false;						// Debug facilities and features
	/**
	 * Every FORCE_ and DO_NOT_ switch below must stay false in a release build, since each one
	 * overrides normal ad or data behaviour.
	 */
	public static final boolean USE_LOCAL_SERVER = false;
	public static final boolean FORCE_AGREEMENT = false; 		// Always shows Terms and Conditions (full screen)
	public static final boolean FORCE_CONSENT = false; 			// Always shows Ad Consent (full screen)
	public static final boolean FORCE_SAMPLE_AD_UNITS = false;  // Always uses Google ad unit id (not the publisher's ones)
	public static final boolean FORCE_TEST_DEVICE = false;  	// Always makes the devices be test devices (mocks the IDs) to get test ads instead of real ones !
	public static final boolean FORCE_TEST_DEVICE_FB = false;  	// Always makes the devices be test devices (mocks the IDs) to get test ads instead of real ones !
	public static final boolean DO_NOT_SHOW_ADS = false;		// Prevents banners to appear !
	public static final boolean DO_NOT_SHOW_INTERSTITIAL = false;// Prevents Interstitial to appear !
	public static final boolean FORCE_INTERSTITIAL = false; 	// Force Interstitial at each start (dangerous for production version)
	public static final boolean FORCE_UPDATE_DATA = false; 		// Force to retrieve data from server
	/**
	 * Sent as a string, not a number, so it is compared and passed as text.
	 */
	public final static String SYS_OS = "2";					// 2 : Android
	public final static int APP_RADIOCHAT = 8;					// APP_ID
	public final static String PHP = ".php";
	/**
	 * Units differ between these constants (days, hours, milliseconds, seconds, minutes); check
	 * each comment before comparing two of them.
	 */
	public final static long dataValidity = 30;					// Duration in Days before updating data
	public final static long timeOutSession = 2;				// Duration in Hours before closing the session
	/**
	 * With both timeouts at 15000, a request that connects slowly and then reads slowly can take
	 * up to about 30 seconds.
	 */
	public final static int READ_TIMEOUT = 15000;           	// milliseconds
	public final static int CONNECT_TIMEOUT = 15000;        	// milliseconds
	public final static int GCM_RETRY_ALERT = 3;            	// Retry N times to register GCM device
	public final static int ADS_INTERVAL = 30;              	// Minimal time (seconds) between two consecutive banners
	public final static int IMAGE_CACHE_VALIDITY = 7;       	// Minimal time (in days) for the cached images
	public static final int WALL_TIMER = 15;                	// (15) Time (in seconds) between two wall consecutive updates
	public static final int MAX_LENGTH_PUBLIC_MESSAGE = 200;    // (200) Max Length of messages composed in the Public Chat
	public static final int MAX_LENGTH_PRIVATE_MESSAGE = 200;   // (200) Max Length of messages composed in the Private Chat
	public static final int MAX_LENGTH_PRIVATE_AUDIO = 30;      // (30) Max Length of audio recording (in seconds)
	public static final int COUNT_TIMER = 15; 					// (15) Time (in seconds) between two count requests
	public static final int RATE_NB_DAYS = 15; 					// (15) The minimum number of days before asking the user for rating
	public static final int RATE_LATER_HOURS = 48; 				// (48) The minimum number of hours before asking again the user for rating (after having clicked "Later")
	public static final int RATE_NB_USES = 30; 					// The minimum number of uses of the app before asking for rating
	/**
	 * An interstitial first appears 30 seconds after launch, then at most once every 10 minutes,
	 * so at 600 second spacing.
	 */
	public static final int INTERSTITIAL_DELAY_SINCE_LAUNCH = 30; 		// The number of seconds before launching the first interstitial
	public static final int INTERSTITIAL_INTERVAL = 10; 				// The number of minutes between two full screen ads.
	
	// News Language & Country
	public final static String PREF_NEWS_LANGUAGE = "news_language";
	/**
	 * Key names for stored preferences; renaming one loses the value already saved under the old
	 * key.
	 */
	public final static String PREF_NEWS_COUNTRY = "news_country";
	public final static String PREF_RADIO_COUNTRY = "radio_country";
	public final static String PREF_APP_VERSION = "app_version";
	public final static String PREF_SEGMENT_FAV = "segment_fav";
	public final static String PREF_AGREEMENT_ACCEPTED = "agreement_accepted";

	/**
	 * Action names for server requests; each must match a name the server accepts.
	 */
	public static final String API_GET_CONFIG = "get_config";
	public static final String API_GET_NEWS = "get_news";
	public static final String API_UPDATE_DEVICE = "update_device";
	public static final String API_UPDATE_TOKEN = "update_token";
	public static final String API_UPDATE_LIKES = "update_likes";
	public static final String API_LIST_FOLLOWS = "list_follows";
	public static final String API_GET_COUNT = "count";
	public static final String API_CHAT_WRITE = "send";
	public static final String API_CHAT_READ = "get";
	public static final String API_CHAT_REPORT = "report";
	public static final String API_SEND_PLAY = "play";
	public static final String API_LOGIN = "login";
	public static final String API_RELOGIN = "relogin";
	public static final String API_LOGOUT = "logout";
	public static final String API_SIGNUP = "signup";
	public static final String API_VALIDATE_EMAIL = "validate_email";
	public static final String API_RESEND_CODE = "resend_code";
	public static final String API_GET_PROFILE = "get_profile";
	public static final String API_UPDATE_PROFILE = "update_profile";
	public static final String API_DELETE_ACCOUNT = "delete_account";
	public static final String API_LIST_FOLLOWERS = "list_followers";
	public static final String API_ADD_LIKE = "add_like";
	public static final String API_DELETE_LIKE = "delete_like";
	public static final String API_FOLLOW = "follow";
	public static final String API_UNFOLLOW = "unfollow";
	public static final String API_PRIVATE_SEND_IMG = "post_img";
	public static final String API_PRIVATE_SEND_SND = "post_snd";
	public static final String API_PRIVATE_BLOCK = "block";
	public static final String API_PRIVATE_UNBLOCK = "unblock";
	public static final String API_PRIVATE_READ = "read";
	public static final String API_PRIVATE_LAST = "last";
	public static final String API_PRIVATE_WRITE = "post";

	// Actions is used for Intent Actions / Extras / Broadcasts etc ..
	public final static String BROADCAST_COUNTS_UPDATED = "bc_counts_updated";
	public final static String BROADCAST_PUSH_WALL = "bc_push_wall";
	public final static String BROADCAST_PUSH_PRIVATE = "bc_push_private";
	public final static String BROADCAST_PRIVATE_LAST_UPDATED = "bc_private_last_updated";
	public final static String BROADCAST_UPDATE_LIST_CONTACTS = "bc_update_list_contacts";
	public final static String BROADCAST_USER_UPDATED = "bc_user_updated";
	public final static String BROADCAST_CLOSE_PROFILE = "bc_close_profile";
	public final static String BROADCAST_CLOSE_ACTIVITIES = "bc_close_activities";
	public final static String BROADCAST_CLOSE_LIST_CONTACTS = "bc_close_list_contacts";
	public final static String BROADCAST_CLOSE_NOTIF = "bc_close_notif";
	public final static String BROADCAST_SELECT_CONTACT = "bc_select_contact";
	public final static String BROADCAST_SELECT_CHANNEL = "bc_select_ch";
	public final static String BROADCAST_CHANNELS_UPDATED = "bc_channels_updated";
	public final static String BROADCAST_FAVORITES_UPDATED = "bc_favorites_updated";
	public final static String BROADCAST_CHANNEL_SELECTED = "bc_channel_selected";
	public final static String BROADCAST_NEXT = "bc_next";
	public final static String BROADCAST_PREVIOUS = "bc_previous";
	public final static String BROADCAST_PLAY = "bc_play";
	public final static String BROADCAST_PLAYING = "bc_playing";
	public final static String BROADCAST_PRESENT_INTERSTITIAL = "bc_present_interstitial";

	/**
	 * Ad network selector values; 0 means no network is used.
	 */
	public static final int AD_NETWORK_NONE = 0;
	public static final int AD_NETWORK_ADMOB = 1;
	public static final int AD_NETWORK_FACEBOOK = 2;

	// Admob sample ids
	public static final String SAMPLE_AD_APP_ID = "ca-app-pub-3940256099942544~3347511713";
	public static final String SAMPLE_AD_UNIT_BANNER = "ca-app-pub-3940256099942544/6300978111";
	public static final String SAMPLE_AD_UNIT_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
	public static final String SAMPLE_AD_UNIT_NATIVE = "ca-app-pub-3940256099942544/2247696110";
	public static final String SAMPLE_AD_UNIT_REWARD = "ca-app-pub-3940256099942544/5224354917";
}
