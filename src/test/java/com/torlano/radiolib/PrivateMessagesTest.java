/*
 * Robolectric tests for private messaging between this device's user and users made on the test
 * server. Each test signs the device up through `signUp`, creates the other party through the
 * server's signup and validation endpoints, and seeds messages with multipart posts from `call`.
 * It then drives the contacts list, the conversation screen, the photo viewer and the voice
 * recorder, checking the views and the server's stored messages, blocks and files. `openChat` goes
 * from the contacts list to a conversation by tapping a row, and `nextDialog` waits for the alert
 * an action produces. `touch` builds multi-pointer motion events for the zoom and pan checks.
 */
package com.torlano.radiolib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.torlano.radiolib.activities.ChannelActivity;
import com.torlano.radiolib.activities.ListContactsActivity;
import com.torlano.radiolib.activities.MainActivity;
import com.torlano.radiolib.activities.MessagesActivity;
import com.torlano.radiolib.activities.ViewImageActivity;
import com.torlano.radiolib.model.Model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;

/** J11 to J13: this device's user (signed up through Model) and others made on the server's endpoints. */
public class PrivateMessagesTest extends RadioTestCase {
	/**
	 * Grows across tests; together with `System.nanoTime()` it keeps each made-up email unique.
	 */
	private static int count;
	/**
	 * The Model returned by `signUp`, used to read contacts and unread counts after the screens
	 * have run.
	 */
	private Model model;

	/** Signs this device up through the app's Model; returns the user's uuid. */
	private String signupHere() throws Exception {
		model = signUp();
		return model.getUser().getUuid();
	}

	/** The other party, signed up on the server's own endpoints. */
	private static String otherUser() throws Exception {
		String email = "other" + (++count) + "." + System.nanoTime() + "@test.org";
		// Signup returns a token. Validation needs both that token and the code the server last
		// mailed to the address, so the calls must run in this order.
		String token = call("signup.php", null, "uuid", "dev" + email, "email", email).getString("token");
		return call("validate_email.php", null, "token", token, "code", server.lastMail(email)).getJSONObject("user").getString("uuid");
	}

	private static int post(String from, String to, String name, String text) throws Exception {
		// Posts a text message from one uuid to another, with a fixed avatar and color, and
		// returns the id the server gave it.
		return call("post", null, "uuid", from, "user", to, "name", name, "avatar", "3", "color", "3F7FBF", "text", text).getInt("id");
	}

