/*
 * Highlights this device's row in the ranking list. The constructor finds the first row that has
 * an "isme" key, and getView gives that row one background colour and every other row a
 * transparent one.
 */
package com.fensanex.soccer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class RankAdapter extends SimpleAdapter{
	private int position = 0;
	/**
	 * Static, so it is shared by all adapters, and nothing here sets it back to false.
	 */
	private static boolean hasme = false;
	
	public RankAdapter(Activity activity, ArrayList<HashMap<String, Object>> results,
    		int resource, String[] from, int[] to){
		super(activity, results, resource, from, to);
		// Find the row belonging to this device
		while(position < results.size()){
			if(results.get(position).get("isme") != null){
				hasme = true;
				break;
			}
			position++;
		}
	}
	
	   @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
		   
		   View v;
		   // A background is always set, because a recycled convertView may carry the highlight
		   // from an earlier row.
		   if(hasme) {
			   if(this.position == position){
				   v = super.getView(position,convertView,parent);
				   v.setBackgroundColor(0xFF97C023);
				} else{
					v = super.getView(position,convertView,parent);
					v.setBackgroundColor(0x00000000);
				}
		   }
		   else{
			   v = super.getView(position,convertView,parent);
			   v.setBackgroundColor(0x00000000);
		   }

			return v;
		}

}
