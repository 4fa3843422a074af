/*
 * Lists three other apps, each with an icon, a name and a category string, and opens the store
 * page of the entry that is tapped. Each row is a map whose img, name and type keys the
 * SimpleAdapter binds, in that order, to the icon, name and type views of the row layout. The ad
 * view is destroyed along with the activity.
 */
package com.fensanex.soccer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

public class MoreActivity extends Activity {

	ListView MoreList;
	Resources res;
	AdView ad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		setContentView(R.layout.more_layout);
		ad = (AdView) findViewById(R.id.adView_more);
		setTitle(R.string.more);
		MoreList = (ListView) findViewById(R.id.more_list);
		
		// Row order matters: the click handler picks the store link by position, so indexes 0, 1
		// and 2 must stay in step with the order of these adds.
		ArrayList<HashMap<String, Object>> mores = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object>item_more = new HashMap<String, Object>();
		item_more.put("img", R.drawable.keepupward_icon);
		item_more.put("name", "Keep Upwards");
		item_more.put("type", res.getString(R.string.more_type_casual));
		mores.add(item_more);
		
		item_more = new HashMap<String, Object>();
		item_more.put("img", R.drawable.fallingball_icon);
		item_more.put("name", "Falling Ball");
		item_more.put("type", res.getString(R.string.more_type_casual));
		mores.add(item_more);
		
		item_more = new HashMap<String, Object>();
		item_more.put("img", R.drawable.sensortest_icon);
		item_more.put("name", "Sensor Test");
		item_more.put("type", res.getString(R.string.more_type_tools));
		mores.add(item_more);
		
		SimpleAdapter MoresAdapter = new SimpleAdapter(this,mores,
				R.layout.more_item,
				new String[] {"img","name","type"},
				new int[] {R.id.more_icon,R.id.more_name,R.id.more_type});
		
		MoreList.setAdapter(MoresAdapter);
		
		MoreList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) { 
				// Any index other than 0 to 2 does nothing; each link is opened as a view intent
				// on a market URI, and startActivity throws if no installed app handles that
				// scheme.
				if(index == 0){
					Uri linkOnMarket = Uri.parse("market://details?id=com.fensanex.keepitup");
					Intent linkOnMarketIntent = new Intent(Intent.ACTION_VIEW, linkOnMarket);
					startActivity(linkOnMarketIntent);
				}else if(index == 1){
					Uri linkOnMarket = Uri.parse("market://details?id=com.fensanex.fallingball");
					Intent linkOnMarketIntent = new Intent(Intent.ACTION_VIEW, linkOnMarket);
					startActivity(linkOnMarketIntent);
				}else if(index == 2){
					Uri linkOnMarket = Uri.parse("market://details?id=com.fensanex.sensortest");
					Intent linkOnMarketIntent = new Intent(Intent.ACTION_VIEW, linkOnMarket);
					startActivity(linkOnMarketIntent);
				}
				
			} 
		});
	}

	@Override
	protected void onDestroy() {
		ad.destroy();
		super.onDestroy();
	}

}
