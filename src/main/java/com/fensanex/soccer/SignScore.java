/*
 * Collects a player name, checks it and uploads it with the best score to a high-score server. The
 * best score and game mode arrive as intent extras, and the last accepted name is prefilled from
 * the shared "settings2" preferences. Pressing OK validates the name, then shows a progress dialog
 * and posts the data on a background thread. That thread sets SignScore_State before dismissing
 * the dialog, and the dialog's onStop reads the state to show the result and save the name.
 */
package com.fensanex.soccer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SignScore extends Activity {

	private EditText Name;
	private TextView NameNotice;
	private Button OK;
	private Button Cancel;
	Resources res;
	private SharedPreferences sp;
	private ProgressDialog myDialog;
	String resultInfo;
	/**
	 * Written by the upload thread and read in the dialog's onStop. It stays 0 until an attempt
	 * ends, which matches neither result code, so no toast appears for that value.
	 */
	private int SignScore_State;
	private static final int SIGNSCORE_FAIL = 2;
	private static final int SIGNSCORE_SUCCESS = 1;
	private static final String PROCESS_PASSWORD = "PROCESS_PASSWORD_PLACEHOLDER";
	/**
	 * Both are taken from intent extras and default to 0 when absent.
	 */
	private int bestscore, Game_Mode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		res = getResources();
		setContentView(R.layout.submit_score);
		Name = (EditText) findViewById(R.id.submit_score_name);
		NameNotice = (TextView) findViewById(R.id.submit_score_notice);
		OK = (Button) findViewById(R.id.signscore_ok);
		Cancel = (Button) findViewById(R.id.signscore_cancel);
		setTitle(res.getString(R.string.submit_title));
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
		
		sp = SignScore.this.getSharedPreferences("settings2", MODE_PRIVATE);
		
		bestscore = getIntent().getIntExtra("bestscore", 0);
		Game_Mode = getIntent().getIntExtra("Game_Mode", 0);
		
		Name.setText(sp.getString("name", ""));

		Name.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Selects the whole name so that typing replaces it.
				Name.selectAll();
			}
		});

		Name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves the keyboard action to the default handling.
				return false;
			}
		});

		OK.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				// Checks run in order: empty, longer than 20 characters, illegal character, then a
				// non-positive score. The first that fails sets the notice, and only the name
				// checks shake the field.
				if (SignScore.this.Name.getText().toString().trim().length() == 0) {
					Animation shake = AnimationUtils.loadAnimation(SignScore.this, R.anim.shake);
					SignScore.this.Name.startAnimation(shake);
					SignScore.this.NameNotice.setText(SignScore.this.res.getString(R.string.submit_notice_noname));
				} else if (SignScore.this.Name.getText().toString().trim().length() > 20) {
					Animation shake = AnimationUtils.loadAnimation(SignScore.this, R.anim.shake);
					SignScore.this.Name.startAnimation(shake);
					SignScore.this.NameNotice.setText(SignScore.this.res.getString(R.string.submit_notice_nametoolong));
				} else if (!checkName(SignScore.this.Name.getText().toString().trim())) {
					Animation shake = AnimationUtils.loadAnimation(SignScore.this, R.anim.shake);
					SignScore.this.Name.startAnimation(shake);
					SignScore.this.NameNotice.setText(SignScore.this.res.getString(R.string.submit_notice_nameillegal));
				} else if (bestscore <= 0) {
					SignScore.this.NameNotice.setText(SignScore.this.res.getString(R.string.submit_notice_score0));
				} else {
					SignScore.this.NameNotice.setText("");
					// Overrides onStop, which runs when the dialog is dismissed, so the result is
					// reported once the upload thread has finished.
					myDialog = new ProgressDialog(SignScore.this) {
						@Override
						protected void onStop() {
							if (SignScore.this.SignScore_State == SignScore.SIGNSCORE_SUCCESS) {
								Toast.makeText(SignScore.this, res.getString(R.string.submit_toast_success), Toast.LENGTH_LONG).show();
								SharedPreferences.Editor editor = sp.edit();
								// Remembers the name only after a successful upload, for the next
								// prefill.
								editor.putString("name", Name.getText().toString().trim());
								editor.commit();
							} else if (SignScore.this.SignScore_State == SignScore.SIGNSCORE_FAIL) {
								Toast.makeText(SignScore.this, res.getString(R.string.submit_toast_fail), Toast.LENGTH_LONG).show();
							}
							super.onStop();
						}
					};
					myDialog.setMessage("Please wait while uploading...");
					// Not cancelable, so the user cannot back out while the request runs.
					myDialog.setCancelable(false);
					myDialog.show();

					new Thread() {
						public void run() {
							HttpURLConnection conn = null;
							try {
								TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
								String IMEI = telephonyManager.getDeviceId();
								// Falls back to the Android ID when the telephony service returns
								// no device ID.
								if (IMEI == null) IMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
								String country = telephonyManager.getNetworkCountryIso();
								URL url = new URL("http://highscores.example/SignScore");
								conn = (HttpURLConnection) url.openConnection();
								conn.setDoOutput(true);
								conn.setRequestMethod("POST");
								
								// Sends eight strings with writeUTF, each prefixed by its 2-byte
								// length. The server must read them in this order: key, device id,
								// name, score, model, game mode, level, country.
								DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
								dos.writeUTF(PROCESS_PASSWORD);
								dos.writeUTF(IMEI);
								dos.writeUTF(Name.getText().toString().trim());
								dos.writeUTF(bestscore+"");
								dos.writeUTF(Build.MODEL);
								dos.writeUTF(Game_Mode+"");
								// The level defaults to 2, the normal level code used in Setting.
								dos.writeUTF(sp.getInt("level", 2)+"");
								dos.writeUTF(country);
								dos.flush();
								dos.close();
								
								// Opening the response makes the request complete, and the body is
								// never read. An error status or any I/O error throws and lands in
								// the catch, which marks failure.
								DataInputStream dis = new DataInputStream(conn.getInputStream());
								dis.close();
								SignScore_State = SIGNSCORE_SUCCESS;
							} catch (Exception e) {
								SignScore_State = SIGNSCORE_FAIL;
							} finally {
								if (conn != null) {
									conn.disconnect();
								}
								// Dismissing in finally runs the dialog's onStop after the state
								// is set, on success and on failure alike.
								myDialog.dismiss();
							}
							// Closes the screen after every attempt, whatever the result.
							finish();
						}
					}.start();
				}
			}
		});

		Cancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				SignScore.this.finish();
			}
		});
	}

	/**
	 * Allows only space, the digits 0-9, the letters A-Z and a-z, and '_'. For example, "Ann_2"
	 * passes and "Ann-2" fails at '-'. An empty string returns true, but OK rejects empty names
	 * before calling this.
	 */
	private boolean checkName(String name) {
		boolean flag = true;
		char[] c = name.toCharArray();
		for (char x : c) {
			if (x>'z' || x<' ' || (x>' ' && x<'0') || (x>'9' && x<'A') || (x>'Z' && x<'_') || x=='`') {
				flag = false;
				break;
			}
		}
		return flag;
	}
}
