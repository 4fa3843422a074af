/*
 * Shows the outcome of a finished game. It reads Game_Mode (1 for combo, 2 for score) and the
 * combo or score from the starting intent. It raises the stored local record for the current level
 * in the "settings2" preferences if this result beats it, and shows the level, the record and this
 * result. The buttons replay the same mode, submit the result to Scoreloop with a mode number, or
 * close the screen, and onScoreSubmit reports the upload outcome.
 */
package com.fensanex.soccer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;
import com.scoreloop.client.android.ui.OnScoreSubmitObserver;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

public class Result extends Activity implements OnScoreSubmitObserver {

	int Game_Mode;
	TextView result_text,retry,submit,returntomenu;
	LinearLayout layout_result;
	Resources res;
	AdView ad;
	
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		// The no-title and fullscreen settings are applied before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/ITCKRIST.TTF");
		
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		sp = getSharedPreferences("settings2", MODE_PRIVATE);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		res = getResources();
		setContentView(R.layout.result);
		
		ad = (AdView) findViewById(R.id.adView_result);	
		
		ScoreloopManagerSingleton.get().setOnScoreSubmitObserver(this);
		
		layout_result = (LinearLayout) findViewById(R.id.layout_result);
		// A background is chosen only for the exact listed resolutions; any other screen keeps the
		// layout's own background.
		if(width==480&&height==320) layout_result.setBackgroundResource(R.drawable.main_background);
		else
			if(width==800&&height==480) layout_result.setBackgroundResource(R.drawable.main_background480_800);
			else
				if(width==854&&height==480) layout_result.setBackgroundResource(R.drawable.main_background480_854);
				else
					if(width==400&&height==240) layout_result.setBackgroundResource(R.drawable.main_background240_400);
					else
						if(width==432&&height==240) layout_result.setBackgroundResource(R.drawable.main_background240_432);
						else
							if(width==1024&&height==600) layout_result.setBackgroundResource(R.drawable.main_background600_1024);
							else
								if(width==1280&&height==800) layout_result.setBackgroundResource(R.drawable.main_background800_1280);
								else
									if(width==960&&height==640) layout_result.setBackgroundResource(R.drawable.main_background640_960);
									else
										if(width==960&&height==540) layout_result.setBackgroundResource(R.drawable.main_background540_960);
		
		result_text = (TextView) findViewById(R.id.result_text);
		result_text.setTypeface(tf, Typeface.BOLD);
		retry = (TextView)findViewById(R.id.result_retry);
		retry.setTypeface(tf, Typeface.BOLD);
		    
		submit = (TextView)findViewById(R.id.result_submit);
		submit.setTypeface(tf, Typeface.BOLD);
	    
		returntomenu = (TextView)findViewById(R.id.result_return);
		returntomenu.setTypeface(tf, Typeface.BOLD);
		
		Intent intent = getIntent();
		Game_Mode = intent.getIntExtra("Game_Mode", 0);
		
		int local_record = 0;
		String leveltext = "";
		
