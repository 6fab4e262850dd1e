/*
 * Shows the private conversation with one contact and sends text, camera or gallery images, and
 * voice clips recorded while a button is held. The current contact's messages are copied into a
 * local list that an inner adapter draws as left (other party) or right (own) bubbles, playing one
 * audio clip at a time. A handler poll reads messages from the server every 15 or 5 seconds while
 * started, and a push broadcast for the shown contact triggers an immediate read. Each send shows
 * a progress dialog, calls the model, and on success adds the returned message once by id and
 * restarts the poll; failures map to alerts, an unblock offer or a retry.
 */
package com.torlano.radiolib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torlano.radiolib.R;
import com.torlano.radiolib.model.G;
import com.torlano.radiolib.model.Model;
import com.torlano.radiolib.model.RadioPrivateContact;
import com.torlano.radiolib.model.RadioPrivateMessage;
import com.torlano.radiolib.tools.AudioLoader;
import com.torlano.radiolib.tools.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host activity is cast to ParentActivity for alerts and, on phones, to MessagesActivity, so
 * the fragment needs one of those hosts. The fields model, onTablet and isStarted come from
 * ParentFragment and steer layout choices, polling and alerts throughout.
 */
public class MessagesFragment extends ParentFragment {

    /**
     * These four keys carry the current contact's uuid, name, avatar and color to ProfileActivity
     * when the header is tapped.
     */
    public static final String EXTRA_UUID = "uuid";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_AVATAR = "avatar";
    public static final String EXTRA_COLOR = "color";

    /**
     * A private copy of the current contact's message list, replaced on every selection and
     * successful read. The adapter is pointed at this same reference through changeList, and
     * successful sends append to it directly while their contact is still shown. It is null while
     * no contact is set.
     */
    private ArrayList<RadioPrivateMessage> messages;
    private EditText messageText;
    private ListView listView;
    /**
     * Registered in onCreateView only on tablets, and only once while non-null; onDestroy
     * unregisters it and sets it back to null.
     */
    private BroadcastReceiver selectContactReceiver;
    /**
     * Registered on every layout, again only while null, so a second onCreateView does not
     * register a duplicate.
     */
    private BroadcastReceiver pushReceiver;
    /**
     * Created lazily in startTimer; the same handler and runnable pair is reused so
     * removeCallbacks can find and cancel the one pending poll.
     */
    private Handler timerHandler;
    private Runnable timerRunnable;
    /**
     * Null until setContact or selectContact runs; the send, profile and block handlers, and
     * isUserValid, check it before acting.
     */
    private RadioPrivateContact currentContact = null;
    /**
     * Upper bound, in dp, for the longer side of an image bubble; setupImageGroup scales down to
     * it and then multiplies by screen density to get pixels.
     */
    private final float maxImageSize = 220;
    /**
     * When set by forceUpdateOnOpen, onStart reads from the server at once instead of only
     * scheduling the next poll.
     */
    private boolean forceUpdateOnOpen = false;
    /**
     * Keeps isUserValid from stacking several account dialogs on repeated taps; each of the
     * dialog's OK, cancel and back-cancel paths clears it.
     */
    private boolean isInDialog = false;

    /**
     * The ViewGroup handed to onCreateView, into which the layout is inflated; the record-progress
     * helpers look their views up in it.
     */
    private ViewGroup container;
    /**
     * Created lazily with the application context by whichever of the send, header or row code
     * needs it first.
     */
    private ImageLoader imageLoader;
    private AudioLoader audioLoader;

