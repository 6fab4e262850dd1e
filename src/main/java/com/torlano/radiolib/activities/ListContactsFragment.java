/*
 * Shows the private contacts held by the model in a ListView and keeps them fresh from the server.
 * onStart redraws from the model's cached contacts and then calls updateContacts. Its completion
 * redraws and, through startTimer, schedules another read 15 s later, so reads repeat in a loop
 * until onStop removes the pending run. A receiver registered once in onCreateView redraws or
 * rereads on app broadcasts and is unregistered in onDestroy. selectedUuid is shared by
 * setContact, selectContact and the adapter's getView to keep one row highlighted.
 */
package com.torlano.radiolib.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.radiolib.R;
import com.torlano.radiolib.model.G;
import com.torlano.radiolib.model.Model;
import com.torlano.radiolib.model.RadioPrivateContact;
import com.torlano.radiolib.tools.ImageLoader;

import java.util.ArrayList;

/**
 * Private contacts, newest first as the model keeps them. Reads the server on start and every
 * 15 s while started; a tap opens the chat (phone) or selects it in the detail pane (tablet).
 */
public class ListContactsFragment extends ParentFragment {
	private ListView listView;
	private ContactAdapter adapter;
	/**
	 * Compared with each contact's getUuid in getView; since getUuid never returns null, a null
	 * value highlights no row.
	 */
	private String selectedUuid;
	private BroadcastReceiver contactsReceiver;
	/**
	 * Created only when a row first needs a remote avatar.
	 */
	private ImageLoader imageLoader;
	/**
	 * The handler and runnable are created once and reused, so removeCallbacks in startTimer and
	 * stopTimer always targets the same pending run.
	 */
	private Handler timerHandler;
	private Runnable timerRunnable;

	/**
	 * Rows are backed by whatever list changeList last received; a null list counts as zero rows.
	 */
	private class ContactAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<RadioPrivateContact> list;

		class ViewHolder {
			ImageView avatar;
			TextView name;
			TextView unread;
		}

		public ContactAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Replaces the reference rather than copying it, which is why updateViews hands over its
		 * own copy.
		 */
		public void changeList(ArrayList<RadioPrivateContact> pList) {
			list = pList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row position doubles as the id, so ids change when the list order changes.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their looked-up child views in the tag, so findViewById runs only
			// for new rows.
			if (view == null) {
				view = inflater.inflate(R.layout.item_contact, parent, false);
				holder = new ViewHolder();
				holder.avatar = (ImageView) view.findViewById(R.id.item_contact_avatar);
				holder.name = (TextView) view.findViewById(R.id.item_contact_name);
				holder.unread = (TextView) view.findViewById(R.id.item_contact_unread);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			RadioPrivateContact contact = list.get(i);
			// One colour drives both the name text and the avatar tint applied below.
			int color = model.getColorFromColorString(contact.getColor());
			holder.name.setText(contact.getName());
			holder.name.setTextColor(color);

			// No bundled avatar: the remote one is loaded, as in the profile lists.
			int resId = model.getResourceIdOfAvatar(contact.getAvatar());
			if (resId != 0) {
				holder.avatar.setImageResource(resId);
			} else {
				// Clears the previous bitmap so a recycled row does not show another contact's
				// avatar while the remote one loads.
				holder.avatar.setImageBitmap(null);
				if (imageLoader == null) imageLoader = new ImageLoader(model.getAppContext());
				imageLoader.DisplayImage(model.getAvatarsPath() + "avatar-" + contact.getAvatar() + "@2x.png", holder.avatar, false, null);
			}
			holder.avatar.setColorFilter(color);

			// A count of zero or below hides the badge entirely rather than showing "0".
			if (contact.getUnread() > 0) {
				holder.unread.setText("" + contact.getUnread());
				holder.unread.setVisibility(View.VISIBLE);
			} else {
				holder.unread.setVisibility(View.GONE);
			}

			// Recycled rows must be reset here, otherwise a highlight would stay on a row that now
			// holds another contact.
			view.setBackgroundColor(contact.getUuid().equals(selectedUuid) ? ContextCompat.getColor(model.getAppContext(), R.color.wall_light_color) : Color.TRANSPARENT);
			return view;
		}
	}

	public ListContactsFragment() {
		super();
	}

