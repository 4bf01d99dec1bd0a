/*
 * Shows a list of discussion circles fetched as JSON and opens the post list for the circle the
 * user taps. onCreate shows a loading image and starts a background thread that calls HttpGetData
 * with the stored uid. The thread hands the parsed object, or null, to the handler, and the
 * handler calls changeUi on the main thread. changeUi builds the rows and swaps the loading image
 * for the list. The row click listener reads the hidden id and title back from the tapped row and
 * passes them to PostList.
 */
package com.ci123.pregnancywap;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleList extends BaseActivity{
	private ListView list;
	private Button back_btn;
	private ImageView load;
	
	/**
	 * The stored uid is appended directly to this base URL, so it must end with the query key.
	 */
	String url = "http://www.pregnancy.example/ios/api/quan_list_v5.php?o_user_id=";
	JSONObject jsonobject;	
	
	/**
	 * Maps a circle id from the server to a bundled icon; an id missing here gives a row with no
	 * image, because get returns null.
	 */
	Map<String, Integer> pic_list = new HashMap<String, Integer>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_list);
		
		list = (ListView) findViewById(R.id.circle_list);
		back_btn = (Button) findViewById(R.id.back_btn);
		load = (ImageView) findViewById(R.id.loading);
	
		// The list stays hidden until changeUi runs, which also clears the loading image on
		// failure.
		load.setVisibility(View.VISIBLE);
		list.setVisibility(View.GONE);
		
		pic_list.put("10001", R.drawable.q10001);
		pic_list.put("10002", R.drawable.q10002);
		pic_list.put("10003", R.drawable.q10003);
		pic_list.put("10004", R.drawable.q10004);
		pic_list.put("10005", R.drawable.q10005);
		pic_list.put("10006", R.drawable.q10006);
		pic_list.put("10007", R.drawable.q10007);
		pic_list.put("10008", R.drawable.q10008);
		pic_list.put("10011", R.drawable.q10011);
		pic_list.put("10013", R.drawable.q10013);
		pic_list.put("10014", R.drawable.q10014);
		pic_list.put("20000", R.drawable.q20000);
		
		// The network call runs off the main thread. The handler field is built when the activity
		// is constructed, so it is already non-null when the thread posts to it.
		new Thread()
		{
			public void run() {
							
				jsonobject = HttpGetData(url + readSharedPreferences("uid"));									
				Message msg = Message.obtain();
				msg.obj = jsonobject;
				handler.sendMessage(msg);							
			}		
		}.start();	

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// Rows bind ItemId as well as the visible fields, so the id can be read back from
				// the row view rather than from the adapter data.
				TextView item_id = (TextView)arg1.findViewById(R.id.ItemId);
				TextView item_name = (TextView)arg1.findViewById(R.id.ItemTitle);
		        Intent intent = new Intent(CircleList.this, PostList.class);
		        Bundle bundle = new Bundle();
		        System.out.println("id:" + item_id.getText().toString());
		        // Id 20000 is not treated as a normal circle: it opens a feed URL built from
		        // getUserId_2, and falls back to "5" if that call throws. Every other id is passed
		        // as qid.
		        if (item_id.getText().toString().contains("20000")) {
		        	String ask_uid = "5";
		        	try {
		        		ask_uid = getUserId_2();
		        	}catch (Exception e) {
		        		
		        	}
		        	System.out.println("ask_uid:" + ask_uid);
		             bundle.putString("url", "http://www.pregnancy.example/ios/api/same_day.php?user_id=" + ask_uid);
				} else {
					 bundle.putString("qid", item_id.getText().toString());
				}
		       
	             bundle.putString("jsonname", item_id.getText().toString());  
	             bundle.putString("item_name", item_name.getText().toString());
		         intent.putExtras(bundle);		          		          		          
		         startActivity(intent);	
		         overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}
				
		});	
		
		back_btn.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The listener returns true and so consumes every event; the pressed image is
				// shown on DOWN, and the activity closes on UP.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back2));
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
					finish();
					CircleList.this.overridePendingTransition(
							R.anim.right_in, R.anim.right_out);
				}
				return true;
			}
			
		});
		
	}
	
	/**
	 * Returns the parsed body only for a 200 response. Any other status, network error or JSON
	 * parse error returns null, which changeUi treats as a load failure. The client is shut down
	 * in every case.
	 */
	public JSONObject HttpGetData(String uri) {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(uri);
			HttpResponse response = httpclient.execute(get);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {			
				String rev = EntityUtils.toString(response.getEntity());							
				return new JSONObject(rev);
			} 		
		} catch (Exception e) {
			System.out.println("error1" + e.toString());	
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
	
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			changeUi((JSONObject)msg.obj);
		}
	};
	
	/**
	 * Each element of "data" becomes one row keyed by the adapter's from names. With a null
	 * argument, no list is built and a toast is shown instead.
	 */
	private void changeUi(JSONObject jsonobject) {
	
		JSONObject jsonObject2;
		if(jsonobject != null)
		{
			ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map;
			JSONArray jsonArray;
			try {
				// A missing key or bad element stops the loop but keeps the rows already added, so
				// a partial list is still shown.
				jsonArray = jsonobject.getJSONArray("data");			
				for (int i = 0; i < jsonArray.length(); i++) {					
					jsonObject2 = (JSONObject) jsonArray.opt(i);					
					map = new HashMap<String, Object>();
					map.put("ItemImage", pic_list.get(jsonObject2.getString("id")));
					map.put("ItemTitle", jsonObject2.getString("name"));
					map.put("ItemPost", jsonObject2.getString("new_post"));
					// The today count is prefixed with a label, so a value of "12" is shown as
					// "今日：12".
					map.put("ItemNum", "今日：" + jsonObject2.getString("today_num"));
					map.put("ItemId",jsonObject2.getString("id"));
					listItem.add(map);
				}
			} catch (JSONException e) {			
				e.printStackTrace();
			}		
		
			// The from keys and to ids are matched by position: ItemImage to R.id.ItemImage,
			// ItemId to R.id.ItemId and so on, so both arrays must change together.
			SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem,
					R.layout.circlelist_item, new String[] { "ItemImage",
							"ItemTitle", "ItemPost", "ItemNum" , "ItemId"}, new int[] { R.id.ItemImage,
							R.id.ItemTitle, R.id.ItemPost, R.id.ItemNum ,R.id.ItemId });
			
			list.setAdapter(listItemAdapter);
			
			load.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		} else {
			load.setVisibility(View.GONE);
			Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Plays the reverse slide so leaving mirrors the push animation used when opening PostList.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(
				R.anim.right_in, R.anim.right_out);
	}


}
