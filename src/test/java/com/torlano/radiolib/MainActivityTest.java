package com.torlano.radiolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import com.torlano.radiolib.activities.MainActivity;
import com.torlano.radiolib.model.Model;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends RadioTestCase {
	@Test
	public void firstRunPicksCountryFromServerCatalogue() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> Model.getInstance().config.getChannels().size() == 12);
		View picker = activity.findViewById(R.id.country_view);
		assertEquals(View.VISIBLE, picker.getVisibility());
		ExpandableListView list = activity.findViewById(R.id.country_list);
		assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);
	}
}
