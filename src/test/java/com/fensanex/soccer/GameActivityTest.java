/*
 * Drives the game screen end to end under Robolectric. Each test opens the menu from the launcher,
 * clicks a mode button, and builds GameActivity from the intent that click started. It then waits
 * for the game's loader, and play hands the game thread a fake surface holder that draws into an
 * 800x480 bitmap and fires surfaceCreated so the game loop really runs. The other helpers steer
 * that thread by writing its ball fields directly and dispatching touch events, and they poll its
 * state through waitFor. The static running list links play to the @After hook, which destroys
 * every surface a test started.
 */
package com.fensanex.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameActivityTest {

	/**
	 * Every GameView whose surface play created during the current test; it is emptied after each
	 * test so the next test starts with none.
	 */
	private static final List<GameView> running = new ArrayList<GameView>();

	@After
	public void stopGames() {
		for (GameView gv : running) {
			// The hook keeps no holder, so null is passed; this ends the surface of each game
			// started in the test.
			gv.surfaceDestroyed(null);
		}
		running.clear();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Each wait may take up to 20 seconds before the test fails with the given description.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Idling the main looper on each round runs messages the game posted to the UI, so
			// conditions that read view text or visibility can change; the 10 ms sleep gives the
			// game thread time to advance.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle after success, so UI work posted just as the condition turned true is
		// applied before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static GameActivity openGame(int mode) {
		return startGame(mode).get();
	}

	/** Opens the game from the menu, as a player does, and waits until its loader is done. */
	static ActivityController<GameActivity> startGame(int mode) {
		MainMenu menu = MainMenuTest.startFromLauncher();
		(mode == 1 ? menu.combo_go : menu.time_go).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		final ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		// The loader counts as done once gv.lockofstart holds exactly one character.
		waitFor("the loader", () -> game.get().gv.lockofstart.length() == 1);
		return game;
	}

	/**
	 * The device's part: a surface that draws on a Bitmap at about 60 frames a second, created once
	 * the game is loaded.
	 */
	static GameView.GameThread play(GameActivity game) {
		// The bitmap matches the 800x480 size the test class configures.
		final Canvas screen = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
		GameView gv = game.gv;
		// lockCanvas sleeps 16 ms and returns the same bitmap canvas each time, which paces the
		// drawing loop near 60 frames a second.
		gv.thread.mSurfaceHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that sleep cleared, so the game thread can still
					// see it was interrupted.
					Thread.currentThread().interrupt();
				}
				return screen;
			}
		};
		// Recorded before the surface starts, so @After ends it even if the wait below times out.
		running.add(gv);
		// Calls every callback registered on the view's fake holder, as a real surface would on
		// appearing.
		for (SurfaceHolder.Callback callback : shadowOf(gv).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(gv.getHolder());
		}
		GameView.GameThread thread = gv.getThread();
		waitFor("the first shot", () -> thread.Game_State == GameView.GameThread.GAME_STATE_READY);
		return thread;
	}

	static void touch(GameView gv, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state; the event is recycled once
		// dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		gv.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Puts the ball at (x, y), drags 100 px straight down from it for a straight shot up the
	 * screen, and waits until the ball is ready again.
	 */
	static void shootUpFrom(GameView gv, GameView.GameThread thread, int x, int y, int streakAfter) {
		// Both current and original positions are set, so the shot starts from, and later resets
		// to, this point.
		thread.pos_ball_X = thread.oripos_ball_X = x;
		thread.pos_ball_Y = thread.oripos_ball_Y = y;
		// The drag always runs from (600, 300) to (600, 400), whatever the ball position, giving a
		// 100 px pull straight down.
		touch(gv, MotionEvent.ACTION_DOWN, 600, 300);
		touch(gv, MotionEvent.ACTION_MOVE, 600, 400);
		touch(gv, MotionEvent.ACTION_UP, 600, 400);
		// Waits first for the expected streak value and then for the ready state, so the next shot
		// is never started mid-flight.
		waitFor("the streak " + streakAfter, () -> thread.comboper == streakAfter);
		waitFor("the next shot", () -> thread.Game_State == GameView.GameThread.GAME_STATE_READY);
	}

	/** A shot beside the goalkeeper, level with him, so that it goes in. */
	static void scoreGoal(GameView gv, GameView.GameThread thread) {
		// With the keeper left of 400 the ball goes to x 444, otherwise to 356, always at his
		// height; the expected streak is one above the current one.
		shootUpFrom(gv, thread, thread.pos_goalkeeper_X < 400 ? 444 : 356, thread.pos_goalkeeper_Y,
				thread.comboper + 1);
	}

	static void showResult(GameActivity game) {
		// The result panel counts as shown once its view is VISIBLE.
		waitFor("the result panel", () -> game.gv.result.getVisibility() == View.VISIBLE);
	}

	/** The rows of the leaderboard screen, opened as the menu opens it. */
	static List<String> leaderboard() {
		MainMenu menu = MainMenuTest.startFromLauncher();
		menu.show_rank.performClick();
		LeaderboardsScreenActivity board = Robolectric
				.buildActivity(LeaderboardsScreenActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// The leaderboard list is taken as the first child of the screen's content view, and each
		// adapter item is read as a String.
		ListView list = (ListView) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((String) list.getAdapter().getItem(i));
		}
		return rows;
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void comboGoalsRaiseTheStreakAndAMissResetsIt() {
		// The streak starts below zero: the first goal brings comboper to 0 and leaves the text at
		// combo:0, and only the second goal shows combo:1.
		GameActivity game = openGame(1);
		GameView.GameThread thread = play(game);
		assertEquals("combo:0", game.gv.scoretext.getText().toString());
		scoreGoal(game.gv, thread);
		assertEquals("combo:0", game.gv.scoretext.getText().toString());
		assertEquals(0, thread.comboper);
		scoreGoal(game.gv, thread);
		assertEquals("combo:1", game.gv.scoretext.getText().toString());
		// A shot from x 100 misses and drops comboper to -1, while the text keeps the last shown
		// streak.
		shootUpFrom(game.gv, thread, 100, thread.pos_goalkeeper_Y, -1);
		assertEquals(-1, thread.comboper);
		assertEquals("combo:1", game.gv.scoretext.getText().toString());
	}

	@Test
	public void tiltWhileAimingCurvesTheShotUpTo13Degrees() {
		// The orientation sensor is added before the game opens so the activity can find and
		// register for it.
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(orientation);
		GameActivity game = openGame(1);
		GameView.GameThread thread = play(game);
		shadowOf(game.sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 0, 8, 0 }).build());
		// A tilt before the finger is down leaves the angle at 0.
		assertEquals(0f, thread.anglefromsensor, 0f);
		touch(game.gv, MotionEvent.ACTION_DOWN, 600, 300);
		// Each pair is a reading and the expected angle: 8 gives 8, 30 is capped at 13, -40 at
		// -13, and readings near ±180 fold back, so 170 gives 10 and -175 gives -5.
		for (float[] reading : new float[][] { { 8, 8 }, { 30, 13 }, { -40, -13 }, { 170, 10 }, { -175, -5 } }) {
			shadowOf(game.sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
					.setValues(new float[] { 0, reading[0], 0 }).build());
			assertEquals(reading[1], thread.anglefromsensor, 0.001f);
		}
	}

	@Test
	public void backEndsComboPlayAndTheResultSavesABeatenRecord() {
		// Two goals leave a streak of 1; Back then ends combo play and moves GameState to the
		// result.
		GameActivity game = openGame(1);
		GameView.GameThread thread = play(game);
		scoreGoal(game.gv, thread);
		scoreGoal(game.gv, thread);
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(GameActivity.GAME_STATE_RESULT, GameActivity.GameState);
		showResult(game);
		assertEquals("Level: Normal   Record:1   Combo:1", game.gv.result.getText().toString());
		assertEquals(View.VISIBLE, game.gv.submit.getVisibility());
		// With no level stored the game plays Normal, so the record goes under the normal key and
		// the easy key stays at 0.
		assertEquals(1, thread.sp.getInt("local_record_combo_normal", 0));
		assertEquals(0, thread.sp.getInt("local_record_combo_easy", 0));
	}

	@Test
	public void aLowerComboKeepsTheRecordOfItsLevel() {
		// Level 3 shows as Hard; its stored record of 5 beats this game's combo of 0 and stays.
		app().getSharedPreferences("settings2", 0).edit().putInt("level", 3)
				.putInt("local_record_combo_hard", 5).commit();
		GameActivity game = openGame(1);
		play(game);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		showResult(game);
		assertEquals("Level: Hard   Record:5   Combo:0", game.gv.result.getText().toString());
		assertEquals(5, game.gv.thread.sp.getInt("local_record_combo_hard", 0));
	}

	@Test
	public void timeModeCountsDownScoresGoalsAndEndsAtZero() {
		GameActivity game = openGame(2);
		GameView.GameThread thread = play(game);
		// Time mode starts at three minutes.
		assertEquals("03:00", game.gv.timetext.getText().toString());
		// Moving the start back 65 s makes the clock read 180 − 65 = 115 s, shown as 01:55.
		thread.time_gamestart -= 65000;
		waitFor("the clock", () -> game.gv.timetext.getText().toString().equals("01:55"));
		scoreGoal(game.gv, thread);
		assertTrue(thread.score > 0);
		assertEquals("score:" + thread.score, game.gv.scoretext.getText().toString());
		// Time mode keeps a ball that stopped short of the goal where it is.
		thread.pos_ball_X = thread.oripos_ball_X = 700;
		thread.pos_ball_Y = thread.oripos_ball_Y = 400;
		touch(game.gv, MotionEvent.ACTION_DOWN, 600, 300);
		touch(game.gv, MotionEvent.ACTION_MOVE, 600, 330);
		touch(game.gv, MotionEvent.ACTION_UP, 600, 330);
		waitFor("the ball to stop", () -> thread.Game_State == GameView.GameThread.GAME_STATE_READY
				&& thread.pos_ball_Y < 400);
		assertEquals(700, thread.pos_ball_X);
		assertTrue(thread.pos_ball_Y < 400);
		// Another 200 s puts the elapsed time past three minutes, and the clock stops at 00:00.
		thread.time_gamestart -= 200000;
		waitFor("time up", () -> game.gv.timetext.getText().toString().equals("00:00"));
		assertEquals(GameActivity.GAME_STATE_RESULT, GameActivity.GameState);
		showResult(game);
		// No earlier time record exists, so the record equals this game's score.
		assertEquals("Level: Normal   Record:" + thread.score + "   Score:" + thread.score,
				game.gv.result.getText().toString());
	}

	@Test
	public void retryStartsANewGameAndMenuFinishes() {
		GameActivity game = openGame(2);
		GameView.GameThread thread = play(game);
		scoreGoal(game.gv, thread);
		// Putting the clock past zero ends the game, which brings up the result panel.
		thread.time_gamestart -= 200000;
		showResult(game);
		// Retry hides the panel and its buttons, resets the score to 0 and puts GameState back to
		// gaming, with a fresh three-minute clock.
		game.gv.retry.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, game.gv.result.getVisibility());
		assertEquals(View.INVISIBLE, game.gv.retry.getVisibility());
		assertEquals(GameActivity.GAME_STATE_GAMING, GameActivity.GameState);
		assertEquals(0, thread.score);
		assertEquals("score:0", game.gv.scoretext.getText().toString());
		waitFor("the next shot", () -> thread.Game_State == GameView.GameThread.GAME_STATE_READY);
		assertEquals("03:00", game.gv.timetext.getText().toString());
		// The new game ends at time up too.
		thread.time_gamestart -= 200000;
		showResult(game);
		// The menu button finishes the activity rather than starting another.
		game.gv.menu.performClick();
		assertTrue(game.isFinishing());
	}

	@Test
	public void submitWaitsForTheLeaderboardAndItListsTheScore() {
		// Level 1 is Easy; the row uploaded below is listed as mode 4 with score 0.
		app().getSharedPreferences("settings2", 0).edit().putInt("level", 1).commit();
		ActivityController<GameActivity> controller = startGame(1);
		GameActivity game = controller.get();
		play(game);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		showResult(game);
		game.gv.submit.performClick();
		// While the upload is pending, submit is disabled and the progress view shows; idling the
		// main looper delivers the answer.
		assertFalse(game.gv.submit.isEnabled());
		assertEquals(View.VISIBLE, game.gv.progress.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.gv.submit.isEnabled());
		assertEquals(View.INVISIBLE, game.gv.progress.getVisibility());
		assertEquals("Upload successful!", ShadowToast.getTextOfLatestToast());

		assertEquals(Arrays.asList("mode 4: 0"), leaderboard());

		// Leaving the screen before the next answer arrives: the answer finds the screen gone.
		game.gv.submit.performClick();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