		// The level defaults to 2 (normal), with 1 as easy and 3 as hard; any other value leaves
		// leveltext empty and local_record at 0.
		if(sp.getInt("level", 2) == 1){
			leveltext = res.getString(R.string.settings_level_easy);
			if(Game_Mode == 1){
				
				// A negative combo is clamped to 0, so -3 is treated as 0.
				int newscore = intent.getIntExtra("combo", 0)>0?intent.getIntExtra("combo", 0):0;
				// The record is written only when the new result is strictly greater, so reading
				// it back gives the larger of the old and new values.
				if(newscore>sp.getInt("local_record_combo_easy", 0)){  
				  	   SharedPreferences.Editor editor = sp.edit();
				       editor.putInt("local_record_combo_easy", intent.getIntExtra("combo", 0)>0?intent.getIntExtra("combo", 0):0);
				       editor.commit();

					}
				local_record = sp.getInt("local_record_combo_easy", 0);
			}
			else
				if(Game_Mode == 2){
					// The score is not clamped, unlike the combo.
					int newscore = intent.getIntExtra("score", 0);
					if(newscore>sp.getInt("local_record_time_easy", 0)){  
					  	   SharedPreferences.Editor editor = sp.edit();
					       editor.putInt("local_record_time_easy", intent.getIntExtra("score", 0));
					       editor.commit();
					}
					local_record = sp.getInt("local_record_time_easy", 0);
				}
		}
		else
			if(sp.getInt("level", 2) == 2){
				leveltext = res.getString(R.string.settings_level_normal);
				if(Game_Mode == 1){
					 int newscore = intent.getIntExtra("combo", 0)>0?intent.getIntExtra("combo", 0):0;
					 if(newscore>sp.getInt("local_record_combo_normal", 0)){  
					  	   SharedPreferences.Editor editor = sp.edit();
					       editor.putInt("local_record_combo_normal", intent.getIntExtra("combo", 0)>0?intent.getIntExtra("combo", 0):0);
					       editor.commit();
	
					 }
					 local_record = sp.getInt("local_record_combo_normal", 0);
				}
				else
					if(Game_Mode == 2){
						 if(intent.getIntExtra("score", 0)>sp.getInt("local_record_time_normal", 0)){  
						  	   SharedPreferences.Editor editor = sp.edit();
						       editor.putInt("local_record_time_normal", intent.getIntExtra("score", 0));
						       editor.commit();
		
						 }
						 local_record = sp.getInt("local_record_time_normal", 0);
					}
			}
			else
				if(sp.getInt("level", 2) == 3){
					leveltext = res.getString(R.string.settings_level_hard);
					if(Game_Mode == 1){
						
						int newscore = intent.getIntExtra("combo", 0)>0?intent.getIntExtra("combo", 0):0;
						if(newscore>sp.getInt("local_record_combo_hard", 0)){  
						  	   SharedPreferences.Editor editor = sp.edit();
						       editor.putInt("local_record_combo_hard", intent.getIntExtra("combo", 0)>0?intent.getIntExtra("combo", 0):0);
						       editor.commit();

							}
						local_record = sp.getInt("local_record_combo_hard", 0);
					}
					else
						if(Game_Mode == 2){
							int newscore = intent.getIntExtra("score", 0);
							if(newscore>sp.getInt("local_record_time_hard", 0)){  
							  	   SharedPreferences.Editor editor = sp.edit();
							       editor.putInt("local_record_time_hard", intent.getIntExtra("score", 0));
							       editor.commit();
							}
							local_record = sp.getInt("local_record_time_hard", 0);
						}
				}
		

		if(Game_Mode == 1){
			// Shows the level, the stored record and this game's result, using the same clamped
			// combo.
			result_text.setText(res.getString(R.string.settings_level)+leveltext+"   "+res.getString(R.string.result_record)+":"+local_record+"   "+res.getString(R.string.result_combo)+":"	+ (intent.getIntExtra("combo", 0)>0?intent.getIntExtra("combo", 0):0));
		}
	    else
		if(Game_Mode == 2){
			result_text.setText(res.getString(R.string.settings_level)+leveltext+"   "+res.getString(R.string.result_record)+":"+local_record+"   "+res.getString(R.string.result_score)+":"+intent.getIntExtra("score", 0));
		}
		
	    
	    
		retry.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Restarts the game in the same mode; finish() is called first, so this result
				// screen does not stay in the back stack.
				Intent i = new Intent(Result.this,GameActivity.class);
				if(Game_Mode == 1){
					i.putExtra("Game_Mode", 1);
				}
				else
				if(Game_Mode == 2){
					i.putExtra("Game_Mode", 2);
				}
				
				finish();
				startActivity(i);
			}
		});
		
		    
		submit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Mode numbers sent to Scoreloop: combo is 3 for normal, 4 for easy and 5 for
				// hard, and score is 0 for normal, 1 for easy and 2 for hard. An unknown level
				// leaves mode at 0.
				int score = 0;
				int mode = 0;
				if(Game_Mode == 1){
					score = getIntent().getIntExtra("combo", 0)>0?getIntent().getIntExtra("combo", 0):0;
					if(sp.getInt("level", 2) == 2)mode = 3;
					else
						if(sp.getInt("level", 2) == 1)mode = 4;
						else
							if(sp.getInt("level", 2) == 3) mode = 5;
				}
				else
					if(Game_Mode == 2){
						score = getIntent().getIntExtra("score", 0);
						if(sp.getInt("level", 2) == 2)mode = 0;
						else
							if(sp.getInt("level", 2) == 1) mode = 1;
							else
								if(sp.getInt("level", 2) == 3) mode = 2;
					}
				// The outcome comes back through onScoreSubmit, registered as the observer in
				// onCreate.
				ScoreloopManagerSingleton.get().onGamePlayEnded(Double.valueOf(score), Integer.valueOf(mode));
			}
		});
		
		    
		returntomenu.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	//end on Create
	
	@Override 
    public void onScoreSubmit(final int status, final Exception error){
        // scoreloop finished processing this score
        String text = "Upload successful!";
        // Only status 1 counts as success; any other value shows the network error text.
        if(status != 1)
        text = "Network error!";
        
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		// Releases the ad view before the activity is torn down.
		ad.destroy();
		super.onDestroy();
	}
	
	
	
}
