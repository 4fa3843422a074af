// Stand-in for the leaderboard service's client: keeps submitted scores in memory under their mode
// and reports each submission back to the observer on the main thread.
package com.scoreloop.client.android.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ScoreloopManager {

	static final int STATUS_SUCCESS = 1;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<Integer, List<Double>> scores = new TreeMap<Integer, List<Double>>();
	private OnScoreSubmitObserver observer;

	public void setOnScoreSubmitObserver(OnScoreSubmitObserver observer) {
		this.observer = observer;
	}

	public void onGamePlayEnded(Double score, Integer mode) {
		synchronized (scores) {
			List<Double> list = scores.computeIfAbsent(mode, m -> new ArrayList<Double>());
			list.add(score);
			Collections.sort(list, Collections.reverseOrder());
		}
		final OnScoreSubmitObserver target = observer;
		handler.post(new Runnable() {
			public void run() {
				if (target != null) {
					target.onScoreSubmit(STATUS_SUCCESS, null);
				}
			}
		});
	}

	/** One line per score, by mode, best first. */
	List<String> listScores() {
		List<String> lines = new ArrayList<String>();
		synchronized (scores) {
			for (Map.Entry<Integer, List<Double>> entry : scores.entrySet()) {
				for (Double score : entry.getValue()) {
					lines.add("mode " + entry.getKey() + ": " + score.intValue());
				}
			}
		}
		return lines;
	}
}
