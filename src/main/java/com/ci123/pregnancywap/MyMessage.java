package com.ci123.pregnancywap;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancywap.lazylist.LetterAdapter;
import com.ci123.pregnancywap.lazylist.MessageAdapter;
import com.ci123.pregnancywap.mywidget.PullDownView;
import com.ci123.pregnancywap.windowtool.MyAppWidgetProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMessage extends BaseActivity {

	private static final String FILE_NAME = "yunqi_seleted_id.txt";
	
	protected static final int LINK_RESULTCODE = 0;  
	private static final int MESSAGE_CLEAR_UP = 3;	
	private static final int WHAT_DID_LOAD_MSG = 0;
    private static final int WHAT_DID_REFRESH_MSG = 1;
    private static final int WHAT_DID_MORE_MSG = 2;
    private static final int WHAT_DID_LOAD_LETTER = 10;
    private static final int WHAT_DID_REFRESH_LETTER = 11;
    private static final int WHAT_DID_MORE_LETTER = 12;
    
    TextView top_title,message_num,post_num;
    TextView notice_txt,message_txt;
    
    private LinearLayout message_left,message_right;
    private ImageView load_none1,load_none2;
    private FrameLayout frame1,frame2;
    private Button back_btn,pub_btn;
	   
    private List<JSONObject> dataObject_msg = new ArrayList();
    private List<JSONObject> dataObject_letter = new ArrayList();
    private String has_ids = "";
    private String yunqi_id = "";

    MessageAdapter adapter_msg;
    LetterAdapter adapter_letter;
    JSONObject jsonobject_msg; 
    JSONObject jsonobject_letter; 
    String newurl;
    String ctitle;
    String qid;
    String jsonname;  
    String url = "http://api.example/ios/api/adr_msg_get.php?mobile=61&site=2"; 
    String notice_from = "";
    int left_msg_num = 0;
    int left_letter_num = 0;
    
    private PullDownView mPullDownView_msg,mPullDownView_letter;
    private ListView mListView_msg,mListView_letter;
    int nowPage = 1;
    
    AdapterView.OnItemClickListener itemclicklistener_msg = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			TextView content = (TextView) arg1.findViewById(R.id.ItemPostId);
			TextView title = (TextView)arg1.findViewById(R.id.ItemTitle);
			TextView pnum = (TextView)arg1.findViewById(R.id.ItemNum);			
			TextView msg_id = (TextView)arg1.findViewById(R.id.ItemMsgId);
			LinearLayout ln_msg_box = (LinearLayout) arg1.findViewById(R.id.message_box);
			// has_ids holds the posts already opened from here, each between commas: only the first
			// tap on a notice lowers the counts.
			boolean read = has_ids.indexOf(","+content.getText().toString()+",") != -1;
			if(!read) has_ids += ","+content.getText().toString()+",";
			adapter_msg.setSelectItem(arg2,has_ids);
			title.setTextColor(getResources().getColor(R.color.wordgray2));
			pnum.setTextColor(getResources().getColor(R.color.wordgray2));
			if(!read) left_msg_num--;
			if(!read&&left_msg_num==0&&left_letter_num==0){
				AppWidgetManager widgetManager = AppWidgetManager.getInstance(MyMessage.this);			    
			    int appWidgetIds[] = widgetManager.getAppWidgetIds(new ComponentName(MyMessage.this, MyAppWidgetProvider.class));
			    SimpleService.updateWidgetIdList(appWidgetIds);	
			    for (int i=0; i<SimpleService.widgetIdList.size(); i++){  
				   RemoteViews updateViews = new RemoteViews(getApplicationContext().getPackageName(),  
						     R.layout.appwidget_layout);  				   
				   updateViews.setViewVisibility(R.id.appwidget_remind, View.VISIBLE);
				   updateViews.setViewVisibility(R.id.appwidget_remind2, View.GONE);
				   widgetManager.partiallyUpdateAppWidget(SimpleService.widgetIdList.get(i), updateViews);  
			    } 
			}
			String post_url = "http://pages.example/yunqi/android5/qq_view.php?id="+content.getText().toString()+"&msg_id="+msg_id.getText().toString();
			Intent intent = new Intent(MyMessage.this, MyInner.class);					
			Bundle bundle = new Bundle();
			bundle.putString("url", post_url);
			bundle.putString("post_id", content.getText().toString());
			intent.putExtras(bundle);
			startActivity(intent);				
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			ln_msg_box.setVisibility(View.GONE);
			String num = post_num.getText().toString();	
			int shownum = read ? Integer.parseInt(num) : Integer.parseInt(num)-1;
			if(shownum>0){
				post_num.setText(String.valueOf(shownum));
			}else{
				post_num.setVisibility(View.GONE);
			}			
		}
	};
 
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
                case R.id.message_left:              	 
                	 nowPage = 1;
                	 showPage();
                     break;
                case R.id.message_right:                	               	 
               	     nowPage = 2;
               	     showPage();
                     break;  
			}
		}
	};
    
    private PullDownView.OnPullDownListener pulldownlistener_msg = new PullDownView.OnPullDownListener() {

        public void onRefresh() {
        	new Thread(new Runnable() {
				@Override
				public void run() {
					if (adapter_msg != null) {
						String nurl = url+"&mtypes=msg";
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						jsonobject_msg = HttpGetData(nurl);						
						try {
							JSONArray jsonArray = jsonobject_msg.getJSONArray("post_data");
							Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH_MSG);
							msg.obj = jsonArray;
							msg.arg1 = jsonobject_msg.getInt("post_num");
							msg.sendToTarget();
						} catch (Exception e) {
							// No reply or a bad one: the list stays as it is and the pull view is told the refresh is done.
							mUIHandler.post(new Runnable() { public void run() { mPullDownView_msg.notifyDidRefresh(); } });
						}
					}
				}
			}).start();    	
        }

        public void onMore() {
            if (adapter_msg != null) {
            	new Thread(new Runnable() {
        			@Override
        			public void run() {
        				try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
            			int count = adapter_msg.getCount();
            			try {
            				String nurl;
            				if(count>0){
            				    JSONObject object = dataObject_msg.get(count-1);
            				    String ndated = object.getString("next_dated");
            				    nurl = url+"&mtypes=msg"+"&start_dated="+ndated;
            				}else{
            					nurl = url+"&mtypes=msg";
            				}
                            jsonobject_msg = HttpGetData(nurl);
            			} catch (JSONException e1) {
            				e1.printStackTrace();
            			}
        				try {
        					JSONArray jsonArray = jsonobject_msg.getJSONArray("post_data");
        					Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE_MSG);
        					msg.obj = jsonArray;
        					msg.arg1 = jsonArray.length();
        					msg.sendToTarget();
        				} catch (Exception e) {
        					mUIHandler.post(new Runnable() { public void run() { mPullDownView_msg.notifyDidMore(); } });
        				}
        			}
        		}).start();	         	
            }
        }
    };
    
    private PullDownView.OnPullDownListener pulldownlistener_letter = new PullDownView.OnPullDownListener() {

        public void onRefresh() {
        	new Thread(new Runnable() {
				@Override
				public void run() {
					if (adapter_letter != null) {
						String nurl = url+"&mtypes=letter";
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						jsonobject_letter = HttpGetData(nurl);						
						try {
							JSONArray jsonArray = jsonobject_letter.getJSONArray("mess_data");
							Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH_LETTER);
							msg.obj = jsonArray;
							msg.arg1 = jsonobject_letter.getInt("mess_num");;
							msg.sendToTarget();
						} catch (Exception e) {
							mUIHandler.post(new Runnable() { public void run() { mPullDownView_letter.notifyDidRefresh(); } });
						}
					}
				}
			}).start();    	
        }

        public void onMore() {
            if (adapter_letter != null) {
            	new Thread(new Runnable() {
        			@Override
        			public void run() {
        				try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
            			int count = adapter_letter.getCount();
            			try {
            				String nurl;
            				if(count>0){
            				    JSONObject object = dataObject_letter.get(count-1);
            				    String ndated = object.getString("next_dated");
            				    nurl = url+"&mtypes=letter"+"&start_dated="+ndated;
            				}else{
            					nurl = url+"&mtypes=letter";
            				}
                            jsonobject_letter = HttpGetData(nurl);
            			} catch (JSONException e1) {
            				e1.printStackTrace();
            			}
        				try {
        					JSONArray jsonArray = jsonobject_letter.getJSONArray("mess_data");
        					Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE_LETTER);
        					msg.obj = jsonArray;
        					msg.arg1 = jsonArray.length();
        					msg.sendToTarget();
        				} catch (Exception e) {
        					mUIHandler.post(new Runnable() { public void run() { mPullDownView_letter.notifyDidMore(); } });
        				}
        			}
        		}).start();	         	
            }
        }
    };    
    
    private Handler mUIHandler = new Handler() {

        public void handleMessage(Message msg) {
            JSONArray body;
            switch (msg.what) {
                case WHAT_DID_LOAD_MSG:
                    if (msg.obj != null) {
                        loadDataFirst((JSONObject) msg.obj,1);
                    }
                    mPullDownView_msg.notifyDidLoad();             
                    break;
                case WHAT_DID_REFRESH_MSG:
                	body = (JSONArray) msg.obj;
                	dataObject_msg.clear();
                	for(int i=body.length()-1;i>=0;i--){
                		dataObject_msg.add(0,(JSONObject) body.opt(i));
                	} 
                	adapter_msg.notifyDataSetChanged();
                	mPullDownView_msg.notifyDidRefresh();                   
                    break;
                case WHAT_DID_MORE_MSG:                	
                    body = (JSONArray) msg.obj;
                    for(int i=0;i<body.length();i++){
                		dataObject_msg.add((JSONObject) body.opt(i));
                	}              
                    adapter_msg.notifyDataSetChanged();
                    mPullDownView_msg.notifyDidMore();
                    break;
                case MESSAGE_CLEAR_UP:
                    Toast.makeText(MyMessage.this, "清除成功", Toast.LENGTH_LONG).show();
                    post_num.setVisibility(View.GONE);
                    message_num.setVisibility(View.GONE);
                    dataObject_msg.clear();
                    dataObject_letter.clear();
                    if(adapter_msg != null) adapter_msg.notifyDataSetChanged();
                    if(adapter_letter != null) adapter_letter.notifyDataSetChanged();
                    mPullDownView_msg.notifyDidRefresh();
                    mPullDownView_letter.notifyDidRefresh();
                    mPullDownView_msg.setVisibility(View.GONE);
                    mPullDownView_letter.setVisibility(View.GONE);
                    load_none1.setVisibility(View.VISIBLE);
                    load_none2.setVisibility(View.VISIBLE);
                    break;
                case WHAT_DID_LOAD_LETTER:
                	if (msg.obj != null) {
                        loadDataFirst((JSONObject) msg.obj,2);
                    }
                	mPullDownView_letter.notifyDidLoad();
                	final String clear_urlString = "http://api.example/ios/api/adr_msg_clear.php?site=2&type=2&o_user_id="+yunqi_id;
                	new Thread(new Runnable() {
        				@Override
        				public void run() {
        					HttpGetData(clear_urlString);            					        					
        				}
        			}).start();              	
                    break;
                case WHAT_DID_REFRESH_LETTER:
                	body = (JSONArray) msg.obj;
                	dataObject_letter.clear();
                	for(int i=body.length()-1;i>=0;i--){
                		dataObject_letter.add(0,(JSONObject) body.opt(i));
                	} 
                	adapter_letter.notifyDataSetChanged();
                	mPullDownView_letter.notifyDidRefresh();                   
                    break;
                case WHAT_DID_MORE_LETTER:                	
                    body = (JSONArray) msg.obj;
                    for(int i=0;i<body.length();i++){
                		dataObject_letter.add((JSONObject) body.opt(i));
                	}              
                    adapter_letter.notifyDataSetChanged();
                    mPullDownView_letter.notifyDidMore();
                    break;
            }
            
            showPage();

            if(msg.arg1>0){
            	if(msg.what==WHAT_DID_LOAD_MSG || msg.what==WHAT_DID_REFRESH_MSG){
            		post_num.setText(String.valueOf(msg.arg1));
                	post_num.setVisibility(View.VISIBLE);
            	}
            	if(msg.what==WHAT_DID_LOAD_LETTER || msg.what==WHAT_DID_REFRESH_LETTER){
            		message_num.setText(String.valueOf(msg.arg1));
            		message_num.setVisibility(View.GONE);
            	}
            	pub_btn.setVisibility(View.VISIBLE);
            }else if(msg.arg1<=0&&(msg.what==WHAT_DID_LOAD_MSG||msg.what==WHAT_DID_REFRESH_MSG)){
            	post_num.setVisibility(View.GONE);
            	pub_btn.setVisibility(View.GONE);
            }else if(msg.arg1<=0&&(msg.what==WHAT_DID_LOAD_LETTER||msg.what==WHAT_DID_REFRESH_LETTER)){
            	message_num.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mymessage);
        yunqi_id = readSharedPreferences("uid");
        url += "&uid=" + yunqi_id;
        back_btn = (Button)findViewById(R.id.back_btn);
        pub_btn = (Button)findViewById(R.id.pub_btn);
        top_title = (TextView)findViewById(R.id.top_title);
        message_txt = (TextView)findViewById(R.id.message_txt);
        notice_txt = (TextView)findViewById(R.id.notice_txt);      
        
        message_left = (LinearLayout)findViewById(R.id.message_left);
    	message_right = (LinearLayout)findViewById(R.id.message_right);    	
    	post_num = (TextView)findViewById(R.id.post_num);
    	message_num = (TextView)findViewById(R.id.message_num);
    	frame1 = (FrameLayout)findViewById(R.id.frame1);
    	frame2 = (FrameLayout)findViewById(R.id.frame2);
    	load_none1 = (ImageView)findViewById(R.id.load_none1);
    	load_none2 = (ImageView)findViewById(R.id.load_none2);
    	mPullDownView_msg = (PullDownView) findViewById(R.id.listView1);
        mPullDownView_msg.setOnPullDownListener(pulldownlistener_msg);
        mPullDownView_msg.enableAutoFetchMore(false,0);
        mListView_msg = mPullDownView_msg.getListView();               
        mListView_msg.setOnItemClickListener(itemclicklistener_msg);
        
        mPullDownView_letter = (PullDownView) findViewById(R.id.listView2);
        mPullDownView_letter.setOnPullDownListener(pulldownlistener_letter);
        mPullDownView_letter.enableAutoFetchMore(false,0);
        mListView_letter = mPullDownView_letter.getListView();               
        
        message_right.setOnClickListener(listener);
        message_left.setOnClickListener(listener);
        
        try{	        
	        if (jsonobject_msg == null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						jsonobject_msg = HttpGetData(url+"&mtypes=msg");
						if (jsonobject_msg != null) {
							Message msg = Message.obtain();
							msg.obj = jsonobject_msg;
							msg.what = WHAT_DID_LOAD_MSG;
							try {
								msg.arg1 = jsonobject_msg.getInt("post_num");
								left_msg_num = jsonobject_msg.getInt("post_num");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							mUIHandler.sendMessage(msg);
						}
					}
				}).start();
			}
	        
	        if (jsonobject_letter == null) {				
					new Thread(new Runnable() {
						@Override
						public void run() {
							jsonobject_letter = HttpGetData(url+"&mtypes=letter");
							if (jsonobject_letter != null) {
								Message msg = Message.obtain();
								msg.obj = jsonobject_letter;
								msg.what = WHAT_DID_LOAD_LETTER;
								try {
									msg.arg1 = jsonobject_letter.getInt("mess_num");
									left_letter_num = jsonobject_letter.getInt("mess_num");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								mUIHandler.sendMessage(msg);
							}
						}
					}).start();
			}
	        
        }catch(Exception e){} 
        
        back_btn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction()==MotionEvent.ACTION_DOWN){
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back2));	
				}else if(arg1.getAction()==MotionEvent.ACTION_UP) { 
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.right_out);
				}
				return true;
			}
		});  
        
        pub_btn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction()==MotionEvent.ACTION_DOWN){
					pub_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pub4));	
				}else if(arg1.getAction()==MotionEvent.ACTION_UP) { 
					pub_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pub3));	
					final String clear_urlString = "http://api.example/ios/api/adr_msg_clear.php?site=2&type=1&o_user_id="+yunqi_id;
					new Thread(new Runnable() {
						@Override
						public void run() {							
							if(nowPage!=2){
								HttpGetData(clear_urlString);            					
	            				Message msg = Message.obtain();
	        					msg.what = MESSAGE_CLEAR_UP;
	        					msg.arg1 = 0;
	        					mUIHandler.sendMessage(msg);
							}
						}
					}).start();
				}
				return true;
			}
		});             
        
    }

    @Override
    public void onDestroy() {
        mListView_msg.setAdapter(null);
        mListView_letter.setAdapter(null);
        super.onDestroy();
    }	
      
    public JSONObject HttpGetData(String url) {

		HttpClient httpclient = new DefaultHttpClient();
		try {

			// 生成一个Get方法
			HttpGet get = new HttpGet(url);

			// 客户端使用execute方法发出GET数据的请求
			HttpResponse response = httpclient.execute(get);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String rev = EntityUtils.toString(response.getEntity());

				return new JSONObject(rev);
			}
		} catch (Exception e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return null;
    }
    
    private void loadDataFirst(JSONObject jsonObject,int type) {
        
        try {
        	if(type==1){
        		adapter_msg = new MessageAdapter(this, dataObject_msg, has_ids);
                mListView_msg.setAdapter(adapter_msg);
                if(jsonObject.getInt("post_num")>0){
        			JSONArray jsonArray = jsonobject_msg.getJSONArray("post_data");
        			for (int i=0;i<jsonArray.length();i++)
        				dataObject_msg.add((JSONObject) jsonArray.opt(i));
        			mPullDownView_msg.notifyDidLoad();
        			mPullDownView_msg.enableAutoFetchMore(false, 2);
        			mListView_msg.setDivider(null);
        			mListView_msg.setDividerHeight(1);
        			mListView_msg.setCacheColorHint(0);
 		            mListView_msg.setSelector(new ColorDrawable(0));        			
        		}else{
        			load_none1.setVisibility(View.VISIBLE);
        			mPullDownView_msg.setVisibility(View.GONE);
        		} 
        	}else{
        		adapter_letter = new LetterAdapter(this, dataObject_letter, has_ids);
                mListView_letter.setAdapter(adapter_letter);
                if(jsonObject.getInt("mess_num")>0){
                	nowPage = 2;
        			JSONArray jsonArray = jsonobject_letter.getJSONArray("mess_data");
        			for (int i=0;i<jsonArray.length();i++)
        				dataObject_letter.add((JSONObject) jsonArray.opt(i));
        			mPullDownView_letter.notifyDidLoad();
        			mPullDownView_letter.enableAutoFetchMore(false, -1);
        			mListView_letter.setDivider(null);
        			mListView_letter.setDividerHeight(1);
        			mListView_letter.setCacheColorHint(0);
 		            mListView_letter.setSelector(new ColorDrawable(0));        			
        		}else{
        			load_none2.setVisibility(View.VISIBLE);
        			mPullDownView_letter.setVisibility(View.GONE);
        		} 
        	}        	
		} catch (JSONException e) {
			e.printStackTrace();
		} 
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
	    overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }
    
    private void showPage(){
    	if(nowPage==1){
    		frame1.setVisibility(View.VISIBLE);
    		frame2.setVisibility(View.GONE);
    		message_left.setBackgroundResource(R.drawable.message_left_down);
    		message_right.setBackgroundResource(R.drawable.message_right);
    		message_txt.setTextColor(getResources().getColor(R.color.message_notice_default));
    		notice_txt.setTextColor(getResources().getColor(R.color.message_notice_selected));
    	}else{
    		frame1.setVisibility(View.GONE);
    		frame2.setVisibility(View.VISIBLE);
    		message_left.setBackgroundResource(R.drawable.message_left);
    		message_right.setBackgroundResource(R.drawable.message_right_down);
    		message_txt.setTextColor(getResources().getColor(R.color.message_notice_selected));
    		notice_txt.setTextColor(getResources().getColor(R.color.message_notice_default));
    	}
    }

}
