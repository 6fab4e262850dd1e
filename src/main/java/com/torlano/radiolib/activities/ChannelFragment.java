/*
 * Shows the selected radio channel with its title, image, play, previous, next and favorite
 * controls, and runs a chat wall of messages polled from the server. onCreateView inflates the
 * layout into the container, wires the listeners, binds a WallAdapter to the shared messages list,
 * registers five receivers that are not exported, and starts the current channel. Channel changes
 * from a broadcast or the previous and next buttons go through selectChannel to startChannel.
 * startChannel resets the wall, refreshes the view, may start playback and begins polling through
 * updateMessages. Each read reschedules itself through startTimer, while onStart and onStop start
 * and cancel that chain, and onDestroy unregisters the receivers.
 */
package com.torlano.radiolib.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.torlano.radiolib.R;
import com.torlano.radiolib.model.G;
import com.torlano.radiolib.model.Model;
import com.torlano.radiolib.model.RadioChannel;
import com.torlano.radiolib.model.RadioMessage;
import com.torlano.radiolib.tools.ImageLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class ChannelFragment extends ParentFragment {
	
	/*
	 * Variables
	 */
	
	private RadioChannel currentChannel = null;
	/**
	 * The view group the layout is inflated into; every lookup of fragment views goes through it,
	 * so it must be set before updateViewWithChannel, updateLikeButton or the click handlers run.
	 */
	private ViewGroup container;

	/**
	 * playButton and progressBar are read by updatePlayButton, which does nothing while either is
	 * still null.
	 */
	private ImageView playButton;
	private ImageView profileButton;
	private ProgressBar progressBar;

	private EditText messageText;
	private ListView listView;

	/**
	 * Each receiver is created and registered only while its field is null, and onDestroy
	 * unregisters it and sets the field back to null, so it is registered at most once at a time.
	 */
	private BroadcastReceiver playingReceiver;
	private BroadcastReceiver selectChannelReceiver;
	private BroadcastReceiver userUpdatedReceiver;
	private BroadcastReceiver channelsUpdatedReceiver;
	private BroadcastReceiver favoritesUpdatedReceiver;

	/**
	 * Backing list of the wall adapter; startChannel replaces it with a new list for each channel
	 * and hands it to the adapter through changeList.
	 */
	private ArrayList<RadioMessage> messages;
	/**
	 * Highest message id seen on the current channel; sent to apiChatRead as the resume point and
	 * reset to 0 whenever a channel starts.
	 */
	private int lastMessageId;
	
	/**
	 * Created on first use by startTimer; new Handler() binds to the calling thread's Looper, so
	 * the poll runs on that thread.
	 */
	private Handler timerHandler;
	private Runnable timerRunnable;

	/**
	 * Created only when a remote image is first needed, and shared by wall avatars and the channel
	 * image.
	 */
	private ImageLoader imageLoader;

	/*
	 * LifeCycle
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.container = container;
		
		/*
		 * Create view
		 */
		
		inflater.inflate(R.layout.fragment_channel, container);
		
		/*
		 * Background icon
		 */

		ImageView backgroundIcon = (ImageView)container.findViewById(R.id.icon_background);
		// The background icon is optional, so it is faded only when this layout has it.
		if(backgroundIcon != null)
		{
			backgroundIcon.setAlpha(0.05f);
		}

		/*
		 * Message text
		 */

		messageText = (EditText)container.findViewById(R.id.message_text);
		
		// On finger up, three cases apply: with no channel an alert asks the user to pick one,
		// with a logged-in user the field becomes focusable, and otherwise a dialog offers
		// validation or connection. Returning false lets the EditText still handle the touch
		// itself.
		messageText.setOnTouchListener(new OnTouchListener() {
			// Keeps at most one account prompt open per listener; the OK, Cancel and
			// cancel-by-back paths each reset it.
			boolean isInDialog = false;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (currentChannel == null)
					{
						ParentActivity parentActivity = (ParentActivity)getActivity();
						parentActivity.dialogAlert("", (String)getActivity().getText(R.string.select_channel));
					} else if (model.user != null)
					{
						if(model.user.isLogged())
						{
							// Focus is enabled only for a logged-in user; updateProfile turns it
							// off when there is no user at all.
							view.setFocusable(true);
							view.setFocusableInTouchMode(true);					
						} else if (!isInDialog)
						{
							/* ask to validate account */
							
							isInDialog = true;
							
		            		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		                    builder.setTitle(getString(R.string.title_profile));
		                    builder.setMessage(getString(R.string.account_error_validate)); 
		                    builder.setCancelable(true);
		                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
		                        	onClickProfile(null);
		                        	isInDialog = false;
		                        }
		                    });
		                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                        	isInDialog = false;
		                        }
		                    });
		                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                        public void onCancel(DialogInterface dialog) {
		                        	isInDialog = false;
		                        }
		                    });
		                    AlertDialog dialog = builder.create();
		                    dialog.show();
						}
					} else if (!isInDialog)
					{
						/* ask to connect account */
						
						isInDialog = true;
						
	            		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	                    builder.setTitle(getString(R.string.title_profile));
	                    builder.setMessage(getString(R.string.account_error_connect)); 
	                    builder.setCancelable(true);
	                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
	                        	onClickProfile(null);
	                        	isInDialog = false;
	                        }
	                    });
	                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                        	isInDialog = false;
	                        }
	                    });
	                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                        public void onCancel(DialogInterface dialog) {
	                        	isInDialog = false;
	                        }
	                    });
	                    AlertDialog dialog = builder.create();
	                    dialog.show();
					}
				}
				return false;
			}
			
		});
		
        // Acts only on the release of Enter and returns true so the key is consumed. Other keys
        // return false and reach the field normally.
        messageText.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						String text = messageText.getText().toString();
						if (text.length() > 0)
						{
							// Longer text is cut, not rejected: if the limit were 140, a
							// 150-character entry would send only its first 140 characters.
							if (text.length() > G.MAX_LENGTH_PUBLIC_MESSAGE)
							{
								text = text.substring(0, G.MAX_LENGTH_PUBLIC_MESSAGE);
							}
							// The text stays in the field until sendMessage's callback clears it,
							// so a failed send that the user retries does not lose it.
							sendMessage(currentChannel, text);
						} else
						{
							// Enter on an empty field only drops focus; nothing is sent.
							messageText.clearFocus();
						}						
						hideKeyboard();
						return true;
					}
				}
				return false;
			}
		});

        messageText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
        });
        
        /*
         * Radio image
         */
        
        updateViewWithChannel(currentChannel);
        
        /*
         * Buttons
         */
        
    	playButton = (ImageView)container.findViewById(R.id.btn_play);
    	playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {onClickPlay(v);}
		});

    	ImageView button = (ImageView)container.findViewById(R.id.btn_aftward);
    	button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {onClickAftward(v);}
		});

    	button = (ImageView)container.findViewById(R.id.btn_forward);
    	button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {onClickForward(v);}
		});

    	button = (ImageView)container.findViewById(R.id.btn_like);
    	button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {onClickLike(v);}
		});

    	progressBar = (ProgressBar)container.findViewById(R.id.progress_bar);
    	// Hidden at first; updatePlayButton later decides between the spinner and the play button.
    	progressBar.setVisibility(View.GONE);
    	
        /*
         * Profile button
         */

    	profileButton = (ImageView)container.findViewById(R.id.profile_button);
    	profileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickProfile(v);
			}
		});
    	
    	// Must run after profileButton and messageText are assigned, since it writes to both.
    	updateProfile();
    	
    	/*
    	 * Wall messages
    	 */
    	
		messages = new ArrayList<RadioMessage>();
		// A fresh list and id per view creation; the adapter below keeps a reference to this same
		// list.
		lastMessageId = 0;

		listView = (ListView) container.findViewById(R.id.wall);

		WallAdapter adapter = new WallAdapter(getActivity(), messages);
		listView.setAdapter(adapter);
		// Rows carry their own alternating background, so the divider is removed.
		listView.setDividerHeight(0);

		/* 
		 * Broadcast
		 */

		if (playingReceiver == null)
		{
			// Redraws the play button whenever the player announces a change of state.
			playingReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (G.BROADCAST_PLAYING.equals(action))
					{
						updatePlayButton();
					}
				}
			};
			IntentFilter playingFilter = new IntentFilter(G.BROADCAST_PLAYING);
			// RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver.
			ContextCompat.registerReceiver(getActivity(), playingReceiver, playingFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (selectChannelReceiver == null)
		{
			selectChannelReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (G.BROADCAST_SELECT_CHANNEL.equals(action))
					{
						// A missing "donotplay" extra means play, and a missing or 0 channel id is
						// ignored.
						boolean donotplay = intent.getBooleanExtra("donotplay", false);
						int channelId = intent.getIntExtra("channel", 0);
						if (channelId != 0)
						{
							RadioChannel channel = model.config.getChannelById(channelId);
							if (channel != null)
							{
								// selectChannel does nothing if the id matches the current
								// channel, so a repeated broadcast does not restart the wall.
								selectChannel(channel, !donotplay);
							}
						}
					}
				}
			};
			IntentFilter selectChFilter = new IntentFilter(G.BROADCAST_SELECT_CHANNEL);
			ContextCompat.registerReceiver(getActivity(), selectChannelReceiver, selectChFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (userUpdatedReceiver == null)
		{
			userUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (G.BROADCAST_USER_UPDATED.equals(action))
					{
						updateProfile();
					}
				}
			};
			IntentFilter userUpdatedFilter = new IntentFilter(G.BROADCAST_USER_UPDATED);
			ContextCompat.registerReceiver(getActivity(), userUpdatedReceiver, userUpdatedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (channelsUpdatedReceiver == null)
		{
			// After a config reload, currentChannel is swapped for the reloaded object with the
			// same id, so later reads of favorite state and last id use fresh data. If the channel
			// is gone from the config, the old object is kept.
			channelsUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (G.BROADCAST_CHANNELS_UPDATED.equals(action))
					{
						if (currentChannel != null)
						{
							RadioChannel ch = model.config.getChannelById(currentChannel.getId());
							if (ch != null)
							{
								currentChannel = ch;
							}
						}
			        }
				}
			};
			IntentFilter channelsUpdatedFilter = new IntentFilter(G.BROADCAST_CHANNELS_UPDATED);
			ContextCompat.registerReceiver(getActivity(), channelsUpdatedReceiver, channelsUpdatedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (favoritesUpdatedReceiver == null)
		{
			// Redraws the heart when favorites change, including after onClickLike toggles one.
			favoritesUpdatedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (G.BROADCAST_FAVORITES_UPDATED.equals(action))
					{
						updateLikeButton();
					}
				}
			};
			IntentFilter favoritesUpdatedFilter = new IntentFilter(G.BROADCAST_FAVORITES_UPDATED);
			ContextCompat.registerReceiver(getActivity(), favoritesUpdatedReceiver, favoritesUpdatedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		/*
		 * Start channel
		 */
		
		startChannel(true);
		
		// Runs after playButton and progressBar are assigned, unlike the call made inside
		// updateViewWithChannel earlier in this method.
		updatePlayButton();

		// The layout is already attached to container above; the value returned here comes from
		// ParentFragment.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
	     super.onActivityCreated(savedInstanceState);
	     // The host is cast to ChannelActivity and told the fragment is loaded only when attached
	     // and not on a tablet.
	     if(isAdded())
	     {
		     if(!onTablet)
		     {
		    	((ChannelActivity)getActivity()).fragmentLoaded();
		     }
	     }
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Schedules the next poll after the normal delay; startTimer returns at once unless the
		// inherited isStarted flag is set.
		startTimer(false);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// Cancels the pending poll so the wall is not read while the fragment is stopped.
		stopTimer();
	}
	
	/**
	 * Shows the heart as full or empty according to the current channel and sets a matching
	 * accessibility state description. It hides the button when no channel is selected.
	 */
	private void updateLikeButton()
	{
		ImageView button = (ImageView)container.findViewById(R.id.btn_like);
		if(currentChannel != null)
		{
			button.setVisibility(View.VISIBLE);
			
			if (currentChannel.isFavorite())
			{
				button.setImageResource(R.drawable.button_heart_full);
				ViewCompat.setStateDescription(button, getString(R.string.talk_activated));
			} else
			{
				button.setImageResource(R.drawable.button_heart_empty);
				ViewCompat.setStateDescription(button, getString(R.string.talk_deactivated));
			}			
		} else
		{
			button.setVisibility(View.GONE);
		}
	}

	/*
	 * Wall
	 */

	private class WallAdapter extends BaseAdapter {
		
	    private LayoutInflater inflater;
	    private ArrayList<RadioMessage> list;
	    private Context context;

	    /**
	     * The context is kept for resolving row colors, and the inflater is built from it once.
	     */
	    public WallAdapter(Context context, ArrayList<RadioMessage> list) {
	    	this.context = context;
	    	this.list = list;
	    	this.inflater = LayoutInflater.from(context);
	    }
	    
	    /**
	     * Only swaps the reference; callers must call notifyDataSetChanged afterwards for the
	     * ListView to see the change.
	     */
	    public void changeList(ArrayList<RadioMessage> list)
	    {
	    	this.list = list;
	    }
	    
		public int getCount() {
			return list.size();
		}

		/**
		 * Positions past the end give null, and getItemId gives 0, instead of throwing.
		 */
		public Object getItem(int position) {
			if (position < list.size())
			{
				return list.get(position);
			}
			return null;
		}

		public long getItemId(int position) {
			if (position < list.size())
			{
				return list.get(position).getId();
			}
			return 0;
		}
		
		/**
		 * Uses the view-holder pattern: the listeners are attached once when a row is inflated.
		 * Because they read their message from the view's tag, a recycled row always acts on the
		 * message it currently shows.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A position beyond the list yields no row.
			if (position >= list.size()) {
				return null;
			}
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_message, null);
				holder = new ViewHolder();
				holder.avatar = (ImageView)convertView.findViewById(R.id.msg_avatar); 
				holder.name = (TextView)convertView.findViewById(R.id.msg_name);
				holder.date = (TextView)convertView.findViewById(R.id.msg_date);
				holder.text = (TextView)convertView.findViewById(R.id.msg_text);
				holder.report = (TextView)convertView.findViewById(R.id.btn_report);

				// Asks for confirmation, then reports the tagged message for the current channel
				// by its id and author uuid.
				holder.report.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final RadioMessage message = (RadioMessage)v.getTag();
						if (message != null)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		                    builder.setTitle(R.string.title_report);
		                    builder.setMessage(R.string.ask_report); 
		                    builder.setCancelable(true);
		                    builder.setPositiveButton(R.string.button_report, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// On failure, data holds an Integer error code: 1 shows the
									// blocked-report alert, and any other code or a null value
									// shows the generic report error.
									model.apiChatReport(currentChannel, message.getId(), message.getUuid(), new Model.ApiOnCompletionListener() {
										@Override
										public void onCompletion(boolean success, Object data) {
											// The reply can arrive after the fragment is detached,
											// so alerts are shown only while it is still added.
											if (isAdded())
											{
												int errorCode = 0;
												if (!success && data != null) {
													errorCode = (Integer) data;
												}
												if (success) {
					                            	getParentActivity().dialogAlert(getString(R.string.title_thanks), getString(R.string.report_ok));
					                            } else if (errorCode == 1) {
					                            	getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.report_blocked));
												} else {
					                            	getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.report_err));
												}
											}
				                        }
				                    });
								}
		                    });
		                    builder.setNegativeButton(R.string.cancel, null);
		                    AlertDialog dialog = builder.create();
		                    dialog.show();
						}
					}
				});
				
				// Tapping an author's name opens ProfileActivity with that message's uuid, name,
				// avatar and color, using a pop-up animation on tablets and a slide-up animation
				// on phones.
				holder.name.setOnClickListener(new OnClickListener() {
					boolean isInDialog = false;

					@Override
					public void onClick(View v) {
						RadioMessage message = (RadioMessage)v.getTag();
						if (message != null)
						{
							Intent i = new Intent(getActivity(), ProfileActivity.class);
							i.putExtra(ProfileActivity.EXTRA_UUID, message.getUuid());
							i.putExtra(ProfileActivity.EXTRA_NAME, message.getName());
							i.putExtra(ProfileActivity.EXTRA_AVATAR, message.getAvatar());
							i.putExtra(ProfileActivity.EXTRA_COLOR, message.getColor());
							startActivity(i);
							if(onTablet)
							{
								getActivity().overridePendingTransition(R.anim.open_pop_up, R.anim.activity_no_mouve);
							} else
							{
								getActivity().overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
							}
						}
					}
				});
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Binding below runs for both new and recycled rows, so every field is overwritten
			// each time.
			RadioMessage msg = list.get(position);
			holder.name.setText(msg.getName());
			holder.text.setText(msg.getText());
	    	// Message text aligns right when the model reports Arabic, and left otherwise.
	    	holder.text.setGravity(model.isArabic() ? Gravity.RIGHT : Gravity.LEFT);
			int res = model.getResourceIdOfAvatar(msg.getAvatar());
			if (res != 0)
			{
				holder.avatar.setImageResource(res);
			} else
			{
				// Clears the recycled bitmap first so the previous row's avatar does not show
				// while the new one loads.
				holder.avatar.setImageBitmap(null);
				if (imageLoader == null)
				{
					imageLoader = new ImageLoader(getActivity());
				}
				String url = model.getAvatarsPath() + "avatar-" + msg.getAvatar() + "@2x.png";
				imageLoader.DisplayImage(url, holder.avatar, false, new ImageLoader.OnCompletionListener() {
					@Override
					public void onCompletion(boolean success, ImageView view) {
    				}
    			});
			}
			// The author's color tints both the name and the avatar image.
			int color = model.getColorFromColorString(msg.getColor());
			holder.name.setTextColor(color);
			holder.avatar.setColorFilter(color);
			// Message times are in seconds, while getFormattedHour receives milliseconds, hence
			// the factor of 1000.
			holder.date.setText(model.getFormattedHour(msg.getTime() * 1000L));
			// The user's own messages hide the report button and drop its tag, so the report
			// listener finds null and does nothing.
			if (model.getUser() != null && model.getUserOrDeviceUUID().equals(msg.getUuid()))
			{
				holder.report.setVisibility(View.GONE);
				holder.report.setTag(null);
			} else
			{
				holder.report.setVisibility(View.VISIBLE);
				holder.report.setTag(msg);
			}
			holder.name.setTag(msg);
        	// Even rows get the cell color and odd rows the light color, giving alternating
        	// stripes.
        	if (position % 2 == 0)
        	{
        		convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.wall_cell_color));
        	} else
        	{
        		convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.wall_light_color));
        	}
			convertView.setClickable(true);
			return convertView;
		}
		
	    class ViewHolder {
	        ImageView avatar;
	        TextView name;
	        TextView date;
	        TextView text;
	        TextView report;
	    }
	}
	
	/**
	 * Posts text to the channel's chat and handles the reply on the callback. data may carry an
	 * ApiSendResult even on failure, and the send counts as failed when success is false or the
	 * returned message id is 0.
	 */
	private void sendMessage(final RadioChannel channel, final String txt)
	{
		model.apiChatWrite(channel, txt, new Model.ApiOnCompletionListener() {
			@Override
			public void onCompletion(boolean success, Object data) {
				if (isAdded())
				{
					int errorCode = 0;
					String errorDesc = null;
					long time = 0;
					int id = 0;
					
					if (data != null) {
						Model.ApiSendResult result = (Model.ApiSendResult) data;
						errorCode = result.errorCode;
						errorDesc = result.errorDesc;
						id = result.messageId;
						time = result.time;
					}
					
		        	// Codes 1 to 4 map to fixed alerts: blocked, duplicate, quota and new user.
		        	// Otherwise the server's description is shown if present, and if not, a retry
		        	// dialog appears. Every path except retry clears the field.
		        	if (!success || id == 0) {
						if (errorCode == 1)
						{
							if (isAdded())
							{
								getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.send_blocked));
							}
							messageText.setText("");
							messageText.clearFocus();
						} else if (errorCode == 2)
						{
							if (isAdded())
							{
								getParentActivity().dialogAlert(getString(R.string.title_thanks), getString(R.string.send_duplicate));
							}
							messageText.setText("");
							messageText.clearFocus();
						} else if (errorCode == 3)
						{
							if (isAdded())
							{
								getParentActivity().dialogAlert(getString(R.string.title_thanks), getString(R.string.send_quota));
							}
							messageText.setText("");
							messageText.clearFocus();
						} else if (errorCode == 4)
						{
							if (isAdded())
							{
								getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.send_new_user));
							}
							messageText.setText("");
							messageText.clearFocus();
						} else if (errorDesc != null && errorDesc.length() > 0)
						{
							if (isAdded())
							{
								getParentActivity().dialogAlert(getString(R.string.title_sorry), errorDesc);
							}
							messageText.setText("");
							messageText.clearFocus();
						} else
						{
							if (isAdded())
							{
			            		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			                    builder.setTitle(R.string.title_err_send);
			                    builder.setMessage(R.string.msg_err_send);
			                    builder.setCancelable(true);
			                    builder.setPositiveButton(R.string.title_retry, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Retry sends the same channel and text again, even if
										// another channel has been selected since.
										sendMessage(channel, txt);
			                        }
			                    });
			                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int which) {
			                        	messageText.setText("");
			                        	messageText.clearFocus();
			                        }
			                    });
			                    AlertDialog dialog = builder.create();
			                    dialog.show();
							}
						}
					} else
					{
						if (isAdded())
						{
							// The sound plays only while attached, but the message is added to the
							// wall regardless of that check.
							model.playSentSound();
						}
						
						// The server's time is used when given; when it is 0, the current time is
						// turned from milliseconds into seconds, so 5,000 ms becomes 5.
						RadioMessage msg = new RadioMessage(id, time == 0 ? new Date().getTime() / 1000 : time,
							model.getUserOrDeviceUUID(), model.user.getName(), model.user.getAvatar(), model.user.getColor(), txt);

						// lastMessageId is not raised here, so the next poll returns this message
						// again; the id check in updateMessages then skips it.
						messages.add(msg);
	
						WallAdapter adapter = (WallAdapter)listView.getAdapter();
						adapter.changeList(messages);
						((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
						// Scrolling to the count, one past the last index, brings the wall to its
						// bottom.
						listView.smoothScrollToPosition(listView.getAdapter().getCount());
	
						messageText.setText("");
						messageText.clearFocus();
					}
				}
			}
		});
	}
	
	/**
	 * Ignores null and the channel already shown. Otherwise it switches channels, restarts the
	 * wall and, on tablets, broadcasts the new channel id within the app package.
	 */
	private void selectChannel(RadioChannel channel, boolean aplay)
	{
		if (channel != null && (currentChannel == null || channel.getId() != currentChannel.getId()))
		{
			currentChannel = channel;
			
			startChannel(aplay);
			
			/* update tablet view */
			
			if (onTablet && isAdded())
			{
				Intent intent = new Intent();
				intent.setAction(G.BROADCAST_CHANNEL_SELECTED);
				intent.setPackage(getActivity().getPackageName());
				intent.putExtra("channel", currentChannel.getId());
				getActivity().sendBroadcast(intent);
			}
			
		}
	}
	
	/**
	 * stopTimer runs first so the old channel's pending poll cannot fire. A new list is used so
	 * callbacks still in flight for the old channel never touch the new wall, and updateMessages
	 * drops them with its channel check.
	 */
	private void startChannel(boolean aplay)
	{
		stopTimer();

		messages = new ArrayList<RadioMessage>();
		lastMessageId = 0;

		WallAdapter adapter = (WallAdapter)listView.getAdapter();
		adapter.changeList(messages);
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

		updateViewWithChannel(currentChannel);
		
		if (currentChannel != null)
		{
			/* play radio */
			
			if (aplay && (model.player == null
				|| model.player.channel == null
				|| currentChannel.getId() != model.player.channel.getId()
				|| (!model.player.isPlaying() && !model.player.isLoading())))
			{
				// Playback starts only if the player is not already on this channel and playing or
				// loading. With channel 7 playing and 7 reselected, nothing restarts; with channel
				// 9 selected instead, play(9) is called.
				model.player.play(currentChannel);
			}
			
			/* start update wall */

			updateMessages();
		}
	}
	
	/**
	 * Only sets the field; the view, the wall and polling are not refreshed until startChannel
	 * runs, for example from onCreateView.
	 */
	public void setCurrentChannel(RadioChannel channel)
	{
		currentChannel = channel;
	}
	
	public RadioChannel getCurrentChannel()
	{
		return currentChannel;
	}
	
	/**
	 * Merges one read into the wall and then schedules the next poll, so polling goes on even
	 * after a failed read.
	 */
	private void updateMessages()
	{
		if (currentChannel != null)
		{
			// lastMessageId tells the server where to resume, so each poll should return only
			// messages newer than the ones already shown. A reply for a channel that is no longer
			// current is dropped; the new channel's own read goes on polling.
			final RadioChannel channel = currentChannel;
			model.apiChatRead(currentChannel, lastMessageId, new Model.ApiOnCompletionListener() {
				@Override
				public void onCompletion(boolean success, Object result) {
					
					if (isAdded() && channel == currentChannel)
					{
						boolean hasNewMsg = false;
						
						if (success && result != null) {
							ArrayList<RadioMessage> messagesRead = (ArrayList<RadioMessage>) result;
							if (messagesRead.size() > 0) {
								for (RadioMessage message : messagesRead) {
									boolean found = false;
									// Linear duplicate check by id. For example, with 10 and 11
									// shown and lastMessageId 11, a reply of 11 and 12 skips 11,
									// adds 12 and raises lastMessageId to 12, and since a message
									// was added, the next poll comes after 5 seconds.
									for (RadioMessage msg : messages) {
										if (msg.getId() == message.getId()) {
											found = true;
											break;
										}
									}
									if (!found) {
										messages.add(message);
										hasNewMsg = true;
									}
									if (message.getId() > lastMessageId) {
										lastMessageId = message.getId();
									}
								}
								
								int lastread = currentChannel.getLastId();
								// The channel stores the highest id read; on tablets, a
								// counts-updated broadcast goes out only when this value actually
								// changed.
								currentChannel.setLastId(lastMessageId);
								
								/* update tablet view */
								
								if (onTablet && lastread != lastMessageId && isAdded())
								{
									Intent intent = new Intent();
									intent.setAction(G.BROADCAST_COUNTS_UPDATED);
									intent.setPackage(getActivity().getPackageName());
									getActivity().sendBroadcast(intent);
								}

								WallAdapter adapter = (WallAdapter) listView.getAdapter();
								adapter.changeList(messages);
								((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
								// Jumps straight to the last row without animation.
								listView.setSelection(listView.getAdapter().getCount() - 1);
							}
						}
						startTimer(hasNewMsg);
					}
				}
			});
		}
	}

	/**
	 * Schedules a single updateMessages call after a delay in seconds: 5 right after new messages
	 * arrive, otherwise G.WALL_TIMER. The delay is multiplied by 1000 because postDelayed takes
	 * milliseconds.
	 */
	void startTimer(boolean hasNewMessages)
	{
		// No poll is scheduled while the fragment is not started.
		if (!isStarted)
		{
			return;
		}

		if(timerHandler == null)
		{
			timerHandler = new Handler();
		}
		if(timerRunnable == null)
		{
			// A single Runnable is reused, so removeCallbacks cancels exactly the pending poll.
			timerRunnable = new Runnable() {
				public void run() {
					updateMessages();
				}
			};
		}
		
		int delay = G.WALL_TIMER;
		if(hasNewMessages) { delay = 5; }
		// A poll still pending, such as the one onStart posts while a read runs, is replaced, so
		// only one chain of polls runs.
		timerHandler.removeCallbacks(timerRunnable);
		timerHandler.postDelayed(timerRunnable, delay * 1000);
	}

	/**
	 * Leaves the handler and runnable in place, so a later startTimer reuses them.
	 */
	void stopTimer()
	{
		if(timerHandler != null && timerRunnable != null)
		{
			timerHandler.removeCallbacks(timerRunnable);
		}
	}

	/**
	 * Fills the title, image and controls for a channel, or clears and hides them all for null.
	 * The title view is looked up through the activity, not the container, under a different id on
	 * tablets and on phones.
	 */
	private void updateViewWithChannel(RadioChannel channel)
	{
		if (channel != null)
		{
			/* set radio name as title */

			if(onTablet)
			{
				TextView title = (TextView)getActivity().findViewById(R.id.title_radio);
				title.setText(channel.getLocalName());
			} else
			{
				TextView title = (TextView)getActivity().findViewById(R.id.title_actionbar);
				title.setText(channel.getLocalName());
			}
			
	    	/* set radio image */

			ImageView image = (ImageView)container.findViewById(R.id.icon_radio);
			image.setImageBitmap(null);
			
			if (channel.getImage() != null && channel.getImage().length() > 0)
			{
	    		// The image name gets ".png"; for image "abc", the asset or remote URL ends in
	    		// "abc.png".
	    		String path = channel.getImage() + ".png";

				/* try to load local image */
	    		
	    		Bitmap bitmap = null;
	    		// A bundled asset for the channel's country is tried first. Any error, such as a
	    		// missing file, leaves bitmap null and falls back to the remote copy below.
	    		try {
	    			InputStream stream = getActivity().getAssets().open(model.getAssetPathOfRadioImagesForCountry(channel.getCountry()) + path);
	    			bitmap = BitmapFactory.decodeStream(stream);
	    			stream.close();
    			} catch (Throwable t) {}
	    		
				if (bitmap != null)
				{
					image.setImageBitmap(bitmap);
				} else
				{
					/* load remote image */
	    			
    				if (imageLoader == null)
    				{
    					imageLoader = new ImageLoader(getActivity());
    				}
    				
    				String url = model.getRemotePathOfRadioImagesForCountry(channel.getCountry()) + path;
    				imageLoader.DisplayImage(url, image, false, null);
				}
			}

			/* play button */
			
			updatePlayButton();

			/* activate all buttons */
			
	    	ImageView button = (ImageView)container.findViewById(R.id.btn_aftward);
    		button.setVisibility(View.VISIBLE);

	    	button = (ImageView)container.findViewById(R.id.btn_forward);
    		button.setVisibility(View.VISIBLE);

	    	button = (ImageView)container.findViewById(R.id.btn_like);
    		button.setVisibility(View.VISIBLE);
			// Sets only the heart icon; the accessibility state description is set by
			// updateLikeButton.
			if (channel.isFavorite())
			{
				button.setImageResource(R.drawable.button_heart_full);
			} else
			{
				button.setImageResource(R.drawable.button_heart_empty);
			}
			
		} else
		{
			/* clear image */
	    	
			ImageView image = (ImageView)container.findViewById(R.id.icon_radio);
			// With no channel, the image, spinner, all four buttons and the title are cleared so
			// nothing stale stays visible.
			image.setImageBitmap(null);

			/* clear buttons */
			
	    	ProgressBar bar = (ProgressBar)container.findViewById(R.id.progress_bar);
    		bar.setVisibility(View.GONE);
			
	    	ImageView button = (ImageView)container.findViewById(R.id.btn_play);
	    	button.setVisibility(View.GONE);

	    	button = (ImageView)container.findViewById(R.id.btn_aftward);
    		button.setVisibility(View.GONE);

	    	button = (ImageView)container.findViewById(R.id.btn_forward);
    		button.setVisibility(View.GONE);

	    	button = (ImageView)container.findViewById(R.id.btn_like);
    		button.setVisibility(View.GONE);
    		
    		/* clear title */
    		
			if(onTablet)
			{
				TextView title = (TextView)getActivity().findViewById(R.id.title_radio);
				title.setText("");
			} else
			{
				TextView title = (TextView)getActivity().findViewById(R.id.title_actionbar);
				title.setText("");
			}
		}		
	}

	/**
	 * While the player loads, the spinner replaces the play button. Otherwise the button shows
	 * pause while playing and play when stopped, and both are hidden without a channel.
	 */
	private void updatePlayButton()
	{
    	if (progressBar != null && playButton != null)
    	{
    		if (currentChannel != null)
        	{
	    		if (model.player.isLoading())
        		{
	    			progressBar.setVisibility(View.VISIBLE);
	    			playButton.setVisibility(View.GONE);
        		} else
        		{
	    			progressBar.setVisibility(View.GONE);
	    			playButton.setVisibility(View.VISIBLE);
		        	if (model.player.isPlaying())
		        	{
		        		playButton.setImageResource(R.drawable.button_pause);
		        	} else
		        	{
		        		playButton.setImageResource(R.drawable.button_play);
		        	}	        			
        		}
        	} else
        	{
    			progressBar.setVisibility(View.GONE);
    			playButton.setVisibility(View.GONE);
        	}    		
    	}
	}
	
	/**
	 * A logged-in user gets their avatar tinted in their color, and a user who is not logged in
	 * gets a warning avatar without a tint. With no user, the default avatar and color are used
	 * and the input is emptied and made unfocusable.
	 */
	private void updateProfile()
	{
		if (model.user != null)
		{
			String avatar = model.user.getAvatar();
			String color = model.user.getColor();
			
			if(model.user.isLogged())
			{
				profileButton.setImageResource(model.getResourceIdOfAvatar(avatar));
				profileButton.setColorFilter(model.getColorFromColorString(color));
			} else
			{
				profileButton.setImageResource(R.drawable.avatar_warning);
				profileButton.setColorFilter(null);
			}
		} else
		{
			profileButton.setImageResource(model.getResourceIdOfAvatar(null));
			profileButton.setColorFilter(model.getColorFromColorString(null));
			messageText.setText("");
			// Unfocusable, so a tap goes through the touch listener's connect-account prompt
			// instead of opening the keyboard.
			messageText.setFocusable(false);
			messageText.setFocusableInTouchMode(false);
		}
	}
	
	/*
	 * Listeners
	 */

	public void onClickPlay(View view)
	{
		// Pauses if playing. Otherwise it resumes when the player already holds this channel, or
		// starts this channel fresh.
		if (model.player.isPlaying())
		{
			model.player.pause();
		} else 
		{
			if (model.player.channel != null && currentChannel.getId() == model.player.channel.getId())
			{
				model.player.play();
			} else
			{
				model.player.play(currentChannel);
			}
		}
		
		// Refreshes at once; the playing broadcast refreshes the button again when the player's
		// state changes.
		updatePlayButton();
	}

	/**
	 * Steps back through favorites when segment 1 is saved, otherwise through the channels of the
	 * current channel's country. With favorites A, B, C and A current, the index goes from 0 to -1
	 * and wraps to 2, selecting C.
	 */
	public void onClickAftward(View view)
	{
		int savedSegmentValue = model.getSavedSegmentValue();
		if (savedSegmentValue == 1) //favorites
		{
			ArrayList<RadioChannel> favorites = model.config.getFavoriteChannels();
			
			int index = -1;
			for (int i = 0 ; i < favorites.size(); i++)
			{
				RadioChannel ch = favorites.get(i);
				if (ch.getId() == currentChannel.getId()) {
					index = i;
					break;
				}
			}
			if (index != -1)
			{
				index--;
				if (index < 0)
				{
					index = favorites.size() - 1;
				}
				RadioChannel ch = favorites.get(index);
				selectChannel(ch, true);
			} else if (favorites.size() > 0)
			{
				RadioChannel ch = favorites.get(0);
				selectChannel(ch, true);
			}
		} else 
		{
			ArrayList<RadioChannel> channels = model.config.getCountryWithCode(currentChannel.getCountry()).getChannels();

			int index = -1;
			for (int i = 0 ; i < channels.size(); i++)
			{
				RadioChannel ch = channels.get(i);
				if (ch.getId() == currentChannel.getId()) {
					index = i;
					break;
				}
			}
			if (index != -1)
			{			
				index--;
				if (index < 0)
				{
					index = channels.size() - 1;
				}
				RadioChannel ch = channels.get(index);
				selectChannel(ch, true);
			}
		}
	}

	/**
	 * Mirror of onClickAftward, stepping forward. With favorites A, B, C and C current, the index
	 * goes from 2 to 3, which reaches the size and wraps to 0, selecting A.
	 */
	public void onClickForward(View view)
	{
		int savedSegmentValue = model.getSavedSegmentValue();
		if (savedSegmentValue == 1)
		{
			ArrayList<RadioChannel> favorites = model.config.getFavoriteChannels();
			
			int index = -1;
			for (int i = 0 ; i < favorites.size(); i++)
			{
				RadioChannel ch = favorites.get(i);
				if (ch.getId() == currentChannel.getId()) {
					index = i;
					break;
				}
			}
			if (index != -1)
			{
				index++;
				if (index >= favorites.size())
				{
					index = 0;
				}
				RadioChannel ch = favorites.get(index);
				selectChannel(ch, true);
			} else if (favorites.size() > 0)
			{
				RadioChannel ch = favorites.get(0);
				selectChannel(ch, true);
			}			
		} else 
		{
			ArrayList<RadioChannel> channels = model.config.getCountryWithCode(currentChannel.getCountry()).getChannels();

			int index = -1;
			for (int i = 0 ; i < channels.size(); i++)
			{
				RadioChannel ch = channels.get(i);
				if (ch.getId() == currentChannel.getId()) {
					index = i;
					break;
				}
			}
			if (index != -1)
			{			
				index++;
				if (index >= channels.size())
				{
					index = 0;
				}
				RadioChannel ch = channels.get(index);
				selectChannel(ch, true);
			}	
		}
	}

	/**
	 * Only toggles the favorite in the model; the heart is redrawn by updateLikeButton when the
	 * favorites-updated broadcast arrives.
	 */
	public void onClickLike(View view)
	{
		if (currentChannel.isFavorite())
		{
			model.removeFavorite(currentChannel);
		} else
		{
			model.addFavorite(currentChannel);
		}
	}
	
	/**
	 * A logged-in user sees their own profile; anyone else gets AccountActivity. The view argument
	 * is unused, so the account dialogs call this with null.
	 */
	public void onClickProfile(View view)
	{
		if (model.user != null && model.user.isLogged())
		{
			Intent i = new Intent(getActivity(), ProfileActivity.class);
			i.putExtra(ProfileActivity.EXTRA_UUID, model.user.getUuid());
			i.putExtra(ProfileActivity.EXTRA_NAME, model.user.getName());
			i.putExtra(ProfileActivity.EXTRA_AVATAR, model.user.getAvatar());
			i.putExtra(ProfileActivity.EXTRA_COLOR, model.user.getColor());
			startActivity(i);
		} else
		{
			Intent i = new Intent(getActivity(), AccountActivity.class);
			startActivity(i);
		}
		if(onTablet)
		{
			getActivity().overridePendingTransition(R.anim.zoom_from_bottom_center, R.anim.activity_no_mouve);	    		
		} else
		{
			getActivity().overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);	    		
		}
	}

	public void scrollWallToBottom()
	{
		if (listView != null && listView.getAdapter() != null)
		{
			// Posting defers the scroll until after any pending layout pass, so the count and row
			// heights are current.
			listView.post(new Runnable() {
				public void run() {
					listView.smoothScrollToPosition(listView.getAdapter().getCount());
				}
			});
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        /* keep the wall on its last message after the layout change */
        
        if (listView != null && listView.getAdapter() != null)
        {
        	// The short delay lets the new layout settle before jumping to the end of the wall.
        	listView.postDelayed(new Runnable() {
				public void run() {
		        	listView.setSelection(listView.getAdapter().getCount());
				}
			}, 500);
        }
    }	

	@Override
	public void onDestroy()
	{
		// Receivers were registered with the activity, so they are unregistered from it. Each
		// field is set to null so a later onCreateView would register the receiver again.
		if(playingReceiver != null)
		{
			getActivity().unregisterReceiver(playingReceiver);
			playingReceiver = null;
		}

		if(selectChannelReceiver != null)
		{
			getActivity().unregisterReceiver(selectChannelReceiver);
			selectChannelReceiver = null;
		}

		if(userUpdatedReceiver != null)
		{
			getActivity().unregisterReceiver(userUpdatedReceiver);
			userUpdatedReceiver = null;
		}

		if(channelsUpdatedReceiver != null)
		{
			getActivity().unregisterReceiver(channelsUpdatedReceiver);
			channelsUpdatedReceiver = null;
		}

		if(favoritesUpdatedReceiver != null)
		{
			getActivity().unregisterReceiver(favoritesUpdatedReceiver);
			favoritesUpdatedReceiver = null;
		}

		super.onDestroy();
	}
}
