/*
 * Sets up the Scoreloop manager singleton when the application starts, and destroys it on
 * termination, for the activities' leaderboard calls.
 */
package com.fensanex.soccer;

import android.app.Application;

import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

public class MyApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		ScoreloopManagerSingleton.init(this,
				"YOUR_SCORELOOP_GAME_SECRET");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		ScoreloopManagerSingleton.destroy();
	}
}
