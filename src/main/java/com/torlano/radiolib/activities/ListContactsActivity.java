/*
 * Shows the contacts list for one optional private contact, and on tablets a messages pane beside
 * it. onCreate finds that contact from the launch extras or from saved state and hands it to the
 * fragments. It then sizes the list pane, requests a banner ad and, on tablets, watches layout
 * changes to hide the banner while the keyboard is up. onSaveInstanceState writes the messages
 * pane's current contact so the next onCreate can rebuild it. onNewIntent either opens a channel
 * or shows an alert, and every finish broadcasts a request for an interstitial ad.
 */
package com.torlano.radiolib.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.torlano.radiolib.R;
import com.torlano.radiolib.model.G;
import com.torlano.radiolib.model.RadioChannel;
import com.torlano.radiolib.model.RadioPrivateContact;

/**
 * Relies on the onTablet flag and the model object from ParentActivity to pick the layout
 * behaviour and to look up contacts and channels.
 */
public class ListContactsActivity extends ParentActivity {

	/**
	 * Extra keys a caller uses to open the screen on a contact. Only EXTRA_UUID is required; the
	 * other three fill a new RadioPrivateContact when the model has no contact with that uuid.
	 */
	public static final String EXTRA_UUID 		= "uuid";
	public static final String EXTRA_NAME 		= "name";
	public static final String EXTRA_AVATAR 	= "avatar";
	public static final String EXTRA_COLOR 		= "color";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; they hold the same
	 * values as the EXTRA keys but in the saved-state bundle.
	 */
	private static final String STATE_UUID 		= "uuid";
	private static final String STATE_NAME 		= "name";
	private static final String STATE_AVATAR 	= "avatar";
	private static final String STATE_COLOR 	= "color";

	/**
	 * Created and registered once in onCreate and unregistered in onDestroy, so it is non-null
	 * only while the activity is alive.
	 */
	private BroadcastReceiver closeActivityReceiver;
	