	/** A form post to the server (multipart, with a file part when file is given). */
	private static JSONObject call(String path, byte[] file, String... kv) throws Exception {
		// Writing to the output stream with `setDoOutput(true)` makes HttpURLConnection send a
		// POST.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=--t3st--");
		OutputStream out = c.getOutputStream();
		// `kv` alternates field names and values; each pair becomes one part opened by "--" plus
		// the boundary "--t3st--".
		for (int i = 0; i < kv.length; i += 2) {
			out.write(("----t3st--\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		if (file != null) {
			// The file part is named "file" with filename "f", and its bytes are written raw.
			out.write("----t3st--\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n\r\n".getBytes("UTF-8"));
			out.write(file);
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing delimiter is the boundary with "--" on both sides.
		out.write("----t3st----\r\n".getBytes("UTF-8"));
		try (InputStream in = c.getInputStream()) {
			// Reading the response sends the request. The body must be a JSON object; an error
			// status makes `getInputStream` throw.
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** Opens the contacts list and taps the contact in the given row; returns the conversation. */
	private MessagesActivity openChat(int row) throws Exception {
		ListContactsActivity list = Robolectric.buildActivity(ListContactsActivity.class).setup().get();
		ListView contacts = list.findViewById(R.id.contacts_list);
		// Waits until the list has more rows than `row`, so the tapped row exists.
		waitFor(() -> contacts.getChildCount() > row);
		shadowOf(contacts).performItemClick(row);
		// Builds the conversation from the intent the tap started, as on a phone layout; the
		// tablet test at 708 starts none.
		return Robolectric.buildActivity(MessagesActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	private static String text(ListView list, int row, int id) {
		TextView view = list.getChildAt(row).findViewById(id);
		// A hidden text view yields null, so checking `priv_text_left` or `priv_text_right` also
		// checks which side the bubble is on.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void type(MessagesActivity chat, String text) {
		EditText field = chat.findViewById(R.id.message_text);
		field.setText(text);
		// An Enter key-up in the field sends the typed text.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** Waits for a new dialog and returns its message. */
	private static String nextDialog(Runnable action) throws Exception {
		// The dialog shown before the action is kept so the wait only accepts a newer dialog that
		// is showing and has a message.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void envelopeOpensContactsWithUnreadCountsThenConversation() throws Exception {
		String me = signupHere();
		String bob = otherUser(), cat = otherUser();
		post(bob, me, "Bob", "hello");
		post(bob, me, "Bob", "there");
		// The id of the last message is kept to check the server's read pointer after the list
		// loads.
		int last = post(cat, me, "Cat", "hi");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_private).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		ListContactsActivity list = Robolectric.buildActivity(ListContactsActivity.class, intent).setup().get();
		ListView contacts = list.findViewById(R.id.contacts_list);
		waitFor(() -> contacts.getChildCount() == 2);
		// Cat, whose message is newest, comes first with 1 unread; Bob follows with 2.
		assertEquals("Cat", text(contacts, 0, R.id.item_contact_name));
		assertEquals("1", text(contacts, 0, R.id.item_contact_unread));
		assertEquals("Bob", text(contacts, 1, R.id.item_contact_name));
		assertEquals("2", text(contacts, 1, R.id.item_contact_unread));
		// Loading the list moves the user's read pointer on the server to the last message id.
		assertEquals(last, (int) server.readPointers.get(me));

		shadowOf(contacts).performItemClick(1);
		MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		ListView wall = chat.findViewById(R.id.wall);
		waitFor(() -> wall.getChildCount() == 2);
		assertEquals("Bob", ((TextView) chat.findViewById(R.id.name_view)).getText().toString());
		assertEquals("hello", text(wall, 0, R.id.priv_text_left));
		assertEquals("there", text(wall, 1, R.id.priv_text_left));
		// Opening the conversation clears Bob's unread count in the Model.
		assertEquals(0, model.contactWithUUID(bob).getUnread());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletContactTapShowsConversationBesideList() throws Exception {
		String me = signupHere();
		String bob = otherUser();
		post(bob, me, "Bob", "hello");
		ListContactsActivity list = Robolectric.buildActivity(ListContactsActivity.class).setup().get();
		ListView contacts = list.findViewById(R.id.contacts_list);
		waitFor(() -> contacts.getChildCount() == 1);
		shadowOf(contacts).performItemClick(0);
		assertNull(shadowOf(list).getNextStartedActivity());
		ListView wall = list.findViewById(R.id.wall);
		waitFor(() -> wall.getChildCount() == 1);
		assertEquals("Bob", ((TextView) list.findViewById(R.id.name_view)).getText().toString());
		assertEquals("hello", text(wall, 0, R.id.priv_text_left));
	}

	@Test
	public void conversationShowsBothSidesPollsAndSends() throws Exception {
		String me = signupHere();
		String bob = otherUser();
		post(bob, me, "Bob", "hi");
		// A message from this user with an empty name, which must show as a right-hand bubble.
		post(me, bob, "", "hello Bob");
		MessagesActivity chat = openChat(0);
		ListView wall = chat.findViewById(R.id.wall);
		waitFor(() -> wall.getChildCount() == 2);
		assertEquals("hi", text(wall, 0, R.id.priv_text_left));
		assertEquals("hello Bob", text(wall, 1, R.id.priv_text_right));

		post(bob, me, "Bob", "news");
		// 15 seconds of looper time lets the conversation's poll fetch Bob's new message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		waitFor(() -> wall.getChildCount() == 3);
		assertEquals("news", text(wall, 2, R.id.priv_text_left));

		// A push for this conversation reads at once, and polling goes on as one chain.
		post(bob, me, "Bob", "pushed");
		// A push broadcast naming Bob reads the new message at once.
		chat.sendBroadcast(new Intent("bc_push_private").setPackage(chat.getPackageName()).putExtra("user", bob).putExtra("text", "pushed"));
		waitFor(() -> wall.getChildCount() == 4);
		// Afterwards the fragment has exactly one pending poll, so the push did not start a second
		// chain.
		assertEquals(1, pendingPolls(chat.getSupportFragmentManager().findFragmentById(R.id.messages_fragment)));

		type(chat, "my reply");
		waitFor(() -> wall.getChildCount() == 5);
		assertEquals("my reply", text(wall, 4, R.id.priv_text_right));
		// After sending, the field is emptied and the server's last stored message has this
		// sender, recipient and text.
		assertEquals("", ((EditText) chat.findViewById(R.id.message_text)).getText().toString());
		JSONObject sent = server.privates.get(server.privates.size() - 1);
		assertEquals(me, sent.getString("from"));
		assertEquals(bob, sent.getString("to"));
		assertEquals("my reply", sent.getString("text"));

		// 250 'x' characters, made by replacing the NULs of a 250-char array; the server receives
		// only 200.
		type(chat, new String(new char[250]).replace('\0', 'x'));
		waitFor(() -> wall.getChildCount() == 6);
		assertEquals(200, server.privates.get(server.privates.size() - 1).getString("text").length());
	}

	@Test
	public void sendErrorsShowTheirMessages() throws Exception {
		String me = signupHere();
		String bob = otherUser();
		post(bob, me, "Bob", "hi");
		MessagesActivity chat = openChat(0);
		int stored = server.privates.size();
		// Empty text is not sent; the store count taken at 758 is checked again at 770.
		type(chat, "");

		// Each server state maps to its own dialog: blacklisted, banned (`send_new_user`) and
		// blocked by the recipient.
		server.blacklist.add(me);
		assertEquals(chat.getString(R.string.private_blacklisted), nextDialog(() -> type(chat, "a")));
		server.blacklist.remove(me);
		server.users.get(me).put("status", "banned");
		assertEquals(chat.getString(R.string.send_new_user), nextDialog(() -> type(chat, "b")));
		server.users.get(me).put("status", "active");
		server.blocks.computeIfAbsent(bob, k -> new HashSet<>()).add(me);
		assertEquals(chat.getString(R.string.error_blocked), nextDialog(() -> type(chat, "c")));

		assertEquals(stored, server.privates.size());
		// None of the refused sends reached the server or the wall, which still holds only Bob's
		// message.
		assertEquals(1, ((ListView) chat.findViewById(R.id.wall)).getChildCount());
	}

	@Test
	public void blockThenSendingOffersUnblock() throws Exception {
		String me = signupHere();
		String bob = otherUser();
		post(bob, me, "Bob", "hi");
		MessagesActivity chat = openChat(0);

		chat.findViewById(R.id.block_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chat.getString(R.string.confirm_block), shadowOf(confirm).getMessage().toString());
		// Confirming the block shows the blocked notice and records Bob in this user's blocks on
		// the server.
		assertEquals(chat.getString(R.string.user_blocked_text), nextDialog(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		assertTrue(server.blocks.get(me).contains(bob));

		// Sending to a blocked user offers to unblock. Accepting removes the block, and the same
		// text is then sent.
		assertEquals(chat.getString(R.string.error_ask_unblock), nextDialog(() -> type(chat, "still there?")));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chat.getString(R.string.user_unblocked_text), nextDialog(() -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		assertFalse(server.blocks.get(me).contains(bob));

		type(chat, "still there?");
		ListView wall = chat.findViewById(R.id.wall);
		waitFor(() -> wall.getChildCount() == 2);
		assertEquals("still there?", server.privates.get(server.privates.size() - 1).getString("text"));
	}

	@Test
	public void envelopeShowsUnreadOnMainAndChannelScreensUntilRead() throws Exception {
		String me = signupHere();
		String bob = otherUser();
		post(bob, me, "Bob", "hi");

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ImageView envelope = main.get().findViewById(R.id.btn_private);
		// Unread private messages show as an animated envelope on both the main and channel
		// screens.
		waitFor(() -> envelope.getDrawable() instanceof AnimationDrawable);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class).putExtra("channel", 1);
		ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class, open).setup().get();
		ImageView channelEnvelope = channel.findViewById(R.id.btn_private);
		waitFor(() -> channelEnvelope.getDrawable() instanceof AnimationDrawable);

		ListView wall = openChat(0).findViewById(R.id.wall);
		waitFor(() -> wall.getChildCount() == 1);
		// After the conversation is read, a stop and start of the main screen refreshes the
		// envelope to a still image and the unread count to 0.
		main.stop().start();
		waitFor(() -> !(envelope.getDrawable() instanceof AnimationDrawable));
		assertEquals(0, model.numberOfUnreadPrivateMessages());
	}

	@Test
	public void galleryPhotoIsSentShownAndReceived() throws Exception {
		String me = signupHere();
		String bob = otherUser();
		post(bob, me, "Bob", "a photo?");
		// A resolvable gallery is registered for the image-pick intent before the conversation
		// opens.
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "gallery";
		gallery.activityInfo.name = "gallery.Pick";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, gallery);
		MessagesActivity chat = openChat(0);

		chat.findViewById(R.id.image_button).performClick();
		Intent started = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
		File photo = new File(chat.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 300x200 PNG written to the cache stands as the picked photo.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(chat).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ListView wall = chat.findViewById(R.id.wall);
		waitFor(() -> wall.getChildCount() == 2);
		View bubble = wall.getChildAt(1).findViewById(R.id.priv_image_relative_right);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		// Width of the bitmap shown in the right-hand image bubble; the server's stored width must
		// equal it.
		int width = ((BitmapDrawable) ((ImageView) bubble.findViewById(R.id.priv_image_right)).getDrawable()).getBitmap().getWidth();

		JSONObject sent = server.privates.get(server.privates.size() - 1);
		// Type 2 marks a photo message. Its text is the file name that Bob reads back and that
		// downloads under "private/".
		assertEquals(2, sent.getInt("type"));
		assertEquals(width, sent.getInt("width"));
		JSONArray bobs = call("read", null, "uuid", bob, "id", "0").getJSONArray("msg");
		JSONObject got = bobs.getJSONObject(bobs.length() - 1);
		assertEquals(me, got.getString("from"));
		assertEquals(sent.getString("text"), got.getString("text"));
		try (InputStream in = new URL(server.baseUrl() + "private/" + got.getString("text")).openStream()) {
			assertEquals(width, BitmapFactory.decodeStream(in).getWidth());
		}

		// A provider whose rows have no file path, as a document picker's.
		File shared = new File(chat.getExternalCacheDir(), "photo.png");
		Files.copy(photo.toPath(), shared.toPath());
		chat.findViewById(R.id.image_button).performClick();
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(FileProvider.getUriForFile(chat, chat.getPackageName() + ".provider", shared)));
		waitFor(() -> wall.getChildCount() == 3);
	}

	@Test
	public void photoOpensViewerThatZoomsPansSavesAndShares() throws Exception {
		String me = signupHere();
		String bob = otherUser();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		// Bob sends a 600x400 JPEG through the image endpoint, with its size as form fields.
		call("post_img", jpeg.toByteArray(), "uuid", bob, "user", me, "name", "Bob", "avatar", "3", "color", "3F7FBF", "width", "600", "height", "400");
		ListView wall = openChat(0).findViewById(R.id.wall);
		waitFor(() -> wall.getChildCount() == 1 && ((ImageView) wall.getChildAt(0).findViewById(R.id.priv_image_left)).getDrawable() != null);

		wall.getChildAt(0).findViewById(R.id.priv_image_relative_left).performClick();
		MessagesActivity chat = (MessagesActivity) wall.getContext();
		ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		ImageView img = viewer.findViewById(R.id.img);
		// A non-identity matrix means the viewer has fitted the image; `fit` holds those values.
		waitFor(() -> !img.getImageMatrix().isIdentity());
		float[] fit = values(img);
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		// The second pointer (index 1) goes down 40 px from the first. Moving the pair to 80 px
		// apart doubles the scale: 80 / 40 = 2.
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 140, 200));
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 200, 160, 200));
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 80, 200));
		float[] zoomed = values(img);
		assertEquals(fit[Matrix.MSCALE_X] * 2, zoomed[Matrix.MSCALE_X], 0.01);
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		// A one-finger drag of 30 px to the right moves the x translation by 30.
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 200));
		assertEquals(zoomed[Matrix.MTRANS_X] + 30, values(img)[Matrix.MTRANS_X], 0.01);

		shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		popupItem(viewer, 0);
		assertEquals(viewer.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
		// Saving shows the saved toast and inserts into the external images table of MediaStore.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(viewer.getContentResolver()).getInsertStatements().get(0).getUri());
		popupItem(viewer, 1);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		// Sharing starts a chooser around an ACTION_SEND intent. The shared stream must decode to
		// the width of the displayed bitmap.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		try (InputStream in = viewer.getContentResolver().openInputStream(stream)) {
			assertEquals(BitmapFactory.decodeStream(in).getWidth(), ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
		}
	}

	@Test
	public void holdingRecordButtonSendsVoice() throws Exception {
		String me = signupHere();
		String bob = otherUser();
		post(bob, me, "Bob", "say it");
		// The microphone feature and RECORD_AUDIO are granted so the record panel can open.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		MessagesActivity chat = openChat(0);
		chat.findViewById(R.id.audio_button).performClick();
		View recordView = chat.findViewById(R.id.record_view);
		assertEquals(View.VISIBLE, recordView.getVisibility());

		View record = chat.findViewById(R.id.record_button);
		record.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		// The recorder writes no file under Robolectric: the recording it would leave is written here.
		byte[] voice = "voice bytes".getBytes("UTF-8");
		Files.write(new File(chat.getExternalCacheDir(), "rc_record.m4a").toPath(), voice);
		// The button is held for 600 ms of real time, so the sent duration is at least 600.
		Thread.sleep(600);
		record.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
		ListView wall = chat.findViewById(R.id.wall);
		waitFor(() -> wall.getChildCount() == 2);
		assertEquals(View.VISIBLE, wall.getChildAt(1).findViewById(R.id.priv_audio_right).getVisibility());
		assertEquals(View.GONE, recordView.getVisibility());
		JSONObject sent = server.privates.get(server.privates.size() - 1);
		// Type 3 marks a voice message; the stored file must hold exactly the bytes written at
		// 922.
		assertEquals(3, sent.getInt("type"));
		assertTrue(sent.getInt("duration") >= 600);
		assertArrayEquals(voice, server.files.get(sent.getString("text")));
	}

	@Test
	public void voiceBubbleDownloadsAndPlays() throws Exception {
		String me = signupHere();
		String bob = otherUser();
		byte[] voice = "bob's voice".getBytes("UTF-8");
		// Bob sends 2000 ms of voice, which the bubble shows as "0:02".
		call("post_snd", voice, "uuid", bob, "user", me, "name", "Bob", "avatar", "3", "color", "3F7FBF", "duration", "2000");
		MessagesActivity chat = openChat(0);
		ListView wall = chat.findViewById(R.id.wall);
		waitFor(() -> wall.getChildCount() == 1 && wall.getChildAt(0).findViewById(R.id.priv_audio_loading_progress_left).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, wall.getChildAt(0).findViewById(R.id.priv_play_left).getVisibility());
		assertEquals("0:02", text(wall, 0, R.id.priv_duration_left));

		File played = new File(chat.getExternalCacheDir(), "rc_play.m4a");
		// The media player is given a 2000 ms length for the file the bubble plays from, so
		// playback can advance.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		wall.getChildAt(0).findViewById(R.id.priv_audio_left).performClick();
		// 400 ms of looper time lets the playing progress bar move above 0; the played file must
		// hold Bob's bytes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(((ProgressBar) wall.getChildAt(0).findViewById(R.id.priv_audio_playing_progress_left)).getProgress() > 0);
		assertArrayEquals(voice, Files.readAllBytes(played.toPath()));
	}

	private static float[] values(ImageView img) {
		float[] v = new float[9];
		// The image matrix's 9 values in row-major order, read by index such as `Matrix.MSCALE_X`
		// and `Matrix.MTRANS_X`.
		img.getImageMatrix().getValues(v);
		return v;
	}

	private static MotionEvent touch(int action, float... xy) {
		// Coordinates come in x,y pairs, so n = xy.length / 2 pointers, with ids 0 to n-1; an odd
		// trailing value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0, precision is 1, and meta state, buttons, device, edge flags,
		// source and flags are 0.
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Taps the save icon and then the popup menu's item at this position. */
	private static void popupItem(ViewImageActivity viewer, int position) {
		viewer.findViewById(R.id.imageViewSave).performClick();
		// Idling runs the posted work that shows the popup.
		shadowOf(Looper.getMainLooper()).idle();
		View content = shadowOf(viewer.getApplication()).getLatestPopupWindow().getContentView();
		// The popup's content is either the list itself or a group whose first child is the list.
		ListView items = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
		shadowOf(items).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
