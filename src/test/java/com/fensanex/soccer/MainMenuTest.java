/*
 * Checks the app's entry point and its main menu. startFromLauncher resolves the manifest's
 * MAIN/LAUNCHER intent for this package, asserts it names MainMenu, and builds that activity from
 * the same intent. The other tests use it to reach the game and the leaderboard as a player would.
 * Tests with the 800x480 landscape qualifier check the background and where each button leads; the
 * test without it gets Robolectric's default screen and expects the sorry dialog.
 */
package com.fensanex.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/** The manifest's launcher activity, as the device's launcher finds it. */
	static MainMenu startFromLauncher() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// MATCH_ALL lets the lookup see every activity in the manifest, whatever its enabled
		// state.
		ResolveInfo info = app.getPackageManager().resolveActivity(launch, PackageManager.MATCH_ALL);
		assertEquals(MainMenu.class.getName(), info.activityInfo.name);
		return Robolectric.buildActivity(MainMenu.class, launch).setup().get();
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void startsOn800x480WithItsBackgroundAndMenu() {
		MainMenu menu = startFromLauncher();
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
		// The background is identified by the drawable resource it was created from.
		int background = shadowOf(menu.layout_main.getBackground()).getCreatedFromResId();
		assertEquals(R.drawable.main_background480_800, background);
		// At this size no dialog has been shown.
		assertEquals(null, ShadowDialog.getLatestDialog());
		// What the menu shows, for the README's start command.
		System.out.println("MainMenu " + menu.getResources().getResourceEntryName(background));
		for (TextView item : new TextView[] { menu.combo_go, menu.time_go, menu.show_rank, menu.setting,
				menu.more_btn, menu.new_btn }) {
			System.out.println("  [" + item.getText() + "]");
		}
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void itsButtonsOpenTheGameModesAndSideScreens() {
		MainMenu menu = startFromLauncher();
		// Each click must start exactly the named activity; the combo and time buttons differ only
		// in their Game_Mode extra.
		Intent combo = click(menu, menu.combo_go, GameActivity.class);
		assertEquals(1, combo.getIntExtra("Game_Mode", 0));
		Intent time = click(menu, menu.time_go, GameActivity.class);
		assertEquals(2, time.getIntExtra("Game_Mode", 0));
		click(menu, menu.show_rank, LeaderboardsScreenActivity.class);
		click(menu, menu.setting, Setting.class);
		click(menu, menu.more_btn, MoreActivity.class);
		// The more and new buttons both open MoreActivity.
		click(menu, menu.new_btn, MoreActivity.class);
	}

	private static Intent click(MainMenu menu, View button, Class<?> opened) {
		button.performClick();
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(opened.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void anUnsupportedSizeShowsSorryAndExitFinishes() {
		MainMenu menu = startFromLauncher();
		AlertDialog sorry = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(sorry);
		assertTrue(sorry.isShowing());
		assertEquals("Sorry!", shadowOf(sorry).getTitle().toString());
		assertEquals(menu.getString(R.string.resolution_notice), shadowOf(sorry).getMessage().toString());
		// The positive button finishes the menu once the main looper has run the click.
		sorry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.isFinishing());
	}
}
