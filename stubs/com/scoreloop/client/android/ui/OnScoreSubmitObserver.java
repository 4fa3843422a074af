// Stand-in for the leaderboard service's callback: told once a submitted score is processed.
package com.scoreloop.client.android.ui;

public interface OnScoreSubmitObserver {

	/** status 1 is success; error is null then. */
	void onScoreSubmit(int status, Exception error);
}
