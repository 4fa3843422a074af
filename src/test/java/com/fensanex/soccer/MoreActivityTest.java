/*
 * Opens MoreActivity at 800x480 and checks its list of three entries. Each row must be laid out
 * with nonzero height inside the list, and show the expected name, type and icon resource. A tap
 * on a row must start an ACTION_VIEW intent whose market URI carries that row's package name.
 */
package com.fensanex.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MoreActivityTest {

	@Test
	public void listsThreeGamesOnScreenAndATapOpensItsMarketPage() {
		MoreActivity more = Robolectric.setupActivity(MoreActivity.class);
		assertEquals(3, more.MoreList.getAdapter().getCount());
		// The child count equals the adapter count, so all three rows are laid out on screen.
		assertEquals(3, more.MoreList.getChildCount());
		String[][] rows = { { "Keep Upwards", "Casual", "com.fensanex.keepitup" },
				{ "Falling Ball", "Casual", "com.fensanex.fallingball" },
				{ "Sensor Test", "Tools", "com.fensanex.sensortest" } };
		int[] icons = { R.drawable.keepupward_icon, R.drawable.fallingball_icon, R.drawable.sensortest_icon };
		for (int i = 0; i < rows.length; i++) {
			View row = more.MoreList.getChildAt(i);
			// A row counts as on screen only if it has height and its bottom lies within the list.
			assertTrue(row.getHeight() > 0 && row.getBottom() <= more.MoreList.getHeight());
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.more_name)).getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.more_type)).getText().toString());
			assertEquals(icons[i],
					shadowOf(((ImageView) row.findViewById(R.id.more_icon)).getDrawable()).getCreatedFromResId());
			// View, position and id are all the row index.
			more.MoreList.performItemClick(row, i, i);
			Intent market = shadowOf(more).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://details?id=" + rows[i][2], market.getDataString());
		}
	}
}
