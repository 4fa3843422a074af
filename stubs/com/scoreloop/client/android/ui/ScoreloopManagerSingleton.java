// Stand-in for the leaderboard service's entry point: holds the one in-memory ScoreloopManager.
package com.scoreloop.client.android.ui;

import android.content.Context;

public final class ScoreloopManagerSingleton {

	private static ScoreloopManager manager;

	private ScoreloopManagerSingleton() {
	}

	/** Starts a new, empty service; the game secret is not checked by this stand-in. */
	public static void init(Context context, String gameSecret) {
		manager = new ScoreloopManager();
	}

	public static void destroy() {
		manager = null;
	}

	public static ScoreloopManager get() {
		return manager;
	}
}
