/*
 * Runs one game screen: it wires the GameView's score, timer and result widgets, feeds device tilt
 * into the game thread while aiming, and sends the final score to a Scoreloop leaderboard picked
 * by game mode and difficulty. The activity registers itself as the score-submit observer in
 * onCreate and clears it in onDestroy, so onScoreSubmit can re-enable the submit button and hide
 * the progress bar once an upload ends. Pausing stops and releases the thread's sound, unregisters
 * the sensor listener and finishes the activity.
 */
package com.fensanex.soccer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;
import com.scoreloop.client.android.ui.OnScoreSubmitObserver;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.util.List;

public class GameActivity extends Activity implements OnScoreSubmitObserver {

	/**
	 * Static, so it is shared by every instance; onCreate resets it to gaming and only the back
	 * key in combo mode moves it to result.
	 */
	static int GameState;
	static final int GAME_STATE_GAMING = 1;
	static final int GAME_STATE_RESULT = 2;

	GameView gv;
	private SensorEventListener mListener;
	SensorManager sm;
	List<Sensor> sensors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		GameState = GAME_STATE_GAMING;
		setContentView(R.layout.game_layout);
		ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(this);

		// The view's widget fields are filled before any listener is set, since the click handler
		// and onScoreSubmit reach the widgets through gv.
		gv = (GameView) findViewById(R.id.gameview);
		gv.scoretext = (TextView) findViewById(R.id.ScoreText);
		gv.timetext = (TextView) findViewById(R.id.time_counter);
		gv.result = (TextView) findViewById(R.id.result_text);
		gv.submit = (TextView) findViewById(R.id.result_submit);
		gv.retry = (TextView) findViewById(R.id.result_retry);
		gv.menu = (TextView) findViewById(R.id.result_return);
		gv.progress = (ProgressBar) findViewById(R.id.result_progress);
		gv.ad = (AdView) findViewById(R.id.adView_game);
		Typeface ITC_font = Typeface.createFromAsset(getAssets(),
				"fonts/ITCKRIST.TTF");
		gv.scoretext.setTypeface(ITC_font, Typeface.BOLD);
		gv.timetext.setTypeface(ITC_font, Typeface.BOLD);
		gv.result.setTypeface(ITC_font, Typeface.BOLD);
		gv.submit.setTypeface(ITC_font, Typeface.BOLD);
		gv.retry.setTypeface(ITC_font, Typeface.BOLD);
		gv.menu.setTypeface(ITC_font, Typeface.BOLD);

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.result_retry:
					gv.thread.retry();
					break;
				case R.id.result_submit:
					// Stays disabled until onScoreSubmit re-enables it, which blocks a second
					// submit while one upload is in flight.
					gv.submit.setEnabled(false);
					gv.progress.setVisibility(View.VISIBLE);
					// leaderboard mode depends on game mode and difficulty level
					int score = 0, mode = 0;
					// Combo uses modes 3, 4, 5 for level 2, 1, 3 and time uses 0, 1, 2; for
					// example combo 7 at level 1 submits score 7 to mode 4. A level outside 1 to 3
					// leaves mode 0.
					if (gv.thread.Game_Mode == GameView.GameThread.GAME_MODE_COMBO) {
						// A combo of zero or below is submitted as 0.
						if (gv.thread.combo > 0)
							score = gv.thread.combo;
						if (gv.thread.sp.getInt("level", 2) == 2)
							mode = 3;
						else if (gv.thread.sp.getInt("level", 2) == 1)
							mode = 4;
						else if (gv.thread.sp.getInt("level", 2) == 3)
							mode = 5;
					} else if (gv.thread.Game_Mode == GameView.GameThread.GAME_MODE_TIME) {
						score = gv.thread.score;
						if (gv.thread.sp.getInt("level", 2) == 2)
							mode = 0;
						else if (gv.thread.sp.getInt("level", 2) == 1)
							mode = 1;
						else if (gv.thread.sp.getInt("level", 2) == 3)
							mode = 2;
					}
					ScoreloopManagerSingleton.get().onGamePlayEnded(
							Double.valueOf(score), Integer.valueOf(mode));
					break;
				case R.id.result_return:
					finish();
					break;
				default:
					break;
				}
			}
		};
		gv.submit.setOnClickListener(listener);
		gv.retry.setOnClickListener(listener);
		gv.menu.setOnClickListener(listener);

		mListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				// Tilt is only taken while the game thread is aiming. Readings in any other
				// state are ignored.
				if (gv.getThread().Game_State == GameView.GameThread.GAME_STATE_AIM) {
					// clamp the roll angle to +-13 degrees, folding readings beyond 90 degrees back
					if (Math.abs(event.values[1]) > 13
							&& Math.abs(event.values[1]) < 167) {
						// For example a reading of 20 gives 13 and -40 gives -13.
						if (event.values[1] > 0)
							gv.getThread().anglefromsensor = 13;
						else
							gv.getThread().anglefromsensor = -13;
					} else {
						// Readings of 167 or more in size are mirrored about 180, so 170 gives 10
						// and -175 gives -5, while readings under 13 in size pass through
						// unchanged.
						gv.getThread().anglefromsensor = Math
								.abs(event.values[1]) < 90 ? event.values[1]
								: (event.values[1] > 0 ? 180 - event.values[1]
										: -180 - event.values[1]);
					}
				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Sensors are only listed here; registration waits for onResume so that it pairs with the
		// unregister in onPause.
		sensors = sm.getSensorList(Sensor.TYPE_ORIENTATION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (Sensor sensor : sensors)
			sm.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		if ((gv != null) && (gv.getThread() != null)
				&& (gv.getThread().snd != null)) {
			// The sound is stopped and released before being nulled, so a later pause sees null
			// and skips this block.
			gv.getThread().snd.stop(gv.getThread().backgroundsound_end);
			gv.thread.snd.release();
			gv.thread.snd = null;
		}
		sm.unregisterListener(mListener);
		super.onPause();
		// Finishing on every pause means leaving the screen ends the match instead of suspending
		// it.
		finish();
	}

	@Override
	protected void onDestroy() {
		gv.ad.destroy();
		// Clearing the observer and nulling gv keeps a late upload result from touching this
		// screen, because onScoreSubmit returns early when gv is null.
		ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(null);
		gv = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean didExecute = false;
		// Back during play is consumed only in combo mode, where it switches to the result state
		// and shows the ad; in every other case the default handling runs, which normally closes
		// the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (GameState == GAME_STATE_GAMING)) {
			if ((gv != null) && (gv.getThread() != null)) {
				if (gv.getThread().Game_Mode == GameView.GameThread.GAME_MODE_COMBO) {
					GameState = GAME_STATE_RESULT;
					gv.ad.setVisibility(View.VISIBLE);
					didExecute = true;
				}
			}
		}
		if (!didExecute) {
			didExecute = super.onKeyDown(keyCode, event);
		}
		return didExecute;
	}

	public void onScoreSubmit(int status, Exception error) {
		String text = "Network error!";
		// Only status 1 counts as success, and any other status shows the network message. The
		// button and progress bar are restored either way, unless the screen is already gone.
		if (gv == null)
			return;
		if (status == 1) {
			text = "Upload successful!";
		}
		gv.submit.setEnabled(true);
		gv.progress.setVisibility(View.INVISIBLE);
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
