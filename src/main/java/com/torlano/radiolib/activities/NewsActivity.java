/*
 * Shows news posts for one country and language as cards under a header with a country button and
 * up to three language tabs. The country comes from the model's current news country, then the
 * saved country, and otherwise the country picker opens at once. Posts come from the model's cache
 * or from an asynchronous API call that rebuilds the cards when it succeeds. Cards sit in a
 * RelativeLayout and are placed column by column: each one goes below the column whose estimated
 * height is smallest. After a layout pass the cards are built once, and later they are only moved
 * when the column count changes. The screen also holds an adaptive banner ad and, on finish, sends
 * a broadcast asking for an interstitial.
 */
package com.torlano.radiolib.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.torlano.radiolib.R;
import com.torlano.radiolib.model.G;
import com.torlano.radiolib.model.Model;
import com.torlano.radiolib.model.RadioContinent;
import com.torlano.radiolib.model.RadioCountry;
import com.torlano.radiolib.model.RadioPost;
import com.torlano.radiolib.tools.ImageLoader;

import java.io.InputStream;
import java.util.ArrayList;

public class NewsActivity extends PushActivity {

	/**
	 * Each card gets id BASE_ID plus its index, so card 3 gets id 1003; later cards name these ids
	 * in their BELOW, RIGHT_OF and LEFT_OF rules.
	 */
	private static final int BASE_ID = 1000;
	
	private ScrollView scroll;
	
	private RadioCountry selectedCountry;
	
	private RelativeLayout content;
	private View country_button;
	private ImageView country_image;
	private TextView country_label;
	private View segment_group;
	private TextView segment_left;
	private TextView segment_center;
	private TextView segment_right;
	/**
	 * Posts for the current country and language; it is never null once onCreate has called
	 * updatePostArray.
	 */
	private ArrayList<RadioPost> postArray;
	/**
	 * nbSegment is the number of news languages of the selected country, and segmentValue is the
	 * index in that list of the highlighted tab.
	 */
	private int nbSegment;
	private int segmentValue;
	
	/**
	 * Cards currently in content, in post order; updateBlocs relies on index i here matching index
	 * i in postArray, with the app card last.
	 */
	private ArrayList<RelativeLayout> blocs;
	private View.OnClickListener blocOnClickListenener;
	/**
	 * Column count of the last placement; 0 means no cards have been built yet, so the layout
	 * listener calls addBlocs instead of updateBlocs.
	 */
	private int lastNbCol;
	
	private ImageLoader imageLoader;

	private AdView adView;

