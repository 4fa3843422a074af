/*
 * Shows the start screen: it accepts only nine exact display sizes, picks a matching background
 * image, styles the buttons with a font from the assets folder and starts the other screens. The
 * combo and time buttons both open the game screen and differ only in the Game_Mode extra, 1 or 2.
 * The rank button opens the Scoreloop leaderboards, and two buttons lead to the same list screen.
 * The ad view is kept in a field so that onDestroy can destroy it.
 */
package com.fensanex.soccer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;

public class MainMenu extends Activity {

	RelativeLayout layout_main;
	TextView combo_go;
	TextView time_go;
	TextView show_rank;
	TextView setting;
	TextView more_btn;
	TextView new_btn;
	Resources res;
	/**
	 * Static and set from the display metrics in each onCreate, so it holds the value from the
	 * most recent instance.
	 */
	static float density;
	AdView ad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Typeface ITC_font = Typeface.createFromAsset(getAssets(),
				"fonts/ITCKRIST.TTF");
		res = getResources();

		// only a fixed set of screen resolutions is supported
		DisplayMetrics dm = new DisplayMetrics();
		// Sizes come in pixels for the current orientation, and every accepted pair below has
		// width larger than height, as in 800 by 480.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int display_width = dm.widthPixels;
		int display_height = dm.heightPixels;
		density = dm.density;
		// Only an exact match passes: 800 by 480 is accepted, but 800 by 600 or a portrait 480 by
		// 800 reading shows a dialog that cannot be cancelled and whose only button finishes the
		// activity.
		if (!(((display_width == 480) && (display_height == 320))
				|| ((display_width == 800) && (display_height == 480))
				|| ((display_width == 854) && (display_height == 480))
				|| ((display_width == 400) && (display_height == 240))
				|| ((display_width == 432) && (display_height == 240))
				|| ((display_width == 1024) && (display_height == 600))
				|| ((display_width == 1280) && (display_height == 800))
				|| ((display_width == 960) && (display_height == 640)) || ((display_width == 960) && (display_height == 540)))) {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("Sorry!")
					.setMessage(
							res.getString(R.string.resolution_notice))
					.setPositiveButton("Exit",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).setCancelable(false).show();
		}

		// The layout is still set when the dialog is shown, so the menu is built behind it until
		// Exit is pressed; an unsupported size gets no background from the chain below.
		setContentView(R.layout.main);
		layout_main = (RelativeLayout) findViewById(R.id.layout_main);
		// Each supported size has its own background drawable, and the pairs match the accepted
		// list above one to one.
		if ((display_width == 480) && (display_height == 320)) {
			layout_main.setBackgroundResource(R.drawable.main_background);
		} else if ((display_width == 800) && (display_height == 480)) {
			layout_main.setBackgroundResource(R.drawable.main_background480_800);
		} else if ((display_width == 854) && (display_height == 480)) {
			layout_main.setBackgroundResource(R.drawable.main_background480_854);
		} else if ((display_width == 400) && (display_height == 240)) {
			layout_main.setBackgroundResource(R.drawable.main_background240_400);
		} else if ((display_width == 432) && (display_height == 240)) {
			layout_main.setBackgroundResource(R.drawable.main_background240_432);
		} else if ((display_width == 1024) && (display_height == 600)) {
			layout_main.setBackgroundResource(R.drawable.main_background600_1024);
		} else if ((display_width == 1280) && (display_height == 800)) {
			layout_main.setBackgroundResource(R.drawable.main_background800_1280);
		} else if ((display_width == 960) && (display_height == 640)) {
			layout_main.setBackgroundResource(R.drawable.main_background640_960);
		} else if ((display_width == 960) && (display_height == 540)) {
			layout_main.setBackgroundResource(R.drawable.main_background540_960);
		}

		combo_go = (TextView) findViewById(R.id.go);
		time_go = (TextView) findViewById(R.id.time_go);
		combo_go.setTypeface(ITC_font, Typeface.BOLD);
		time_go.setTypeface(ITC_font, Typeface.BOLD);
		show_rank = (TextView) findViewById(R.id.show_rank);
		show_rank.setTypeface(ITC_font, Typeface.BOLD);
		setting = (TextView) findViewById(R.id.setting_button);
		setting.setTypeface(ITC_font, Typeface.BOLD);
		more_btn = (TextView) findViewById(R.id.more_btn);
		more_btn.setTypeface(ITC_font, Typeface.BOLD);
		new_btn = (TextView) findViewById(R.id.new_btn);
		new_btn.setTypeface(ITC_font, Typeface.BOLD);
		ad = (AdView) findViewById(R.id.adView_main);

		combo_go.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenu.this, GameActivity.class);
				// The value 1 here and 2 in the time button are the only difference between the
				// two game launches.
				intent.putExtra("Game_Mode", 1);
				startActivity(intent);
			}
		});

		time_go.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenu.this, GameActivity.class);
				intent.putExtra("Game_Mode", 2);
				startActivity(intent);
			}
		});

		show_rank.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainMenu.this,
						LeaderboardsScreenActivity.class));
			}
		});

		setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenu.this, Setting.class);
				startActivity(intent);
			}
		});

		more_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenu.this, MoreActivity.class);
				startActivity(intent);
			}
		});

		// Opens the same list screen as the more button.
		new_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainMenu.this, MoreActivity.class);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Destroys the ad view found in onCreate before the activity goes away.
		ad.destroy();
		super.onDestroy();
	}

}
