package com.fensanex.soccer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	@Test
	public void listsThreeGamesAndATapOpensItsMarketPage() {
		MoreActivity more = Robolectric.setupActivity(MoreActivity.class);
		ListAdapter adapter = more.MoreList.getAdapter();
		assertEquals(3, adapter.getCount());
		String[][] rows = { { "Keep Upwards", "Casual", "com.fensanex.keepitup" },
				{ "Falling Ball", "Casual", "com.fensanex.fallingball" },
				{ "Sensor Test", "Tools", "com.fensanex.sensortest" } };
		int[] icons = { R.drawable.keepupward_icon, R.drawable.fallingball_icon, R.drawable.sensortest_icon };
		for (int i = 0; i < rows.length; i++) {
			View row = adapter.getView(i, null, more.MoreList);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.more_name)).getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.more_type)).getText().toString());
			assertEquals(icons[i],
					shadowOf(((ImageView) row.findViewById(R.id.more_icon)).getDrawable()).getCreatedFromResId());
			more.MoreList.performItemClick(row, i, i);
			Intent market = shadowOf(more).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://details?id=" + rows[i][2], market.getDataString());
		}
	}
}