    /**
     * One request code serves both the camera and the gallery; onActivityResult tells them apart
     * by what the returned intent carries.
     */
    private static final int SELECT_PICTURE_OR_CAMERA = 1;
    /**
     * Absolute path of the temp file the camera was told to write to. Each createTempImageFile
     * call resets it first, so a failed creation leaves null rather than an older path.
     */
    private String mCurrentPhotoPath;
    /**
     * Starts a camera app that writes the photo into a fresh temp file. From Android N a
     * FileProvider content URI is passed, built with the package name plus ".provider" as
     * authority, because file URIs may not be handed to other apps from that version; older
     * versions get a plain file URI. Without a temp file the intent is dropped and nothing starts.
     */
    private void makeCameraIntent() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File photoFile = createTempImageFile();
        if (photoFile != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
					} else {
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					}
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					intent = null;
				}

        // resolveActivity returns null when no app can handle the intent; starting it anyway would
        // throw ActivityNotFoundException.
        if (intent != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, SELECT_PICTURE_OR_CAMERA);
        }

    }
    /**
     * Asks any app that can open image content to return one picture; its result arrives as a URI
     * in the returned intent's data.
     */
    private void makeLibraryIntent() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					startActivityForResult(intent, SELECT_PICTURE_OR_CAMERA);
				}

    }

    /**
     * Tries the app's external cache, the public Pictures folder, the public DCIM folder and
     * finally the external storage root, moving on only when createTempFile throws IOException.
     * createTempFile adds a generated part between the "JPEG_" plus local timestamp prefix and the
     * ".jpg" suffix, so two calls in the same second still get distinct files. Returns null when
     * all four attempts fail.
     */
    private File createTempImageFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String filename = "JPEG_" + timeStamp + "_";
				File file = null;
        mCurrentPhotoPath = null;
				try {
					// getExternalCacheDir may return null, and createTempFile treats a null
					// directory as the default temporary directory.
					file = File.createTempFile(filename, ".jpg", getContext().getExternalCacheDir());
				} catch (IOException e) {
					try {
						file = File.createTempFile(filename, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
					} catch (IOException e2) {
						try {
							file = File.createTempFile(filename, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
						} catch (IOException e3) {
							try {
								file = File.createTempFile(filename, ".jpg", Environment.getExternalStorageDirectory());
							} catch (IOException e4) {
							}
						}
					}
				}
				if (file != null) {
					mCurrentPhotoPath = file.getAbsolutePath();
				}
        return file;
    }

    /**
     * Handles only OK results for the shared request code. No returned intent, the usual camera
     * case with EXTRA_OUTPUT, means the photo is decoded from mCurrentPhotoPath. A data URI, as a
     * gallery returns, is loaded through the content resolver. Otherwise the extras are searched,
     * and when even those are absent the photo file is decoded as in the first case.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PICTURE_OR_CAMERA && resultCode == Activity.RESULT_OK) {
          if (data == null) {
						if (mCurrentPhotoPath != null) {
		          Bitmap picBitmap = model.loadBitmapfromFile(mCurrentPhotoPath);
		          if (picBitmap != null) {
		            sendMessageImage(picBitmap);
		          } else {
		            dialogAlert(R.string.title_sorry, R.string.image_format);
		          }
						} else {
            	dialogAlert(R.string.title_sorry, R.string.image_format);
						}
          } else {
	          if (data.getData() != null) {
	            sendMessageImage(data.getData());
	          } else if (data.getExtras() != null){
	            // The extras are probed under four keys in this order and the first non-null value
	            // wins; a null under every key shows the image-format alert.
	            Object obj = data.getExtras().get("data");
	            if (obj == null) {
	              obj = data.getExtras().get(MediaStore.EXTRA_OUTPUT);
	              if (obj == null) {
	                obj = data.getExtras().get("android.hardware.action.NEW_PICTURE");
	                if (obj == null) {
	                  obj = data.getExtras().get("com.android.camera.NEW_PICTURE");
	                }
	              }
	            }
	            if (obj != null) {
	              // isAssignableFrom accepts subclasses, which matters because the URI objects an
	              // app receives are concrete subclasses of the abstract Uri.
	              if (obj.getClass() == Uri.class || Uri.class.isAssignableFrom(obj.getClass())) {
	                sendMessageImage((Uri)obj);
	              } else if (obj.getClass() == Bitmap.class || Bitmap.class.isAssignableFrom(obj.getClass())){
	                // A bitmap extra is not sent itself; the full-size photo written to
	                // mCurrentPhotoPath is decoded and sent instead.
	                Bitmap picBitmap = model.loadBitmapfromFile(mCurrentPhotoPath);
	                if (picBitmap != null) {
	                  sendMessageImage(picBitmap);
	                }
	              } else {
	                dialogAlert(R.string.title_sorry, R.string.image_format);
	              }
	            } else {
	              dialogAlert(R.string.title_sorry, R.string.image_format);
	            }
	          } else {
							// Data without a URI and without extras is treated like the no-intent
							// camera case and reads the photo file.
							Bitmap picBitmap = model.loadBitmapfromFile(mCurrentPhotoPath);
							if (picBitmap != null) {
								sendMessageImage(picBitmap);
							} else {
								dialogAlert(R.string.title_sorry, R.string.image_format);
							}
            }
	        }
        }
    }

    /**
     * Looks up the file path behind a content URI by querying its MediaStore DATA column and
     * returning the first row's value. When the resolver returns no cursor, the URI's own path
     * component is used instead. A null URI gives null. The result feeds the model's rotation step
     * in sendMessageImage.
     */
    public String getPathFromGalerie(Uri uriImage) {
        String picturePath = null;
				if (uriImage == null) return null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(uriImage, projection, null, null, null);
        if (cursor != null) {
            // A provider without the column, or without a row, gives no path.
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst()) picturePath = cursor.getString(column_index);
            cursor.close();
        } else {
            picturePath = uriImage.getPath();
        }
        return picturePath;
    }

    /**
     * Decodes the full picture through MediaStore; any exception is swallowed and leaves the
     * bitmap null, which ends in the image-format alert. A decoded bitmap then passes through the
     * model's rotateBitmapIfNeeded with the path found for the URI, and a null from that step also
     * ends in the alert.
     */
    private void sendMessageImage(Uri imageUri) {

			Bitmap picBitmap = null;
				try {
					picBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
				} catch (Exception e) {
				}

			if (picBitmap != null) {
				picBitmap = model.rotateBitmapIfNeeded(picBitmap, getPathFromGalerie(imageUri));
			}

      if (picBitmap != null) {
          sendMessageImage(picBitmap);
      } else {
          dialogAlert(R.string.title_sorry, R.string.image_format);
      }

    }

    /**
     * A null bitmap returns silently. The bitmap goes through the model's resize with 1024 by 1024
     * and is then sent to the contact that is current at this moment; a null resize result shows
     * the bitmap_null alert.
     */
    private void sendMessageImage(Bitmap picBitmap) {
        if (picBitmap != null) {
            Bitmap bitmap = model.resizeBitmap(picBitmap, 1024, 1024);
            if (bitmap != null) {
                sendMessageImage(currentContact, bitmap);
            } else {
                dialogAlert(R.string.title_sorry, R.string.bitmap_null);
            }
        }
    }

    /**
     * Uploads one image and records it. The parameters are final so the callbacks and the retry
     * button reuse exactly this contact and bitmap even if another contact is selected meanwhile.
     * The progress dialog appears at once and cannot be cancelled, so it stays until the model's
     * completion listener runs.
     */
    private void sendMessageImage(final RadioPrivateContact _contact, final Bitmap _bitmap) {

				final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.sending), true);
				dialog.setCancelable(false);

        model.apiPrivateSendImage(_bitmap, _contact.getUuid(), _contact.getName(), _contact.getColor(), _contact.getAvatar(), new Model.ApiOnCompletionListener() {
            @Override
            public void onCompletion(boolean _result, Object _obj) {
                // A completion arriving after the fragment was detached returns before touching
                // any view.
                if (!isAdded()) return;

				        dismissDialogSafely(dialog);

                // These defaults send a null result object to the generic branch: errorCode 0 and
                // no description lead to the retry dialog. A true result with messageId 0 also
                // counts as a failure.
                int errorCode = 0;
                String errorDesc = null;
                String fileName = "";
                int messageId = 0;
                long unixTime = 0;
                if (_obj != null) {
                  Model.ApiSendResult result = (Model.ApiSendResult)_obj;
                  errorCode = result.errorCode;
                  errorDesc = result.errorDesc;
                  messageId = result.messageId;
                  unixTime = result.time;
                  fileName = result.fileName;
                }
                if (_result && messageId != 0) {
                    if (isAdded()) model.playSentSound();
                    // The sent bitmap is stored under the same key that setupImageGroup later
                    // passes to DisplayImage, private files path plus the server file name.
                    if (imageLoader == null) imageLoader = new ImageLoader(model.getAppContext());
                    imageLoader.saveBitmapToCache(model.getPrivateFilesPath() + fileName, _bitmap);
                    // The message is added only if the contact does not already hold this id, so a
                    // poll that arrived first does not produce a duplicate.
                    // The reply belongs to the contact written to, who may no longer be shown.
                    if (_contact.getMessageWithId(messageId) == null) {
                        RadioPrivateMessage message = new RadioPrivateMessage();
                        message.setId(messageId);
                        // The server time, in seconds, is used when present; otherwise the local
                        // clock in milliseconds divided by 1000 gives seconds. getView multiplies
                        // by 1000 again when formatting, so both sources display alike.
                        message.setTime(unixTime == 0 ? (new Date().getTime() / 1000) : unixTime);
                        // A null sender marks the message as the user's own, which getView draws
                        // on the right.
                        message.setFrom(null);
                        message.setTo(_contact.getUuid());
                        message.setName(_contact.getName());
                        message.setAvatar(_contact.getAvatar());
                        message.setColor(_contact.getColor());
                        // Type 2 is the image kind in getView; the text field then holds the
                        // server file name used to build the image path.
                        message.setType(2);
                        message.setText(fileName);
                        message.setWidth(_bitmap.getWidth());
                        message.setHeight(_bitmap.getHeight());
                        // Attaching the bitmap lets setupImageGroup show it at once without going
                        // through the image loader.
                        message.setImageCache(_bitmap);
                        message.setRead(true);
                        // The local list only grows while the contact written to is still the one
                        // shown; otherwise only the model's copy of that contact is updated.
                        if (currentContact != null && currentContact.getUuid().equals(_contact.getUuid())) messages.add(message);
                        model.addMessageToContact(message, _contact);
                        // Cancelling the pending poll and reading now leaves exactly one poll
                        // chain, because the read's completion calls startTimer again.
                        stopTimer();
                        updateMessages(true);
                    }
                    // The adapter is pointed at messages again because a read may have replaced
                    // the list object since the send began.
                    if (isAdded()) {
                        ((PrivateMessageAdapter) listView.getAdapter()).changeList(messages);
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        listView.smoothScrollToPosition(listView.getAdapter().getCount());
                        // On tablets the contact list is told to refresh; setPackage limits
                        // delivery of the broadcast to this app.
                        if (onTablet) {
                            Intent intent = new Intent();
                            intent.setAction(G.BROADCAST_UPDATE_LIST_CONTACTS);
                            intent.setPackage(getActivity().getPackageName());
                            getActivity().sendBroadcast(intent);
                        }
                    }
                    // The input is cleared on success and after each failure alert; only the retry
                    // dialog keeps the text until its cancel button is pressed.
                    messageText.setText("");
                    messageText.clearFocus();
                } else {
                    // Error codes are checked in order: 1 shows error_blocked, 2 offers to
                    // unblock, 3 shows send_new_user and 4 private_blacklisted. Any other code
                    // shows the server's description when it is non-empty, and otherwise a dialog
                    // offers to retry.
                    if (errorCode == 1) {
                        if (isAdded()) getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.error_blocked));
                        messageText.setText("");
                        messageText.clearFocus();
                    } else if (errorCode == 2) {
                        if (isAdded()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.sorry);
                            builder.setMessage(R.string.error_ask_unblock);
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.unblock, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unblocking only reports its result in an alert; the image is
                                    // not re-sent, so the user has to send it again.
                                    model.apiPrivateUnblock(_contact.getUuid(), new Model.ApiOnCompletionListener() {
                                        @Override
                                        public void onCompletion(boolean _result, Object _obj) {
                                            if (!isAdded()) return;
                                            if (_result) {
                                                getParentActivity().dialogAlert(getString(R.string.user_unblocked_title), getString(R.string.user_unblocked_text));
                                            } else {
                                                getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.server_error));
                                            }
                                        }
                                    });
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.create().show();
                        }
                        messageText.setText("");
                        messageText.clearFocus();
                    } else if (errorCode == 3) {
                        if (isAdded()) getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.send_new_user));
                        messageText.setText("");
                        messageText.clearFocus();
                    } else if (errorCode == 4) {
                        if (isAdded()) getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.private_blacklisted));
                        messageText.setText("");
                        messageText.clearFocus();
                    } else if (errorDesc != null && errorDesc.length() > 0) {
                        if (isAdded()) getParentActivity().dialogAlert(getString(R.string.title_sorry), errorDesc);
                        messageText.setText("");
                        messageText.clearFocus();
                    } else {
                        if (isAdded()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.title_err_send);
                            builder.setMessage(R.string.msg_err_send);
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.title_retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry starts the whole send again with the same contact and
                                    // bitmap, including a new progress dialog.
                                    sendMessageImage(_contact, _bitmap);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    messageText.setText("");
                                    messageText.clearFocus();
                                }
                            });
                            builder.create().show();
                        }
                    }
                }
            }
        });

    }

    /**
     * Inflates the layout straight into the given container, with attach-to-root, so every view
     * lookup here goes through that container. It wires the input, header, block, picture and
     * recording controls, builds the adapter on a copy of the contact's messages, registers the
     * broadcast receivers once, and returns what the parent's onCreateView returns.
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of both receivers.
     */
    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {

        container = _container;

        _inflater.inflate(R.layout.fragment_messages, _container);

        ImageView icon = (ImageView)_container.findViewById(R.id.icon_background);
        // An alpha of 0.05 leaves the background icon as a faint watermark behind the
        // conversation.
        if (icon != null) icon.setAlpha(0.05f);

        messageText = (EditText)_container.findViewById(R.id.message_text);
        // Focus is switched on only when a tap ends and isUserValid passes; a failing check shows
        // its alert instead. Returning false lets the field's normal touch handling continue.
        messageText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isUserValid()) {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                    }
                }
                return false;
            }
        });
        // Enter, on key release, sends the text and hides the keyboard, and empty text only clears
        // focus. Returning true consumes the key-up; every other key and action returns false and
        // is handled normally.
        messageText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        String text = messageText.getText().toString();
                        if (text.length() > 0) {
                            // Over-long input is cut to its first 200 characters; exactly 200
                            // characters is sent as is.
                            if (text.length() > G.MAX_LENGTH_PRIVATE_MESSAGE) {
                                text = text.substring(0, G.MAX_LENGTH_PRIVATE_MESSAGE);
                            }
                            // The text goes to the contact that is current at the moment Enter is
                            // released.
                            sendMessage(currentContact, text);
                        } else {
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The header is filled before the list; with no contact the name, avatar and block button
        // are hidden.
        updateViewWithContact(currentContact);

        // Does nothing until a contact is set or once the fragment is detached. Tablets open the
        // profile with a zoom from the center, phones with an upward slide.
        _container.findViewById(R.id.user_view).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentContact == null) return;
                if (!isAdded()) return;

                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra(EXTRA_UUID, currentContact.getUuid());
                intent.putExtra(EXTRA_NAME, currentContact.getName());
                intent.putExtra(EXTRA_AVATAR, currentContact.getAvatar());
                intent.putExtra(EXTRA_COLOR, currentContact.getColor());
                startActivity(intent);

                if (onTablet) getActivity().overridePendingTransition(R.anim.zoom_from_center, R.anim.activity_no_mouve);
                else getActivity().overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);

            }
        });

        // Blocking asks for confirmation with the contact's name as title, then shows the server
        // result as an alert; the conversation itself is left unchanged.
        ImageView block = (ImageView)_container.findViewById(R.id.block_button);
        block.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentContact == null) return;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(currentContact.getName()).setMessage(R.string.confirm_block).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel
                    }
                }).setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        model.apiPrivateBlock(currentContact.getUuid(), new Model.ApiOnCompletionListener() {
                            @Override
                            public void onCompletion(boolean _result, Object _obj) {
                                if (!isAdded()) return;
                                if (_result) {
                                    getParentActivity().dialogAlert(getString(R.string.user_blocked_title), getString(R.string.user_blocked_text));
                                } else {
                                    getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.server_error));
                                }
                            }
                        });
                    }
                });
                builder.create().show();

            }
        });

        // The keyboard and record panel are closed first. When some app can take photos, a
        // single-choice list offers camera (index 0) or gallery (index 1), and tapping either acts
        // at once and dismisses the list. With no camera app the gallery opens directly.
        ImageView cam = (ImageView)_container.findViewById(R.id.image_button);
        cam.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard();
                hideRecordView();

                if (isUserValid()) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                        builderSingle.setSingleChoiceItems(new CharSequence[]{getString(R.string.camera_title), getString(R.string.library_title)}, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            makeCameraIntent();
                                        } else if (which == 1) {
                                            makeLibraryIntent();
                                        }
                                        dialog.dismiss();
                                    }
                                });
                        builderSingle.setNegativeButton(R.string.cancel, null);
                        builderSingle.setTitle(getString(R.string.send_picture_title));
                        builderSingle.setCancelable(true);
                        builderSingle.show();
                    } else {
												makeLibraryIntent();
                    }
                }

            }
        });

        // Microphone

        recordView = (LinearLayout)_container.findViewById(R.id.record_view);
        // The record panel starts hidden; the audio button toggles it, and the back key and
        // hideRecordView close it.
        recordView.setVisibility(View.GONE);
        // On tablets the panel gets an opaque light grey background.
        if (onTablet) recordView.setBackgroundColor(0xffdddddd);

        ImageView audioButton =  (ImageView)_container.findViewById(R.id.audio_button);
        // Only devices that report a microphone get a working audio button; others lose the button
        // and the text field's right margin shrinks.
        if (model.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {

            audioButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    hideKeyboard();

                    if (isUserValid()) {
                        if (recordView.getVisibility() == View.GONE) {
                            // The permission is re-checked on every tap until it is granted and
                            // then cached. After a permission request the panel is not opened
                            // automatically; the user taps again once onRequestPermissionsResult
                            // has stored the grant.
                            if (!permissionToRecordAccepted) {
                                permissionToRecordAccepted = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                            }
                            if (permissionToRecordAccepted) {
                                ((PrivateMessageAdapter) listView.getAdapter()).stopAudio();
                                recordView.setVisibility(View.VISIBLE);
                                resetRecordProgress();
                                // Scrolling keeps the last messages in view above the opened
                                // panel.
                                scrollWallToBottom();
                            } else {
                                ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_RECORD_AUDIO_PERMISSION);
                            }
                        } else {
                            recordView.setVisibility(View.GONE);
                        }
                    }

                }
            });

        } else {

            audioButton.setVisibility(View.GONE);

            // Change margin of TextForm
            ViewGroup.MarginLayoutParams relativeParams = (ViewGroup.MarginLayoutParams)messageText.getLayoutParams();
            // Five dp in pixels: at a density of 2 the margin becomes 10 px.
            relativeParams.rightMargin = (int)(getScreenDensity() * 5);

        }

        final TextView recordHelp = (TextView)_container.findViewById(R.id.record_help);
        final ImageView recordButton = (ImageView)_container.findViewById(R.id.record_button);
        recordButton.setClickable(true);
        // Press-and-hold recorder. A press starts recording; moves track whether the finger is
        // still over the button; release stops and sends only when the finger ended inside and the
        // recording lasted at least 500 ms; a cancel stops without sending. Returning true keeps
        // the whole gesture coming to this listener.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            private Rect rect;
            private boolean inside;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((PrivateMessageAdapter) listView.getAdapter()).stopAudio();
                    // The button's bounds are taken in parent coordinates at the press, so later
                    // moves add the view's left and top to the view-local touch position before
                    // the contains test.
                    rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    inside = true;
                    view.setPressed(true);
                    recordHelp.setText(R.string.record_help_in);
                    startRecording();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // With the button at left 100 and a touch at x 30, the point 130 is tested
                    // against the bounds from 100 to the button's right edge.
                    if (rect.contains(view.getLeft() + (int)event.getX(), view.getTop() + (int)event.getY())) {
                        if (!inside) {
                            inside = true;
                            view.setPressed(true);
                            recordHelp.setText(R.string.record_help_in);
                        }
                    } else {
                        if (inside) {
                            inside = false;
                            view.setPressed(false);
                            recordHelp.setText(R.string.record_help_out);
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopRecording();
                    stopRecordProgress();
                    resetRecordProgress();
                    view.setPressed(false);
                    // A 400 ms recording, or any release after sliding off the button, is dropped,
                    // and the recording stays in the cache file until the next one overwrites it.
                    if (inside && recordLength >= 500) {
                        File file = new File(tempAudioRecordFilePath());
                        if (file.exists()) {
                            sendMessageAudio(currentContact, file, recordLength);
                        }
                    }
                    // performClick is called because this listener consumes the touch events that
                    // would otherwise raise a click, for example for accessibility services.
                    view.performClick();
                    recordHelp.setText(R.string.record_help);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopRecording();
                    stopRecordProgress();
                    resetRecordProgress();
                    view.setPressed(false);
                    recordHelp.setText(R.string.record_help);
                }
                return true;
            }
        });

        final ProgressBar progress = (ProgressBar)_container.findViewById(R.id.record_progress);
        progress.setProgressDrawable(_container.getResources().getDrawable(R.drawable.record_progress));
        progress.setProgress(0);

        // Copying the contact's list gives the adapter a list of its own, so appends made here do
        // not go into the contact's list directly.
        if (currentContact != null) {
            messages = currentContact.getMessages();
        } else {
            messages = null;
        }
        if (messages != null) messages = new ArrayList<RadioPrivateMessage>(messages);

        listView = (ListView)_container.findViewById(R.id.wall);
        listView.setAdapter(new PrivateMessageAdapter(getActivity(), messages));
        listView.setDividerHeight(0);
        // Selecting the position equal to the count moves the view to the end of the list.
        listView.setSelection(listView.getAdapter().getCount());

        // On tablets the same jump to the end is repeated 500 ms later.
        if (onTablet) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(listView.getAdapter().getCount());
                }
            }, 500);
        }

        // A broadcast with a known uuid selects the model's contact. An unknown uuid builds a new
        // contact only when name, avatar and color extras are all present; otherwise the broadcast
        // is ignored.
        if (onTablet && selectContactReceiver == null) {
            selectContactReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (G.BROADCAST_SELECT_CONTACT.equals(action)) {
                        String uuid = intent.getStringExtra("uuid");
                        if (uuid != null) {
                            RadioPrivateContact contact = model.contactWithUUID(uuid);
                            if (contact != null) {
                                selectContact(contact);
                            } else {
                                String name = intent.getStringExtra("name");
                                String avatar = intent.getStringExtra("avatar");
                                String color = intent.getStringExtra("color");
                                if (name != null && avatar != null && color != null) {
                                    contact = new RadioPrivateContact(uuid, name, avatar, color);
                                    selectContact(contact);
                                }
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(G.BROADCAST_SELECT_CONTACT);
            ContextCompat.registerReceiver(getActivity(), selectContactReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // A push for the contact being shown triggers an immediate read with sound. Pushes for
        // anyone else play the message sound and, on phones while started, show an alert through
        // MessagesActivity when the push has text.
        if (pushReceiver == null) {
            pushReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (G.BROADCAST_PUSH_PRIVATE.equals(action)) {
                        String uuidPush = intent.getStringExtra("user");
                        if (uuidPush != null) {
                            if (currentContact != null && uuidPush.equals(currentContact.getUuid())) {
                                updateMessages(true);
                            } else {
                                model.playMessageSound();
                                if (!onTablet && isStarted) {
                                    String txt = intent.getStringExtra("text");
                                    if (txt != null) {
                                        ((MessagesActivity) getActivity()).showPushAlert(uuidPush, txt);
                                    }
                                }
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(G.BROADCAST_PUSH_PRIVATE);
            ContextCompat.registerReceiver(getActivity(), pushReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        return super.onCreateView(_inflater, _container, _savedInstanceState);

    }

    /**
     * On phones the host MessagesActivity is told the fragment is ready; tablets skip the call.
     */
    public void onActivityCreated(Bundle _savedInstanceState) {
        super.onActivityCreated(_savedInstanceState);


        if (isAdded()) {
            if (!onTablet) ((MessagesActivity) getActivity()).fragmentLoaded();
        }

    }

    /**
     * Reads from the server at once when nothing is cached, when a forced update was requested, or
     * on tablets; otherwise only schedules the next poll. Both paths go through startTimer, which
     * does nothing unless the inherited isStarted flag is set.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (messages == null || messages.size() == 0 || forceUpdateOnOpen || onTablet) {
            updateMessages(false);
        } else {
            startTimer(false);
        }

    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Cancelling the pending poll stops the refresh chain while the fragment is not visible;
     * onStart starts it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopTimer();
    }

    /**
     * Returns true when the back press was used to close the open record panel, false to let the
     * host handle it.
     */
    public boolean handleBackPressed() {

      if (recordView.getVisibility() == View.VISIBLE) {
        recordView.setVisibility(View.GONE);
        return true;
      }

      return false;
    }

    /**
     * Only sets the flag; the effect happens in the next onStart.
     */
    public void forceUpdateOnOpen() {
        forceUpdateOnOpen = true;
    }

    // Microphone

    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    /**
     * The press-and-hold recording panel, shown and hidden by the audio button, the back key and a
     * successful audio send.
     */
    private LinearLayout recordView;
    /**
     * Non-null only between startRecording and stopRecording; the progress timer stops updating
     * once it is null.
     */
    private MediaRecorder mediaRecorder = null;
    /**
     * System.nanoTime at the moment recording started, used by stopRecording to measure the
     * length.
     */
    private long startTime = 0;
    /**
     * Length of the last recording in milliseconds, set by stopRecording and checked against the
     * 500 ms minimum on release.
     */
    private long recordLength = 0;
    private boolean permissionToRecordAccepted = false;
    private String[] permissions = {android.Manifest.permission.RECORD_AUDIO};
    /**
     * Shared by recording and clip playback: whether the radio player was playing when it was
     * paused, so it can be resumed afterwards.
     */
    private boolean radioWasPlaying = false;

    public void hideRecordView() {
      recordView.setVisibility(View.GONE);
    }

    /**
     * Checks, in order, that a contact is set, that a user object exists and that the user is
     * logged in, returning true only when all three hold. The two account failures show one dialog
     * at a time whose OK button opens the account screen; a missing contact shows a plain alert
     * every time.
     */
    private boolean isUserValid() {
        if (currentContact == null) {
            ((ParentActivity)getActivity()).dialogAlert("", (String)getActivity().getText(R.string.select_contact));
            return false;
        } else if (model.user == null) {
            if (!isInDialog) {
                isInDialog = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.title_profile));
                builder.setMessage(getString(R.string.account_error_connect));
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClickProfile(null);
                        isInDialog = false;
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isInDialog = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isInDialog = false;
                    }
                });
                builder.create().show();
            }
            return false;
        } else if (!model.user.isLogged()) {
            if (!isInDialog) {
                isInDialog = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.title_profile));
                builder.setMessage(getString(R.string.account_error_validate));
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClickProfile(null);
                        isInDialog = false;
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isInDialog = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isInDialog = false;
                    }
                });
                builder.create().show();
            }
            return false;
        }
        return true;
    }

    /**
     * Prefers the model's existing contact with this uuid so its loaded messages are used;
     * otherwise builds a contact from the given details. Only the field changes: header and list
     * are not refreshed, unlike selectContact.
     */
    public void setContact(String _uuid, String _name, String _color, String _avatar) {

        RadioPrivateContact contact = model.contactWithUUID(_uuid);
        if (contact != null) {
            currentContact = contact;
        } else {
            currentContact = new RadioPrivateContact(_uuid, _name, _avatar, _color);
        }

    }

    public void setContact(RadioPrivateContact _contact) {
        currentContact = _contact;
    }

    public RadioPrivateContact getCurrentContact()  {
        return currentContact;
    }

    /**
     * Compares by reference, so passing the contact already shown does nothing. A different one
     * stops any playing clip, refreshes the header, swaps in a copy of its messages and jumps to
     * the end; new messages from the server arrive with the next poll.
     */
    public void selectContact(RadioPrivateContact _contact) {
        if (currentContact != _contact) {
            ((PrivateMessageAdapter) listView.getAdapter()).stopAudio();
            currentContact = _contact;
            updateViewWithContact(currentContact);
            if (currentContact != null) {
                messages = currentContact.getMessages();
            } else {
                messages = null;
            }
            if (messages != null) messages = new ArrayList<RadioPrivateMessage>(messages);
            ((PrivateMessageAdapter) listView.getAdapter()).changeList(messages);
            ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
            listView.setSelection(listView.getAdapter().getCount());
        }
    }

    /**
     * Sends one text message. The progress dialog is only posted to appear after 1 second and only
     * while attached and started, and the completion cancels that post, so a reply within 300 ms
     * never shows it. The completion then follows the same success and error handling as the image
     * send.
     */
    private void sendMessage(final RadioPrivateContact _contact, final String _message) {

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        final Handler showHandler = new Handler();
        final Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                if (isAdded() && isStarted) {
                    dialog.setTitle("");
                    dialog.setMessage(getResources().getString(R.string.sending));
                    dialog.setCancelable(false);
                    dialog.setIndeterminate(true);
                    dialog.show();
                }
            }
        };
        showHandler.postDelayed(showRunnable, 1000);

        model.apiPrivateSendText(_contact.getUuid(), _contact.getName(), _contact.getColor(), _contact.getAvatar(), _message, new Model.ApiOnCompletionListener() {
            @Override
            public void onCompletion(boolean _result, Object _obj) {
                if (!isAdded()) return;

                showHandler.removeCallbacks(showRunnable);
				        dismissDialogSafely(dialog);

                int errorCode = 0;
                String errorDesc = null;
                int messageId = 0;
                long unixTime = 0;
                if (_obj != null) {
                  Model.ApiSendResult result = (Model.ApiSendResult)_obj;
                  errorCode = result.errorCode;
                  errorDesc = result.errorDesc;
                  messageId = result.messageId;
                  unixTime = result.time;
                }
                if (_result && messageId != 0) {
                    if (isAdded()) model.playSentSound();
                    // The reply belongs to the contact written to, who may no longer be shown.
                    if (_contact.getMessageWithId(messageId) == null) {
                        RadioPrivateMessage message = new RadioPrivateMessage();
                        message.setId(messageId);
                        message.setTime(unixTime == 0 ? (new Date().getTime() / 1000) : unixTime);
                        message.setFrom(null);
                        message.setTo(_contact.getUuid());
                        message.setName(_contact.getName());
                        message.setAvatar(_contact.getAvatar());
                        message.setColor(_contact.getColor());
                        // Type 1 is the text kind in getView, and the text field holds the message
                        // as typed.
                        message.setType(1);
                        message.setText(_message);
                        message.setRead(true);
                        if (currentContact != null && currentContact.getUuid().equals(_contact.getUuid())) messages.add(message);
                        model.addMessageToContact(message, _contact);
                        stopTimer();
                        updateMessages(true);
                    }
                    if (isAdded()) {
                        ((PrivateMessageAdapter) listView.getAdapter()).changeList(messages);
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        listView.smoothScrollToPosition(listView.getAdapter().getCount());
                        if (onTablet) {
                            Intent intent = new Intent();
                            intent.setAction(G.BROADCAST_UPDATE_LIST_CONTACTS);
                            intent.setPackage(getActivity().getPackageName());
                            getActivity().sendBroadcast(intent);
                        }
                    }
                    messageText.setText("");
                    messageText.clearFocus();
                } else {
                    if (errorCode == 1) {
                        if (isAdded()) getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.error_blocked));
                        messageText.setText("");
                        messageText.clearFocus();
                    } else if (errorCode == 2) {
                        if (isAdded()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.sorry);
                            builder.setMessage(R.string.error_ask_unblock);
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.unblock, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    model.apiPrivateUnblock(_contact.getUuid(), new Model.ApiOnCompletionListener() {
                                        @Override
                                        public void onCompletion(boolean _result, Object _obj) {
                                            if (!isAdded()) return;
                                            if (_result) {
                                                getParentActivity().dialogAlert(getString(R.string.user_unblocked_title), getString(R.string.user_unblocked_text));
                                            } else {
                                                getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.server_error));
                                            }
                                        }
                                    });
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.create().show();
                        }
                        messageText.setText("");
                        messageText.clearFocus();
                    } else if (errorCode == 3) {
                        if (isAdded()) getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.send_new_user));
                        messageText.setText("");
                        messageText.clearFocus();
                    } else if (errorCode == 4) {
                        if (isAdded()) getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.private_blacklisted));
                        messageText.setText("");
                        messageText.clearFocus();
                    } else if (errorDesc != null && errorDesc.length() > 0) {
                        if (isAdded()) getParentActivity().dialogAlert(getString(R.string.title_sorry), errorDesc);
                        messageText.setText("");
                        messageText.clearFocus();
                    } else {
                        if (isAdded()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.title_err_send);
                            builder.setMessage(R.string.msg_err_send);
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.title_retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry sends the same text to the same contact again.
                                    sendMessage(_contact, _message);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    messageText.setText("");
                                    messageText.clearFocus();
                                }
                            });
                            builder.create().show();
                        }
                    }
                }
            }
        });

    }

    /**
     * Refreshes the shown conversation from the server. The message count and the contact's name,
     * avatar and color are captured before the request, so the completion can tell whether
     * messages arrived and whether the header needs redrawing. Success or failure, the completion
     * schedules the next poll.
     */
    private void updateMessages(final boolean withSound) {

        if (currentContact != null) {

            int nb = 0;
            if (messages != null) nb = messages.size();
            final int oldNb = nb;
            final String oldName = currentContact.getName();
            final String oldAvatar = currentContact.getAvatar();
            final String oldColor = currentContact.getColor();

            model.apiPrivateRead(new Model.ApiOnCompletionListener() {
                @Override
                public void onCompletion(boolean _result, Object _obj) {
                    if (!isAdded()) return;

                    boolean hasNewMessages = false;

                    if (_result) {
                        // The contact is looked up again by uuid because the model may hold a
                        // newer object after the read; when none is found the current one is kept.
                        RadioPrivateContact contact = model.contactWithUUID(currentContact.getUuid());
                        if (contact != null) currentContact = contact;
                        messages = currentContact.getMessages();
                        if (messages != null) messages = new ArrayList<RadioPrivateMessage>(messages);
                        ((PrivateMessageAdapter) listView.getAdapter()).changeList(messages);
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        if (!currentContact.getName().equals(oldName) || !currentContact.getAvatar().equals(oldAvatar) || !currentContact.getColor().equals(oldColor)) {
                            updateViewWithContact(currentContact);
                        }
                        // New messages are detected by size alone: 10 before and 12 after plays
                        // the sound when withSound is set, jumps to the end and makes the next
                        // poll come after 5 s instead of 15 s.
                        if (messages != null && messages.size() > oldNb) {
                            hasNewMessages = true;
                            if (withSound) model.playMessageSound();
                            listView.setSelection(listView.getAdapter().getCount());
                        }
                    }

                    startTimer(hasNewMessages);
                }
            });
        }

    }

    /**
     * Does nothing unless the inherited isStarted flag is set. The handler is created on the first
     * call's thread and kept, and the single runnable calls updateMessages with sound, whose
     * completion calls back here, forming the poll chain.
     */
    void startTimer(boolean hasNewMessages) {
        if (!isStarted) return;
        if (timerHandler == null) timerHandler = new Handler();
        if (timerRunnable == null) {
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    updateMessages(true);
                }
            };
        }
        // Polls every 15 s, or after 5 s when the last poll brought new messages. A poll still
        // pending, such as one from before a push's read, is replaced, so only one chain runs.
        int delay = 15000; // 15s
        if (hasNewMessages) delay = 5000; // 5s
        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.postDelayed(timerRunnable, delay);
    }

    /**
     * Safe to call before any poll was scheduled, since both fields are checked first.
     */
    private void stopTimer() {
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
    }

    private void updateViewWithContact(RadioPrivateContact _contact) {

        if (getActivity() == null) return;

        if (_contact != null) {
            TextView nameView = (TextView)getActivity().findViewById(R.id.name_view);
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(_contact.getName());
            ImageView avatarView = (ImageView)getActivity().findViewById(R.id.avatar_view);
            avatarView.setVisibility(View.VISIBLE);
            int res = model.getResourceIdOfAvatar(_contact.getAvatar());
            if (res != 0) {
                avatarView.setImageResource(res);
            } else {
                avatarView.setImageBitmap(null);
                if (imageLoader == null) imageLoader = new ImageLoader(model.getAppContext());
                imageLoader.DisplayImage(model.getAvatarsPath() + "avatar-" + _contact.getAvatar() + "@2x.png", avatarView, false, new ImageLoader.OnCompletionListener() {
                    @Override
                    public void onCompletion(boolean result, ImageView _imageView) {
                    }
                });
            }

            // On affiche l'avatar sur fond plein
            int col = model.getColorFromColorString(_contact.getColor());
            // The avatar is tinted white and the header takes the contact's color as background.
            avatarView.setColorFilter(Color.WHITE);
            getActivity().findViewById(R.id.contact_header).setBackgroundColor(col);

            ImageView blockButton = (ImageView)getActivity().findViewById(R.id.block_button);
            blockButton.setVisibility(View.VISIBLE);

        } else {
            TextView nameView = (TextView)getActivity().findViewById(R.id.name_view);
            nameView.setVisibility(View.GONE);
            ImageView avatarView = (ImageView)getActivity().findViewById(R.id.avatar_view);
            avatarView.setVisibility(View.GONE);
            ImageView blockButton = (ImageView)getActivity().findViewById(R.id.block_button);
            blockButton.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the account screen, with a zoom from bottom center on tablets and an upward slide on
     * phones; isUserValid calls it with a null view.
     */
    public void onClickProfile(View view) {

        Intent intent = new Intent(getActivity(), AccountActivity.class);
        startActivity(intent);
        if (onTablet) getActivity().overridePendingTransition(R.anim.zoom_from_bottom_center, R.anim.activity_no_mouve);
        else getActivity().overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);

    }

    /**
     * Posting the scroll to the list runs it after pending layout, so the count it reads matches
     * what is shown.
     */
    public void scrollWallToBottom() {
        if (listView != null && listView.getAdapter() != null) {
            listView.post(new Runnable() {
              @Override
              public void run() {
                  listView.smoothScrollToPosition(listView.getAdapter().getCount());
              }
            });
        }
    }

    /**
     * After a configuration change the list jumps back to its end 500 ms later.
     */
    public void onConfigurationChanged (Configuration _newConfiguration) {
        super.onConfigurationChanged(_newConfiguration);

        if (listView != null && listView.getAdapter() != null) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(listView.getAdapter().getCount());
                }
            }, 500);
        }

    }

    /**
     * Receivers are unregistered before super.onDestroy while the activity is still at hand, and
     * reset to null so a later onCreateView registers fresh ones.
     */
    @Override
    public void onDestroy() {

        if (selectContactReceiver != null) {
            getActivity().unregisterReceiver(selectContactReceiver);
            selectContactReceiver = null;
        }
        if (pushReceiver != null) {
            getActivity().unregisterReceiver(pushReceiver);
            pushReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Draws each message as a date line plus one text, image or audio bubble, left for the other
     * party and right for the user. It also owns clip playback: mediaPlayer, playingHolder and
     * playingMessageId describe the single clip playing, and binding a row marks its message read.
     */
    private class PrivateMessageAdapter extends BaseAdapter {

        /**
         * Views of one image bubble; onLeft picks the contact's color, otherwise the own-message
         * background color.
         */
        class ImageGroupHolder {
            RelativeLayout group;
            ImageView image;
            ProgressBar loadingProgress;
            ImageView warningImage;
            boolean onLeft;
        }

        /**
         * Views of one audio bubble; onLeft picks the white icons and left progress drawable,
         * otherwise the grey icons and right drawable.
         */
        class AudioGroupHolder {
            RelativeLayout group;
            ImageView playImage;
            ProgressBar loadingProgress;
            ProgressBar playingProgress;
            TextView durationText;
            boolean onLeft;
        }

        /**
         * Every row layout holds all six bubbles and the date line, and getView shows one bubble
         * and hides the other five, so a recycled row never keeps a bubble of another type.
         */
        class ViewHolder {
            ImageGroupHolder leftImage;
            ImageGroupHolder rightImage;
            AudioGroupHolder leftAudio;
            AudioGroupHolder rightAudio;
            TextView date;
            TextView leftText;
            TextView rightText;
        }

        private Context context;
        private ArrayList<RadioPrivateMessage> list;
        private LayoutInflater inflater;
        private MediaPlayer mediaPlayer;
        /**
         * The audio bubble currently showing the pause icon, kept so stopAudio can reset it;
         * setupAudioGroup re-attaches it when a recycled row binds the playing message.
         */
        private AudioGroupHolder playingHolder;
        /**
         * Id of the message being played, 0 when none; rows compare message ids against it.
         */
        private int playingMessageId;

        public PrivateMessageAdapter(Context _context, ArrayList<RadioPrivateMessage> _list) {
            context = _context;
            list = _list;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Only swaps the reference; callers follow with notifyDataSetChanged.
         */
        public void changeList(ArrayList<RadioPrivateMessage> _list) {
            list = _list;
        }

        /**
         * A null list counts as empty, so the list shows no rows while no contact is set.
         */
        public int getCount() {
            return (list != null ? list.size() : 0);
        }

        public Object getItem(int position) {
            if (position < list.size()) {
                return list.get(position);
            } else {
                return null;
            }
        }

        public long getItemId(int position) {
            if (position < list.size()) {
                return list.get(position).getId();
            } else {
                return 0;
            }
        }

        /**
         * True for a single char or for a two-char surrogate pair, such as a character outside the
         * Basic Multilingual Plane like many emoji; such messages are drawn at 40 sp instead of 15
         * sp. "a" gives true, "ab" false, and an emoji built from several code points false.
         */
        private boolean isSingleChar(String _text) {
            if (_text == null) return false;
            int size = _text.length();
            if (size == 0) return false;
            if (size == 1) return true;
            if (size == 2 && Character.isHighSurrogate(_text.charAt(0))) return true;
            return false;
        }

        /**
         * Colors the bubble, sizes the image view and shows the picture from the message's cached
         * bitmap or the image loader, tagging the bubble with its message for the click handler.
         */
        private void setupImageGroup(final ImageGroupHolder _holder, final RadioPrivateMessage _message) {

            // Color background
            GradientDrawable bgShape = (GradientDrawable)_holder.group.getBackground();
            bgShape.setColor(_holder.onLeft ? model.getColorFromColorString(currentContact.getColor()) : ContextCompat.getColor(model.getContext(), R.color.private_background_color));

            // Scale Image
            float width = _message.getWidth();
            float height = _message.getHeight();
            // Images larger than maxImageSize on either side are scaled to keep their ratio: 1024
            // by 768 becomes 220 by round(768 × 220 / 1024) = 165, and 600 by 900 becomes 147 by
            // 220. Smaller images keep their size.
            if (width > maxImageSize || height > maxImageSize) {
                if (width > height) {
                    height = Math.round(height * maxImageSize / width);
                    width = maxImageSize;
                } else {
                    width = Math.round(width * maxImageSize / height);
                    height = maxImageSize;
                }
            }

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)_holder.image.getLayoutParams();
            // dp become pixels through screen density: 220 dp at density 2 gives 440 px.
            layoutParams.width = (int)(width * getScreenDensity());
            layoutParams.height = (int)(height * getScreenDensity());

            // Set image
            Bitmap cachedImage = _message.getImageCache();
            if (cachedImage != null) {
                _holder.image.setImageBitmap(cachedImage);
                _holder.loadingProgress.setVisibility(View.GONE);
                _holder.warningImage.setVisibility(View.GONE);
            } else {
                if (imageLoader == null) imageLoader = new ImageLoader(model.getAppContext());
                // When DisplayImage returns true the spinner and warning are hidden at once;
                // otherwise the spinner shows until the listener hides it and, on failure, shows
                // the warning. A success stores the bitmap on the message so later binds skip the
                // loader.
                if (imageLoader.DisplayImage(model.getPrivateFilesPath() + _message.getText(), _holder.image, false, new ImageLoader.OnCompletionListener() {
                    @Override
                    public void onCompletion(boolean result, ImageView _imageView) {
                        if (result) {
                            Bitmap bitmap = ((BitmapDrawable)_imageView.getDrawable()).getBitmap();
                            _message.setImageCache(bitmap);
                            _holder.loadingProgress.setVisibility(View.GONE);
                            _holder.warningImage.setVisibility(View.GONE);
                        } else {
                            _holder.loadingProgress.setVisibility(View.GONE);
                            _holder.warningImage.setVisibility(View.VISIBLE);
                        }
                    }
                })) {
                    _holder.loadingProgress.setVisibility(View.GONE);
                    _holder.warningImage.setVisibility(View.GONE);
                } else {
                    _holder.loadingProgress.setVisibility(View.VISIBLE);
                    _holder.warningImage.setVisibility(View.GONE);
                }
            }

            _holder.group.setTag(_message);

        }

        /**
         * For the message being played, the pause icon shows and playingHolder is re-attached to
         * this row. Any other message gets an empty progress bar and asks the audio loader for its
         * file: a non-null file shows the play icon at once, null shows a spinner until the
         * listener shows the play or warning icon. New progress drawables take the old bounds so
         * the bar keeps its size.
         */
        private void setupAudioGroup(final AudioGroupHolder _holder, final RadioPrivateMessage _message) {

            // Color background
            GradientDrawable bgShape = (GradientDrawable)_holder.group.getBackground();
            bgShape.setColor(_holder.onLeft ? model.getColorFromColorString(currentContact.getColor()) : ContextCompat.getColor(model.getContext(), R.color.private_background_color));

            _holder.durationText.setText(_message.getDurationString());

            if (_message.getId() == playingMessageId) {
                _holder.loadingProgress.setVisibility(View.GONE);
                _holder.playImage.setVisibility(View.VISIBLE);
                _holder.playImage.setImageResource(_holder.onLeft ? R.drawable.pause_audio_white : R.drawable.pause_audio_grey);
                Drawable d = ContextCompat.getDrawable(context, _holder.onLeft ? R.drawable.progress_left : R.drawable.progress_right);
                d.setBounds(_holder.playingProgress.getProgressDrawable().getBounds());
                _holder.playingProgress.setProgressDrawable(d);
                playingHolder = _holder;
            } else {
                Drawable d = ContextCompat.getDrawable(context, _holder.onLeft ? R.drawable.progress_left : R.drawable.progress_right);
                d.setBounds(_holder.playingProgress.getProgressDrawable().getBounds());
                _holder.playingProgress.setProgressDrawable(d);
                _holder.playingProgress.setProgress(0);
                if (audioLoader == null) audioLoader = new AudioLoader(model.getAppContext());
                if (audioLoader.GetAudioOrDownload(model.getPrivateFilesPath() + _message.getText(), new AudioLoader.OnCompletionListener() {
                    public void onCompletion(boolean result, File _file) {
                        if (result) {
                            _holder.loadingProgress.setVisibility(View.GONE);
                            _holder.playImage.setVisibility(View.VISIBLE);
                            _holder.playImage.setImageResource(_holder.onLeft ? R.drawable.play_audio_white : R.drawable.play_audio_grey);
                        } else {
                            _holder.loadingProgress.setVisibility(View.GONE);
                            _holder.playImage.setVisibility(View.VISIBLE);
                            _holder.playImage.setImageResource(R.drawable.avatar_warning);
                        }
                    }
                }) != null) {
                    _holder.loadingProgress.setVisibility(View.GONE);
                    _holder.playImage.setVisibility(View.VISIBLE);
                    _holder.playImage.setImageResource(_holder.onLeft ? R.drawable.play_audio_white : R.drawable.play_audio_grey);
                } else {
                    _holder.loadingProgress.setVisibility(View.VISIBLE);
                    _holder.playImage.setVisibility(View.GONE);
                }
            }

            _holder.group.setTag(_message);

        }

        /**
         * Releases the player, resets the playing row's bar and icon and clears the playing id.
         * The radio is not resumed here; the callers that paused it do that.
         */
        private void stopAudio() {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (playingHolder != null) {
                playingHolder.playingProgress.setProgress(0);
                playingHolder.playImage.setImageResource(playingHolder.onLeft ? R.drawable.play_audio_white : R.drawable.play_audio_grey);
                playingHolder = null;
            }
            playingMessageId = 0;
        }

        /**
         * Positions past the end of the list return null. New rows are inflated and their holders
         * and click listeners built once; recycled rows reuse the holder stored in the view's tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            if (position >= list.size()) return null;

            ViewHolder holder;
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_private, null);

                holder = new ViewHolder();
                holder.date = (TextView)convertView.findViewById(R.id.priv_date);
                holder.leftText = (TextView)convertView.findViewById(R.id.priv_text_left);
                holder.rightText = (TextView)convertView.findViewById(R.id.priv_text_right);
                holder.leftImage = new ImageGroupHolder();
                holder.leftImage.onLeft = true;
                holder.leftImage.group = (RelativeLayout)convertView.findViewById(R.id.priv_image_relative_left);
                holder.leftImage.image = (ImageView)convertView.findViewById(R.id.priv_image_left);
                holder.leftImage.loadingProgress = (ProgressBar)convertView.findViewById(R.id.priv_image_progress_left);
                holder.leftImage.warningImage = (ImageView)convertView.findViewById(R.id.priv_image_warning_left);
                holder.rightImage = new ImageGroupHolder();
                holder.rightImage.onLeft = false;
                holder.rightImage.group = (RelativeLayout)convertView.findViewById(R.id.priv_image_relative_right);
                holder.rightImage.image = (ImageView)convertView.findViewById(R.id.priv_image_right);
                holder.rightImage.loadingProgress = (ProgressBar)convertView.findViewById(R.id.priv_image_progress_right);
                holder.rightImage.warningImage = (ImageView)convertView.findViewById(R.id.priv_image_warning_right);
                holder.leftAudio = new AudioGroupHolder();
                holder.leftAudio.onLeft = true;
                holder.leftAudio.group = (RelativeLayout)convertView.findViewById(R.id.priv_audio_left);
                holder.leftAudio.playImage = (ImageView)convertView.findViewById(R.id.priv_play_left);
                holder.leftAudio.loadingProgress = (ProgressBar)convertView.findViewById(R.id.priv_audio_loading_progress_left);
                holder.leftAudio.playingProgress = (ProgressBar)convertView.findViewById(R.id.priv_audio_playing_progress_left);
                holder.leftAudio.durationText = (TextView)convertView.findViewById(R.id.priv_duration_left);
                holder.rightAudio = new AudioGroupHolder();
                holder.rightAudio.onLeft = false;
                holder.rightAudio.group = (RelativeLayout)convertView.findViewById(R.id.priv_audio_right);
                holder.rightAudio.playImage = (ImageView)convertView.findViewById(R.id.priv_play_right);
                holder.rightAudio.loadingProgress = (ProgressBar)convertView.findViewById(R.id.priv_audio_loading_progress_right);
                holder.rightAudio.playingProgress = (ProgressBar)convertView.findViewById(R.id.priv_audio_playing_progress_right);
                holder.rightAudio.durationText = (TextView)convertView.findViewById(R.id.priv_duration_right);

                // Opens the full image, whose path is the private files path plus the server file
                // name held in the message text.
                View.OnClickListener imageClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RadioPrivateMessage message = (RadioPrivateMessage)view.getTag();
                        if (message != null) {
                            Intent intent = new Intent(getActivity(), ViewImageActivity.class);
                            intent.putExtra(ViewImageActivity.EXTRA_PATH, model.getPrivateFilesPath() + message.getText());
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.zoom_from_center, R.anim.activity_no_mouve);
                        }
                    }
                };
                holder.leftImage.group.setOnClickListener(imageClickListener);
                holder.rightImage.group.setOnClickListener(imageClickListener);

                // One listener per audio bubble, bound to its holder. Tapping the playing clip
                // stops it and resumes the radio if it was on. Tapping another pauses the radio
                // only when nothing was playing, stops any current clip and plays the new one, so
                // with the radio on, clip A playing and clip B tapped, the saved radio state stays
                // true.
                class AudioGroupClickListener implements View.OnClickListener {
                    private AudioGroupHolder holder;
                    public AudioGroupClickListener(AudioGroupHolder _holder) {
                        holder = _holder;
                    }
                    @Override
                    public void onClick(View view) {
                        final RadioPrivateMessage message = (RadioPrivateMessage)view.getTag();
                        if (message != null) {
                            if (message.getId() == playingMessageId) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                                holder.playingProgress.setProgress(0);
                                holder.playImage.setImageResource(holder.onLeft ? R.drawable.play_audio_white : R.drawable.play_audio_grey);
                                playingMessageId = 0;
                                playingHolder = null;
                                if (radioWasPlaying) {
                                    model.player.play();
                                }
                            } else {
                                if (mediaPlayer == null) {
                                    radioWasPlaying = model.player.isPlaying();
                                    if (radioWasPlaying) model.player.pause();
                                }
                                stopAudio();
                                File file = audioLoader.getFile(model.getPrivateFilesPath() + message.getText());
                                if (file.exists()) {
                                    // The clip is played from a copy at a fixed temp path, and
                                    // from the cached file itself when copying fails; each play
                                    // overwrites that copy.
                                    File playCopy = new File(tempAudioPlayFilePath());
                                    if (copyFile(file,playCopy)) file = playCopy;
                                    playingHolder = holder;
                                    playingMessageId = message.getId();
                                    holder.playImage.setImageResource(holder.onLeft ? R.drawable.pause_audio_white : R.drawable.pause_audio_grey);
                                    mediaPlayer = new MediaPlayer();
                                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    try {
                                        mediaPlayer.setDataSource(file.getAbsolutePath());
                                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                // Progress is refreshed every 200 ms as position ×
                                                // 100 / duration + 5, capped at 100: 3000 ms into a
                                                // 10000 ms clip gives 35. The loop ends when another
                                                // message takes over or the player stops, leaving
                                                // the bar at 0.
                                                final int duration = mp.getDuration();
                                                try {
                                                    mp.start();
                                                } catch (Exception e) {
                                                }
                                                final Handler updateHandler = new Handler();
                                                updateHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        boolean playing = false;
                                                        try {
                                                            playing = mp.isPlaying();
                                                        } catch (Exception e) {
                                                        }
                                                        if (playingMessageId == message.getId() && playing) {
                                                            int value = 0;
                                                            if (duration > 0) {
                                                                value = mp.getCurrentPosition() * 100 / duration + 5;
                                                            }
                                                            if (value > 100) {
                                                                value = 100;
                                                            }
                                                            if (holder != null) {
                                                                holder.playingProgress.setProgress(value);
                                                            }
                                                            updateHandler.postDelayed(this, 200);
                                                        } else {
                                                            holder.playingProgress.setProgress(0);
                                                        }
                                                    }
                                                }, 200);
                                            }
                                        });
                                        // At the end of a clip the row returns to the play icon,
                                        // the player is released and the radio resumes if it had
                                        // been playing.
                                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            public void onCompletion(MediaPlayer mp) {
                                                holder.playImage.setImageResource(holder.onLeft ? R.drawable.play_audio_white : R.drawable.play_audio_grey);
                                                holder.playingProgress.setProgress(0);
                                                mediaPlayer.release();
                                                mediaPlayer = null;
                                                playingHolder = null;
                                                playingMessageId = 0;
                                                if (radioWasPlaying) {
                                                    model.player.play();
                                                }
                                            }
                                        });
                                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                                // Returning false from onError makes MediaPlayer
                                                // call the completion listener, which resets the row
                                                // and the radio.
                                                return false;
                                            }
                                        });
                                        // Playback starts in onPrepared once the asynchronous
                                        // preparation finishes.
                                        mediaPlayer.prepareAsync();
                                    } catch (Exception e) {
                                        // The clip can't be played: the row and the radio are put back.
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                        stopAudio();
                                        if (radioWasPlaying) model.player.play();
                                    }
                                }
                            }
                        }
                    }
                }
                holder.leftAudio.group.setOnClickListener(new AudioGroupClickListener(holder.leftAudio));
                holder.rightAudio.group.setOnClickListener(new AudioGroupClickListener(holder.rightAudio));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            RadioPrivateMessage message = list.get(position);
            // When setRead(true) returns false the model's unread handling for the current contact
            // is called.
            if (!message.setRead(true)) {
                model.updateUnreadForContact(currentContact);
            }

            // Messages with a sender are the other party's and go on the left.
            boolean fromOther = (message.getFrom() != null);

            // Date
            if (position > 0 && Math.abs(message.getTime() - list.get(position - 1).getTime()) <= 300) { // dureée maximum entre deux dates en secondes
                holder.date.setVisibility(View.GONE);
            } else {
                holder.date.setVisibility(View.VISIBLE);
                holder.date.setText(model.getFormattedDate(message.getTime() * 1000));
            }

            if (message.getType() == 1) { // TEXT
                holder.leftImage.group.setVisibility(View.GONE);
                holder.rightImage.group.setVisibility(View.GONE);
                holder.leftAudio.group.setVisibility(View.GONE);
                holder.rightAudio.group.setVisibility(View.GONE);
                if (fromOther) {
                    holder.leftText.setVisibility(View.VISIBLE);
                    holder.rightText.setVisibility(View.GONE);
                    holder.leftText.setText(message.getText());
                    GradientDrawable shape = (GradientDrawable)holder.leftText.getBackground();
                    shape.setColor(model.getColorFromColorString(currentContact.getColor()));
                    if (isSingleChar(message.getText())) {
                        holder.leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                    } else {
                        holder.leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    }
                } else {
                    holder.leftText.setVisibility(View.GONE);
                    holder.rightText.setVisibility(View.VISIBLE);
                    holder.rightText.setText(message.getText());
                    GradientDrawable shape = (GradientDrawable)holder.rightText.getBackground();
                    shape.setColor(ContextCompat.getColor(model.getContext(), R.color.private_background_color));
                    if (isSingleChar(message.getText())) {
                        holder.rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                    } else {
                        holder.rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    }
                }
            } else if (message.getType() == 2) { // IMAGE
                holder.leftText.setVisibility(View.GONE);
                holder.rightText.setVisibility(View.GONE);
                holder.leftAudio.group.setVisibility(View.GONE);
                holder.rightAudio.group.setVisibility(View.GONE);
                if (fromOther) {
                    holder.leftImage.group.setVisibility(View.VISIBLE);
                    holder.rightImage.group.setVisibility(View.GONE);
                    setupImageGroup(holder.leftImage, message);
                } else {
                    holder.leftImage.group.setVisibility(View.GONE);
                    holder.rightImage.group.setVisibility(View.VISIBLE);
                    setupImageGroup(holder.rightImage, message);
                }
            } else if (message.getType() == 3) { // AUDIO
                holder.leftText.setVisibility(View.GONE);
                holder.rightText.setVisibility(View.GONE);
                holder.leftImage.group.setVisibility(View.GONE);
                holder.rightImage.group.setVisibility(View.GONE);
                if (fromOther) {
                    holder.leftAudio.group.setVisibility(View.VISIBLE);
                    holder.rightAudio.group.setVisibility(View.GONE);
                    setupAudioGroup(holder.leftAudio, message);
                } else {
                    holder.leftAudio.group.setVisibility(View.GONE);
                    holder.rightAudio.group.setVisibility(View.VISIBLE);
                    setupAudioGroup(holder.rightAudio, message);
                }
            }

            return convertView;

        }

    }

    // Microphone

    private String getCacheFolder() {
        // Prefers the external cache directory, then the internal cache, then the files directory,
        // returning the path with a trailing slash.
        String path = "";
        File cacheDir = getContext().getExternalCacheDir();
        if (cacheDir == null) cacheDir = getContext().getCacheDir();
        if (cacheDir == null) cacheDir = getContext().getFilesDir();
        if (cacheDir != null) path = cacheDir.getAbsolutePath() + "/";
        return path;
    }

    /**
     * A single fixed recording file, overwritten by every recording.
     */
    private String tempAudioRecordFilePath() {
        return getCacheFolder() + "rc_record.m4a";
    }

    /**
     * A single fixed file that each clip is copied to before playing.
     */
    private String tempAudioPlayFilePath() {
        return getCacheFolder() + "rc_play.m4a";
    }

    /**
     * Only the audio request's answer is stored; the first grant result decides it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            permissionToRecordAccepted  = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Pauses the radio if it was playing, then records mono AAC at 44.1 kHz and 64 kbit/s into an
     * MPEG-4 file at the temp recording path. When the maximum duration is reached the info
     * listener stops the recorder and progress; the later release then finds no recorder, keeps
     * the length already measured, and still sends when the finger is inside.
     */
    private void startRecording() {

        radioWasPlaying = model.player.isPlaying();
        if (radioWasPlaying) model.player.pause();
        recordLength = 0;

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(tempAudioRecordFilePath());
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioChannels(1);
        mediaRecorder.setAudioSamplingRate(44100);
        mediaRecorder.setAudioEncodingBitRate(64000);
        mediaRecorder.setMaxDuration(G.MAX_LENGTH_PRIVATE_AUDIO * 1000);
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            public void onError(MediaRecorder mr, int what, int extra) {
            }
        });
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording();
                    stopRecordProgress();
                }
            }
        });

        // A failed prepare is ignored here; start then throws IllegalStateException, which stops
        // and resets everything.
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
        }

        try {
            startTime = System.nanoTime();
            mediaRecorder.start();
            startRecordProgress();
        } catch (IllegalStateException e) {
            stopRecording();
            stopRecordProgress();
            resetRecordProgress();
        } catch (Exception e) {
        }

    }

    /**
     * Measures the length from the nanoTime difference, so 2,500,000,000 ns gives 2500 ms.
     * Exceptions from stop are swallowed, as MediaRecorder.stop throws when it has no valid data,
     * such as right after start. The radio resumes if it had been playing.
     */
    private void stopRecording() {

        if (mediaRecorder != null) {
            recordLength = (System.nanoTime() - startTime) / 1000000; // ms
            try {
                mediaRecorder.stop();
            } catch (Exception e2) {
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (radioWasPlaying) {
            model.player.play();
        }

    }

    /**
     * A java.util.Timer runs its task on a background thread, so every view update is handed to
     * the UI thread.
     */
    private Timer timer = null;

    /**
     * Replaces any previous timer and ticks every 200 ms, counting its own time in 200 ms steps
     * rather than reading the clock. After 8 ticks the time is 1600 ms, shown as 0:01; 65000 ms
     * shows 1:05. Updates stop once the recorder is null.
     */
    private void startRecordProgress() {
        final ProgressBar progress = (ProgressBar)container.findViewById(R.id.record_progress);
        final TextView recordDuration = (TextView)container.findViewById(R.id.record_duration);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            long time = 0;
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (mediaRecorder != null) {
                                try {
                                    time += 200;
                                    int seconds = (int) (time / 1000);
                                    int minutes = seconds / 60;
                                    seconds -= minutes * 60;
                                    recordDuration.setText(String.format(Locale.US, "%d:%02d", minutes, seconds));
                                    // Fills the bar over the 30 s recording limit set on the
                                    // recorder. Example: 6000 ms gives 6000 / 30000 * 100 = 20.
                                    int value = (int) (time / (G.MAX_LENGTH_PRIVATE_AUDIO * 1000.0f) * 100);
                                    if (value > 100) value = 100;
                                    progress.setProgress(value);
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                }
            }
        }, 1, 200);
    }

    /**
     * Cancels and forgets the timer; calling it again does nothing.
     */
    private void stopRecordProgress() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Puts the bar back to 0 and the duration label to "0:00".
     */
    private void resetRecordProgress() {
        ProgressBar progress = (ProgressBar)container.findViewById(R.id.record_progress);
        TextView time = (TextView)container.findViewById(R.id.record_duration);
        progress.setProgress(0);
        time.setText("0:00");
    }

    /**
     * Uploads one recorded clip with its length in milliseconds, following the image send's flow.
     * On success the temp file is moved into the audio cache under the server's file name, the key
     * setupAudioGroup later looks up, a type 3 message records the duration, and the record panel
     * closes. Retry resends the same temp file and length.
     */
    private void sendMessageAudio(final RadioPrivateContact _contact, final File _tempFile, final long _recordLength) {

				final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.sending), true);
				dialog.setCancelable(false);

        model.apiPrivateSendAudio(_tempFile, _recordLength, _contact.getUuid(), _contact.getName(), _contact.getColor(), _contact.getAvatar(), new Model.ApiOnCompletionListener() {
            @Override
            public void onCompletion(boolean _result, Object _obj) {
                if (!isAdded()) return;

				        dismissDialogSafely(dialog);

                int errorCode = 0;
                String errorDesc = null;
                String filename = "";
                int messageId = 0;
                long unixTime = 0;
                if (_obj != null) {
                  Model.ApiSendResult result = (Model.ApiSendResult)_obj;
                  errorCode = result.errorCode;
                  errorDesc = result.errorDesc;
                  messageId = result.messageId;
                  filename = result.fileName;
                  unixTime = result.time;
                }
                if (_result && messageId != 0) {
                    if (isAdded()) model.playSentSound();
                    if (audioLoader == null) audioLoader = new AudioLoader(model.getAppContext());
                    audioLoader.moveFileToCache(_tempFile, model.getPrivateFilesPath() + filename);
                    // The reply belongs to the contact written to, who may no longer be shown.
                    if (_contact.getMessageWithId(messageId) == null) {
                        RadioPrivateMessage message = new RadioPrivateMessage();
                        message.setId(messageId);
                        message.setTime(unixTime == 0 ? (new Date().getTime() / 1000) : unixTime);
                        message.setFrom(null);
                        message.setTo(_contact.getUuid());
                        message.setName(_contact.getName());
                        message.setAvatar(_contact.getAvatar());
                        message.setColor(_contact.getColor());
                        message.setType(3);
                        message.setText(filename);
                        message.setDuration(_recordLength);
                        message.setRead(true);
                        if (currentContact != null && currentContact.getUuid().equals(_contact.getUuid())) messages.add(message);
                        model.addMessageToContact(message, _contact);
                        stopTimer();
                        updateMessages(true);
                    }
                    if (isAdded()) {
                        ((PrivateMessageAdapter) listView.getAdapter()).changeList(messages);
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        listView.smoothScrollToPosition(listView.getAdapter().getCount());
                        if (onTablet) {
                            Intent intent = new Intent();
                            intent.setAction(G.BROADCAST_UPDATE_LIST_CONTACTS);
                            intent.setPackage(getActivity().getPackageName());
                            getActivity().sendBroadcast(intent);
                        }
                    }
                    messageText.setText("");
                    messageText.clearFocus();
                    recordView.setVisibility(View.GONE);
                } else {
                    if (errorCode == 1) {
                        if (isAdded()) getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.error_blocked));
                        messageText.setText("");
                        messageText.clearFocus();
                    } else if (errorCode == 2) {
                        if (isAdded()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.sorry);
                            builder.setMessage(R.string.error_ask_unblock);
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.unblock, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    model.apiPrivateUnblock(_contact.getUuid(), new Model.ApiOnCompletionListener() {
                                        @Override
                                        public void onCompletion(boolean _result, Object _obj) {
                                            if (!isAdded()) return;
                                            if (_result) {
                                                getParentActivity().dialogAlert(getString(R.string.user_unblocked_title), getString(R.string.user_unblocked_text));
                                            } else {
                                                getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.server_error));
                                            }
                                        }
                                    });
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.create().show();
                        }
                        messageText.setText("");
                        messageText.clearFocus();
                    } else if (errorCode == 3) {
                        if (isAdded()) getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.send_new_user));
                        messageText.setText("");
                        messageText.clearFocus();
                    } else if (errorCode == 4) {
                        if (isAdded()) getParentActivity().dialogAlert(getString(R.string.title_sorry), getString(R.string.private_blacklisted));
                        messageText.setText("");
                        messageText.clearFocus();
                    } else if (errorDesc != null && errorDesc.length() > 0) {
                        if (isAdded()) getParentActivity().dialogAlert(getString(R.string.title_sorry), errorDesc);
                        messageText.setText("");
                        messageText.clearFocus();
                    } else {
                        if (isAdded()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.title_err_send);
                            builder.setMessage(R.string.msg_err_send);
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.title_retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendMessageAudio(_contact, _tempFile, _recordLength);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    messageText.setText("");
                                    messageText.clearFocus();
                                }
                            });
                            builder.create().show();
                        }
                    }
                }
            }
        });

    }

    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int size = 0;
        // Copies in 1024-byte chunks until end of stream. A read or write error reaches the
        // caller.
        while ((size = input.read(buffer, 0, 1024)) != -1) {
            output.write(buffer, 0, size);
        }
    }

    /**
     * Returns true when the whole file was copied, false when opening, copying or closing failed.
     */
    private boolean copyFile(File src, File dst) {
        // The destination is opened with FileOutputStream, which truncates any existing file, so
        // the copy replaces the previous one.
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);
            copyStream(in, out);
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

}
