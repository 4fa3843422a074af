/*
 * Shows a server-side leaderboard in pages of STEP rows, with a separate page and a separate
 * own-rank for each of the six categories chosen in the spinner. Every fetch runs on a new
 * background thread while a non-cancelable ProgressDialog from showDialog is on screen. The worker
 * fills results and the state fields, then dismisses the dialog, and the dialog's onStop rebuilds
 * the list and the button states. Requests are POSTs of writeUTF strings, and replies are read
 * back with readUTF. Show_me first asks the ShowMe endpoint for this device's rank when none is
 * stored, then jumps to the page that holds it.
 */
package com.fensanex.soccer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class Rank extends Activity{	
	
	/**
	 * Base address; the endpoint names ShowRank and ShowMe are appended to it.
	 */
	static final String APP_SERVER_URL = "http://ranking-server.example/";
	
	ListView RankInfo;
	/**
	 * Device identifier sent to ShowMe and compared with each row's id to mark this device's own
	 * row.
	 */
	private String IMEI;
	private Spinner Sensitivity;
	private Button Previous,Show_me,Next;
	private ProgressDialog myDialog;
	
	
	/**
	 * Rows per page: page p covers displayed ranks p*25+1 to p*25+25, so page 2 shows ranks 51 to
	 * 75.
	 */
	static final int STEP = 25;
	
	/**
	 * Written by the worker threads and read by the dialog's onStop; 0 means no outcome was
	 * recorded.
	 */
	private int ShowRank_State;
	private int FindMe_State;
	private static final int SHOWRANK_SUCCESS = 1;
	private static final int SHOWRANK_FAIL = 2;
	/**
	 * Sentinel replies from ShowMe, stored as the own rank and copied into FindMe_State.
	 */
	private static final int OUT_OF_1000 = -2;
	private static final int NOT_HAS_ME = -1;
	
	/**
	 * One page index per spinner position, reached only through getCurPage and setCurPage.
	 */
	private int cur_page_time_mode = 0;
	private int cur_page_combo_mode = 0;
	private int cur_page_time_mode_easy = 0;
	private int cur_page_combo_mode_easy = 0;
	private int cur_page_time_mode_hard = 0;
	private int cur_page_combo_mode_hard = 0;
	/**
	 * -3 marks a rank not yet asked for; getMyRank() >= 0 is the test for a known rank.
	 */
	private int myRank_time_mode = -3;
	private int myRank_combo_mode = -3;
	private int myRank_time_mode_easy = -3;
	private int myRank_combo_mode_easy = -3;
	private int myRank_time_mode_hard = -3;
	private int myRank_combo_mode_hard = -3;
	
	Resources res;
	private SharedPreferences sp;
	
	AdView ad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		setContentView(R.layout.rank);
		ad = (AdView) findViewById(R.id.adView_rank);
    	RankInfo = (ListView) findViewById(R.id.RankInfo);
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	IMEI = tm.getDeviceId();
    	// Falls back to ANDROID_ID when the telephony service gives no device id.
    	if (IMEI == null) IMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    	Previous = (Button) findViewById(R.id.previous);
    	Show_me = (Button) findViewById(R.id.show_me);
    	Next = (Button) findViewById(R.id.next);
        

        Sensitivity = (Spinner) findViewById(R.id.rank_sensitivity);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.sensitivity,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Sensitivity.setAdapter(adapter);
		Sensitivity.setSelection(0);
		// Android also reports the initial selection, so this also loads page 0 of the first
		// category when the screen opens.
		Sensitivity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The dialog must exist before the thread starts, because the worker dismisses it
				// in its finally block.
				showDialog();
				new Thread() {
					public void run() {
						getRankingInfo();
					}
				}.start();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		Previous.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Decrements the page of the current category; onStop disables Previous at page 0,
				// so the page cannot go below 0 through this button.
				setCurPage(getCurPage() - 1);
				showDialog();
				new Thread() {
					public void run() {
						getRankingInfo();
					}
				}.start();
			}
			
		});
		
		Show_me.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showDialog();
				// With a known rank the page is rank / STEP, so a stored rank of 57 requests page
				// 2.
				if(getMyRank() >= 0){
					new Thread() {
						public void run() {
							setCurPage(getMyRank() / STEP);
							getRankingInfo();
						}
					}.start();
				}
				else{
					// Own rank not known yet: ask the server for it first
					new Thread() {
						public void run() {
							HttpURLConnection connection = null;
							try {
								// ShowMe body: the device id, then the category number (spinner
								// position + 1, 1 to 6).
								URL url = new URL(APP_SERVER_URL + "ShowMe");
								connection = (HttpURLConnection) url.openConnection();
								connection.setDoOutput(true);
								connection.setRequestMethod("POST");
								DataOutputStream out = new DataOutputStream(connection.getOutputStream());
								out.writeUTF(IMEI);
								out.writeUTF("" + (Sensitivity.getSelectedItemPosition() + 1));
								out.flush();
								out.close();
								DataInputStream in = new DataInputStream(connection.getInputStream());
								// The single UTF reply is parsed as an int and stored in the slot
								// of the currently selected category.
								setMyRank(Integer.valueOf(in.readUTF()));
								in.close();

								// On success the page is fetched in this same thread, so the
								// dialog stays up until getRankingInfo dismisses it; the isShowing
								// check below then skips a second dismiss.
								if(getMyRank() >= 0){
									ShowRank_State = SHOWRANK_SUCCESS;
									setCurPage(getMyRank() / STEP);
									getRankingInfo();
								}
								else if(getMyRank() == NOT_HAS_ME){
									// A negative reply stays stored as the own rank, so the next
									// Show_me click asks the server again.
									FindMe_State = NOT_HAS_ME;
								}
								else if(getMyRank() == OUT_OF_1000){
									FindMe_State = OUT_OF_1000;
								}
							}
							catch(EOFException e){
							}
							catch(IOException e){
								ShowRank_State = SHOWRANK_FAIL;
							}
							
							finally{
								if(connection != null)connection.disconnect();
								// Dismissing runs the dialog's onStop, which redraws the list from
								// results.
								if (myDialog.isShowing()) {
						    		myDialog.dismiss();
						    	}
							}
						}
					}.start();
				}
			}
			
		});
		
		Next.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setCurPage(getCurPage() + 1);
				showDialog();
				new Thread() {
					public void run() {
						getRankingInfo();
					}
				}.start();
			}
			
		});
		
	}
	
	 /**
	  * POSTs the page index and category number to ShowRank, then reads up to STEP triples of id,
	  * name and score into a new results list. Each row's rank comes from its position, so on page
	  * 2 the fifth row (i = 4) gets 2*25+4+1 = 55. If the stream ends early, EOFException leaves
	  * the rows read so far in results and ShowRank_State at 0.
	  */
	 private void getRankingInfo() {
		 HttpURLConnection connection = null;
	    	try {
				// States are cleared first so an earlier failure or ShowMe outcome does not carry
				// over to this page.
				FindMe_State = 0;
				ShowRank_State = 0;
				URL url = new URL(APP_SERVER_URL + "ShowRank");
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				out.writeUTF("" + getCurPage());
				out.writeUTF("" + (Sensitivity.getSelectedItemPosition() + 1));
				out.flush();
				out.close();
				DataInputStream in = new DataInputStream(connection.getInputStream());
				
				results = new ArrayList<HashMap<String, Object>>();
				for(int i = 0 ; i < STEP ; i++){
					String IMEIS = in.readUTF();
				    String name = in.readUTF();
				    String score = in.readUTF();

				 // A triple with any field equal to "ERROR" is skipped, so results can hold fewer
				 // than STEP rows, which disables Next.
				 if(name != null && !"ERROR".equals(name) && score != null && !"ERROR".equals(score) && IMEIS != null  && !"ERROR".equals(IMEIS)){
					 HashMap<String, Object> map = new HashMap<String, Object>();	
					 // The "isme" key is what RankAdapter looks for to highlight this device's
					 // row.
					 if(IMEIS.equals(IMEI))map.put("isme", true);
					 map.put("rank",  getCurPage() * STEP + i + 1);
					 map.put("name", name);
					 map.put("score", score);
					 results.add(map);
				    }
				}
				in.close();
				
				ShowRank_State = SHOWRANK_SUCCESS;
			}
			 catch(EOFException e){
			}
			catch(IOException e){
				ShowRank_State = SHOWRANK_FAIL;
			}
			finally {
				if(connection != null)connection.disconnect();
				if (myDialog.isShowing()) {
		    		myDialog.dismiss();
		    	}
			}
	}
	    
	
	SimpleAdapter adapter;
	ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
	 
	
	
	/**
	 * Builds a fresh dialog on each call, and the worker dismisses whichever dialog is in
	 * myDialog. Its onStop runs when that dialog is dismissed and applies results and the state
	 * fields to the list and buttons.
	 */
	private void showDialog(){
		myDialog = new ProgressDialog(Rank.this){
			// Refresh the list and buttons once loading has finished
			protected void onStop(){
				adapter = new RankAdapter(
                		Rank.this,
						results,
						R.layout.listview_items,
						new String[] { "rank", "name", "score" }, new int[] {
								R.id.showrank_rank, R.id.showrank_name,
								R.id.showrank_score });
				RankInfo.setAdapter(adapter);
				// Previous is enabled only above page 0.
				if(getCurPage() > 0){
    				Previous.setEnabled(true);
    		    }
    	    	else
    	    		if(getCurPage() == 0)Previous.setEnabled(false);
				// A short page means no further rows, so Next is disabled.
				if(results.size() < STEP)Next.setEnabled(false);
				else
				if(results.size() == STEP)Next.setEnabled(true);
				// 1000 / 25 - 1 = 39 is the last page index, covering ranks 976 to 1000.
				if(getCurPage() >= 1000 / STEP - 1)Next.setEnabled(false);
    	    	Show_me.setEnabled(true);
    	    	
    	    	// A failed request disables Show_me and shows the failure toast; otherwise a
    	    	// ShowMe sentinel picks the message.
    	    	if(ShowRank_State == SHOWRANK_FAIL){
    	    		Show_me.setEnabled(false);
    	    		Toast.makeText(Rank.this,res.getString(R.string.submit_toast_fail), Toast.LENGTH_LONG).show();
    	    	}
    	    	else
    	    		if(FindMe_State == NOT_HAS_ME){
    	    			Toast.makeText(Rank.this,res.getString(R.string.rank_nothasme), Toast.LENGTH_LONG).show();
    	    		}
    	    		else
    	    			if(FindMe_State == OUT_OF_1000){
    	    				Toast.makeText(Rank.this,res.getString(R.string.rank_outof1000), Toast.LENGTH_LONG).show();
        	    		}
    	    	super.onStop();
    	    }
		};
    	myDialog.setMessage("Please wait while loading...");
    	myDialog.setCancelable(false);
		myDialog.show();
	}
	 
	 /**
	  * Maps spinner positions 0 to 5 to combo, time, combo easy, time easy, combo hard and time
	  * hard, and returns -4 for any other position. setMyRank, getCurPage and setCurPage use the
	  * same order.
	  */
	 private int getMyRank(){
	    	int temp = -4;
	    	if(Sensitivity.getSelectedItemPosition() == 0)temp = myRank_combo_mode;
	    	else
	    		if(Sensitivity.getSelectedItemPosition() == 1)temp = myRank_time_mode;
	    		else
	    			if(Sensitivity.getSelectedItemPosition() == 2)temp = myRank_combo_mode_easy;
		    		else
		    			if(Sensitivity.getSelectedItemPosition() == 3)temp = myRank_time_mode_easy;
		    			else
		    				if(Sensitivity.getSelectedItemPosition() == 4)temp = myRank_combo_mode_hard;
		    				else
		    					if(Sensitivity.getSelectedItemPosition() == 5)temp = myRank_time_mode_hard;
	    	return temp;
	    }
	    
	    private void setMyRank(int temp){
	    	if(Sensitivity.getSelectedItemPosition() == 0)myRank_combo_mode = temp;
	    	else
	    		if(Sensitivity.getSelectedItemPosition() == 1)myRank_time_mode = temp;
	    		else
	    			if(Sensitivity.getSelectedItemPosition() == 2)myRank_combo_mode_easy = temp;
		    		else
		    			if(Sensitivity.getSelectedItemPosition() == 3)myRank_time_mode_easy = temp;
		    			else
		    				if(Sensitivity.getSelectedItemPosition() == 4)myRank_combo_mode_hard = temp;
		    				else
		    					if(Sensitivity.getSelectedItemPosition() == 5)myRank_time_mode_hard = temp;
	    }
	    
	    private int getCurPage(){
	    	int temp = 0;
	    	if(Sensitivity.getSelectedItemPosition() == 0)temp = cur_page_combo_mode;
	    	else
	    		if(Sensitivity.getSelectedItemPosition() == 1)temp =  cur_page_time_mode;
	    		else
	    			if(Sensitivity.getSelectedItemPosition() == 2)temp =  cur_page_combo_mode_easy;
		    		else
		    			if(Sensitivity.getSelectedItemPosition() == 3)temp =  cur_page_time_mode_easy;
		    			else
		    				if(Sensitivity.getSelectedItemPosition() == 4)temp =  cur_page_combo_mode_hard;
		    				else
		    					if(Sensitivity.getSelectedItemPosition() == 5)temp =  cur_page_time_mode_hard;
	    	// 0 is returned for an unmapped spinner position.
	    	return temp;
	    }
	    
	    private void setCurPage(int temp){
	    	if(Sensitivity.getSelectedItemPosition() == 0)cur_page_combo_mode = temp;
	    	else
	    		if(Sensitivity.getSelectedItemPosition() == 1)cur_page_time_mode = temp;
	    		else
	    			if(Sensitivity.getSelectedItemPosition() == 2)cur_page_combo_mode_easy = temp;
		    		else
		    			if(Sensitivity.getSelectedItemPosition() == 3)cur_page_time_mode_easy = temp;
		    			else
		    				if(Sensitivity.getSelectedItemPosition() == 4)cur_page_combo_mode_hard = temp;
		    				else
		    					if(Sensitivity.getSelectedItemPosition() == 5)cur_page_time_mode_hard = temp;
	    }
	
		@Override
		protected void onDestroy() {
			// Releases the ad view before the activity is torn down.
			ad.destroy();
			super.onDestroy();
		}
	
}