	/**
	 * Highlights this contact (may be null); may be called before the view exists.
	 */
	public void setContact(RadioPrivateContact contact) {
		// Works before onCreateView because the adapter is null then, and getView reads
		// selectedUuid once rows are drawn.
		selectedUuid = (contact != null) ? contact.getUuid() : null;
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Inflated into the container, like the other fragments.
		inflater.inflate(R.layout.fragment_list_contacts, parent);

		// The layout was attached to the container, so its views are looked up there.
		listView = (ListView) parent.findViewById(R.id.contacts_list);
		// The empty view is shown whenever getCount is 0, including while the model has no list
		// yet.
		listView.setEmptyView(parent.findViewById(R.id.contacts_empty));
		adapter = new ContactAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
				selectContact((RadioPrivateContact) adapter.getItem(position));
			}
		});
		// First draw uses whatever the model already holds, before any server read.
		updateViews();

		// The null check keeps registration to one receiver per fragment instance, even if the
		// view is created again.
		if (contactsReceiver == null) {
			contactsReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A push may come from a new contact, so it reads the server; the others redraw.
					if (G.BROADCAST_PUSH_PRIVATE.equals(intent.getAction()) && isStarted) {
						updateContacts();
					} else {
						updateViews();
					}
				}
			};
			IntentFilter filter = new IntentFilter(G.BROADCAST_UPDATE_LIST_CONTACTS);
			filter.addAction(G.BROADCAST_PRIVATE_LAST_UPDATED);
			filter.addAction(G.BROADCAST_PUSH_PRIVATE);
			// RECEIVER_NOT_EXPORTED means broadcasts sent by other apps do not reach this
			// receiver.
			ContextCompat.registerReceiver(getActivity(), contactsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		return super.onCreateView(inflater, parent, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cached contacts are drawn at once; the server read then starts the polling loop.
		updateViews();
		updateContacts();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Any read still in flight will call startTimer, which returns early while not started, so
		// the loop ends here.
		stopTimer();
	}

	@Override
	public void onDestroy() {
		if (contactsReceiver != null) {
			getActivity().unregisterReceiver(contactsReceiver);
			contactsReceiver = null;
		}
		super.onDestroy();
	}

	private void updateContacts() {
		model.apiPrivateRead(new Model.ApiOnCompletionListener() {
			@Override
			public void onCompletion(boolean success, Object resultObj) {
				// A reply arriving after the fragment is detached neither redraws nor reschedules,
				// which also ends the loop.
				if (!isAdded()) return;
				updateViews();
				// Reached on failure as well as success, so polling goes on after a failed read.
				startTimer();
			}
		});
	}

	private void updateViews() {
		if (adapter == null) return;
		// A copy, so the model changing the list between two redraws does not upset the ListView.
		ArrayList<RadioPrivateContact> contacts = model.getPrivateContacts();
		adapter.changeList(contacts != null ? new ArrayList<RadioPrivateContact>(contacts) : null);
	}

	private void startTimer() {
		// No read is scheduled while the fragment is not started.
		if (!isStarted) return;
		if (timerHandler == null) timerHandler = new Handler();
		if (timerRunnable == null) {
			timerRunnable = new Runnable() {
				@Override
				public void run() {
					updateContacts();
				}
			};
		}
		// Removed first, so a push read and the poll never leave two pending runs.
		timerHandler.removeCallbacks(timerRunnable);
		// The delay counts from the end of a read, so reads are spaced 15 s plus the request time
		// apart.
		timerHandler.postDelayed(timerRunnable, 15000);
	}

	private void stopTimer() {
		if (timerHandler != null && timerRunnable != null) {
			timerHandler.removeCallbacks(timerRunnable);
		}
	}

	private void selectContact(RadioPrivateContact contact) {
		if (contact == null) return;
		// On a tablet, the selection is broadcast and the row highlighted here. On a phone, the
		// chat opens as a new activity instead.
		if (onTablet) {
			Intent intent = new Intent();
			intent.setAction(G.BROADCAST_SELECT_CONTACT);
			// Limiting the package keeps this broadcast inside the app.
			intent.setPackage(getActivity().getPackageName());
			intent.putExtra("uuid", contact.getUuid());
			intent.putExtra("name", contact.getName());
			intent.putExtra("avatar", contact.getAvatar());
			intent.putExtra("color", contact.getColor());
			getActivity().sendBroadcast(intent);

			selectedUuid = contact.getUuid();
			adapter.notifyDataSetChanged();
		} else {
			Intent intent = new Intent(getActivity(), MessagesActivity.class);
			intent.putExtra(MessagesActivity.EXTRA_UUID, contact.getUuid());
			intent.putExtra(MessagesActivity.EXTRA_NAME, contact.getName());
			intent.putExtra(MessagesActivity.EXTRA_AVATAR, contact.getAvatar());
			intent.putExtra(MessagesActivity.EXTRA_COLOR, contact.getColor());
			intent.putExtra(MessagesActivity.EXTRA_BACK, true);
			startActivity(intent);
			// The slide-in transition must be set right after startActivity to apply to it.
			getActivity().overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_no_mouve);
		}
	}
}
