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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.radiolib.R;
import com.torlano.radiolib.model.G;
import com.torlano.radiolib.model.Model;
import com.torlano.radiolib.model.RadioCategory;
import com.torlano.radiolib.model.RadioChannel;
import com.torlano.radiolib.model.RadioCount;
import com.torlano.radiolib.model.RadioCountry;
import com.torlano.radiolib.tools.ImageLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ListChannelsFragment extends ParentFragment 
{	
	private ExpandableListView										listView;
	private int														segmentValue;
	private TextView												segment_all;
	private TextView												segment_fav;
	private ImageView												country_image;
	private TextView												country_label;
	private View													country_button;
	private TextView												zero_radio;
	private View.OnClickListener									onClickListener;
	private View.OnLongClickListener								onLongClickListener;
	private BroadcastReceiver										channelsUpdatedReceiver;
	private BroadcastReceiver										channelSelectedReceiver;
	private RadioCountry											selectedCountry;
	private ArrayList<GroupOfChannels>								groups;
	private ImageLoader    											imageLoader;
	private int														listViewWidth;
	private ArrayList<RadioCount>									counters;
	private boolean													isStarted = false;
	private Handler													timerHandler;
	private Runnable												timerRunnable;
	private int														selectedChannel = 0;
	
	/**
	 * One header section of the list: a category of the selected country, or a country when
	 * showing favorites. The code field is used to merge favorites by country.
	 */
	private class GroupOfChannels
	{
		private String							code;
		private String							name;
		private ArrayList<RadioChannel>			channels;
		@SuppressWarnings("unused")
		private boolean							expanded;
		
		public GroupOfChannels(final String pCode, final String pName, final ArrayList<RadioChannel> pChannels, final boolean pExpanded)
		{
			this.code = pCode;
			this.name = pName;
			this.channels = pChannels;
			this.expanded = pExpanded;
		}
	}
	
	private class ListChannelAdapter extends BaseExpandableListAdapter
	{
		private Context													context;
		private LayoutInflater											inflater;
		/**
		 * Starts at 2 columns and a margin of 10 until the first measured layout calls setNbCol.
		 */
		private int														nbCol = 2;
		private int														leftMargin = 10;
		
		public ListChannelAdapter(final Context pContext)
		{
			this.context = pContext;
		    this.inflater = LayoutInflater.from(this.context);		 
		}
		
		public void setNbCol(int pNbCol)
		{
			// Column count is clamped to 2..4, because each row layout has exactly four blocks and
			// getChildView fills at most four.
			if (pNbCol < 2)
				pNbCol = 2;
			if (pNbCol > 4)
				pNbCol = 4;
			this.nbCol = pNbCol;
			// Margin is the free width split into nbCol+1 equal gaps, in dp and then scaled to
			// pixels. For example, a 400 dp list with 2 columns gives (400 - 2*130) / 3 = 46 dp,
			// times the density. The division is integer, so the result is truncated before
			// scaling, and a list narrower than nbCol*130 dp gives a negative margin.
			this.leftMargin = (int) ((((listViewWidth - (this.nbCol * 130)) / (this.nbCol+1)) * getScreenDensity()));
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) 
		{
			// Children are not selectable as a whole, because each row holds several channels.
			// Clicks are handled by the listeners set on each block instead.
			return false;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) 
		{
		    // Ids are plain positions. They are declared stable, but they only stay valid while
		    // the groups are not rebuilt.
		    return childPosition;
		}

		@Override
		public long getGroupId(int groupPosition) 
		{
		    return groupPosition;
		}

		class GroupViewHolder 
		{
			TextView categoryText;
			ImageView taquetImg;
		}
		
		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) 
		{
			GroupOfChannels group = (GroupOfChannels)getGroup(groupPosition);
				 
			// With fewer than two groups, a header row without a title is shown instead. That view
			// carries no holder tag, which is why a recycled view without a holder is discarded
			// below.
			if (groups.size() < 2)
			{
				convertView = inflater.inflate(R.layout.item_group_empty, null);	
				
				return convertView;
			}
			
			GroupViewHolder holder = null;
			if (convertView != null)
			{
				holder = (GroupViewHolder) convertView.getTag();
				if (holder == null)
					convertView = null;
			}
			if (convertView == null) 
			{
				holder = new GroupViewHolder();
				
				convertView = inflater.inflate(R.layout.item_group, null);
				holder.categoryText = (TextView)convertView.findViewById(R.id.editor_name);
				holder.taquetImg = (ImageView)convertView.findViewById(R.id.editor_taquet);
				convertView.setTag(holder);
			}

			holder.categoryText.setText(group.name + " (" + group.channels.size() + ")");
			holder.taquetImg.setImageResource(isExpanded ? R.drawable.catego_opened : R.drawable.catego_closed);
		
			return convertView;
		}

		@Override
		public int getGroupCount() 
		{
			// Reporting zero groups before the width is known keeps the list from laying out rows
			// with the default column count and margin.
			if (listViewWidth == 0)
				return 0;
			
			return groups != null ? groups.size() : 0;
		}
		
		@Override
		public Object getGroup(int groupPosition) 
		{
			if (groupPosition < groups.size())
				return groups.get(groupPosition);
			return null;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) 
		{
			// No rows exist until the first layout has measured the width, because nbCol and
			// leftMargin are only meaningful after setNbCol has run.
			if (listViewWidth == 0)
				return 0;
			
			GroupOfChannels				group;
			int c1, c2;

			group = groups.get(groupPosition);

			// Rows per group are channels divided by columns, rounded up. For example, 5 channels
			// in 2 columns give 2 full rows plus 1 partial row, so 3.
			c1 = group.channels.size();
			c2 = c1 % this.nbCol;
			c1 = c1 / this.nbCol;
			if (c2 != 0)
				c1++;

			return c1;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) 
		{
			return groups.get(groupPosition).channels.get(childPosition);
		}
		
		class ChildViewHolder 
		{
			ChildViewGroup group1;
			ChildViewGroup group2;
			ChildViewGroup group3;
			ChildViewGroup group4;
		}
		
		class ChildViewGroup
		{
			RelativeLayout													bloc;
			ImageView														img;
			TextView														title;
			TextView														nb;
			TextView														nbnew;
			ImageView														nouv;
			ImageView														like;
		}
		
		private void setupChildViewGroup(ChildViewGroup pGroup, final RadioChannel pChannel)
		{
			pGroup.bloc.setVisibility(pChannel != null ? View.VISIBLE : View.GONE);
			// The channel is stored in the block's tag, where the click and long-click listeners
			// read it. A null tag on a hidden block makes both listeners ignore the click.
			pGroup.bloc.setTag(pChannel);

			LinearLayout.LayoutParams layoutParams  = (LinearLayout.LayoutParams) pGroup.bloc.getLayoutParams();
			// In Arabic the gap is put on the right side, so the blocks line up from the right.
			if (model.isArabic())
			{
				layoutParams.leftMargin = 0;
				layoutParams.rightMargin = this.leftMargin;
			} else {
				layoutParams.leftMargin = this.leftMargin;
				layoutParams.rightMargin = 0;
			}
			pGroup.bloc.setLayoutParams(layoutParams);

			if (pChannel != null)
			{
				RadioCount count = countOfChannel(pChannel);
				
				pGroup.nb.setText("" + (count != null ? count.getNbUser() : 0));

				int nb_not_read = 0;
				// The unread badge is never shown for the channel currently selected on a tablet.
				// Elsewhere it is the server's last id minus the channel's last id, counted only
				// when both are positive and the server's is greater. For example, 120 against 115
				// gives 5.
				if (pChannel.getId() != selectedChannel)
				{
					if (count != null && count.getLastId() > 0 && pChannel.getLastId() > 0 && count.getLastId() > pChannel.getLastId())
						nb_not_read = count.getLastId() - pChannel.getLastId();
				}
				
				if (nb_not_read > 0)
				{
					pGroup.nbnew.setText(nb_not_read + "");
					pGroup.nbnew.setVisibility(View.VISIBLE);
				} else
					pGroup.nbnew.setVisibility(View.GONE);

				if (pChannel.isFavorite())
					pGroup.like.setImageResource(R.drawable.heart_white_full);
				else
					pGroup.like.setImageResource(R.drawable.heart_white_empty);
				
				if (pChannel.isNouveau())
					pGroup.nouv.setVisibility(View.VISIBLE);
				else
					pGroup.nouv.setVisibility(View.GONE);

				// The image is cleared first so a recycled block does not briefly show the
				// previous channel's picture while the new one loads.
				pGroup.img.setImageBitmap(null);
				if (pChannel.getImage() != null && pChannel.getImage().length() > 0)
				{
					String image = pChannel.getImage() + ((getScreenDensity() > 1.0) ? "@2x" : "") + ".png";
					
					pGroup.img.setImageBitmap(null);
					if (imageLoader == null)
						imageLoader = new ImageLoader(context);
					imageLoader.DisplayImage(model.getRemotePathOfRadioImagesForCountry(pChannel.getCountry()) + image, pGroup.img, false, null);
					
					pGroup.title.setText(pChannel.getLocalName());

					pGroup.img.setContentDescription(pChannel.getLocalName());
					
				} else
					pGroup.title.setText(pChannel.getLocalName());
				
				pGroup.bloc.setContentDescription(pChannel.getLocalName());
			}
		}
		
		@Override
		public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) 
		{
			ChildViewHolder holder = null;
			if (convertView == null) 
			{					
				convertView = inflater.inflate(R.layout.item_channel, null);

				holder = new ChildViewHolder();
				
				holder.group1 = new ChildViewGroup();
				holder.group2 = new ChildViewGroup();
				holder.group3 = new ChildViewGroup();
				holder.group4 = new ChildViewGroup();
				
				holder.group1.bloc = (RelativeLayout)convertView.findViewById(R.id.item_bloc_1);
				holder.group2.bloc = (RelativeLayout)convertView.findViewById(R.id.item_bloc_2);
				holder.group3.bloc = (RelativeLayout)convertView.findViewById(R.id.item_bloc_3);
				holder.group4.bloc = (RelativeLayout)convertView.findViewById(R.id.item_bloc_4);
				
				holder.group1.img = (ImageView)convertView.findViewById(R.id.item_img_1);
				holder.group2.img = (ImageView)convertView.findViewById(R.id.item_img_2);
				holder.group3.img = (ImageView)convertView.findViewById(R.id.item_img_3);
				holder.group4.img = (ImageView)convertView.findViewById(R.id.item_img_4);
				
				holder.group1.title = (TextView)convertView.findViewById(R.id.item_title_1);
				holder.group2.title = (TextView)convertView.findViewById(R.id.item_title_2);
				holder.group3.title = (TextView)convertView.findViewById(R.id.item_title_3);
				holder.group4.title = (TextView)convertView.findViewById(R.id.item_title_4);
				
				holder.group1.nb = (TextView)convertView.findViewById(R.id.item_nb_user_1);
				holder.group2.nb = (TextView)convertView.findViewById(R.id.item_nb_user_2);
				holder.group3.nb = (TextView)convertView.findViewById(R.id.item_nb_user_3);
				holder.group4.nb = (TextView)convertView.findViewById(R.id.item_nb_user_4);
	
				holder.group1.nbnew = (TextView)convertView.findViewById(R.id.item_nb_new_1);
				holder.group2.nbnew = (TextView)convertView.findViewById(R.id.item_nb_new_2);
				holder.group3.nbnew = (TextView)convertView.findViewById(R.id.item_nb_new_3);
				holder.group4.nbnew = (TextView)convertView.findViewById(R.id.item_nb_new_4);
				
				holder.group1.nouv = (ImageView)convertView.findViewById(R.id.icon_nouv_1);
				holder.group2.nouv = (ImageView)convertView.findViewById(R.id.icon_nouv_2);
				holder.group3.nouv = (ImageView)convertView.findViewById(R.id.icon_nouv_3);
				holder.group4.nouv = (ImageView)convertView.findViewById(R.id.icon_nouv_4);
				
				holder.group1.like = (ImageView)convertView.findViewById(R.id.icon_like_1);
				holder.group2.like = (ImageView)convertView.findViewById(R.id.icon_like_2);
				holder.group3.like = (ImageView)convertView.findViewById(R.id.icon_like_3);
				holder.group4.like = (ImageView)convertView.findViewById(R.id.icon_like_4);
				
				holder.group1.bloc.setOnClickListener(onClickListener);
				holder.group2.bloc.setOnClickListener(onClickListener);
				holder.group3.bloc.setOnClickListener(onClickListener);
				holder.group4.bloc.setOnClickListener(onClickListener);
				
				holder.group1.bloc.setOnLongClickListener(onLongClickListener);
				holder.group2.bloc.setOnLongClickListener(onLongClickListener);
				holder.group3.bloc.setOnLongClickListener(onLongClickListener);
				holder.group4.bloc.setOnLongClickListener(onLongClickListener);
				
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder)convertView.getTag();
			}
			
			RadioChannel channel1 = null;
			RadioChannel channel2 = null;
			RadioChannel channel3 = null;
			RadioChannel channel4 = null;
			
			GroupOfChannels group = groups.get(groupPosition);
			ArrayList<RadioChannel> list_channels = group.channels;
			int nb_ch = list_channels.size();
			
			// Row childPosition holds channels nbCol*childPosition up to
			// nbCol*childPosition+nbCol-1. Slots past nbCol or past the list end get null, and
			// setupChildViewGroup then hides that block. The first slot always exists because
			// getChildrenCount rounds up.
			channel1 = list_channels.get(this.nbCol * childPosition);
			channel2 = nb_ch > this.nbCol * childPosition + 1 ? list_channels.get(this.nbCol * childPosition + 1) : null;
			channel3 = this.nbCol >= 3 && nb_ch > this.nbCol * childPosition + 2 ? list_channels.get(this.nbCol * childPosition + 2) : null;
			channel4 = this.nbCol >= 4 && nb_ch > this.nbCol * childPosition + 3 ? list_channels.get(this.nbCol * childPosition + 3) : null;
			
			setupChildViewGroup(holder.group1, channel1);
			setupChildViewGroup(holder.group2, channel2);
			setupChildViewGroup(holder.group3, channel3);
			setupChildViewGroup(holder.group4, channel4);
		    
			return convertView;
		}
		
		@Override
		public boolean areAllItemsEnabled() 
		{
		    return false;
		}
		
		@Override
		public boolean hasStableIds() 
		{ 
		    return true; 
		}
		
		@Override
		public void notifyDataSetChanged() 
		{
			// Refreshes are dropped until the width is measured. The global layout listener sends
			// the first real refresh once it sets the width.
			if (listViewWidth != 0)
				super.notifyDataSetChanged();
		}
	}

	public ListChannelsFragment()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.counters = null;
		
		// The saved country is read before any view exists, so buildGroups in onCreateView can use
		// it.
		selectedCountry = model.getSavedCountry();
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    // With no saved country, the country picker is opened straight away.
	    if (selectedCountry == null)
				((MainActivity)getActivity()).showSelectCountry(selectedCountry);
	}
	
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) 
  {
      View view;

      // The list layout is inflated directly into the parent, so the list and zero_radio are
      // looked up on the parent rather than on a returned view.
      inflater.inflate (R.layout.fragment_list_channels, parent);
      
      brandGlowEffect(getActivity(), Color.rgb(153, 153, 153));

      this.listView = (ExpandableListView) parent.findViewById(R.id.id_list_view);
      this.listView.setGroupIndicator(null);
      this.listView.setDividerHeight(0);

      view = inflater.inflate(R.layout.header_list_channels, null);

    	this.segmentValue = this.model.getSavedSegmentValue();

    	this.segment_all = view.findViewById(R.id.segment_all);     
      this.segment_all.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v) 
        {     	
          onClickSegmentAll(v);
        }
      });
      this.segment_fav = view.findViewById(R.id.segment_fav);  
      this.segment_fav.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v) 
        {
          onClickSegmentFav(v);
        }
      });

      this.updateSegment();
      
      this.country_image = view.findViewById(R.id.country_image);
      this.country_label = view.findViewById(R.id.country_label);
      this.updateCountry();

      this.country_button = view.findViewById(R.id.country_button);
      this.country_button.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v) 
        {
          onClickCountry(v);
        }
      });
      this.country_button.setVisibility(this.segmentValue == 0 ? View.VISIBLE : View.GONE);
      
      // The header with the segment and country controls is added as a non-selectable header,
      // before the adapter is set.
      this.listView.addHeaderView(view, null, false);

      this.listViewWidth = 0;
      ViewTreeObserver viewTreeObserver = this.listView.getViewTreeObserver();
      if (viewTreeObserver.isAlive()) 
      {
          viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
          {
              @Override
              public void onGlobalLayout() 
              {
              	// The listener can fire after the fragment is detached, when getScreenDensity and
              	// the adapter would no longer be usable.
              	if (isAdded() == false)
              		return;

              	// Width is kept in dp so the column thresholds below do not depend on screen
              	// density: 570 dp or more gives 4 columns, 430 dp or more gives 3, and anything
              	// less gives 2. The adapter is rebuilt only when the width actually changes, since
              	// this listener fires on every layout pass.
              	int new_width = (int) ((listView.getWidth()/getScreenDensity()));

              	if (new_width != listViewWidth)
              	{
                	listViewWidth = new_width;
                	
                	((ListChannelAdapter)listView.getExpandableListAdapter()).setNbCol(listViewWidth >= 570 ? 4 : listViewWidth >= 430 ? 3 : 2);
                	((ListChannelAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
              	}
              }
          });
      } 
      
      this.zero_radio = parent.findViewById(R.id.zero_radio);

      this.onClickListener = new View.OnClickListener() {
  			@Override
  			public void onClick(View pView) 
  			{
  				RadioChannel			channel = (RadioChannel) pView.getTag();
  				
  				if (channel != null)
  					selectChannel(channel);
  			}
  		};
  		
  		this.onLongClickListener = new View.OnLongClickListener() {
  			@Override
  			public boolean onLongClick(View pView) 
  			{
  			  RadioChannel			channel = (RadioChannel) pView.getTag();
  			  
  			  if (channel != null)
  			  {
  			      AlertDialog.Builder			dialog;

  			      dialog = new AlertDialog.Builder(getActivity());
  			      dialog.setTitle(channel.getLocalName())
  			            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
  			            {
  			              public void onClick(DialogInterface dialog, int id) 
  			              {
  			              }
  			            })
  			            .setPositiveButton(channel.isFavorite() ? R.string.remove_from_favorites : R.string.add_to_favorites, 
  			                               new DialogInterface.OnClickListener()
                                   {
                                     public void onClick(DialogInterface dialog, int id) 
                                     {
                                       if (channel.isFavorite())
                                       {
                                         model.removeFavorite(channel);
                                         ((ListChannelAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
                                       } else {
                                         model.addFavorite(channel);
                                         ((ListChannelAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
                                       }
                                     }
                                   });
              
  			      AlertDialog alertDialog = dialog.create();
  			      alertDialog.show();
  			      
  			      return true;
  			  }
  			  return false;
  			}
  		};
  		
      this.listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() 
      {
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,long id) 
        {
          // Returning false keeps the default behavior of expanding and collapsing a group when it
          // is tapped.
          return false;
        }
      });
      
      // Groups must be built before setting the adapter, and each group is expanded explicitly,
      // because groups start collapsed.
      buildGroups();
      this.listView.setAdapter(new ListChannelAdapter(getActivity()));
      for (int i=0; i<groups.size(); i++)
      	this.listView.expandGroup(i);

      // Receivers are created only once per fragment instance, even if the view is rebuilt. They
      // are unregistered in onDestroy.
      if (channelsUpdatedReceiver == null)
      {
	      channelsUpdatedReceiver = new BroadcastReceiver() 
	      {
	        @Override
	        public void onReceive(Context context, Intent intent) 
	        {
	      	  // One receiver handles three broadcasts. Each of them refreshes the country from the
	      	  // current config, then rebuilds the groups and views.
	      	  if (G.BROADCAST_CHANNELS_UPDATED.equals(intent.getAction()) ||
	                G.BROADCAST_FAVORITES_UPDATED.equals(intent.getAction()) ||
	                G.BROADCAST_COUNTS_UPDATED.equals(intent.getAction())) 
	      	  {
	      		if (selectedCountry != null)
	      		{
	      			RadioCountry		radio_country;
	      			
	      			// The country object is swapped for the one in the current config, so its
	      			// categories reflect the updated data. The old object is kept if the code is
	      			// no longer found.
	      			radio_country = model.config.getCountryWithCode(selectedCountry.getCode());
	      			if (radio_country != null)
	      				selectedCountry = radio_country;
	      		}
	        	  
	    		int groupCount = groups.size();
	    		buildGroups();
	    		((ListChannelAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
	    		// When the groups change, all are expanded, as on any other rebuild of the list.
	    		for (int i=0; groupCount != groups.size() && i<groups.size(); i++)
	    			listView.expandGroup(i);
	    		updateViews();
	      	  }
	        }
	      };
	      
	      // The same receiver is registered once for each action. RECEIVER_NOT_EXPORTED limits
	      // delivery to broadcasts from this app.
	      IntentFilter filter = new IntentFilter(G.BROADCAST_CHANNELS_UPDATED);
	      ContextCompat.registerReceiver(getActivity(), channelsUpdatedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	      filter = new IntentFilter(G.BROADCAST_FAVORITES_UPDATED);
	      ContextCompat.registerReceiver(getActivity(), channelsUpdatedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	      filter = new IntentFilter(G.BROADCAST_COUNTS_UPDATED);
	      ContextCompat.registerReceiver(getActivity(), channelsUpdatedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
      }
      
      // The selection highlight only matters on tablets, where the channel opens next to the list
      // instead of in a new activity.
      if (onTablet && channelSelectedReceiver == null)
      {
	      channelSelectedReceiver = new BroadcastReceiver() 
	      {
	        @Override
	        public void onReceive(Context context, Intent intent) 
	        {
	      	  if (G.BROADCAST_CHANNEL_SELECTED.equals(intent.getAction())) 
	      	  {
	    			int channelId = intent.getIntExtra("channel", 0);
	    			// Id 0 means no channel was given, so it is ignored.
	    			if (channelId != 0)
	    			{
	    				selectedChannel = channelId;
	    				((ListChannelAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
	    			}
	      	  }
	        }
	      };
	      
	      IntentFilter filter = new IntentFilter(G.BROADCAST_CHANNEL_SELECTED);
	      ContextCompat.registerReceiver(getActivity(), channelSelectedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
      }

      return super.onCreateView(inflater, parent, savedInstanceState);
  }

	void selectChannel(final RadioChannel pChannel)
	{
		// On a tablet the selection is broadcast to the app's own package, and it is remembered so
		// its unread badge is hidden. On a phone a separate channel activity is opened instead.
		if (onTablet)
		{
	        Intent intent = new Intent();
	        intent.setAction(G.BROADCAST_SELECT_CHANNEL);
	        intent.setPackage(getActivity().getPackageName());
	        intent.putExtra("channel", pChannel.getId());
	        getActivity().sendBroadcast(intent);
			
	        this.selectedChannel = pChannel.getId();
		} else {
			Intent in = new Intent(getActivity(), ChannelActivity.class);
			
			in.putExtra(ChannelActivity.EXTRA_CHANNEL, pChannel.getId());
			
			startActivity(in);
			getActivity().overridePendingTransition(R.anim.zoom_from_center, R.anim.activity_no_mouve);
		}
	}
	
  @Override
  public void onStart()
  {
  	super.onStart();
  	
    // The flag must be set before updateCounters, because the completion callback reschedules
    // itself only while the fragment is started.
    this.isStarted = true;
    updateViews();
    updateCounters();
  }

  @Override
  public void onStop()
  {
  	super.onStop();
  	
    this.isStarted = false;
  	// Removing the pending callback stops the 15-second polling loop. A request already in flight
  	// will not restart it either, because isStarted is now false.
  	stopTimer();
  }
  
	private void startTimer()
	{
		// Polling runs as a chain: each completion of updateCounters posts the next run 15 s
		// later, in place of any run still pending, so a restart never adds a second chain.
		if (isStarted == false)
			return;
		
		if (this.timerHandler == null)
			this.timerHandler = new Handler();
		if (this.timerRunnable == null)
		{
			this.timerRunnable = new Runnable()
			{
				@Override
				public void run() 
				{
					updateCounters();
				}
			};
		}
		this.timerHandler.removeCallbacks(this.timerRunnable);
		this.timerHandler.postDelayed(this.timerRunnable, G.COUNT_TIMER * 1000);
	}
	
	private void stopTimer()
	{
		if (this.timerHandler != null && this.timerRunnable != null)
			this.timerHandler.removeCallbacks(this.timerRunnable);
	}
	
	private void updateCounters()
	{
		this.model.apiGetCount(new Model.ApiOnCompletionListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onCompletion(boolean succeed, Object result) 
			{
		      	if (isAdded() == false)
		      		return;
				
				if (succeed)
				{
					if (result != null)
					{
						ArrayList<RadioCount>	cnt = (ArrayList<RadioCount>) result;
						
						if (cnt.size() > 0)
						{
							// Counters are replaced only by a non-empty result. A failed or empty
							// answer keeps the previous counts on screen.
							counters = cnt;
							((ListChannelAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
						}
					}
				}
				
				// The next poll is scheduled whether the request succeeded or failed, so polling
				// keeps going while the fragment is started.
				startTimer();
			}
		});
	}
	
	/**
	 * Linear search by channel id. Null means no count is known, and the callers show 0 users and
	 * no badge.
	 */
	private RadioCount countOfChannel(final RadioChannel pChannel)
	{
		if (this.counters == null)
			return null;
		
		int id = pChannel.getId();
		for (RadioCount count : this.counters)
		{
			if (count.getId() == id)
				return count;
		}
		return null;
	}
	
	/**
	 * Fills groups with channels, content depends on the selected country
	 * and segment value
	 */
	private void buildGroups()
	{
		// A fresh list is always built, so an unselected country gives zero groups rather than
		// stale ones.
		this.groups = new ArrayList<ListChannelsFragment.GroupOfChannels>();
		
		if (this.selectedCountry == null)
			return;
		
		if (this.segmentValue == 0)
		{
			// With several categories, empty ones are skipped. A single category becomes one group
			// with no title, and the list then shows the empty header.
			if (this.selectedCountry.getCategories().size() > 1)
			{
				for (RadioCategory category : this.selectedCountry.getCategories())
				{
					if (category.getChannels().size() > 0)
					{
						GroupOfChannels		group;
						
						group = new GroupOfChannels(category.getCode(), category.getLocalName(), category.getChannels(), true);
						this.groups.add(group);
					}
				}
			} else if (this.selectedCountry.getCategories().size() == 1)
			{
				this.groups.add(new GroupOfChannels("", "", this.selectedCountry.getCategories().get(0).getChannels(), true));
			}
		} else {
			// Favorites are grouped by country code, in first-seen order, with the config's order
			// kept inside each group. The groups are then sorted by display name, ignoring case.
			// An unknown country falls back to its code as the name.
			for (RadioChannel channel : this.model.config.getFavoriteChannels())
			{
				int								ii;
				
				ii = -1;
				
				for (int jj=0; jj<this.groups.size(); jj++)
				{
					if (this.groups.get(jj).code.equals(channel.getCountry()))
					{
						ii = jj;
						break;
					}
				}
				
				if (ii == -1)
				{
					String					local_name;
					RadioCountry 			country;
					
					country = this.model.config.getCountryWithCode(channel.getCountry());
					
					local_name = country != null ? country.getLocalName() : channel.getCountry();
					this.groups.add(new GroupOfChannels(channel.getCountry(), local_name, new ArrayList<RadioChannel>(), true));
					ii = this.groups.size()-1;
				}
				
				this.groups.get(ii).channels.add(channel);
			}

			if (this.groups.size() > 1)
			{
				final Comparator<GroupOfChannels>						compGrp;
				
				compGrp = new Comparator<GroupOfChannels>()
				{ 
					@Override
					public int compare(final GroupOfChannels pGroup1, final GroupOfChannels pGroup2) 
					{
						return pGroup1.name.compareToIgnoreCase(pGroup2.name);
					}
				};
		
				Collections.sort(this.groups,compGrp);
			}
		}
	}
	
	private void updateViews()
	{
		boolean found = false;
		
		if (this.groups.size() > 0)
		{
			for (GroupOfChannels group : this.groups)
			{
				if (group.channels.size() > 0)
					found = true;
			}
		}

		// A single group is expanded again here, because after a rebuild it may have been
		// collapsed.
		if (this.groups.size() == 1)
			this.listView.expandGroup(0);

		// The empty message is shown when no group has any channel, with text that depends on the
		// segment.
		if (found)
			this.zero_radio.setVisibility(View.GONE);
		else {
			if (this.segmentValue == 0)
	      this.zero_radio.setText(R.string.zero_radio);
	    else
        this.zero_radio.setText(R.string.zero_favorite);
			this.zero_radio.setVisibility(View.VISIBLE);
		}
	}
	
 @Override
 public void onDestroyView() {
     super.onDestroyView();
 }

 @Override
 public void onDestroy() {
     if (this.channelsUpdatedReceiver != null)
     {
    	 getActivity().unregisterReceiver(this.channelsUpdatedReceiver);
    	 this.channelsUpdatedReceiver = null;
     }
     if (this.channelSelectedReceiver != null)
     {
       getActivity().unregisterReceiver(this.channelSelectedReceiver);
    	 this.channelSelectedReceiver = null;
     }

     super.onDestroy();
 }
  
  private void updateSegment()
  {
    if (isAdded() == false)
      return;
    
  	if (this.segmentValue == 0)
  	{
    		this.segment_all.setBackgroundResource(R.drawable.segment_left_active);
    		this.segment_all.setTextColor(Color.WHITE);
    		this.segment_fav.setBackgroundResource(R.drawable.segment_right);
        this.segment_fav.setTextColor(ContextCompat.getColor(getContext(), R.color.radio_main_color));
  	} else {
    		this.segment_all.setBackgroundResource(R.drawable.segment_left);
        this.segment_all.setTextColor(ContextCompat.getColor(getContext(), R.color.radio_main_color));
    		this.segment_fav.setBackgroundResource(R.drawable.segment_right_active);
    		this.segment_fav.setTextColor(Color.WHITE);
  	}
  }

  public void onClickSegmentAll(View v) 
  {
  	// Nothing happens if the segment is already selected. Otherwise the groups are rebuilt and
  	// expanded, and the choice is saved.
  	if (this.segmentValue != 0)
  	{
  		this.segmentValue = 0;
  		this.updateSegment();
      	
  		this.country_button.setVisibility(View.VISIBLE);
  		
      buildGroups();
      ((ListChannelAdapter)this.listView.getExpandableListAdapter()).notifyDataSetChanged();
      for (int i=0; i<this.groups.size(); i++)
      	this.listView.expandGroup(i);
      
    	this.listView.invalidate();
      this.updateViews();

      this.model.saveSegmentValue(this.segmentValue);
  	}
  }

  public void onClickSegmentFav(View v) 
  {
  	if (this.segmentValue != 1)
  	{
  		this.segmentValue = 1;
  		this.updateSegment();
  		
  		this.country_button.setVisibility(View.GONE);
  		
      buildGroups();
      ((ListChannelAdapter)this.listView.getExpandableListAdapter()).notifyDataSetChanged();
      for (int i=0; i<this.groups.size(); i++)
      	this.listView.expandGroup(i);
      
    	this.listView.invalidate();
      this.updateViews();

      this.model.saveSegmentValue(this.segmentValue);
  	}
  }

  private void updateCountry()
  {
    if (isAdded() == false)
      return;
    
  	if (this.selectedCountry != null)
  	{
    	this.country_label.setText(String.format(getString(R.string.country_format), this.selectedCountry.getLocalName()));
    	this.country_image.setVisibility(View.VISIBLE);
    	
      	String image;
      	Bitmap 	bitmap;
      	
      	// The flag image is loaded from the app's assets first. If it cannot be opened or decoded,
      	// it is fetched from the remote path with the same file name.
      	image = this.selectedCountry.getCode() + ((this.getScreenDensity() > 1.0) ? "@2x" : "") + ".png";
      	
      	bitmap = null;
      	try {
      		InputStream is;
      		
      		is = getContext().getAssets().open(this.model.getAssetPathOfCountryImages() + image);
  
      		bitmap = BitmapFactory.decodeStream(is);
  
      		is.close();
      	} catch (Throwable th) {
      	}
      	
      	if (bitmap != null)
      	{
      		this.country_image.setImageBitmap(bitmap);
      	} else {
      		this.country_image.setImageBitmap(null);
      		if (this.imageLoader == null)
      			this.imageLoader = new ImageLoader(getContext());
      		this.imageLoader.DisplayImage(this.model.getRemotePathOfCountryImages() + image, this.country_image, false, null);
      	}
  	} else {
    	this.country_label.setText(String.format(getString(R.string.country_format), getString(R.string.select_country)));
   		this.country_image.setImageBitmap(null);
    	this.country_image.setVisibility(View.GONE);
  	}
  }

  public void onClickCountry(View v) 
  {
      if (this.isAdded() == false)
        return;
    
		((MainActivity)getActivity()).showSelectCountry(selectedCountry);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
  }

  public void didSelectCountry(final RadioCountry pCountry)
  {
  	// Null and the country already shown are ignored, which avoids a needless save and rebuild.
  	if (pCountry == null)
  		return;
  	if (this.selectedCountry != null && pCountry.getCode().equals(this.selectedCountry.getCode()))
  		return;
  	
  	this.selectedCountry = pCountry;
  	
  	this.model.saveSelectedCountry(this.selectedCountry);
  	
  	this.updateCountry();
  	
 		buildGroups();
 		((ListChannelAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
 		for (int i=0; i<groups.size(); i++)
 			this.listView.expandGroup(i);
 		
 		this.listView.invalidate();
    this.updateViews();
  }
}
