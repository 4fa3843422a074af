/*
 * Shows the game's settings screen and writes each change straight to the private "settings2"
 * preferences, which SignScore also reads for the level. onCreate loads the layout and restores
 * every control from the stored values. Only then does it attach the listeners, so restoring the
 * controls neither writes back nor raises toasts. Each listener commits its own key at once, so
 * the OK button only has to close the screen.
 */
package com.fensanex.soccer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.AdView;

public class Setting extends Activity {
	
	private SharedPreferences sp;
	SeekBar power_sensitivity;
	Button ok;
	RadioGroup aim_mode, level;
	RadioButton aim_mode_1, aim_mode_2, level_easy, level_normal, level_hard;
	ToggleButton soundcontrol, aimcontrol;
	/**
	 * Integer codes stored under "level". SignScore uploads the stored value with 2 as its
	 * default, which matches LEVEL_NORMAL.
	 */
	static final int LEVEL_EASY = 1, LEVEL_NORMAL = 2, LEVEL_HARD = 3;
	/**
	 * Codes stored under "aim_mode"; AIM_MODE_2 is used when the key is missing.
	 */
	static final int AIM_MODE_1 = 1, AIM_MODE_2 = 2;
	AdView ad;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		
		ad = (AdView) findViewById(R.id.adView_setting);
		
		sp = getSharedPreferences("settings2", MODE_PRIVATE);
		
		
		power_sensitivity = (SeekBar) findViewById(R.id.power_sensitivity);
		ok = (Button) findViewById(R.id.setting_ok);
		aim_mode = (RadioGroup) findViewById(R.id.aim_mode);
		aim_mode_1 = (RadioButton) findViewById(R.id.aim_mode_1);
		aim_mode_2 = (RadioButton) findViewById(R.id.aim_mode_2);
		level = (RadioGroup) findViewById(R.id.level);
		level_easy = (RadioButton) findViewById(R.id.level_easy);
		level_normal = (RadioButton) findViewById(R.id.level_normal);
		level_hard = (RadioButton) findViewById(R.id.level_hard);
		soundcontrol = (ToggleButton) findViewById(R.id.soundcontrol);
		soundcontrol.setChecked(sp.getBoolean("soundactive", true));
		aimcontrol = (ToggleButton) findViewById(R.id.aim_assistant_control);
		aimcontrol.setChecked(sp.getBoolean("aim_assistant", true));
		
		// Inverts the mapping used when the bar moves, progress = (sensitivity - 0.33) / 0.0034.
		// The default 0.5 gives about 50, and the int cast drops any fraction.
		power_sensitivity.setProgress((int)((sp.getFloat("power_sensitivity", 0.5f)-0.33)/0.0034));
		
		// A stored value other than 1 or 2 leaves neither aim button checked.
		if (sp.getInt("aim_mode", AIM_MODE_2) == AIM_MODE_1) {
			aim_mode_1.setChecked(true);
		} else if (sp.getInt("aim_mode", AIM_MODE_2) == AIM_MODE_2) {
			aim_mode_2.setChecked(true);
		}
		
		// A stored value outside 1 to 3 leaves no level button checked.
		if (sp.getInt("level", LEVEL_NORMAL) == LEVEL_EASY) {
			level_easy.setChecked(true);
		} else if (sp.getInt("level", LEVEL_NORMAL) == LEVEL_NORMAL) {
			level_normal.setChecked(true);
		} else if (sp.getInt("level", LEVEL_NORMAL) == LEVEL_HARD) {
			level_hard.setChecked(true);
		}
				
		aim_mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				SharedPreferences.Editor editor = sp.edit();
				// The choice is committed before the toast appears; an id that matches neither
				// button commits no new value.
				if (checkedId == R.id.aim_mode_1) {
					editor.putInt("aim_mode", AIM_MODE_1);
				} else if (checkedId == R.id.aim_mode_2) {
					editor.putInt("aim_mode", AIM_MODE_2);
				}
				editor.commit();
				if (checkedId == R.id.aim_mode_1) {
					Toast.makeText(Setting.this,  "Simple touch to aim.", Toast.LENGTH_SHORT).show();
				} else if (checkedId == R.id.aim_mode_2) {
					Toast.makeText(Setting.this,  "Touch and move to aim.", Toast.LENGTH_SHORT).show();
				}
			}
	    });
		
		level.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Falls back to the normal level if the checked id is none of the three buttons.
				int level_temp = LEVEL_NORMAL;
				if (checkedId == R.id.level_easy) {
					level_temp = LEVEL_EASY;
				} else if (checkedId == R.id.level_normal) {
					level_temp = LEVEL_NORMAL;
				} else if (checkedId == R.id.level_hard) {
					level_temp = LEVEL_HARD;
				}
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("level", level_temp);
				editor.commit();
			}
	    });
		
		soundcontrol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("soundactive", isChecked);
				editor.commit();
			}
		});
		
		aimcontrol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("aim_assistant", isChecked);
				editor.commit();
			}
		});
		
		
		power_sensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				SharedPreferences.Editor editor = sp.edit();
				// Called on every change, so each drag step commits. Each step of progress adds
				// 0.0034 to a base of 0.33, so 0 gives 0.33 and 50 gives 0.5.
				editor.putFloat("power_sensitivity", progress*0.0034f+0.33f);
				editor.commit();
			}
		});
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is saved here because every control has already committed its own value.
				Setting.this.finish();
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		// Releases the ad view before the activity is torn down.
		ad.destroy();
		super.onDestroy();
	}
}
