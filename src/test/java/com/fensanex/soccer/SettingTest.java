/*
 * Checks Setting's defaults, that each control writes its value to "settings2" at once, and that a
 * new GameActivity reads them. The power slider maps progress p to 0.33 + 0.0034·p, so 50 gives
 * about 0.5 and 100 gives 0.67. After each round of changes a combo game is opened and its player
 * count checked: 2 at Easy and 4 at Hard.
 */
package com.fensanex.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingTest {

	@Test
	public void showsTheDefaultsStoresEachChangeAndTheGameReadsThem() {
		Setting setting = Robolectric.setupActivity(Setting.class);
		assertTrue(setting.soundcontrol.isChecked());
		assertTrue(setting.aimcontrol.isChecked());
		assertTrue(setting.aim_mode_2.isChecked());
		assertTrue(setting.level_normal.isChecked());
		// The default power is 0.5, allowed to be off by one slider step.
		assertEquals(0.5, setting.power_sensitivity.getProgress() * 0.0034 + 0.33, 0.0034);

		setting.level_easy.performClick();
		setting.aim_mode_1.performClick();
		assertEquals("Simple touch to aim.", ShadowToast.getTextOfLatestToast());
		setting.soundcontrol.performClick();
		setting.aimcontrol.performClick();
		// The maximum progress, 100, stores 0.33 + 0.34 = 0.67.
		setting.power_sensitivity.setProgress(setting.power_sensitivity.getMax());
		SharedPreferences sp = setting.getSharedPreferences("settings2", 0);
		assertEquals(1, sp.getInt("level", 0));
		assertEquals(1, sp.getInt("aim_mode", 0));
		assertFalse(sp.getBoolean("soundactive", true));
		assertFalse(sp.getBoolean("aim_assistant", true));
		assertEquals(0.67f, sp.getFloat("power_sensitivity", 0), 0.0001f);
		setting.ok.performClick();
		assertTrue(setting.isFinishing());

		// The Easy level just stored gives the game two players.
		assertEquals(2, GameActivityTest.openGame(1).gv.thread.PlayerCount);

		// A new Setting screen shows the stored values, not the defaults.
		setting = Robolectric.setupActivity(Setting.class);
		assertTrue(setting.level_easy.isChecked());
		assertTrue(setting.aim_mode_1.isChecked());
		assertFalse(setting.soundcontrol.isChecked());
		assertEquals(100, setting.power_sensitivity.getProgress(), 1);
		setting.level_hard.performClick();
		setting.aim_mode_2.performClick();
		assertEquals("Touch and move to aim.", ShadowToast.getTextOfLatestToast());
		GameView.GameThread thread = GameActivityTest.openGame(1).gv.thread;
		// At Hard the count is 4, and the player list holds that many entries.
		assertEquals(4, thread.PlayerCount);
		assertEquals(4, thread.player.size());
	}
}
