/*
 * Shows a ranking list whose source address and heading come from the launching intent's extras.
 * onCreate binds the views, wires data_list to a RankAdapter and starts a background thread that
 * calls HttpGetJsonData. The thread hands the result to mHandler, which runs on the main thread,
 * switches between the loading, empty and list views, and appends each entry of the "data" array
 * to data_list. Tapping a row opens MyFriendLine for the user id shown in that row.
 */
package com.ci123.pregnancywap;

import android.annotation.SuppressLint;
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
import android.widget.TextView;

import com.ci123.pregnancywap.lazylist.RankAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class Rank extends BaseActivity {
	public ImageView loading;
	public ImageView load_none;
	public String url;
	public String title;
	public Button back_btn;
	public TextView top_title;
	public ListView rank_list;
	public JSONObject jsonobject = new JSONObject();
	/**
	 * Shared with the adapter by reference, so appending here and calling notifyDataSetChanged is
	 * how rows appear.
	 */
	public ArrayList<JSONObject> data_list = new ArrayList<JSONObject>();
	private RankAdapter adapter;
	private int GET_DATA = 1;
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == GET_DATA) {
				// A null result hides both the spinner and the list and shows load_none, then
				// stops before any parsing.
				if(msg.obj == null){
					load_none.setVisibility(View.VISIBLE);
					loading.setVisibility(View.GONE);
					rank_list.setVisibility(View.GONE);
					return ;
				}else{
					load_none.setVisibility(View.GONE);
					loading.setVisibility(View.GONE);
					rank_list.setVisibility(View.VISIBLE);
				}
				jsonobject = (JSONObject) msg.obj;
				try {
					JSONArray array = jsonobject.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						// Entries are appended, not replacing earlier ones; since only one fetch
						// runs per onCreate, the list starts empty.
						data_list.add(array.getJSONObject(i));
					}
				} catch (JSONException e) {
					// If "data" is missing or malformed, the rows added before the failure stay
					// and the adapter is still refreshed below.
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rank);
		// Without extras both url and title fall back to "", so the fetch still runs.
		url = this.getIntent().getExtras() != null ? this.getIntent().getExtras()
				.getString("url") : "";
		title = this.getIntent().getExtras() != null ? this.getIntent()
				.getExtras().getString("title") : "";
		loading = (ImageView) findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		load_none = (ImageView) findViewById(R.id.load_none);
		back_btn = (Button)findViewById(R.id.back_btn);
		top_title = (TextView)findViewById(R.id.top_title);
		top_title.setText(title);
		rank_list = (ListView) findViewById(R.id.rank_list);
		adapter = new RankAdapter(this, data_list);
		rank_list.setAdapter(adapter);
		
		// The press image shows on ACTION_DOWN and the normal one returns on ACTION_UP, which also
		// closes the screen; returning true consumes every touch, so no click listener fires.
		back_btn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction() == MotionEvent.ACTION_DOWN){
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back2));
				}else if(arg1.getAction() == MotionEvent.ACTION_UP){
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
					Rank.this.finish();
					Rank.this.overridePendingTransition(R.anim.right_in,
							R.anim.right_out);
				}
				return true;
			}
		});
		rank_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The id is read back from the row's user_id TextView, so RankAdapter must fill
				// that view for each row.
				String id = ((TextView)arg1.findViewById(R.id.user_id)).getText().toString();
				String askurl = "http://app.example/yunqi/android5/user_post.php?user_id="+id+"&this_user_id="+Rank.this.readSharedPreferences("uid");
                Intent intent = new Intent(Rank.this,
                        MyFriendLine.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", askurl);
                intent.putExtras(bundle);
                Rank.this.startActivity(intent);
                Rank.this.overridePendingTransition(
                        R.anim.push_left_in,
                        R.anim.push_left_out);
			}
		});
		 try {
	            // Fetch the ranking off the UI thread and hand the result to mHandler
	            new Thread(new Runnable() {

	                public void run() {
	                    // Runs off the UI thread; only mHandler touches the views with the result.
	                    jsonobject =  HttpGetJsonData(url);
	                    Message msg = Message.obtain();
	                    msg.obj = jsonobject;
	                    msg.what = GET_DATA;
	                    mHandler.sendMessage(msg);
	                }

	            }).start();
	        } catch (Exception e) {
	        }
	}

}