    private AdView adView;
	/**
	 * Set true by the ad listener once a banner has loaded. The keyboard listener only toggles the
	 * ad container after that. It is reset whenever adView is destroyed.
	 */
	private boolean adViewDidLoad = false;
	/**
	 * Holds the last keyboard state seen by the layout listener, so the hide-record and scroll
	 * calls run once per keyboard opening rather than on every layout pass. onAdLoaded reads it to
	 * keep the banner hidden while typing.
	 */
	private boolean keyboardVisible = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_contacts);
        
        RadioPrivateContact contact = null;
        
        // A null bundle means a fresh launch, so the fragments are created and added here. After
        // recreation the fragment manager has already restored them, so they are only looked up;
        // adding them again would stack duplicates.
        if (savedInstanceState == null) {
        	Bundle args = getIntent().getExtras();
        	if (args != null) {			
        		String uuid = args.getString(EXTRA_UUID);
        		if (uuid != null) {
        			// Prefers the model's stored contact and falls back to one built from the
        			// extras, so an unknown uuid still opens. With no uuid, contact stays null and
        			// null is passed to the fragments.
        			contact = model.contactWithUUID(uuid);
        			if (contact == null) {
        				contact = new RadioPrivateContact(uuid, args.getString(EXTRA_NAME), args.getString(EXTRA_AVATAR), args.getString(EXTRA_COLOR));
        			}
        		}
            }		
        	
        	ListContactsFragment listContact = new ListContactsFragment();
        	listContact.setContact(contact);
        	getSupportFragmentManager().beginTransaction().add(R.id.list_fragment, listContact).commit();
        	
            if (onTablet) {
            	MessagesFragment messagesFragment = new MessagesFragment();
            	messagesFragment.setContact(contact);
            	getSupportFragmentManager().beginTransaction().add(R.id.detail_fragment, messagesFragment).commit();
            }
        } else {
        	String uuid = savedInstanceState.getString(STATE_UUID);
        	if (uuid != null) {
        		contact = model.contactWithUUID(uuid);
        		if (contact == null) {
    				contact = new RadioPrivateContact(uuid, savedInstanceState.getString(STATE_NAME), savedInstanceState.getString(STATE_AVATAR), savedInstanceState.getString(STATE_COLOR));
    			}
        	}
            
        	// Restored fragments get the contact set again. If a fragment is not found, it is
        	// skipped.
        	ListContactsFragment listContact = (ListContactsFragment)getSupportFragmentManager().findFragmentById(R.id.list_fragment);
            if (listContact != null) {
            	listContact.setContact(contact);
            }

            if (onTablet) {
            	MessagesFragment messagesFragment = (MessagesFragment)getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
                if (messagesFragment != null) {
                	messagesFragment.setContact(contact);
                }
            }
        }

        // Must run after setContentView, because it resizes the list_fragment container from that
        // layout.
        if (onTablet) {
        	updateLayout();
        }

        //admob
	    requestAdMob();

	    //detectar teclado a subir
        if (onTablet) {
			final View activityRootView = findViewById(R.id.main_view);
			ViewTreeObserver vto = activityRootView.getViewTreeObserver();
			if (vto.isAlive()) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				    @Override
				    public void onGlobalLayout() {
				        // Compares the root view's height with the content height, and a
				        // difference above 100 pixels is treated as the keyboard being shown. For
				        // example, a root of 1600 and content of 1000 gives 600, so shown; a
				        // difference of 50 means hidden.
				        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				        if (heightDiff > 100) {
				            // Only on the change from hidden to shown does the messages pane close
				            // its record view and scroll to the bottom.
				            if (!keyboardVisible) {
				                // teclado foi mostrado?
				                MessagesFragment messagesFragment = (MessagesFragment)getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
				                if (messagesFragment != null) {
				                	messagesFragment.hideRecordView();
				                	messagesFragment.scrollWallToBottom();
				                }
				            }
				            
				            keyboardVisible = true;
				            
				            // Hides a loaded banner while typing and rescrolls, since the wall
				            // gains height. The else branch shows it again and rescrolls once the
				            // keyboard goes away.
				            if (adView != null && adViewDidLoad) {
				            	LinearLayout admobLinear = (LinearLayout)findViewById(R.id.admob_linear);
    			        		if (admobLinear != null && admobLinear.getVisibility() == View.VISIBLE) {
    			        			admobLinear.setVisibility(View.GONE);
    			        			MessagesFragment messagesFragment = (MessagesFragment)getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
    			                    if (messagesFragment != null) {
    			                    	messagesFragment.scrollWallToBottom();
    			                    }
    							}
	                 		}
				        } else {
				        	keyboardVisible = false;
				        	
				        	if (adView != null && adViewDidLoad) {
				        		LinearLayout admobLinear = (LinearLayout)findViewById(R.id.admob_linear);
    			        		if (admobLinear != null && admobLinear.getVisibility() == View.GONE) {
    			        			admobLinear.setVisibility(View.VISIBLE);
    			        			MessagesFragment messagesFragment = (MessagesFragment)getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
    			                    if (messagesFragment != null) {
    			                    	messagesFragment.scrollWallToBottom();
    			                    }
    							}
	                 		}
				        }
				     }
				});
			}
        }
        
        //fechar activity por broadcast
        if (closeActivityReceiver == null) {
			closeActivityReceiver = new BroadcastReceiver() {
	        	@Override
	            public void onReceive(Context context, Intent intent) {
	        		if (G.BROADCAST_CLOSE_LIST_CONTACTS.equals(intent.getAction())) {
	        			finish();
	        		}
	            }
	        };
	        
	        IntentFilter filter = new IntentFilter(G.BROADCAST_CLOSE_LIST_CONTACTS);
	        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver,
	        // and the filter admits only the close action.
	        ContextCompat.registerReceiver(this, closeActivityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// The extras carry either a channel action or a title and message. A nonempty action with
		// a nonempty channel takes priority, and the alert appears only when that pair is absent.
		Bundle extras = newIntent.getExtras();
		if (extras != null) {
			String title = extras.getString("title");
			String message = extras.getString("message");
			String action = extras.getString("action");
			String channel = extras.getString("channel"); //id
			
			if (action != null && action.length() > 0 && channel != null && channel.length() > 0) {
					if ("wall".equals(action) || "listen".equals(action)) {
				
					int channelId = 0;
					try {
						// A channel that is not a number leaves channelId at 0, which is treated
						// as no channel, the same as a parsed 0. For example, "12" selects channel
						// 12, while "abc" does nothing.
						channelId = Integer.parseInt(channel);
					} catch (NumberFormatException nfe) {}
					
					if (channelId != 0) {
						RadioChannel ch = model.config.getChannelById(channelId);
						if (ch != null) {
							// On tablets the selection is broadcast inside this package to
							// whatever listens for BROADCAST_SELECT_CHANNEL. On phones
							// ChannelActivity opens on top instead.
							if (onTablet) {
								final Intent selectChannelIntent = new Intent();
								selectChannelIntent.setAction(G.BROADCAST_SELECT_CHANNEL);
								selectChannelIntent.setPackage(getPackageName());
								selectChannelIntent.putExtra("channel", ch.getId());
								sendBroadcast(selectChannelIntent);
							} else {
								//abrir detalhe do canal
								Intent detalhe = new Intent(ListContactsActivity.this, ChannelActivity.class);
								detalhe.putExtra(ChannelActivity.EXTRA_CHANNEL, ch.getId());
								ListContactsActivity.this.startActivity(detalhe);
							}
						}
					}
				}
			} else if (title != null && title.length() > 0 && message != null && message.length() > 0) {
				dialogAlert(title, message);
			}
		}
	}
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    	super.onSaveInstanceState(bundle);

    	// Only tablets save a contact, because the phone layout has no detail pane. On phones a
    	// recreated screen passes null to the list fragment.
    	if (onTablet) {
    		MessagesFragment messagesFragment = (MessagesFragment)getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
            if (messagesFragment != null) {
            	RadioPrivateContact c = messagesFragment.getCurrentContact();
            	if (c != null) {
            		bundle.putString(STATE_UUID, c.getUuid());
            		bundle.putString(STATE_NAME, c.getName());
            		bundle.putString(STATE_AVATAR, c.getAvatar());
            		bundle.putString(STATE_COLOR, c.getColor());
            	}
            }
        }
    }
    
    /**
     * Gives the list pane a third of the screen width in pixels, with a minimum of 260 points.
     * Example: a 1200-point screen at density 2 gives 2400 / 3 = 800 px, while a 600-point screen
     * gives 400 px, which is raised to 520.
     */
    private void updateLayout() {
    	//tablet
    	int larguraMeio = (int) (getScreenWidthInPoints() * getScreenDensity() / 3.0f);
	    if (larguraMeio < 260.0f * getScreenDensity()) {
	    	larguraMeio = (int) (260.0f * getScreenDensity());
	    }
	    
    	ViewGroup llLista = findViewById(R.id.list_fragment);
	    ViewGroup.LayoutParams lp1 = llLista.getLayoutParams();
	    lp1.width = larguraMeio;
	    llLista.setLayoutParams(lp1);
    }
    
	///////////////////////
    // Activity Lifecycle
    
	@Override
    protected void onStart() {
    	super.onStart();
    }

	@Override
    protected void onResume() {
    	super.onResume();
     	// adView is null when no ad unit id is configured, so resume and pause are skipped then.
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
    	super.onStop();
    }


    @Override
    public void finish() {
        super.finish();
        
        // The exit animation is set right after super.finish: a pop-up close on tablets and a
        // slide down on phones.
        if (onTablet) {
        	overridePendingTransition(0, R.anim.close_pop_up);
        } else {
        	overridePendingTransition(0, R.anim.activity_out_down);
        }
        
        //pedido de interticial ad ao activity parent
        final Intent interstitialIntent = new Intent();
	    // Each call to finish, including those from onClickClose and the close broadcast, asks the
	    // parent screen to present an interstitial ad.
	    interstitialIntent.setAction(G.BROADCAST_PRESENT_INTERSTITIAL);
	    interstitialIntent.setPackage(getPackageName());
		sendBroadcast(interstitialIntent);
    }
    
	@Override
    protected void onDestroy() {

    	// Pairs with the registration in onCreate, and runs before super.onDestroy.
    	if (closeActivityReceiver != null) {
			unregisterReceiver(closeActivityReceiver);
			closeActivityReceiver = null;
		}
        
        // Detaches the listener first so a late onAdLoaded does nothing, then removes the banner
        // from its container and destroys it. Exceptions from destroy are ignored so teardown
        // continues.
        if (adView != null) {
        	adView.setAdListener(null);
        	LinearLayout admobLinear = (LinearLayout)findViewById(R.id.admob_linear);
        	if (admobLinear != null) {
        		admobLinear.removeView(adView);
        	}
        	try {
        		adView.destroy();
        	} catch (Exception e) {}
        	adView = null;
        	adViewDidLoad = false;
        }
    	
    	super.onDestroy();
    }
	
	 @Override
	    public void onBackPressed() {
		 
		 // On tablets the messages pane handles back first. Only a press it does not consume
		 // reaches the default handling.
		 if (onTablet) {
			 MessagesFragment messagesFragment = (MessagesFragment)getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
			 if (messagesFragment != null) {
				boolean consumed = messagesFragment.handleBackPressed();
				if (consumed) {
					return;
				}
			}
		 }
		 
		 super.onBackPressed();
	    }
	 
    /**
     * Goes through finish, so the exit animation and interstitial request also run.
     */
    public void onClickClose(View v) {
    	finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
         super.onConfigurationChanged(newConfig);

         if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
     		
         } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

         }
         
         // On tablets a configuration change resizes the list pane and replaces the banner,
         // because the adaptive size depends on the current width and orientation. The container
         // is hidden, so the new banner slides in again when it loads.
         if (onTablet) {
        	 updateLayout();
         	
        	 if (adView != null) {
 				adView.setAdListener(null);
 				LinearLayout admobLinear = (LinearLayout)findViewById(R.id.admob_linear);
 				if (admobLinear != null) {
 					admobLinear.setVisibility(View.GONE);
     	        	admobLinear.removeView(adView);
 				}
 				try {
 					adView.destroy();
 				} catch (Exception e) {}
 				adView = null;
 				adViewDidLoad = false;
 			}
         	
         	requestAdMob();
         }
    }


    //Admob
    private void requestAdMob() {
    	//publisher id
	    String adUnitId = null;
	    // Tablets and phones read different ad unit ids from the config. A null or empty id means
	    // no banner is created and adView stays null.
	    if (onTablet) {
	    	adUnitId = model.config.getAdmobPublisherTab2();
	    } else {
	    	adUnitId = model.config.getAdmobPublisherPhone2();
	    }
	    
	    if (adUnitId != null && adUnitId.length() > 0) {
	    	//Admob
        	adView = new AdView(this);
        	adView.setAdUnitId(adUnitId);
            // The banner size comes from the current orientation and the screen width in points.
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, getScreenWidthInPoints());
            adView.setAdSize(adSize);
        	adView.setAdListener(new AdListener() {
                  @Override
                  public void onAdLoaded() {
                      LinearLayout admobLinear = (LinearLayout)findViewById(R.id.admob_linear);
                      if (admobLinear != null) {
                    	  //animaçao de entrada
                    	  if (admobLinear.getVisibility() == View.GONE && keyboardVisible == false) {
                    		  admobLinear.setVisibility(View.VISIBLE);
                    		  Animation animation = AnimationUtils.loadAnimation(ListContactsActivity.this, R.anim.admob_slide_in);
                    		  admobLinear.startAnimation(animation);
                    		  MessagesFragment messagesFragment = (MessagesFragment)getSupportFragmentManager().findFragmentById(R.id.detail_fragment);
                              if (messagesFragment != null) {
                            	  messagesFragment.scrollWallToBottom();
                              }
                    	  }
                      }
                      adViewDidLoad = true;
                  }
                  @Override
                  public void onAdFailedToLoad(LoadAdError error) {
                      super.onAdFailedToLoad(error);
                  }

                  
                  @Override
                  public void onAdOpened() {
                  }
              });

          	// add adView to linear view
          	LinearLayout admobLinear = (LinearLayout)findViewById(R.id.admob_linear);
          	admobLinear.addView(adView);
          	// Each request sends the background color string from resources to the AdMob adapter
          	// as a network extras bundle.
          	Bundle extras = new Bundle();  
          	extras.putString("color_bg", getString(R.string.admob_background_color));
          	AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
          	adView.loadAd(adRequest);
	    }
    }
}
