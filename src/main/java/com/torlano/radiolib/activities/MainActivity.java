/*
 * Runs the app's main screen. It routes push-notification extras to a channel or to private
 * messages, and it hosts the channel list fragment, plus a channel detail fragment beside it on
 * tablets. It scrolls a looping ticker of news titles and keeps the playing and unread indicators
 * current through broadcast receivers. It also runs a rate prompt counted per app version, a
 * banner ad, a time-limited interstitial and consent gathering, with their state kept in default
 * shared preferences. A country picker overlay, fed by an expandable continent/country adapter,
 * passes the chosen country to the list fragment and the news fetch.
 */
package com.torlano.radiolib.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torlano.radiolib.R;
import com.torlano.radiolib.model.G;
import com.torlano.radiolib.model.Model;
import com.torlano.radiolib.model.RadioChannel;
import com.torlano.radiolib.model.RadioContinent;
import com.torlano.radiolib.model.RadioCountry;
import com.torlano.radiolib.model.RadioPost;
import com.torlano.radiolib.model.RadioPrivateContact;
import com.torlano.radiolib.tools.ActuScrollView;
import com.torlano.radiolib.tools.ImageLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends PushActivity {

	/**
	 * Rate-prompt keys in default shared preferences. They hold the launch count for the current
	 * version, the version that count belongs to, a flag that stops prompting, when counting
	 * began, and the earliest epoch millisecond at which the prompt may appear.
	 */
	private static final String PREF_RATE_USES = "radio_rate_uses";
	private static final String PREF_RATE_VERSION = "radio_rate_version";
	private static final String PREF_RATE_DONE = "radio_rate_done";
	private static final String PREF_RATE_FIRST = "radio_rate_first";
	private static final String PREF_RATE_TIME = "radio_rate_time";
	/**
	 * Epoch milliseconds of the last interstitial shown, or of the first check when none has been
	 * shown yet. A stored 0 means never set, which shouldPresentInterstitial treats as the very
	 * first launch.
	 */
	private static final String PREF_LAST_INTERSTITIAL = "radio_last_interstitial";

	/**
	 * Registered only while the country picker is open, so it can rebuild the picker's adapter.
	 * hideSelectCountry (or onDestroy, if the picker is still open) unregisters it and sets it to
	 * null, so the next showSelectCountry registers a fresh one.
	 */
	private BroadcastReceiver channelsUpdatedReceiver;
	/**
	 * Created and registered once in onCreate (the playing receiver only on phones) and
	 * unregistered in onDestroy. A null field means not registered, which is why every unregister
	 * call is guarded.
	 */
	private BroadcastReceiver playingReceiver;
	private BroadcastReceiver privateReceiver;
	private BroadcastReceiver unreadReceiver;
	private BroadcastReceiver presentInterstitialReceiver;
	private Animation animation;
	private TextView actuTextView;
	private ObjectAnimator animator;
	private ActuScrollView actuScrollView;
	private FrameLayout spaceBefore;
	private FrameLayout spaceAfter;
	/**
	 * True when the news ticker must scroll the other way for Arabic. changeNewsWithPosts sets it
	 * and startActu reads it on every loop.
	 */
	private boolean actuInArabic;
	private AdView adView;
	private InterstitialAd interstitial;
	/**
	 * Set only after the banner has delivered an ad. The tablet keyboard listener toggles the
	 * banner container only when this is true, so an empty container is never made visible.
	 */
	private boolean adViewDidLoad = false;
	/**
	 * Kept current by the tablet global-layout listener. onAdLoaded checks it so that a newly
	 * loaded banner does not reappear while the keyboard is open.
	 */
	private boolean keyboardVisible = false;
	/**
	 * Registered only on API 33 and above, the level that has the notification permission. It
	 * stays null below that level, and checkPermissions checks for null before launching.
	 */
	private ActivityResultLauncher<String> requestPermissionLauncher = null;
	/**
	 * Limits the notification permission request to once per activity instance, because
	 * checkPermissions runs on every onStart.
	 */
	private boolean didRequestPermissionOnce = false;
	/**
	 * Stops repeated taps in onClickPrivate from stacking several login dialogs. Every way out of
	 * the dialog (OK, Cancel, back or tapping outside) sets it back to false.
	 */
	private boolean isInDialog = false;
	private ConsentInformation consentInformation;
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		setupPushActivity();

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// ACTU
		actuScrollView = (ActuScrollView)findViewById(R.id.actu_scroll);
		actuTextView = (TextView)findViewById(R.id.actu_text);
		spaceBefore = (FrameLayout)findViewById(R.id.actu_space_before);
		spaceAfter = (FrameLayout)findViewById(R.id.actu_space_after);
		// The ticker starts empty. onStart fills it from cached or fetched posts.
		actuTextView.setText("");

		// LIST FRAGMENT
		ListChannelsFragment listFragment = (ListChannelsFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		// Set only when a push asks for a known channel. It then decides the close-activities
		// broadcast and which channel the tablet pane or the phone screen opens.
		RadioChannel openChannel = null;

		// PUSH
		Intent intent = getIntent();
		// Extras are skipped when the activity is relaunched from recents. That launch carries the
		// old intent again with FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, and without this check the
		// same notification would be handled a second time.
		if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String title = bundle.getString("title");
				String message = bundle.getString("message");

				String action = bundle.getString("action");
				String sChannel = bundle.getString("channel");
				String user = bundle.getString("user");

				// Routing rules: "wall" or "listen" with a channel id selects a channel, and
				// "mess" with a user UUID opens private messaging. With no action at all, a
				// non-empty title and message are simply shown in an alert.
				if (action != null && action.length() > 0) {
					if (("wall".equals(action) || "listen".equals(action)) && sChannel != null && sChannel.length() > 0) {
						// If the id is not numeric, 0 is left in place and treated as no channel.
						// For example, a channel extra of "abc" opens nothing, as does an id the
						// config does not know.
						int idChannel = 0;
						try {
							idChannel = Integer.parseInt(sChannel);
						} catch (NumberFormatException ignored) {
						}
						if (idChannel != 0) {
							RadioChannel channel = model.config.getChannelById(idChannel);
							if (channel != null) {
								openChannel = channel;
							}
						}
					} else if ("mess".equals(action) && user != null && user.length() > 0) {
						RadioPrivateContact contact = model.contactWithUUID(user);
						// The sender is not among the known contacts, so the plain contacts list
						// opens without any contact extras.
						if (contact == null) {
							Intent pushIntent = new Intent(this, ListContactsActivity.class);
							startActivity(pushIntent);
						} else {
							// Tablets send the contact's details to the contacts screen. Phones
							// open MessagesActivity directly with back set to false.
							if (onTablet) {
								Intent pushIntent = new Intent(this, ListContactsActivity.class);
								pushIntent.putExtra(ListContactsActivity.EXTRA_UUID, contact.getUuid());
								pushIntent.putExtra(ListContactsActivity.EXTRA_NAME, contact.getName());
								pushIntent.putExtra(ListContactsActivity.EXTRA_AVATAR, contact.getAvatar());
								pushIntent.putExtra(ListContactsActivity.EXTRA_COLOR, contact.getColor());
								startActivity(pushIntent);
							} else {
								Intent pushIntent = new Intent(this, MessagesActivity.class);
								pushIntent.putExtra(MessagesActivity.EXTRA_UUID, contact.getUuid());
								pushIntent.putExtra(MessagesActivity.EXTRA_NAME, contact.getName());
								pushIntent.putExtra(MessagesActivity.EXTRA_AVATAR, contact.getAvatar());
								pushIntent.putExtra(MessagesActivity.EXTRA_COLOR, contact.getColor());
								pushIntent.putExtra(MessagesActivity.EXTRA_BACK, false);
								startActivity(pushIntent);
							}
						}
					}
				} else if (title != null && title.length() > 0 && message != null && message.length() > 0) {
					dialogAlert(title, message);
				}
			}
		}
		// The fragment manager restores its fragments after recreation, so a list fragment is
		// created only when none is attached yet.
		if (listFragment == null) {
			listFragment = new ListChannelsFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.list_fragment, listFragment).commit();
		}
		// Before the pushed channel is shown, other open activities of this package are asked to
		// close through a package-scoped broadcast.
		if (openChannel != null) {
			// Fermer les autres activités ouvertes
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(G.BROADCAST_CLOSE_ACTIVITIES);
			broadcastIntent.setPackage(getPackageName());
			sendBroadcast(broadcastIntent);
		}
		if (onTablet) {
			ChannelFragment channelFragment = (ChannelFragment) getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
			// A new detail fragment starts on the pushed channel if there is one, otherwise on the
			// channel the player holds, otherwise on none.
			if (channelFragment == null) {
				channelFragment = new ChannelFragment();
				if (openChannel != null) {
					channelFragment.setCurrentChannel(openChannel);
				} else if (model.player != null) {
					channelFragment.setCurrentChannel(model.player.channel);
				}
				getSupportFragmentManager().beginTransaction().add(R.id.detail_fragment, channelFragment).commit();
			} else if (savedInstanceState != null) {
				// Si on appelle rotate, on rappelle savedInstanceState qui peut etre != null
				// On récupère le channel actuel
				int idChannel = savedInstanceState.getInt("channel", 0);
				if (idChannel != 0) {
					RadioChannel channel = model.config.getChannelById(idChannel);
					if (channel != null) {
						channelFragment.setCurrentChannel(channel);
					}
				}
			}
		} else {
			if (openChannel != null) {
				// On phones the pushed channel opens in its own ChannelActivity, which is given
				// only the channel id.
				Intent pushIntent = new Intent(this, ChannelActivity.class);
				pushIntent.putExtra(ChannelActivity.EXTRA_CHANNEL, openChannel.getId());
				startActivity(pushIntent);
			}
		}

		if (onTablet) {
			updateLayoutTablet();
		}

		if (!onTablet) {
			// Only phones show the playing indicator, so only phones listen for bc_playing.
			if (playingReceiver == null) {
				playingReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (G.BROADCAST_PLAYING.equals(intent.getAction())) {
							updatePlayingStatus();
						}
					}
				};
				IntentFilter intentFilter = new IntentFilter(G.BROADCAST_PLAYING);
				ContextCompat.registerReceiver(this, playingReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
			}
		}

		if (unreadReceiver == null) {
			unreadReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (G.BROADCAST_PRIVATE_LAST_UPDATED.equals(intent.getAction())) {
						updatePrivateButton();
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter(G.BROADCAST_PRIVATE_LAST_UPDATED);
			ContextCompat.registerReceiver(this, unreadReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> { });
		}

		// rateTheApp returns true only when it has just shown the rate prompt. On such a launch no
		// interstitial is loaded, so the two never compete.
		boolean didRate = rateTheApp();

		MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {

			}
		});
		// Sets ad audio to 0.3, on the 0 to 1 scale, of full volume.
		MobileAds.setAppVolume((float)0.3);

		if (!didRate) {
			if (shouldPresentInterstitial()) {
				requestInterstitial();
			}
		}

		// The banner is requested on every create, whether or not the rate prompt appeared.
		requestAdMob();

		// Set tag for under age of consent. false means users are not under age
		// of consent.
		// User messaging platform ===================================>
		ConsentRequestParameters params = new ConsentRequestParameters
				.Builder()
				.setTagForUnderAgeOfConsent(false)
				.build();

		consentInformation = UserMessagingPlatform.getConsentInformation(this);

		// Consent info is refreshed only when its status is neither NOT_REQUIRED nor OBTAINED. A
		// form is loaded and shown only if the refresh reports REQUIRED, and errors are dropped,
		// so startup continues either way.
		if (consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED &&
				consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.OBTAINED) {
			consentInformation.requestConsentInfoUpdate(
					this,
					params,
					() -> {
						// The consent information state was updated.
						// You are now ready to check if a form is available.
						if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
							UserMessagingPlatform.loadConsentForm(
									this,
									(ConsentForm.OnConsentFormLoadSuccessListener) consentForm -> {
										consentForm.show(this,
												(ConsentForm.OnConsentFormDismissedListener) formError -> {
													if (formError == null) {
														consentInformation.canRequestAds();
													}
												});
									},
									formError -> {
										// Handle the error.

									});
						}
					},
					requestConsentError -> {
						// Consent gathering failed.

					});
		}

		if (presentInterstitialReceiver == null) {
			presentInterstitialReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(G.BROADCAST_PRESENT_INTERSTITIAL)) {
						// presentInterstitial is run 500 ms after the broadcast on the main
						// thread. It re-checks the timing limits itself, so a broadcast alone
						// never forces an ad.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								presentInterstitial();
							}
						}, 500);
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter(G.BROADCAST_PRESENT_INTERSTITIAL);
			ContextCompat.registerReceiver(this, presentInterstitialReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (onTablet) {
			final View mainView = findViewById(R.id.main_view);
			ViewTreeObserver viewTreeObserver = mainView.getViewTreeObserver();
			if (viewTreeObserver.isAlive()) {
				viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The gap between the root view and the main view approximates the
						// keyboard's height. For example, with a root of 1600 px and a main view
						// of 1000 px the gap is 600 and the keyboard counts as open. A gap of 80
						// px counts as closed.
						int heightDiff = mainView.getRootView().getHeight() - mainView.getHeight();

						if(heightDiff > 100){ // if more than 100 pixels, its probably a keyboard...
							keyboardVisible = true;
							if (adView != null && adViewDidLoad) {
								LinearLayout linearLayout = (LinearLayout) findViewById(R.id.admob_linear);
								if (linearLayout != null) {
									if (linearLayout.getVisibility() == View.VISIBLE) {
										// Hiding the banner changes the wall's visible height, so
										// the detail fragment's wall is scrolled back to its
										// bottom.
										linearLayout.setVisibility(View.GONE);

										// scroll en bas
										ChannelFragment channelFragment = (ChannelFragment) getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
										if (channelFragment != null) {
											channelFragment.scrollWallToBottom();
										}
									}
								}
							}
						} else {
							keyboardVisible = false;
							if (adView != null && adViewDidLoad) {
								LinearLayout linearLayout = (LinearLayout) findViewById(R.id.admob_linear);
								if (linearLayout != null) {
									if (linearLayout.getVisibility() == View.GONE) {
										linearLayout.setVisibility(View.VISIBLE);

										// scroll en bas
										ChannelFragment channelFragment = (ChannelFragment) getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
										if (channelFragment != null) {
											channelFragment.scrollWallToBottom();
										}
									}
								}
							}
						}
					}
				});
			}
		}
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		// Handles a push that arrives while this activity already exists, with the same routing
		// rules as onCreate. There is no history-flag check and no close-activities broadcast. On
		// tablets the channel goes to the existing detail pane through a bc_select_ch broadcast
		// carrying its id, and the phone message screen gets no back extra.
		Bundle bundle = newIntent.getExtras();
		if (bundle != null) {
			String title = bundle.getString("title");
			String message = bundle.getString("message");

			String action = bundle.getString("action");
			String sChannel = bundle.getString("channel");
			String user = bundle.getString("user");

			if (action != null && action.length() > 0) {
				if (("wall".equals(action) || "listen".equals(action)) && sChannel != null && sChannel.length() > 0) {
					int idChannel = 0;
					try {
						idChannel = Integer.parseInt(sChannel);
					} catch (NumberFormatException ignored) {
					}
					if (idChannel != 0) {
						// As in onCreate, an unparsable or unknown channel id silently does
						// nothing.
						RadioChannel channel = model.config.getChannelById(idChannel);
						if (channel != null) {
							if (onTablet) {
								Intent update = new Intent();
								update.setAction(G.BROADCAST_SELECT_CHANNEL);
								update.setPackage(getPackageName());
								update.putExtra("channel", channel.getId());
								sendBroadcast(update);
							} else {
								Intent pushIntent = new Intent(this, ChannelActivity.class);
								pushIntent.putExtra(ChannelActivity.EXTRA_CHANNEL, channel.getId());
								startActivity(pushIntent);
							}
						}
					}
				} else if ("mess".equals(action) && user != null && user.length() > 0) {
					RadioPrivateContact contact = model.contactWithUUID(user);
					if (contact == null) {
						Intent pushIntent = new Intent(this, ListContactsActivity.class);
						startActivity(pushIntent);
					} else {
						if (onTablet) {
							Intent pushIntent = new Intent(this, ListContactsActivity.class);
							pushIntent.putExtra(ListContactsActivity.EXTRA_UUID, contact.getUuid());
							pushIntent.putExtra(ListContactsActivity.EXTRA_NAME, contact.getName());
							pushIntent.putExtra(ListContactsActivity.EXTRA_AVATAR, contact.getAvatar());
							pushIntent.putExtra(ListContactsActivity.EXTRA_COLOR, contact.getColor());
							startActivity(pushIntent);
						} else {
							Intent pushIntent = new Intent(this, MessagesActivity.class);
							pushIntent.putExtra(MessagesActivity.EXTRA_UUID, contact.getUuid());
							pushIntent.putExtra(MessagesActivity.EXTRA_NAME, contact.getName());
							pushIntent.putExtra(MessagesActivity.EXTRA_AVATAR, contact.getAvatar());
							pushIntent.putExtra(MessagesActivity.EXTRA_COLOR, contact.getColor());
							startActivity(pushIntent);
						}
					}
				}
			} else if (title != null && title.length() > 0 && message != null && message.length() > 0) {
				dialogAlert(title, message);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// On sauvegarde quelle chaine est ouverte dans le channelFragment
		if (onTablet) {
			// Only tablets have a detail pane. The "channel" key is stored only when a channel is
			// open, so onCreate reads the default 0 otherwise.
			ChannelFragment channelFragment = (ChannelFragment) getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
			if (channelFragment != null) {
				RadioChannel currentChannel = channelFragment.getCurrentChannel();
				if (currentChannel != null) {
					savedInstanceState.putInt("channel", currentChannel.getId());
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the country picker only once a country has been saved. With no saved
		// country, back falls through to the default behaviour.
		if (findViewById(R.id.country_view).getVisibility() == View.VISIBLE && model.getSavedCountry() != null) {
			hideSelectCountry();
		} else {
			super.onBackPressed();
		}
	}

	private void updatePrivateButton() {
		ImageView imageView = (ImageView)findViewById(R.id.btn_private);
		if (imageView != null) {
			// Unread messages switch the button to the animated drawable and start it. The cast
			// sits in a try because the drawable's type is set by resources, and a non-animated
			// drawable is simply left still.
			if (model.numberOfUnreadPrivateMessages() > 0) {
				// Ajouter les messages non lus
				imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.private_msg_anim));
				try {
					((AnimationDrawable)imageView.getDrawable()).start();
				} catch (Exception ignored) {}
			} else {
				// Aucun message privé
				imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.private_msg));
			}
		}
	}

	/**
	 * Joins the titles of at most the first 10 posts, separated by news_separator, after two
	 * leading spaces. For example, posts A, B and C give "  A<sep>B<sep>C". An empty list leaves
	 * just the two spaces. The second argument decides right-to-left scrolling, and callers pass
	 * the news language.
	 */
	private void changeNewsWithPosts(ArrayList<RadioPost> posts, String languageCode) {
		// The running ticker is stopped first so its end listener cannot restart it on the old
		// text.
		stopActu();
		actuInArabic = "ar".equals(languageCode);
		String sep = getString(R.string.news_separator);
		StringBuilder builder = new StringBuilder("  ");
		for(int i = 0; i < Math.min(10, posts.size()); i++) {
			if (i > 0) {
				builder.append(sep);
			}
			builder.append(posts.get(i).getTitle());
		}
		String str = builder.toString();
		actuTextView.setText(str);
		// measure(0, 0) uses an UNSPECIFIED spec, so the measured width is the full one-line width
		// of the text. startActu uses that width as the distance to scroll.
		actuTextView.measure(0, 0);
		int actuHeight = actuTextView.getMeasuredHeight();
		int actuWidth = actuTextView.getMeasuredWidth();

		actuScrollView.measure(0, 0);
		// getWidth is the width from the last layout pass, not the measure just above. Before the
		// first layout it is 0.
		int actuScrollViewWidth = actuScrollView.getWidth();



		// Both spacers take the visible width of the scroll view, so the text starts and ends
		// fully off-screen inside the scroll range.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) spaceBefore.getLayoutParams();
		layoutParams.width = actuScrollViewWidth;
		spaceBefore.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) spaceAfter.getLayoutParams();
		layoutParams.width = actuScrollViewWidth;
		spaceAfter.setLayoutParams(layoutParams);

		startActu();
	}

	private void startActu() {
		int actuScrollViewWidth = actuScrollView.getWidth();
		int actuWidth = actuTextView.getMeasuredWidth();
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		// animer ActuScrollView
		// parms pour se déplacer entre arabe et autres langues:
		// Arabe: de actuWidth+actuScrollViewWidth à 0
		// Autres: de 0 à actuWidth+actuScrollViewWidth*2
		int startScrollX;
		int endScrollX;
		if (actuInArabic) {
			startScrollX = actuWidth+actuScrollViewWidth;
			endScrollX = 0;
		} else {
			startScrollX = 0;
			endScrollX = actuWidth+actuScrollViewWidth*2;
		}
		// Animates the scroll view's scrollX property, so the content slides while the view itself
		// stays put.
		animator = ObjectAnimator.ofInt(actuScrollView, "scrollX", startScrollX, endScrollX);
		// Speed is fixed at 50 density-independent pixels per second. For example, text 800 px
		// wide in a 400 px view at density 2 gives a range of 0 to 1600. That is 800 dp, or 16 s,
		// so the duration is 16000 ms.
		int diff = Math.abs(endScrollX - startScrollX);
		float distanceDp = diff/getScreenDensity();
		float value = (distanceDp/50.0f)*1000.0f;
		long duration = (long)value;
		animator.setDuration(duration);
		animator.setInterpolator(new LinearInterpolator());
		// The ticker loops by starting a new animator whenever one ends. Animator.cancel fires
		// onAnimationCancel before onAnimationEnd, so the flag keeps a cancelled run from
		// restarting itself.
		animator.addListener(new Animator.AnimatorListener() {
			boolean wasCancelled;
			@Override
			public void onAnimationStart(Animator animation) {
				wasCancelled = false;
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				if (!wasCancelled) {
					startActu();
				}
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				wasCancelled = true;
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		animator.start();
	}

	/**
	 * Cancels the ticker loop, then resets the scroll to the origin and clears the text. It runs
	 * in onStop and before every new ticker text.
	 */
	private void stopActu() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		// Also cancels any view animation held in the animation field, if one is set.
		if (animation != null) {
			animation.cancel();
			animation = null;
		}
		actuScrollView.scrollTo(0, 0);
		actuTextView.setText("");
	}

	/**
	 * Sets the tablet list pane's width from the screen width in points: 291, 431 above 840, or
	 * 571 above 1200. The result is then scaled to pixels.
	 */
	private void updateLayoutTablet() {
		int width = 291;
		if (getScreenWidthInPoints() > 1200) {
			width = 571;
		} else if (getScreenWidthInPoints() > 840) {
			width = 431;
		}
		// The compound assignment truncates the float product to an int. For example, 291 at
		// density 1.5 gives 436.5, stored as 436.
		width *= getScreenDensity();
		ViewGroup listPane = findViewById(R.id.list_fragment);
		listPane.getLayoutParams().width = width;

		// centrer la liste des pays au-dessus de la liste des chaines
		ViewGroup countryLayout = (ViewGroup) findViewById(R.id.country_inner);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) countryLayout.getLayoutParams();
		// The country box's start margin is half the leftover pane width, rounded down. For
		// example, a pane of 862 px and a box of 600 px give a margin of 131 px. The other margins
		// are kept.
		layoutParams.setMargins((int)Math.floor((width-layoutParams.width)/2.0), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
		layoutParams.setMarginStart((int)Math.floor((width-layoutParams.width)/2.0));
	}

	@Override
	protected void onStart() {
		super.onStart();

		// set App background color
		getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.radio_main_color));

		if (!onTablet) {
			updatePlayingStatus();
		}

		String countryCode = model.getCurrentCountryOfNews();
		String language = model.getCurrentLanguageOfNews();
		// Posts already cached for the current news country and language are shown at once.
		// Otherwise the ticker is cleared and a fetch begins. The callback is ignored if the
		// activity is finishing or destroyed, and a failed or empty result leaves the ticker
		// blank.
		ArrayList<RadioPost> posts = model.getNews(countryCode, language);
		if (posts != null) {
			changeNewsWithPosts(posts, language);
		} else {
			actuTextView.setText("");
			model.apiGetNews(countryCode, language, new Model.ListPostsOnCompletionListener() {
						@Override
						public void onCompletion(boolean success, ArrayList<RadioPost> posts) {
							if (isFinishing() || isDestroyedCompat()) {
								return;
							}
							if (success && posts != null && posts.size() > 0) {
								changeNewsWithPosts(posts, language);
							}
						}
					}
			);
		}
		// Starts a private-messages refresh with no callback, then updates the badge from the
		// unread count held now. Later changes reach the badge through the bc_private_last_updated
		// receiver.
		model.apiPrivateLast(null);
		model.updateUnreadPrivateMessages();
		updatePrivateButton();

		// The notification permission is requested only after a country has been saved, so a first
		// run picks a country before it is asked.
		if (model.getSavedCountry() != null) {
			checkPermissions();
		}
	}

	private void checkPermissions() {
		// On API 33 and above, a missing POST_NOTIFICATIONS grant triggers at most one request per
		// activity instance. The result callback does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			int hasPostNotificationPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS);
			if (hasPostNotificationPermission != PackageManager.PERMISSION_GRANTED) {
				if (!didRequestPermissionOnce) {
					if (requestPermissionLauncher != null) {
						didRequestPermissionOnce = true;
						requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
					}
				}
			}
		}
	}

	private void updatePlayingStatus() {
		// Afficher animation playing
		ImageView playingImage = (ImageView)findViewById(R.id.btn_playing);
		// The icon shows and animates only when a player exists, holds a channel and is playing.
		// Otherwise the animation stops and the icon is hidden. The casts are wrapped because the
		// drawable may not be animated.
		if (model.player != null && model.player.channel != null && model.player.isPlaying()) {
			playingImage.setVisibility(View.VISIBLE);
			try {
				((AnimationDrawable)playingImage.getDrawable()).start();
			} catch (Exception ignored) {}
		} else {
			try {
				((AnimationDrawable)playingImage.getDrawable()).stop();
			} catch (Exception ignored) {}
			playingImage.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The banner's resume and pause follow the activity lifecycle. pause is called before
		// super.onPause.
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The ticker stops whenever the screen is hidden, and onStart rebuilds it from the news.
		stopActu();
		super.onStop();
	}

	public void closeActivity(View view) {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Teardown clears the banner's listener, detaches it from its container and destroys it,
		// then clears the loaded-ad flag. After that, each receiver that is still registered is
		// unregistered.
		if (adView != null) {
			adView.setAdListener(null);
			// remove adView from parent
			LinearLayout layout = (LinearLayout)findViewById(R.id.admob_linear);
			if (layout != null) {
				layout.removeView(adView);
			}
			try { adView.destroy(); } catch (Exception ignored) {}
			adView = null;
			adViewDidLoad = false;
		}
		if (interstitial != null) {
			interstitial = null;
		}
		if (playingReceiver != null) {
			unregisterReceiver(playingReceiver);
			playingReceiver = null;
		}
		if (privateReceiver != null) {
			unregisterReceiver(privateReceiver);
			privateReceiver = null;
		}
		if (unreadReceiver != null) {
			unregisterReceiver(unreadReceiver);
			unreadReceiver = null;
		}
		if (presentInterstitialReceiver != null) {
			unregisterReceiver(presentInterstitialReceiver);
			presentInterstitialReceiver = null;
		}
		if (channelsUpdatedReceiver != null) {
			unregisterReceiver(channelsUpdatedReceiver);
			channelsUpdatedReceiver = null;
		}
		super.onDestroy();
	}

	public void onClickAbout(View v) {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
		// Each screen opens with its own transition. activity_no_mouve is applied to this screen
		// as it leaves.
		overridePendingTransition(R.anim.activity_scale_open, R.anim.activity_no_mouve);
	}

	public void onClickAccount(View v) {
		Intent intent = new Intent(this, AccountActivity.class);
		startActivity(intent);
		if (onTablet) {
			overridePendingTransition(R.anim.zoom_from_center, R.anim.activity_no_mouve);
		} else {
			overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
		}
	}

	public void onClickActu(View v) {
		Intent intent = new Intent(this, NewsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.open_pop_up, R.anim.activity_no_mouve);
	}

	public void onClickPlaying(View v) {
		// Nothing happens when no channel is loaded in the player.
		if (model.player != null && model.player.channel != null) {
			Intent newIntent = new Intent(this, ChannelActivity.class);
			newIntent.putExtra(ChannelActivity.EXTRA_CHANNEL, model.player.channel.getId());
			startActivity(newIntent);
			overridePendingTransition(R.anim.zoom_from_center, R.anim.activity_no_mouve);
		}
	}

	public void onClickPrivate(View v) {
		// A missing or logged-out user gets a dialog whose OK button opens the account screen. A
		// logged-in user goes straight to the contacts list. Tablets and phones use different
		// transitions.
		if (model.getUser() == null || !model.getUser().isLogged()) {
			if (!isInDialog) {
				isInDialog = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.title_profile));
				builder.setMessage(getString(R.string.account_error_connect));
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(MainActivity.this, AccountActivity.class);
						startActivity(intent);
						if (onTablet) {
							MainActivity.this.overridePendingTransition(R.anim.zoom_from_bottom_center, R.anim.activity_no_mouve);
						} else {
							MainActivity.this.overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
						}
						isInDialog = false;
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						isInDialog = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						isInDialog = false;
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			Intent intent = new Intent(this, ListContactsActivity.class);
			startActivity(intent);
			if (onTablet) {
				overridePendingTransition(R.anim.open_pop_up, R.anim.activity_no_mouve);
			} else {
				overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
			}
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
		}
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
		}
		// Only tablets react. The list pane's width is recomputed, and the banner is destroyed and
		// requested again because its adaptive size is fixed from the width at creation. The
		// container is left hidden so that onAdLoaded can show it with its slide-in animation.
		if (onTablet) {
			updateLayoutTablet();
			if (adView != null) {
				adView.setAdListener(null);
				// remove adView from parent
				LinearLayout layout = (LinearLayout) findViewById(R.id.admob_linear);
				if (layout != null) {
					layout.setVisibility(View.GONE);
					layout.removeView(adView);
				}
				try {
					adView.destroy();
				} catch (Exception ignored) {
				}
				adView = null;
				adViewDidLoad = false;
			}
			requestAdMob();
		}
	}

	/**
	 * Counts launches of the current app version and shows the rate prompt once 30 launches are
	 * reached and the 15-day waiting period has passed. It returns true only when the prompt was
	 * shown. Nothing happens once PREF_RATE_DONE is set for this version.
	 */
	private boolean rateTheApp() {
		String currentVersion = model.getAppVersion();
		long now = new Date().getTime();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		String version = settings.getString(PREF_RATE_VERSION, "xx");
		boolean didRate = settings.getBoolean(PREF_RATE_DONE, false);
		long whenSeeNext = settings.getLong(PREF_RATE_TIME, 0);
		int nbUses = settings.getInt(PREF_RATE_USES, 0);

		if (version.equals(currentVersion)) {
			// est cette version: verifier le nombre de demarrage
			if (!didRate) {
				nbUses += 1;
				// Example: with 29 launches stored and the waiting time passed, nbUses becomes 30
				// and the prompt opens. With 10 stored, 11 is saved and false is returned.
				if (now < whenSeeNext || nbUses < G.RATE_NB_USES) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(PREF_RATE_USES, nbUses);
					editor.apply();
					return false;
				}
				// arrive à 30 utilisations et n'a jamais cliqué sur rate ou cancel
				showRateDialog();
				// The launch count is not saved on this path, so later launches reach this point
				// again until PREF_RATE_DONE is set or PREF_RATE_TIME moves ahead.
				return true;
			}
		} else {
			// nouvelle version: save le number de demarrage = 1
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(PREF_RATE_VERSION, currentVersion);
			editor.putBoolean(PREF_RATE_DONE, false);
			editor.putInt(PREF_RATE_USES, 1);
			editor.putLong(PREF_RATE_FIRST, now);
			editor.putLong(PREF_RATE_TIME, now+1000L*60L*60L*24L*G.RATE_NB_DAYS);
			editor.apply();
		}
		return false;
	}

	private void showRateDialog() {
		// On API 21 and above the Play in-app review flow is requested and, on success, launched.
		// Any Throwable is swallowed, and none of the rate preferences change. Older systems get a
		// three-button dialog instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				final ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
				if (manager != null) {
					Task<ReviewInfo> request = manager.requestReviewFlow();
					request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
						@Override
						public void onComplete(@NonNull Task<ReviewInfo> task) {
							if (task.isSuccessful()) {
								ReviewInfo reviewInfo = task.getResult();
								if (reviewInfo != null) {
									Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
									flow.addOnCompleteListener(new OnCompleteListener<Void>() {
										@Override
										public void onComplete(@NonNull Task<Void> task) {
											// The flow has finished. The API does not indicate whether the user
											// reviewed or not, or even whether the review dialog was shown. Thus, no
											// matter the result, we continue our app flow.
										}
									});
								}
							}
						}
					});
				}
			} catch (Throwable ignored) {}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(R.string.rate_title);
			builder.setMessage(getString(R.string.rate_message).replace("%@", model.getAppName()));
			builder.setPositiveButton(R.string.rate_button_rate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The store app's market URI is tried first. If myStartActivity reports that
					// it could not start it, the web store page is opened instead.
					Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
					Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
					if (!MainActivity.this.myStartActivity(myAppLinkToMarket)) {
						uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
						myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
						MainActivity.this.myStartActivity(myAppLinkToMarket);
					}
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean(PREF_RATE_DONE, true);
					editor.apply();
					dialog.cancel();
				}
			});
			builder.setNeutralButton(R.string.rate_button_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					SharedPreferences.Editor editor = settings.edit();
					// "Later" moves the earliest prompt time 2 days ahead, which is 172,800,000
					// ms. It leaves the done flag and the launch count alone.
					editor.putLong(PREF_RATE_TIME, new Date().getTime() + ((long) 1000 * 60 * 60 * G.RATE_LATER_HOURS));
					editor.apply();
					dialog.cancel();
				}
			});
			builder.setNegativeButton(R.string.rate_button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					SharedPreferences.Editor editor = settings.edit();
					// Cancel sets the done flag, the same as Rate, so this version never prompts
					// again.
					editor.putBoolean(PREF_RATE_DONE, true);
					editor.apply();
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void setDateLastInterstitialNow() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(PREF_LAST_INTERSTITIAL, new Date().getTime());
		editor.apply();
	}

	/**
	 * The interstitial is allowed only if the last one was at least 10 minutes (600,000 ms) ago
	 * and the app started more than 30 s ago. Math.abs also blocks a clock set backwards. The
	 * first ever call stores now and returns false, which starts the 10-minute window. For
	 * example, last at 0:00 and now at 0:07 gives false.
	 */
	private boolean shouldPresentInterstitial() {
		long now = System.currentTimeMillis();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		long last = settings.getLong(PREF_LAST_INTERSTITIAL, 0);
		if (last == 0) {
			setDateLastInterstitialNow();
			return false;
		}
		if (Math.abs(now-last) < 1000*60*G.INTERSTITIAL_INTERVAL) {
			return false;
		}
		if (Math.abs(now-model.getLastStart()) < 1000*G.INTERSTITIAL_DELAY_SINCE_LAUNCH) {
			return false;
		}
		return true;
	}

	private void requestInterstitial() {
		String admobInterstitial;
		// The ad unit comes from config, with separate tablet and phone ids. An empty id means no
		// request.
		if (onTablet) {
			admobInterstitial = model.config.getAdmobInterstitialTab();
		} else {
			admobInterstitial = model.config.getAdmobInterstitialPhone();
		}
		if (admobInterstitial != null && admobInterstitial.length() > 0) {
			try {
				AdRequest adRequest = new AdRequest.Builder().build();
				// Loading is asynchronous. The field is filled only on success and cleared on
				// failure, so presentInterstitial sees null until an ad is ready.
				InterstitialAd.load(this, admobInterstitial, adRequest, new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						interstitial = interstitialAd;
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						super.onAdFailedToLoad(loadAdError);
						interstitial = null;
					}
				});
			} catch (Throwable ignored) {
			}
		}
	}

	private void presentInterstitial() {
		if (isFinishing() || isDestroyedCompat()) {
			return;
		}
		if (model == null) {
			return;
		}
		// With no ad ready, a load is started if the timing limits allow it, and the method
		// returns. A later broadcast can then show the ad.
		if (interstitial == null) {
			// recommencer
			if (shouldPresentInterstitial()) {
				requestInterstitial();
			}
			return;
		}
		if (!shouldPresentInterstitial()) {
			return;
		}
		if (Math.abs(System.currentTimeMillis()-model.getLastStart()) <= 1000*G.INTERSTITIAL_DELAY_SINCE_LAUNCH) {
			return;
		}
		try {
			// The ad is cleared as soon as it appears, so it is never shown twice and the next
			// trigger loads a new one.
			interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdShowedFullScreenContent() {
					interstitial = null;
				}
				@Override
				public void onAdDismissedFullScreenContent() {
					// Called when fullscreen content is dismissed.
				}
				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
				}
			});
			interstitial.show(this);
			// Stores the time of this showing, which restarts the 10-minute window in
			// shouldPresentInterstitial.
			setDateLastInterstitialNow();
		} catch (Throwable ignored) {}
	}

	/**
	 * Builds a banner for the tablet or phone ad unit in config and adds it to the admob_linear
	 * container. No banner is made when the id is empty. The container stays hidden until an ad
	 * loads.
	 */
	private void requestAdMob() {
		String admobPublisher1;
		if (onTablet) {
			admobPublisher1 = model.config.getAdmobPublisherTab1();
		} else {
			admobPublisher1 = model.config.getAdmobPublisherPhone1();
		}
		if (admobPublisher1 != null && admobPublisher1.length() > 0) {
			adView = new AdView(this);
			adView.setAdUnitId(admobPublisher1);
			// An anchored adaptive size for the current orientation, computed from the screen
			// width in points.
			adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, getScreenWidthInPoints()));
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					LinearLayout layout = (LinearLayout) findViewById(R.id.admob_linear);
					if (layout != null) {
						// The container is revealed with a slide-in only if it is hidden and no
						// keyboard is open. The loaded flag is set either way, so the keyboard
						// listener can show it later.
						if (layout.getVisibility() == View.GONE && !keyboardVisible) {
							layout.setVisibility(View.VISIBLE);
							layout.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.admob_slide_in));

							// scroll en bas
							ChannelFragment channelFragment = (ChannelFragment) getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
							if (channelFragment != null) {
								channelFragment.scrollWallToBottom();
							}
						}
					}
					adViewDidLoad = true;
				}
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					super.onAdFailedToLoad(loadAdError);
				}
				@Override
				public void onAdOpened() {
				}
			});
			// Add the adView to the view hierarchy. The view will have no size
			// until the ad is loaded.
			LinearLayout layout = (LinearLayout)findViewById(R.id.admob_linear);
			layout.addView(adView);

			// Create an ad request.
			Bundle extra = new Bundle();
			// The request carries a background-color extra for the ad network, the keyword "Radio"
			// and, when the model provides one, a content URL for the saved country's channel
			// list.
			extra.putString("color_bg", getString(R.string.admob_background_color));
			AdRequest.Builder requestBuilder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extra).addKeyword("Radio");
			String countryPath = model.contentURL_channelsOfCountry(model.getSavedCountry());
			if (countryPath != null && countryPath.length() > 0) {
				requestBuilder.setContentUrl(countryPath);
			}
			AdRequest adRequest = requestBuilder.build();
			// Start loading the ad in the background.
			adView.loadAd(adRequest);
		}
	}

	// SELECT COUNTRY
	protected void showSelectCountry(RadioCountry currentCountry) {
		// Shows the country picker overlay with an expandable continent list, all groups open. It
		// remembers currentCountry for bolding and for the back button.
		View view = findViewById(R.id.country_view);
		view.setVisibility(View.VISIBLE);
		findViewById(R.id.country_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button closes the picker only when a current country exists, so the
				// first selection cannot be skipped.
				if (currentCountry != null) {
					hideSelectCountry();
				}
			}
		});
		if (onWatch) {
			ViewGroup innerLayout = findViewById(R.id.country_inner);
			ViewGroup.MarginLayoutParams mar = (ViewGroup.MarginLayoutParams) innerLayout.getLayoutParams();
			// On a watch the inner box gets 10 dp margins above and below, converted to pixels.
			mar.setMargins(mar.leftMargin, (int)(10*getScreenDensity()), mar.rightMargin, (int)(10*getScreenDensity()));
		}

		ArrayList<RadioContinent> list = model.config.getSortedContinents();
		ExpandableListView country_list = (ExpandableListView) findViewById(R.id.country_list);
		country_list.setGroupIndicator(null);
		country_list.setAdapter(new ListCountries2Adapter(MainActivity.this, list, currentCountry, getScreenDensity()));
		country_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				if (country_list.getExpandableListAdapter() != null) {
					RadioCountry country = (RadioCountry) country_list.getExpandableListAdapter().getChild(groupPosition, childPosition);
					if (country != null) {
						String countryCode = country.getCode();
						// The news country is set from the picker only when none is set yet. Later
						// selections change the channel list but not the ticker's country.
						if (model.getCurrentCountryOfNews() == null) {
							// changement de pays des actu
							model.setCurrentCountryOfNews(countryCode);
							model.apiGetNews(model.getCurrentCountryOfNews(), model.getCurrentLanguageOfNews(), new Model.ListPostsOnCompletionListener() {
										@Override
										public void onCompletion(boolean success, ArrayList<RadioPost> posts) {
											if (isFinishing() || isDestroyedCompat()) {
												return;
											}
											if (success && posts != null && posts.size() > 0) {
												changeNewsWithPosts(posts, model.getCurrentLanguageOfNews());
											}
										}
									}
							);
						}

						ListChannelsFragment listFragment = (ListChannelsFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
						if (listFragment != null) {
							listFragment.didSelectCountry(country);
						}
					}
				}
				// The picker closes after any child click, even when no country could be resolved.
				// Returning false leaves the default click handling in place.
				hideSelectCountry();
				return false;
			}
		});
		country_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true for an expanded group consumes the click, so groups cannot be
				// collapsed. A collapsed group returns false and expands as usual.
				return parent.isGroupExpanded(groupPosition);
			}
		});
		for(int i=0; i < list.size(); i++) {
			country_list.expandGroup(i);
		}

		// Scrolls to the first continent whose code appears inside the current country's continent
		// string. Nothing is selected when none matches.
		if (currentCountry != null && currentCountry.getContinent() != null) {
			int selected = -1;
			String continent = currentCountry.getContinent();
			for (int j = 0; j < list.size(); j++) {
				RadioContinent continentO = list.get(j);
				if (continent.contains(continentO.getCode())) {
					selected = j;
					break;
				}
			}
			if (selected != -1) {
				country_list.setSelectedGroup(selected);
			}
		}
		// While the picker is open, a channels update rebuilds the adapter from the fresh
		// continent list and opens every group again. The country captured when the picker opened
		// is kept.
		if (channelsUpdatedReceiver == null) {
			channelsUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (G.BROADCAST_CHANNELS_UPDATED.equals(intent.getAction())) {
						// update l'affichage de la liste des pays
						ArrayList<RadioContinent> continents = model.config.getSortedContinents();
						country_list.setAdapter(new ListCountries2Adapter(MainActivity.this, continents, currentCountry, getScreenDensity()));
						for(int i=0; i < continents.size(); i++) {
							country_list.expandGroup(i);
						}
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter(G.BROADCAST_CHANNELS_UPDATED);
			ContextCompat.registerReceiver(this, channelsUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}

	protected void hideSelectCountry() {
		findViewById(R.id.country_view).setVisibility(View.GONE);

		ExpandableListView lv = (ExpandableListView)findViewById(R.id.country_list);
		// The cast picks the ExpandableListView overload of setAdapter, since a bare null would be
		// ambiguous with the ListAdapter one. Clearing the adapter lets the old country list go.
		lv.setAdapter((ExpandableListAdapter) null);
		if (channelsUpdatedReceiver != null) {
			unregisterReceiver(channelsUpdatedReceiver);
			channelsUpdatedReceiver = null;
		}
	}

	/**
	 * A flat list adapter of countries. The current country's name is bold, and each flag comes
	 * from app assets or is downloaded when missing.
	 */
	protected static class ListCountriesAdapter extends BaseAdapter {
		private Model model = Model.getInstance();
		private ImageLoader imageLoader;
		private Context context;
		private ArrayList<RadioCountry> list;
		private LayoutInflater inflater;
		private RadioCountry currentCountry;
		private float screenDensity;

		static class ViewHolder {
			ImageView flag;
			TextView name;
			ImageView nouveau;
		}

		public ListCountriesAdapter(Context context, ArrayList<RadioCountry> listObjects, RadioCountry currentCountry, float screenDensity) {
			super();
			this.context = context;
			this.list = listObjects;
			this.inflater = LayoutInflater.from(context);
			this.currentCountry = currentCountry;
			this.screenDensity = screenDensity;
			this.imageLoader = null;
		}

		public void setArray(ArrayList<RadioCountry> listObjects) {
			this.list = listObjects;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list counts as empty. Out-of-range positions return null for the item and 0
			// for the id, instead of throwing.
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list != null && position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return list != null && position < list.size() ? position : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (list == null || position >= list.size())
				return null;
			if (convertView == null) {
				// Rows are inflated without a parent and reuse views through the ViewHolder stored
				// in the tag.
				convertView = inflater.inflate(R.layout.item_country, null);
				holder = new ViewHolder();
				holder.flag = (ImageView) convertView.findViewById(R.id.country_image);
				holder.name = (TextView) convertView.findViewById(R.id.country_label);
				holder.nouveau = (ImageView) convertView.findViewById(R.id.country_nouveau);
				convertView.setTag(holder);
			} else {
				// view already defined, retrieve view holder
				holder = (ViewHolder) convertView.getTag();
			}
			RadioCountry country = list.get(position);
			holder.name.setText(country.getLocalName());
			if (currentCountry != null && country.getCode().equals(currentCountry.getCode())) {
				holder.name.setTypeface(null, Typeface.BOLD);
			} else {
				holder.name.setTypeface(null, Typeface.NORMAL);
			}

			String imagePath = country.getCode() + (screenDensity > 1f ? "@2x" : "") + ".png";

			Bitmap map = null;
			try {
				// The flag is read from the asset folder first. Any failure leaves map null and
				// falls back to the remote copy.
				InputStream strm = context.getAssets().open(model.getAssetPathOfCountryImages()+imagePath);
				map = BitmapFactory.decodeStream(strm);
				strm.close();
			} catch (Throwable ignored) {}
			if (map != null) {
				// flag déja présent
				holder.flag.setImageBitmap(map);
			} else {
				// The recycled row's old flag is cleared first, so a wrong flag never shows while
				// the download runs. The loader is created only the first time it is needed.
				holder.flag.setImageBitmap(null);
				if (imageLoader == null) {
					imageLoader = new ImageLoader(context);
				}
				// download sur internet
				imageLoader.DisplayImage(model.getRemotePathOfCountryImages() + imagePath, holder.flag, false, null);
			}

			if (country.isNouveau()) {
				// New countries get the nouveau badge. Other rows clear it, because recycled rows
				// may still hold it.
				holder.nouveau.setImageResource(R.drawable.nouveau_right);
			} else {
				holder.nouveau.setImageBitmap(null);
			}
			return convertView;
		}
	}

	/**
	 * An expandable adapter whose groups are continents and whose children are each continent's
	 * countries. Child rows are built like ListCountriesAdapter rows, and group rows show the
	 * continent's local name.
	 */
	protected static class ListCountries2Adapter extends BaseExpandableListAdapter {
		private Model model = Model.getInstance();
		private ImageLoader imageLoader;
		private Context context;
		private ArrayList<RadioContinent> continents;
		private LayoutInflater inflater;
		private RadioCountry currentCountry;
		private float screenDensity;

		class GroupViewHolder {
			TextView name;
			ImageView taquet;
		}

		class ChildViewHolder {
			ImageView flag;
			TextView name;
			ImageView nouveau;
		}

		public ListCountries2Adapter(Context context, ArrayList<RadioContinent> continents, RadioCountry currentCountry, float screenDensity) {
			super();
			this.context = context;
			this.continents = continents;
			this.inflater = LayoutInflater.from(context);
			this.currentCountry = currentCountry;
			this.screenDensity = screenDensity;
			this.imageLoader = null;
		}

		public void setArray(ArrayList<RadioContinent> continents) {
			this.continents = continents;
			notifyDataSetChanged();
		}

		@Override
		public int getGroupCount() {
			return continents != null ? continents.size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return continents != null && groupPosition < continents.size() ? continents.get(groupPosition) : null;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Range and null checks make out-of-range groups, or continents without a country
			// list, count as empty instead of throwing.
			return continents != null && groupPosition < continents.size() && continents.get(groupPosition).getCountries() != null ? continents.get(groupPosition).getCountries().size() : 0;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return continents != null && groupPosition < continents.size() && continents.get(groupPosition).getCountries() != null && childPosition < continents.get(groupPosition).getCountries().size() ? continents.get(groupPosition).getCountries().get(childPosition) : null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions and are still reported as stable. Any list change is
			// therefore handled by setting a new adapter, as the channels receiver does.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (continents == null || groupPosition >= continents.size())
				return null;
			RadioContinent continent = continents.get(groupPosition);
			GroupViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_continent, null);
				holder = new GroupViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.editor_name);
				holder.taquet = (ImageView) convertView.findViewById(R.id.editor_taquet);
				convertView.setTag(holder);
			} else {
				// view already defined, retrieve view holder
				holder = (GroupViewHolder) convertView.getTag();
			}
			holder.name.setText(continent.getLocalName());
			// The group indicator image is always cleared, matching setGroupIndicator(null) on the
			// list.
			holder.taquet.setImageResource(0);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (continents == null || groupPosition >= continents.size())
				return null;
			RadioContinent continent = continents.get(groupPosition);
			// A missing country list or an out-of-range child returns null instead of a row.
			if (continent.getCountries() == null || childPosition >= continent.getCountries().size())
				return null;
			RadioCountry country = continent.getCountries().get(childPosition);
			ChildViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_country, null);
				holder = new ChildViewHolder();
				holder.flag = (ImageView) convertView.findViewById(R.id.country_image);
				holder.name = (TextView) convertView.findViewById(R.id.country_label);
				holder.nouveau = (ImageView) convertView.findViewById(R.id.country_nouveau);
				convertView.setTag(holder);
			} else {
				// view already defined, retrieve view holder
				holder = (ChildViewHolder) convertView.getTag();
			}
			holder.name.setText(country.getLocalName());
			if (currentCountry != null && country.getCode().equals(currentCountry.getCode())) {
				holder.name.setTypeface(null, Typeface.BOLD);
			} else {
				holder.name.setTypeface(null, Typeface.NORMAL);
			}

			String imagePath = country.getCode() + (screenDensity > 1f ? "@2x" : "") + ".png";

			Bitmap map = null;
			try {
				InputStream strm = context.getAssets().open(model.getAssetPathOfCountryImages()+imagePath);
				map = BitmapFactory.decodeStream(strm);
				strm.close();
			} catch (Throwable ignored) {}
			if (map != null) {
				// flag déja présent
				holder.flag.setImageBitmap(map);
			} else {
				holder.flag.setImageBitmap(null);
				if (imageLoader == null) {
					imageLoader = new ImageLoader(context);
				}
				// download sur internet
				imageLoader.DisplayImage(model.getRemotePathOfCountryImages() + imagePath, holder.flag, false, null);
			}

			if (country.isNouveau()) {
				holder.nouveau.setImageResource(R.drawable.nouveau_right);
			} else {
				holder.nouveau.setImageBitmap(null);
			}
			return convertView;
		}
	}
}