	/**
	 * Non-null exactly while the country picker has registered it; hideSelectCountry and onDestroy
	 * unregister it and set it back to null.
	 */
	private BroadcastReceiver channelsUpdatedReceiver;

	
	public NewsActivity() {
		super();
		lastNbCol = 0;
	}
	
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_news);
		
		setupPushActivity();
		
		scroll = (ScrollView) findViewById(R.id.news_scroll);
		content = (RelativeLayout) findViewById(R.id.news_content);
		// The header is inflated without a parent, so addView gives it default RelativeLayout
		// params, which makes the cast on the next lines valid.
		View header = getLayoutInflater().inflate(R.layout.header_news,null);
		content.addView(header);
		LayoutParams params = (LayoutParams) header.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		
        // Fallback order: current news country by code, then the saved country; if both are null
        // the picker opens and the setup below goes on with no country.
        selectedCountry = model.config.getCountryWithCode(model.getCurrentCountryOfNews());
		if(selectedCountry == null)
			selectedCountry = model.getSavedCountry();
		if (selectedCountry == null) {
			showSelectCountry(null);
		}
		
		country_image = (ImageView) header.findViewById(R.id.country_image);
		country_label = (TextView)  header.findViewById(R.id.country_label);
		updateCountry();
		country_button = header.findViewById(R.id.country_button);
		country_button.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				showSelectCountry(selectedCountry);
			}
		});
		
		segment_group = header.findViewById(R.id.segment_group);
		segment_left = (TextView) header.findViewById(R.id.segment_left);
		segment_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickSegmentLeft(v);
			}
		});
		segment_center = (TextView) header.findViewById(R.id.segment_center);
		segment_center.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickSegmentCenter(v);
			}
		});
		segment_right = (TextView) header.findViewById(R.id.segment_right);
		segment_right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickSegmentRight(v);
			}
		});
		
		// If the stored language is not offered by the country, the first tab is chosen and the
		// model is updated so the fetch uses it, e.g. languages [fr, ar] with current en gives
		// indexOf -1, then segmentValue 0 and language fr.
		if(selectedCountry != null) {
			segmentValue = selectedCountry.getNewsLanguages().indexOf(model.getCurrentLanguageOfNews());
			if(segmentValue < 0) {
				segmentValue = 0;
				if(selectedCountry.getNewsLanguages().size() > 0) {
					model.setCurrentLanguageOfNews(selectedCountry.getNewsLanguages().get(0));
				}
			}
		} else {
			// With no country, updateSegment hides every tab and addBlocs builds nothing.
			segmentValue = nbSegment = 0;
		}
		updateSegment();
		
		blocs = new ArrayList<>();
		// Loads posts before any layout callback can run addBlocs, which reads postArray.
		updatePostArray();
		
		// Cards are built only after a layout pass, posted so the work runs after that pass has
		// finished. While lastNbCol is 0, for instance because addBlocs returned early with no
		// country, each layout change tries addBlocs again.
		scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				scroll.post(new Runnable() {
					@Override
					public void run() {
						if(lastNbCol == 0)
							addBlocs();
						else
							updateBlocs();
					}
				});
			}
		});
		
		// Assigned after the layout listener is registered, but that listener only fires later on
		// the main thread, so the cards built by addBlocs get this listener.
		blocOnClickListenener = new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Post cards carry their RadioPost as tag; the app card has its own listener
					// and no tag. An empty link does nothing, and any exception while opening the
					// link is swallowed.
					RadioPost post = (RadioPost) v.getTag();
					if(post != null) {
						String urlString = post.getLink();
						if(urlString.length()>0) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
							startActivity(i);
						}
					}
				}
				catch(Exception e) {}
			}
		};

		requestAdMob();
	}

	/**
	 * Only fr, en and ar have bundled names; 0 means no string resource.
	 */
	private int stringIdOfLanguage(String language_code) {
		if("fr".equals(language_code))
			return R.string.language_fr;
		else if("en".equals(language_code))
			return R.string.language_en;
		else if("ar".equals(language_code))
			return R.string.language_ar;
		return 0;
	}
	/**
	 * Name lookup order: the config's language name, then the bundled string, then the code in
	 * upper case, e.g. "de" with no config name gives "DE".
	 */
	private String stringOfLanguage(String language_code) {
			String name = model.config.getNameOfLanguage(language_code);
			if(name != null && name.length() > 0)
				return name;
			int stringId = stringIdOfLanguage(language_code);
			if(stringId != 0)
				return getString(stringId);
			return language_code.toUpperCase();
	}
	
	/**
	 * Builds every card for the current posts. Column geometry: a width of 800 gives a minimum
	 * width of 300, 2 columns and a gap of (800-600)/3 = 66; a width of 600 gives 280, 2 columns
	 * and a gap of 13; a width of 250 clamps the minimum to 250, giving 1 column and a gap of 0.
	 */
	void addBlocs() {
		if(selectedCountry == null)
			return;
		int largeur_item_min;
		int	pw = getScreenWidthInPoints();
		if(pw == 600)
			largeur_item_min = 280;
		else
			largeur_item_min = 300;
		if(largeur_item_min > pw)
			largeur_item_min = pw;
		float density = getScreenDensity();
		int nb_cols = pw/largeur_item_min;
		if(nb_cols==0) nb_cols = 1;
		int delta_width = (int) (((float)pw-(float)(largeur_item_min*nb_cols))/(nb_cols+1));
		
		// cols_ids holds the id of the last card in each column, where 0 means empty so the next
		// card goes below segment_language; cols_heights holds estimated heights in the units 50,
		// 100 and 180.
		int[] cols_ids = new int[nb_cols];
		int[] cols_heights = new int[nb_cols];
		for(int j=0;j<nb_cols;j++){
			cols_ids[j] = 0;
			cols_heights[j] = 0;
		}

		// One extra slot is added for the app card when there is at least one post and the country
		// names a NewsPlay package, e.g. 5 posts plus a package gives count 6 with the app card at
		// index 5. With no posts nothing is built at all.
		int count = 0;
		if(postArray.size() > 0) {
			count = postArray.size();
			if(selectedCountry != null && selectedCountry.getNewsPlay() != null && selectedCountry.getNewsPlay().length() > 0)
				count += 1;
		}
		
		for(int i=0;i<count;i++){
			RelativeLayout bloc = null;
			
			// Finds the shortest column; because the test is strict, ties go to the lowest index,
			// so the first cards fill the columns from left to right.
			int index_min = 0;
			int height_min = 9999;
			for(int j=0;j<nb_cols;j++){
				if(cols_heights[j] < height_min){
					index_min = j;
					height_min = cols_heights[j];
				}
			}
			
			// The extra index past the last post is the app card, with a right-aligned layout for
			// Arabic news.
			if(i==postArray.size()) { // big block with "PressApp" instruction if necessary
				RelativeLayout item;
				if("ar".equals(model.getCurrentLanguageOfNews()))
					item = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_news_app_right,null);
				else
					item = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_news_app_left,null);
				
				bloc = (RelativeLayout) item.findViewById(R.id.item_news);
				bloc.setId(BASE_ID+i);
				// Opens the app if it is installed; otherwise it tries the store's market URI and,
				// if myStartActivity reports failure, the store's web page.
				bloc.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String packageName = selectedCountry.getNewsPlay();
						if(packageName != null && packageName.length() > 0) {
							Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
							if(intent != null)
								myStartActivity(intent);
							else {
								Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
								if(!myStartActivity(playIntent)) {
									playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName));
									myStartActivity(playIntent);
								}
							}
						}
					}
				});
				
				// image
				ImageView img = (ImageView) bloc.findViewById(R.id.item_news_img);
				// The old bitmap is cleared before the asynchronous load; one ImageLoader is
				// created lazily and shared by the cards and the header.
				img.setImageBitmap(null);
				if(imageLoader == null) {
					imageLoader=new ImageLoader(this);
				}
				imageLoader.DisplayImage(selectedCountry.getNewsIcon(), img, false,null);
				
				TextView title = (TextView) bloc.findViewById(R.id.item_news_title);
				TextView name = (TextView) bloc.findViewById(R.id.item_news_name);
				if("ar".equals(model.getCurrentLanguageOfNews())) {
					title.setText(getString(R.string.press_app_title_ar));
					name.setText(selectedCountry.getNewsNameAr());
					title.setGravity(Gravity.RIGHT);
					name.setGravity(Gravity.RIGHT);
				} 
				else if("fr".equals(model.getCurrentLanguageOfNews())) {
					title.setText(getString(R.string.press_app_title_fr));
					name.setText(selectedCountry.getNewsNameFr());
				}
				else {
					title.setText(getString(R.string.press_app_title_en));
					name.setText(selectedCountry.getNewsName());
				}
				
				// The bloc's params were created inside the inflated item and are reused when it
				// is added to content, so they must be RelativeLayout params.
				LayoutParams blocLayoutParams = (LayoutParams)bloc.getLayoutParams();
				// Tablets use a fixed card width with the gap as the leading margin, which is on
				// the right for Arabic; phones use full width with 10dp margins.
				if(this.onTablet) {
					blocLayoutParams.width =  (int)(largeur_item_min*density);
					if(model.isArabic())
						blocLayoutParams.setMargins( 0, (int) (10*density), (int) (delta_width*density),  0);
					else
						blocLayoutParams.setMargins( (int) (delta_width*density), (int) (10*density),  0, 0);
				}
				else {
					blocLayoutParams.width =  ViewGroup.LayoutParams.MATCH_PARENT;
					blocLayoutParams.setMargins( (int) (10*density), (int) (10*density), (int) (10*density), 0);
				}
				// The vertical rule attaches the card to the last card of its column; the
				// horizontal rule attaches it to whatever card ends the previous column at this
				// moment.
				if(cols_ids[index_min]==0)
					blocLayoutParams.addRule(RelativeLayout.BELOW, R.id.segment_language);
				else
					blocLayoutParams.addRule(RelativeLayout.BELOW, cols_ids[index_min]);
				if(index_min>0) {
					if(model.isArabic())
						blocLayoutParams.addRule(RelativeLayout.LEFT_OF, cols_ids[index_min-1]);
					else
						blocLayoutParams.addRule(RelativeLayout.RIGHT_OF, cols_ids[index_min-1]);
				}
				
				// A view can have only one parent, so the card must leave the inflated wrapper
				// before it is added to content.
				item.removeView(bloc);
				
				// add item to hierarchy
				content.addView(bloc,blocLayoutParams);
				
				blocs.add(bloc);
				
				cols_ids[index_min] = bloc.getId();
				// The app card counts as 100 height units, the same as a small image card.
				cols_heights[index_min] += 100 ;
				
			} 
			else {
				RadioPost post = postArray.get(i);
				int hauteur_item;
				boolean isArabic = "ar".equals(model.getCurrentLanguageOfNews());
				RelativeLayout item;
				// Card type comes from the image: no image gives a text card of 50 units, an image
				// width of at least 240 gives a large card of 180, and anything else gives a small
				// card of 100 on a side set by language.
				if(post.getImg().length() == 0) {
					item = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_news_text,null);
					hauteur_item = 50;
				} else if(post.getWidth()>=240) {
					item = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_news_large,null);
					hauteur_item = 180;
				}
				else {
					if(isArabic)
						item = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_news_small_right,null);
					else
						item = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_news_small_left,null);
					hauteur_item = 100;
				}

				bloc = (RelativeLayout) item.findViewById(R.id.item_news);
				bloc.setId(BASE_ID+i);
				// The tag is what blocOnClickListenener reads to find the link.
				bloc.setTag(post);
				bloc.setOnClickListener(blocOnClickListenener);
				
				if(post.getImg().length() > 0) {
					// image
					ImageView img = (ImageView) bloc.findViewById(R.id.item_news_img);
					if(imageLoader == null) {
						imageLoader=new ImageLoader(this);
					}
					imageLoader.DisplayImage(post.getImg(), img, true,null);
				}
				
				TextView date = (TextView) bloc.findViewById(R.id.item_news_date);
				// Shows the source name and the date formatted by the model, joined by " - ".
				date.setText(post.getName()+" - "+model.formatDate(post.getDate()));
				TextView title = (TextView) bloc.findViewById(R.id.item_news_title);
				title.setText(post.getTitle());
				if(isArabic) {
					date.setGravity(Gravity.RIGHT);
					title.setGravity(Gravity.RIGHT);
				} else {
					date.setGravity(Gravity.LEFT);
					title.setGravity(Gravity.LEFT);
				}
				LayoutParams blocLayoutParams = (LayoutParams)bloc.getLayoutParams();
				if(this.onTablet) {
					blocLayoutParams.width =  (int)(largeur_item_min*density);
					if(model.isArabic())
						blocLayoutParams.setMargins( 0, (int) (10*density), (int) (delta_width*density),  0);
					else
						blocLayoutParams.setMargins( (int) (delta_width*density), (int) (10*density),  0, 0);
				}
				else {
					blocLayoutParams.width =  ViewGroup.LayoutParams.MATCH_PARENT;
					blocLayoutParams.setMargins( (int) (10*density), (int) (10*density), (int) (10*density), 0);
				}
				if(cols_ids[index_min]==0)
					blocLayoutParams.addRule(RelativeLayout.BELOW, R.id.segment_language);
				else
					blocLayoutParams.addRule(RelativeLayout.BELOW, cols_ids[index_min]);
				if(index_min>0) {
					if(model.isArabic())
						blocLayoutParams.addRule(RelativeLayout.LEFT_OF, cols_ids[index_min-1]);
					else
						blocLayoutParams.addRule(RelativeLayout.RIGHT_OF, cols_ids[index_min-1]);
				}
				
				item.removeView(bloc);
				
				// add item to hierarchy
				content.addView(bloc,blocLayoutParams);
				
				blocs.add(bloc);
				
				cols_ids[index_min] = bloc.getId();
				cols_heights[index_min] += hauteur_item ;
			}
		}
		
		// Stored even when no cards were built, so later layout changes go to updateBlocs until
		// removeBlocs and addBlocs are called again.
		lastNbCol = nb_cols;
	}

	/**
	 * Moves the existing cards to match a new column count, using the same geometry and the same
	 * height estimates as addBlocs. It returns early when the count has not changed, so most
	 * layout changes cost nothing.
	 */
	void updateBlocs() {
		int largeur_item_min;
		int	pw = getScreenWidthInPoints();
		if(pw == 600)
			largeur_item_min = 280;
		else
			largeur_item_min = 300;
		if(largeur_item_min > pw)
			largeur_item_min = pw;
		float density = getScreenDensity();
		int nb_cols = pw/largeur_item_min;
		if(nb_cols==0) nb_cols = 1;
		if(nb_cols==lastNbCol) return;
		int delta_width = (int) (((float)pw-(float)(largeur_item_min*nb_cols))/(nb_cols+1));
		
		int[] cols_ids = new int[nb_cols];
		int[] cols_heights = new int[nb_cols];
		for(int j=0;j<nb_cols;j++){
			cols_ids[j] = 0;
			cols_heights[j] = 0;
		}
	
		for(int i=0;i<blocs.size();i++){
			RelativeLayout bloc = blocs.get(i);
			
			int index_min = 0;
			int height_min = 9999;
			for(int j=0;j<nb_cols;j++){
				if(cols_heights[j] < height_min){
					index_min = j;
					height_min = cols_heights[j];
				}
			}
			
			int hauteur_item;
			// Indexes past the posts can only be the app card, which is estimated at 100 as in
			// addBlocs.
			if(i<postArray.size()) {
				RadioPost post = postArray.get(i);
				if(post.getImg().length() == 0)
					hauteur_item = 50;
				else if(post.getWidth()>=240)
					hauteur_item = 180;
				else
					hauteur_item = 100;
			}
			else
				hauteur_item = 100;

			LayoutParams blocLayoutParams = (LayoutParams)bloc.getLayoutParams();
			if(this.onTablet) {
				blocLayoutParams.width =  (int)(largeur_item_min*density);
				if(model.isArabic())
					blocLayoutParams.setMargins( 0, (int) (10*density), (int) (delta_width*density),  0);
				else
					blocLayoutParams.setMargins( (int) (delta_width*density), (int) (10*density),  0, 0);
			}
			else {
				blocLayoutParams.width =  ViewGroup.LayoutParams.MATCH_PARENT;
				blocLayoutParams.setMargins( (int) (10*density), (int) (10*density), (int) (10*density), 0);
			}
			// Old rules are cleared before new ones are added; only the horizontal rule for the
			// current language direction is removed.
			blocLayoutParams.removeRule(RelativeLayout.BELOW);
			if(model.isArabic())
				blocLayoutParams.removeRule(RelativeLayout.LEFT_OF);
			else
				blocLayoutParams.removeRule(RelativeLayout.RIGHT_OF);
			if(cols_ids[index_min]==0)
				blocLayoutParams.addRule(RelativeLayout.BELOW, R.id.segment_language);
			else
				blocLayoutParams.addRule(RelativeLayout.BELOW, cols_ids[index_min]);
			if(index_min>0) {
				if(model.isArabic())
					blocLayoutParams.addRule(RelativeLayout.LEFT_OF, cols_ids[index_min-1]);
				else
					blocLayoutParams.addRule(RelativeLayout.RIGHT_OF, cols_ids[index_min-1]);
			}
			
			// Setting the params again makes the view request a new layout with the changed rules.
			bloc.setLayoutParams(blocLayoutParams);
			
			cols_ids[index_min] = bloc.getId();
			cols_heights[index_min] += hauteur_item ;
		}
		
		lastNbCol = nb_cols;
	}

	/**
	 * Detaches every card from its parent and starts a new empty list; lastNbCol is kept, so
	 * callers run addBlocs themselves.
	 */
	void removeBlocs() {
		if(blocs != null) {
			for(int i=0;i<blocs.size();i++){
				RelativeLayout bloc = blocs.get(i);
				ViewGroup parent = (ViewGroup) bloc.getParent();
				parent.removeView(bloc);
			}
		}
		blocs = new ArrayList<>();
	}

	@Override
	protected void onStart() {
		super.onStart();		
	}

	/**
	 * The left tab shows language 0, the center tab shows language 1 only when there are at least
	 * three, and the right tab shows language 1 or 2; languages past the third have no tab. With
	 * one language the whole group is hidden.
	 */
	private void updateSegment() {
		if(selectedCountry != null) {
			nbSegment = selectedCountry.getNewsLanguages().size();
			if(nbSegment > 1) {
				segment_group.setVisibility(View.VISIBLE);
				segment_left.setVisibility(View.VISIBLE);
				segment_left.setText(stringOfLanguage(selectedCountry.getNewsLanguages().get(0)));
			} else {
				segment_group.setVisibility(View.GONE);
				segment_left.setVisibility(View.GONE);
			}
			if(nbSegment > 2) {
				segment_center.setVisibility(View.VISIBLE);
				segment_center.setText(stringOfLanguage(selectedCountry.getNewsLanguages().get(1)));
			} else {
				segment_center.setVisibility(View.GONE);
			}
			if(nbSegment > 1) {
				segment_right.setVisibility(View.VISIBLE);
				segment_right.setText(stringOfLanguage(selectedCountry.getNewsLanguages().get(nbSegment > 2 ? 2:1)));
			} else {
				segment_right.setVisibility(View.GONE);
			}
			// Highlight mapping: 0 marks left; 1 marks right with two languages and center with
			// three; 2 marks right. For example [fr, en] with segmentValue 1 makes the right tab,
			// showing en, active.
			if(segmentValue == 0) {
				segment_left.setBackgroundResource(R.drawable.segment_left_active);
				segment_left.setTextColor(Color.WHITE);
				if(nbSegment > 2) {
					segment_center.setBackgroundResource(R.drawable.segment_center);
					segment_center.setTextColor(ContextCompat.getColor(this, R.color.radio_main_color));
				}
				segment_right.setBackgroundResource(R.drawable.segment_right);
				segment_right.setTextColor(ContextCompat.getColor(this, R.color.radio_main_color));
			}
			else if(segmentValue == 1 && nbSegment == 2) {
				segment_left.setBackgroundResource(R.drawable.segment_left);
				segment_left.setTextColor(ContextCompat.getColor(this, R.color.radio_main_color));
				segment_right.setBackgroundResource(R.drawable.segment_right_active);
				segment_right.setTextColor(Color.WHITE);
			}
			else if(segmentValue == 1 && nbSegment == 3) {
				segment_left.setBackgroundResource(R.drawable.segment_left);
				segment_left.setTextColor(ContextCompat.getColor(this, R.color.radio_main_color));
				segment_center.setBackgroundResource(R.drawable.segment_center_active);
				segment_center.setTextColor(Color.WHITE);
				segment_right.setBackgroundResource(R.drawable.segment_right);
				segment_right.setTextColor(ContextCompat.getColor(this, R.color.radio_main_color));
			}
			else if(segmentValue == 2) {
				segment_left.setBackgroundResource(R.drawable.segment_left);
				segment_left.setTextColor(ContextCompat.getColor(this, R.color.radio_main_color));
				segment_center.setBackgroundResource(R.drawable.segment_center);
				segment_center.setTextColor(ContextCompat.getColor(this, R.color.radio_main_color));
				segment_right.setBackgroundResource(R.drawable.segment_right_active);
				segment_right.setTextColor(Color.WHITE);
			}
		}
		else {
			segment_group.setVisibility(View.GONE);
			segment_left.setVisibility(View.GONE);
			segment_center.setVisibility(View.GONE);
			segment_right.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses cached news when present. Otherwise it sets an empty list so addBlocs builds nothing
	 * yet, and it fetches; on success it replaces the posts and rebuilds the cards.
	 */
	private void updatePostArray() {
		// News depending on the country
		postArray = model.getNews(model.getCurrentCountryOfNews(), model.getCurrentLanguageOfNews());
		if(postArray == null || postArray.size() == 0) {
			postArray = new ArrayList<>();
			// The requested country and language are captured so the callback can compare them
			// with the model's current selection.
			final String country = model.getCurrentCountryOfNews(), language = model.getCurrentLanguageOfNews();
			model.apiGetNews(country, language, new Model.ListPostsOnCompletionListener() {
				@Override
				public void onCompletion(boolean sucess, ArrayList<RadioPost> postArray) {
					// The callback can arrive after the activity has closed; touching its views
					// then would be unsafe. A reply for a country or language that is no longer
					// selected is dropped too.
					if(isFinishing() || isDestroyedCompat() || !country.equals(model.getCurrentCountryOfNews())
							|| !language.equals(model.getCurrentLanguageOfNews()))
						return;
					if(sucess) {
						if(postArray != null) {
							NewsActivity.this.postArray = postArray;
							removeBlocs();
							addBlocs();
						}
					} 
				}
			});
		}
	}

	/**
	 * Remove, reload, rebuild: cached posts appear at once, and uncached ones appear when the
	 * fetch callback runs.
	 */
	private void didSelectCountry() {
		removeBlocs();
		updatePostArray();
		addBlocs();
	}

	private void selectLanguage(String language) {
		// The language must be stored in the model first, because updatePostArray reads it from
		// there.
		model.setCurrentLanguageOfNews(language);
		removeBlocs();
		updatePostArray();
		addBlocs();
	}
	
	public void onClickSegmentLeft(View v) {
		// Clicking the tab that is already active does nothing.
		if(segmentValue != 0) {
			segmentValue = 0;
			updateSegment();
			selectLanguage(selectedCountry.getNewsLanguages().get(segmentValue));
		}
	}

	public void onClickSegmentCenter(View v) {
		if(segmentValue != 1) {
			segmentValue = 1;
			updateSegment();
			selectLanguage(selectedCountry.getNewsLanguages().get(segmentValue));
		}
	}

	public void onClickSegmentRight(View v) {
		// The right tab means index 1 with two languages and index 2 with three; with fewer than
		// two it is hidden and the click does nothing.
		if((nbSegment==2 && segmentValue!=1) ||
				(nbSegment==3 && segmentValue!=2)) {
			segmentValue = (nbSegment > 2 ? 2:1);
			updateSegment();
			selectLanguage(selectedCountry.getNewsLanguages().get(segmentValue));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the lifecycle to the banner so it can pause and resume its own work.
		if(adView != null)
			adView.resume();
	}

	@Override
	public void onPause() {
		if(adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(adView != null) {
			// The listener is cleared first so that a late onAdLoaded cannot touch this screen's
			// views; errors from destroy are ignored.
			adView.setAdListener(null);
			LinearLayout admob_linear = (LinearLayout) findViewById( R.id.admob_linear);
			if(admob_linear != null)
				admob_linear.removeView(adView);
			try {
				adView.destroy();
			} catch (Exception e) { }
			adView = null;
		}
		// The country picker's receiver is still registered when the screen closes with it open.
		if (channelsUpdatedReceiver != null) {
			unregisterReceiver(channelsUpdatedReceiver);
			channelsUpdatedReceiver = null;
		}
		super.onDestroy();
	}

	public void onClickClose(View view) {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the country picker first if it is open, and only otherwise leaves the
		// screen.
		if(findViewById(R.id.country_view).getVisibility() == View.VISIBLE) {
			hideSelectCountry();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Plays the close animation, then sends the interstitial broadcast, limited to this app's
		// own package.
		overridePendingTransition(0,R.anim.close_pop_up);

		Intent intent = new Intent();
		intent.setAction(G.BROADCAST_PRESENT_INTERSTITIAL);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}


	/******************** rotation ***********************/

	@Override
	public void onConfigurationChanged(Configuration  newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
		// On tablets the banner is destroyed and requested again, so its adaptive size is computed
		// from the new width; the container is hidden so onAdLoaded slides it in again. On phones
		// the existing banner stays.
		if(onTablet){
			if(adView != null) {
				adView.setAdListener(null);
				LinearLayout admob_linear = (LinearLayout) findViewById( R.id.admob_linear);
				if(admob_linear != null) {
					admob_linear.setVisibility(View.GONE);
					admob_linear.removeView(adView);
				}
				try {
					adView.destroy();
				} catch (Exception e) { }
				adView = null;
			}
			requestAdMob();
		}
	}

	/******************** Country selection ***********************/

	private void updateCountry() {
		if(selectedCountry != null) {
			country_label.setText(String.format(getString(R.string.country_format), selectedCountry.getLocalName()));
			country_image.setVisibility(View.VISIBLE);
			Bitmap image = null;
			String image_name = selectedCountry.getCode()+(getScreenDensity() > 1 ? "@2x":"")+".png";
			try {
				InputStream istr = getAssets().open(model.getAssetPathOfCountryImages()+image_name);
				image = BitmapFactory.decodeStream(istr);
				istr.close();
			} catch (Throwable e) { }
			// First, try the image bundled in the assets
			if(image != null)
				country_image.setImageBitmap(image);
			else {
				country_image.setImageBitmap(null);
				// If fails, load it on remote store, cache and Display it
				if(imageLoader == null) {
					imageLoader=new ImageLoader(this);
				}
				imageLoader.DisplayImage(model.getRemotePathOfCountryImages()+image_name, country_image, false,null);
			}
		}
		else {
			country_label.setText(String.format(getString(R.string.country_format),getString(R.string.select_country)));
			country_image.setImageBitmap(null);
			country_image.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the picker overlay with every continent expanded and, when possible, scrolls to the
	 * continent of currentCountry. It also registers a receiver, at most once while one is
	 * registered, that rebuilds the list when the channels are updated.
	 */
	protected void showSelectCountry(final RadioCountry currentCountry) {
		findViewById(R.id.country_view).setVisibility(View.VISIBLE);
		findViewById(R.id.country_back).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				hideSelectCountry();
			}
		});

		ArrayList<RadioContinent> continents = model.config.getSortedContinents();

		final ExpandableListView country_list = (ExpandableListView) findViewById(R.id.country_list);
		country_list.setGroupIndicator(null);

		MainActivity.ListCountries2Adapter adapter = new MainActivity.ListCountries2Adapter(this, continents, currentCountry, getScreenDensity());

		country_list.setAdapter(adapter);
		country_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				if(country_list.getExpandableListAdapter() != null) {
					RadioCountry country = (RadioCountry) country_list.getExpandableListAdapter().getChild(groupPosition,childPosition);
					if(country != null) {
						// Picking the country that is already selected only closes the picker; a
						// new country updates the model, the header and the tabs, using the same
						// language fallback as onCreate, and then reloads the cards.
						if(selectedCountry == null || !selectedCountry.getCode().equals(country.getCode())) {
							selectedCountry = country;
							model.setCurrentCountryOfNews(selectedCountry.getCode());
							updateCountry();
							segmentValue = selectedCountry.getNewsLanguages().indexOf(model.getCurrentLanguageOfNews());
							if(segmentValue < 0) {
								segmentValue = 0;
								if(selectedCountry.getNewsLanguages().size() > 0) {
									model.setCurrentLanguageOfNews(selectedCountry.getNewsLanguages().get(0));
								}
							}
							updateSegment();
							didSelectCountry();
						}
					}
				}
				hideSelectCountry();
				// Returning false leaves the click unconsumed after the picker has been hidden.
				return false;
			}
		});

		country_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Clicks on an expanded group are consumed, so groups cannot be collapsed; a
				// collapsed group still expands normally.
				return parent.isGroupExpanded(groupPosition);
			}
		});
		for(int i=0; i < continents.size(); i++) {
			country_list.expandGroup(i);
		}
		if(currentCountry != null) {
			String continentCode = currentCountry.getContinent();
			int selectedContinentGroup = -1;
			if(continentCode != null) {
				for(int i=0; i < continents.size(); i++) {
					// The match uses contains, so a country whose continent string holds several
					// codes selects the first continent in sorted order that it contains.
					if(continentCode.contains(continents.get(i).getCode())) {
						selectedContinentGroup = i;
						break;
					}
				}
			}
			if(selectedContinentGroup != -1)
				country_list.setSelectedGroup(selectedContinentGroup);
		}

		if(channelsUpdatedReceiver == null) {
			channelsUpdatedReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					if(G.BROADCAST_CHANNELS_UPDATED.equals(intent.getAction())) {
						ArrayList<RadioContinent> continents = model.config.getSortedContinents();
						MainActivity.ListCountries2Adapter adapter = new MainActivity.ListCountries2Adapter(NewsActivity.this, continents, currentCountry, getScreenDensity());
						country_list.setAdapter(adapter);
						for(int i=0; i < continents.size(); i++) {
							country_list.expandGroup(i);
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter(G.BROADCAST_CHANNELS_UPDATED);
			ContextCompat.registerReceiver(this,
					channelsUpdatedReceiver,
					filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}

	/**
	 * Dropping the adapter and unregistering the receiver lets a later showSelectCountry register
	 * a fresh one.
	 */
	protected void hideSelectCountry() {
		findViewById(R.id.country_view).setVisibility(View.GONE);

		final ExpandableListView country_list = (ExpandableListView) findViewById(R.id.country_list);
		country_list.setAdapter((ExpandableListAdapter)null);

		if (channelsUpdatedReceiver != null) {
			unregisterReceiver(channelsUpdatedReceiver);
			channelsUpdatedReceiver = null;
		}
	}

	/******************** AdMob ***********************/

	private void requestAdMob() {
		// Chooses the ad unit by device type; with no unit id no banner is made and adView stays
		// null, which the lifecycle methods check.
		String pub_id ;
		if(this.onTablet)
			pub_id = model.config.getAdmobPublisherTab3();
		else
			pub_id = model.config.getAdmobPublisherPhone3();
		if(pub_id != null && pub_id.length() > 0) {
			adView = new AdView(this);
			adView.setAdUnitId(pub_id);
			// The banner size is an anchored adaptive size for the current screen width and
			// orientation.
			AdSize size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, getScreenWidthInPoints());
			adView.setAdSize(size);

			adView.setAdListener(new AdListener(){
				public void onAdLoaded() {
					LinearLayout admob_linear = (LinearLayout) findViewById( R.id.admob_linear);
					if(admob_linear != null)
						if(admob_linear.getVisibility() == View.GONE) {
							admob_linear.setVisibility(View.VISIBLE);
							admob_linear.startAnimation(AnimationUtils.loadAnimation(NewsActivity.this,R.anim.admob_slide_in));
						}
				}

				public void onAdFailedToLoad(LoadAdError error) {
					super.onAdFailedToLoad(error);
				}

				public void onAdOpened() {
				}
			});
			LinearLayout admob_linear = (LinearLayout) findViewById( R.id.admob_linear);
			// This path expects admob_linear to exist in the layout, unlike the null-checked
			// lookups elsewhere.
			admob_linear.addView(adView);
			// Initiate a generic request to load it with an ad
			Bundle extras = new Bundle();
			extras.putString("color_bg", getString(R.string.admob_background_color));
			AdRequest.Builder builder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .addKeyword("News");
			// The request adds a background color extra and the keyword "News", and it sets a
			// content URL for the country and language when the model provides a non-empty one.
			String contentURL = model.contentURL_newsOfCountry(selectedCountry,model.getCurrentLanguageOfNews());
			if(contentURL != null && contentURL.length() > 0) {
				builder.setContentUrl(contentURL);
			}
			AdRequest adRequest = builder.build();
			adView.loadAd(adRequest);
		}
	}

}
