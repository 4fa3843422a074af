/*
 * Builds Result directly from a Game_Mode extra and a combo or score extra, then checks the text
 * line it shows and the per-level record it stores in "settings2". Combo records are kept under
 * local_record_combo_ keys and time records under local_record_time_ keys, chosen by the stored
 * "level": none shows Normal, 1 Easy, 3 Hard. The preferences persist between show calls within a
 * test, so later calls see records saved by earlier ones.
 */
package com.fensanex.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ResultTest {

	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings2", Context.MODE_PRIVATE);
	}

	private static Result show(int mode, String extra, int value) {
		// The second extra is named "combo" for mode 1 and "score" for mode 2.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Result.class).putExtra("Game_Mode", mode)
				.putExtra(extra, value);
		return Robolectric.buildActivity(Result.class, intent).setup().get();
	}

	@Test
	public void aComboSavesABeatenRecordOnlyAndCountsBelowZeroAsZero() {
		settings().edit().putInt("local_record_combo_normal", 2).commit();
		// A combo of 5 beats the stored 2, is shown as the record and saved.
		assertEquals("Level: Normal   Record:5   Combo:5", show(1, "combo", 5).result_text.getText().toString());
		assertEquals(5, settings().getInt("local_record_combo_normal", 0));
		assertEquals("Level: Normal   Record:5   Combo:3", show(1, "combo", 3).result_text.getText().toString());
		// A combo of −4 is shown as 0, and the record of 5 stays.
		assertEquals("Level: Normal   Record:5   Combo:0", show(1, "combo", -4).result_text.getText().toString());
		assertEquals(5, settings().getInt("local_record_combo_normal", 0));
		assertEquals(0, settings().getInt("local_record_combo_hard", 0));
	}

	@Test
	public void aTimeScoreIsRecordedUnderItsLevel() {
		settings().edit().putInt("level", 1).putInt("local_record_time_easy", 100).commit();
		// 250 beats the Easy time record of 100 and replaces it; the later 90 leaves it.
		assertEquals("Level: Easy   Record:250   Score:250", show(2, "score", 250).result_text.getText().toString());
		assertEquals(250, settings().getInt("local_record_time_easy", 0));
		assertEquals("Level: Easy   Record:250   Score:90", show(2, "score", 90).result_text.getText().toString());
	}

	@Test
	public void centredRetrySubmitAndReturn() {
		settings().edit().putInt("level", 3).commit();
		Result result = show(2, "score", 120);
		View background = result.findViewById(R.id.layout_result);
		View buttons = (View) result.retry.getParent();
		assertTrue(result.result_text.getTop() > 0);
		// The text's top gap equals the space below the button row within 1 px, so the text sits
		// centred vertically.
		assertEquals(background.getHeight() - buttons.getBottom(), result.result_text.getTop(), 1);
		result.retry.performClick();
		// Retry finishes this screen and starts GameActivity with the same mode.
		assertTrue(result.isFinishing());
		Intent again = shadowOf(result).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(2, again.getIntExtra("Game_Mode", 0));

		result = show(2, "score", 120);
		result.submit.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Upload successful!", ShadowToast.getTextOfLatestToast());
		// A time score at Hard appears on the leaderboard as mode 2 with 120.
		assertEquals(Arrays.asList("mode 2: 120"), GameActivityTest.leaderboard());
		result.returntomenu.performClick();
		assertTrue(result.isFinishing());
	}
}
