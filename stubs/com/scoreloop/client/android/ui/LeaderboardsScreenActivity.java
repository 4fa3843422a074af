// Stand-in for the leaderboard service's screen: lists the scores submitted so far, by mode.
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class LeaderboardsScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				ScoreloopManagerSingleton.get().listScores()));
		setContentView(list);
	}
}
