/*
 * Shows one community circle as a four-page pager. Page 0 holds a pull-to-refresh post list with a
 * banner gallery, a sign-in strip and a sort menu. Pages 1 to 3 are WebViews whose start URLs and
 * tab titles come from the JSON array passed in the "nav" extra. onCreate wires everything and
 * fills the list and header from cached JSON. Worker threads (onRefresh, onMore, setHeadMsg,
 * getQuanCheck, goQuanCheck) fetch JSON and pass results to mUIHandler, which applies them on the
 * main thread. The banner's static lists, dot row and timer are shared with the static showDot and
 * autogallery, which onPause and onResume stop and restart through the exit flag.
 */
package com.ci123.pregnancywap.partquan;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancywap.BaseActivity;
import com.ci123.pregnancywap.BaseWebViewClient;
import com.ci123.pregnancywap.InnerWeb;
import com.ci123.pregnancywap.MyBox;
import com.ci123.pregnancywap.MyInner;
import com.ci123.pregnancywap.PostPublishNew;
import com.ci123.pregnancywap.R;
import com.ci123.pregnancywap.Utils.Util;
import com.ci123.pregnancywap.lazylist.QuanAdapter;
import com.ci123.pregnancywap.mywidget.MyViewPager;
import com.ci123.pregnancywap.ppt.QuanGallery;
import com.ci123.pregnancywap.ppt.QuanImageAdapter;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MyListView calls back through OnPullListener: onRefresh replaces the whole list and onMore
 * appends the next page after the last loaded post.
 */
public class PartQuan extends BaseActivity implements MyListView.OnPullListener {
	MyListView lv;
	WebView web2,web3,web4;
	MyViewPager mTabPager;
	RelativeLayout mTab1;
	TextView mTab2;
	TextView mTab3;
	TextView mTab4;
	Button back;
	TextView title,my_coin,sort_time_text,sort_new_text,quan_check_text;
	LinearLayout sort_time,sort_new,ll,quan_check;
	ImageView gou1,gou2,little_bm,check_pic;
	Button pub_btn;
	/**
	 * yunqi_id is read from the "uid" preference and sent as o_user_id. has_ids is the
	 * comma-wrapped string of opened post ids kept in FILE_NAME.
	 */
	String yunqi_id = "",has_ids = "";	
	/**
	 * onCreate appends "?qid=" to this, so every later request adds its parameters with "&".
	 */
	String url = "http://www.quan-api.example/ios/api/brand_bbs_list.php";
	/**
	 * jsonname plus qid names the list cache file. For qid "12" the file is "jsonpartquan12.txt",
	 * written by onRefresh and read by setOldData.
	 */
	String jsonname = "partquan",qid = "",qname = "",nav_msg = "",url2 = "",url3 = "",url4 = "";
	private static final String FILE_NAME = "yunqi_seleted_id.txt";
    /**
     * Posts backing adapter, in display order. Only main-thread code changes it (setOldData and
     * mUIHandler); onMore reads its last entry on a worker thread to get the paging cursor.
     */
    List<JSONObject> dataObject = new ArrayList<JSONObject>();
    /**
     * Pages in tab order. The index matches MyOnClickListener's index and the switch in
     * onBackPressed.
     */
    final ArrayList<View> views = new ArrayList<View>();
    QuanAdapter adapter;
    /**
     * Tracks whether the sort menu is shown; the title and little_bm taps toggle on it.
     */
    private boolean show_sort = false;
    /**
     * Message codes that the worker threads send to mUIHandler; each one picks a case there.
     */
    private static final int WHAT_DID_REFRESH = 1;
    private static final int WHAT_DID_MORE = 2;
    private static final int WHAT_DID_REFRESH_FAILED = 4;
    private static final int WHAT_DID_MORE_FAILED = 5;
    private static final int GET_HEAD_MSG_SUCCESS = 6;
    private static final int GO_CHECK_SUCCESS = 7;
    private static final int GET_CHECK_SUCCESS = 8;
    /**
     * Static so that the static showDot and handler_gallery can reach the gallery and its dot row.
     */
    private static QuanGallery myGallery;
	/**
	 * pic_list, id_list, url_list and type_list are parallel: index i of each describes the same
	 * banner. GET_HEAD_MSG_SUCCESS clears and refills all four together.
	 */
	public static ArrayList<String> pic_list = new ArrayList<String>();
	public static ArrayList<Integer> id_list = new ArrayList<Integer>();
	private static ArrayList<String> url_list = new ArrayList<String>();
	private ArrayList<String> type_list = new ArrayList<String>();
	private static LinearLayout ppt_dot2 ;
	/**
	 * The gallery adapter is built over pic_list, and GET_HEAD_MSG_SUCCESS calls
	 * notifyDataSetChanged on it after refilling the list.
	 */
	private QuanImageAdapter adapter2 = new QuanImageAdapter(pic_list,this);
	/**
	 * Index of the highlighted dot. showDot reduces it modulo the banner count before use.
	 */
	public static int dot_pos = 0;
	/**
	 * Non-null while an auto-advance timer is scheduled; autogallery treats null as "not running".
	 */
	public static Timer time = null;
	/**
	 * True between onPause and onResume; the timer task cancels itself on a tick that sees it.
	 */
	private static boolean exit = false;
	/**
	 * 1 sorts by "dated" and 2 by "lastdated". The sort menu sets it, and onRefresh and onMore
	 * pick the query parameter from it.
	 */
	private int order = 1;
	/**
	 * Sign count from the sign-log reply. It is shown plus one when the user signs in, and
	 * restored when the sign-in reply reports failure.
	 */
	private int last_sign_num = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_part_quan);
		
		yunqi_id = readSharedPreferences("uid");
		// Previously opened post ids, handed to QuanAdapter at 291 so read posts can be marked.
		has_ids = read(FILE_NAME);
		back = (Button) findViewById(R.id.back_btn);
        title = (TextView) findViewById(R.id.top_title);
        pub_btn = (Button) findViewById(R.id.pub_btn);
        little_bm = (ImageView) findViewById(R.id.little_bm);
        mTabPager = (MyViewPager) findViewById(R.id.tabpager);
        mTab1 = (RelativeLayout) findViewById(R.id.home);
        mTab2 = (TextView) findViewById(R.id.part2);
        mTab3 = (TextView) findViewById(R.id.part3);
        mTab4 = (TextView) findViewById(R.id.part4);
        
        // Each listener carries its page index, 0 to 3, which MyOnClickListener uses to switch
        // page and pick a WebView.
        mTab1.setOnClickListener(new MyOnClickListener(0));
        mTab2.setOnClickListener(new MyOnClickListener(1));
        mTab3.setOnClickListener(new MyOnClickListener(2));
        mTab4.setOnClickListener(new MyOnClickListener(3));
        LayoutInflater mLi = LayoutInflater.from(this);
		View view1 = mLi.inflate(R.layout.tab_home, null);
		// The three web pages inflate the same layout separately, so each
		// findViewById(R.id.webview) below returns a distinct WebView.
		View view2 = mLi.inflate(R.layout.tab_web, null);
		View view3 = mLi.inflate(R.layout.tab_web, null);
		View view4 = mLi.inflate(R.layout.tab_web, null);

        views.add(view1);
        views.add(view2);
        views.add(view3);
        views.add(view4);
        
        // The sort menu lives inside the home page, so it is looked up there and not in the
        // activity layout.
        ll = (LinearLayout) views.get(0).findViewById(R.id.sort_type_layout);
        
        // All four pages stay alive in views. instantiateItem adds the stored view and returns it
        // as the page key, so isViewFromObject is a plain identity check.
        PagerAdapter mPagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(views.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(views.get(position));
                return views.get(position);
            }
        };
        mTabPager.setAdapter(mPagerAdapter);
        
        // The extras carry "title", "qid" and "nav". Without extras the fields keep their
        // empty-string defaults.
        Bundle bundle = getIntent().getExtras();

		if(bundle != null){
			qname = bundle.getString("title");
			qid = bundle.getString("qid");
			nav_msg = bundle.getString("nav");
		}
		
        if(qname != null){
        	title.setText(qname);
        }
        
        // A null qid or nav takes the else branch at 358, which shows a toast and finishes.
        if(qid != null && nav_msg != null){     
        	// For example, qid "12" gives "...brand_bbs_list.php?qid=12", and refresh then adds
        	// "&order=dated&limit=20".
        	url += "?qid="+qid; 
        	try {
				// nav must be a JSON array of at least three objects with "url" and "title";
				// element i feeds tab i+1. If a lookup throws, that tab and the ones after it keep
				// their default text and empty URLs.
				JSONArray arr = new JSONArray(nav_msg);
				url2 = arr.getJSONObject(0).getString("url");
				mTab2.setText(arr.getJSONObject(0).getString("title"));
				url3 = arr.getJSONObject(1).getString("url");
				mTab3.setText(arr.getJSONObject(1).getString("title"));
				url4 = arr.getJSONObject(2).getString("url");
				mTab4.setText(arr.getJSONObject(2).getString("title"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

        	// Must run before the title and little_bm taps can fire, because those handlers use
        	// sort_time_text, sort_new_text, gou1 and gou2, which it assigns.
        	initSortType();
        	
        	// Shows the pressed image on down; on up it restores the image and finishes with a
        	// right slide. Returning true consumes the touch, so no click event follows.
        	back.setOnTouchListener(new OnTouchListener() {			
    			public boolean onTouch(View v, MotionEvent event) {
    				if(event.getAction() == MotionEvent.ACTION_DOWN){
    					back.setBackgroundDrawable(getResources().getDrawable(R.drawable.back2));
    				}else if(event.getAction() == MotionEvent.ACTION_UP){
    					back.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
    					finish();
    					overridePendingTransition(R.anim.right_in,	R.anim.right_out);
    				}
    				return true;
    			}
    		});
        	// The sort menu opens only on the home page. The highlight is synced to the current
        	// order before toggling, so it is correct even after changes elsewhere.
        	title.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mTabPager.getCurrentItem() == 0){
						if(order == 1){
							sort_time_text.setTextColor(0xfffc6464);
		        			sort_new_text.setTextColor(0xff474747);
		        			gou1.setVisibility(View.VISIBLE);
		        			gou2.setVisibility(View.INVISIBLE);
						}else{
							sort_time_text.setTextColor(0xff474747);
		        			sort_new_text.setTextColor(0xfffc6464);
		        			gou1.setVisibility(View.INVISIBLE);
		        			gou2.setVisibility(View.VISIBLE);
						}
						if(!show_sort){
							showSortType();
						}else{
							hideSortType();
						}
					}
				}
			});
        	// Same toggle as the title tap.
        	little_bm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mTabPager.getCurrentItem() == 0){
						if(order == 1){
							sort_time_text.setTextColor(0xfffc6464);
		        			sort_new_text.setTextColor(0xff474747);
		        			gou1.setVisibility(View.VISIBLE);
		        			gou2.setVisibility(View.INVISIBLE);
						}else{
							sort_time_text.setTextColor(0xff474747);
		        			sort_new_text.setTextColor(0xfffc6464);
		        			gou1.setVisibility(View.INVISIBLE);
		        			gou2.setVisibility(View.VISIBLE);
						}
						if(!show_sort){
							showSortType();
						}else{
							hideSortType();
						}
					}
				}
			});
	        // On release, opens PostPublishNew for this circle, passing qid and qname.
	        pub_btn.setOnTouchListener(new OnTouchListener() {			
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						pub_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pub2));
					}else if(event.getAction() == MotionEvent.ACTION_UP){
						pub_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pub));
						Intent intent = new Intent(PartQuan.this, PostPublishNew.class);	
						Bundle bundle = new Bundle();
						bundle.putString("qid", qid);
    					bundle.putString("qname", qname);
						intent.putExtras(bundle);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
					return true;
				}
			});
	        
	        lv = (MyListView) view1.findViewById(R.id.list_quan);
		    myGallery = (QuanGallery) view1.findViewById(R.id.myGallery);
		    myGallery.setAdapter(adapter2);
		    web2 = (WebView) view2.findViewById(R.id.webview);
		    web3 = (WebView) view3.findViewById(R.id.webview);
		    web4 = (WebView) view4.findViewById(R.id.webview);
		    // Each page runs JavaScript. The "posts" bridge is added only when
		    // BaseWebViewClient.isAppPage accepts that tab's start URL.
		    WebSettings websettings2 = web2.getSettings();
		    websettings2.setJavaScriptEnabled(true);
		    if (BaseWebViewClient.isAppPage(this, url2)) web2.addJavascriptInterface(new JavaScriptInterface(), "posts");
		    WebSettings websettings3 = web3.getSettings();
		    websettings3.setJavaScriptEnabled(true);
		    if (BaseWebViewClient.isAppPage(this, url3)) web3.addJavascriptInterface(new JavaScriptInterface(), "posts");
		    WebSettings websettings4 = web4.getSettings();
		    websettings4.setJavaScriptEnabled(true);
		    if (BaseWebViewClient.isAppPage(this, url4)) web4.addJavascriptInterface(new JavaScriptInterface(), "posts");
		    // One shared client handles link clicks for all three pages.
		    web2.setWebViewClient(myWebViewClient);
		    web3.setWebViewClient(myWebViewClient);
		    web4.setWebViewClient(myWebViewClient);
		    // All three pages start loading here. MyOnClickListener later reloads a page only if
		    // it has left its start URL.
		    web2.loadUrl(url2);
		    web3.loadUrl(url3);
		    web4.loadUrl(url4);
		    // Fills dataObject from the cache before the adapter is built, so cached posts show at
		    // once. Its header message is handled only after onCreate returns, by which time
		    // ppt_dot2 and the sign-in views are assigned.
		    setOldData();
		    adapter = new QuanAdapter(PartQuan.this,dataObject,has_ids,lv,qid);
		    lv.setAdapter(adapter);
		    
	        lv.setOnPullListener(this);
	        
	        // Records the post as read, greys its title and opens it in MyInner. For example,
	        // has_ids ",5," and pid 9 give ",5,,9,". Clicking the same post again appends it
	        // again.
	        lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					TextView content = (TextView) view.findViewById(R.id.item_id);
					TextView title = (TextView) view.findViewById(R.id.item_title);
					String pid = ((TextView) view.findViewById(R.id.item_id)).getText().toString();
					has_ids = read(FILE_NAME);
					has_ids += ','+pid+",";
					save(FILE_NAME, has_ids);
					adapter.setSelectItem(position,has_ids);
                    title.setTextColor(getResources().getColor(R.color.wordgray2));

					String post_url = "http://baby.portal.example/yunqi/android5/qq_view.php?id=" + content.getText().toString();
					Intent intent = new Intent(PartQuan.this, MyInner.class);	
					Bundle bundle = new Bundle();
					bundle.putString("url", post_url);
					bundle.putString("post_id", content.getText().toString());
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
	        	
	        });
	        
	        // Copies the scroll state and first visible row into lv's fields for MyListView to
	        // use. It also hides an open sort menu as soon as the user starts dragging.
	        lv.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,int scrollState){
					switch (scrollState) {
					case OnScrollListener.SCROLL_STATE_IDLE:
						lv.currentScrollState = OnScrollListener.SCROLL_STATE_IDLE;
						break;
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						lv.currentScrollState = OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
						break;
					case OnScrollListener.SCROLL_STATE_FLING:
						lv.currentScrollState = OnScrollListener.SCROLL_STATE_FLING;
						break;
					default:
						break;
					}

					if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
							&& ll.getVisibility() == View.VISIBLE) {
						hideSortType();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					lv.firstVisibleItem = firstVisibleItem;
				}
			});
	        
            // These views are looked up under lv, not the activity, because they are part of the
            // list's own views.
            quan_check = (LinearLayout) lv.findViewById(R.id.quan_check);
            quan_check_text = (TextView) lv.findViewById(R.id.quan_check_text);
            check_pic = (ImageView) lv.findViewById(R.id.check_pic);
		    my_coin = (TextView) lv.findViewById(R.id.my_msg);
		    ppt_dot2 = (LinearLayout) lv.findViewById(R.id.ppt_dot2);
		    // Fetches today's sign-in state for this user and circle; the result arrives as
		    // GET_CHECK_SUCCESS.
		    getQuanCheck();
		    lv.firstIn();
        }else{
        	Toast.makeText(this, "参数错误！",Toast.LENGTH_LONG).show();
        	finish();
        }
	}
	
    /**
     * Runs on a worker thread after a one-second pause. It requests the first 20 posts in the
     * current order, for example "...?qid=12&order=dated&limit=20", or "&order=lastdated" when
     * order is 2.
     */
    public void onRefresh() {
		new Thread(new Runnable() {
			public void run() {
				try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
				String str =url + "&order=dated" + "&limit=20";
				if(order == 2){
					str =url + "&order=lastdated" + "&limit=20";
				}
				JSONObject jsonobject = HttpGetJsonData(str);
				if (jsonobject != null) {
					try {
						JSONArray jsonArray = jsonobject.getJSONArray("data");
						// The reply is cached only after "data" has been read, so a reply without
						// it is neither cached nor shown.
						saveJsonData("json" + jsonname + qid + ".txt", jsonobject);
						Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
						msg.obj = jsonArray;
						msg.sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
						mUIHandler.sendEmptyMessage(WHAT_DID_REFRESH_FAILED);
					}
				}else{
	                mUIHandler.sendEmptyMessage(WHAT_DID_REFRESH_FAILED);
				}
			}
		}).start();
		// Called on the caller's thread at once, so the header request runs alongside the list
		// request on every refresh.
		setHeadMsg();
	}
    

	/**
	 * Pages with a cursor: the "dated" of the item at adapter.getCount()-1 is sent as "&dated=".
	 * If reading it throws, jsonobject stays null and WHAT_DID_MORE_FAILED is sent.
	 */
	public void onMore() { 

		new Thread(new Runnable() {
			public void run() {

				try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
				
				if(dataObject != null){
					
					int local_count = adapter.getCount();
					JSONObject jsonObject_last = dataObject.get(local_count-1);
					JSONObject jsonobject = null;
					try {
						String ndated = jsonObject_last.getString("dated");
						String nurl = url + "&order=dated" + "&limit=20&dated=" + ndated;
						if(order == 2){
							nurl = url + "&order=lastdated" + "&limit=20&dated=" + ndated;
						}
						jsonobject = HttpGetJsonData(nurl);
					} catch (JSONException e) {e.printStackTrace();}
					
					
					if (jsonobject != null) {
						try {
							JSONArray jsonArray = jsonobject.getJSONArray("data");
							Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
							msg.obj = jsonArray;
							msg.sendToTarget();
						} catch (JSONException e) {
							e.printStackTrace();
							mUIHandler.sendEmptyMessage(WHAT_DID_MORE_FAILED);
						}
					}else{
                        mUIHandler.sendEmptyMessage(WHAT_DID_MORE_FAILED);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Replays cached data from a previous visit: the header cache goes through the normal
	 * GET_HEAD_MSG_SUCCESS path, and the list cache replaces dataObject.
	 */
	private void setOldData() {
		JSONObject jsonobject1 = readJsonData("info"+qid+".txt");
		if(jsonobject1 != null){
            Message msg = Message.obtain();
            msg.obj = jsonobject1;
			msg.what = GET_HEAD_MSG_SUCCESS;
			mUIHandler.sendMessage(msg);
		}
		
		JSONObject jsonobject2 = readJsonData("json" + jsonname + qid + ".txt");
		if (jsonobject2 != null) {
			dataObject.clear();
			JSONArray jsonArray = null;
			try {jsonArray = jsonobject2.getJSONArray("data");} catch (JSONException e) {e.printStackTrace();}
			if (jsonArray != null) {
				// Walks the array backwards inserting at index 0, so the order is kept. For
				// [a,b,c]: insert c, then b gives [b,c], then a gives [a,b,c].
				for (int i = jsonArray.length() - 1; i >= 0; i--) {
					dataObject.add(0, (JSONObject) jsonArray.opt(i));
				}
			}
		}
	}
	
	/**
	 * Fetches circle info (banners and header data) for this circle and user on a worker thread.
	 * It caches the reply as "info"+qid+".txt" for setOldData, and sends it on only when the reply
	 * is non-null.
	 */
	private void setHeadMsg(){

		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject obj = HttpGetJsonData("http://www.quan-api.example/ios/api/brand_quan_info.php?id="+qid+"&site=61&o_user_id="+yunqi_id);
				saveJsonData("info"+qid+".txt", obj);
				if(obj != null){ 
					Message msg = Message.obtain();
					msg.obj = obj;
					msg.what = GET_HEAD_MSG_SUCCESS;
					mUIHandler.sendMessage(msg);
				}
				
			}
		}).start();
	}
	
	
	/**
	 * Created during activity construction on the main thread, so every case below runs there and
	 * may touch views and dataObject.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_REFRESH:
				// A refresh replaces the list, using the same backward insert-at-0 as setOldData.
				dataObject.clear();
				JSONArray body = (JSONArray) msg.obj;
				for (int i = body.length() - 1; i >= 0; i--) {
					dataObject.add(0, (JSONObject) body.opt(i));
				}
				adapter.notifyDataSetChanged();
				lv.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:
				JSONArray body2 = (JSONArray) msg.obj;
				// A page of older posts is appended in reply order.
				for (int i = 0; i < body2.length(); i++) {
					dataObject.add((JSONObject) body2.opt(i));
				}
				adapter.notifyDataSetChanged();
				lv.notifyDidMore();
				break;
			case WHAT_DID_REFRESH_FAILED:
				Toast.makeText(PartQuan.this, "加载失败", Toast.LENGTH_SHORT).show();
				// lv is notified on failure as well as success, so it learns of the end of every
				// request.
				lv.notifyDidRefresh();
				break;
			case WHAT_DID_MORE_FAILED:
				Toast.makeText(PartQuan.this, "加载失败", Toast.LENGTH_SHORT).show();
				lv.notifyDidMore();
				break;
			case GET_HEAD_MSG_SUCCESS:
				JSONObject infodata = (JSONObject) msg.obj;
                try {
                    // "adr" entries supply pic, url, type and id for each banner. If any field is
                    // missing, the exception skips the dot rebuild and gallery refresh.
                    JSONArray arr = infodata.getJSONArray("adr");
                    pic_list.clear();
                    url_list.clear();
                    type_list.clear();
                    id_list.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        pic_list.add(arr.getJSONObject(i).getString("pic"));
                        url_list.add(arr.getJSONObject(i).getString("url"));
                        type_list.add(arr.getJSONObject(i).getString("type"));
                        id_list.add(arr.getJSONObject(i).getInt("id"));
                    }
                    // Dots are rebuilt only when the banner count changed. Each dot is 6dp square
                    // with 3dp side margins.
                    if(url_list.size() != ppt_dot2.getChildCount()){
                        ppt_dot2.removeAllViews();
                        for (int i = 0; i < url_list.size(); i++) {
                            ImageView iv = new ImageView(PartQuan.this);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Util.dip2px(PartQuan.this,6.0f), Util.dip2px(PartQuan.this, 6.0f));
                            lp.setMargins(Util.dip2px(PartQuan.this,3.0f),Util.dip2px(PartQuan.this,0.0f),Util.dip2px(PartQuan.this,3.0f),Util.dip2px(PartQuan.this,0.0f));
                            iv.setLayoutParams(lp);
                            iv.setImageResource(R.drawable.dot2);
                            ppt_dot2.addView(iv);
                        }
                    }
                    adapter2.notifyDataSetChanged();
                    // Listeners are set again on every header message, replacing the previous
                    // ones.
                    myGallery.setOnItemClickListener(new GalleryItemClickListener());
                    // Passes the down position and the release to lv, so a drag that starts on the
                    // banner still works the pull gesture. Returning false leaves the gallery its
                    // own handling.
                    myGallery.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_DOWN){
                                lv.lastDownY = event.getRawY();
                            }else if(event.getAction() == MotionEvent.ACTION_UP){
                                PartQuan.this.lv.doUpEvent();
                            }
                            return false;
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
				// Runs even when "adr" could not be read, since it sits outside the try.
				lv.setHeadMsg((JSONObject) msg.obj);
				break;
			case GO_CHECK_SUCCESS:
				try {
					JSONObject obj = (JSONObject) msg.obj;
					int ret = obj.getInt("ret");
					// A non-zero ret means the sign-in counted. The label takes data.sign_num and
					// data.coin is added to the points figure.
					if(ret != 0){

						check_pic.setImageResource(R.drawable.quan_check_in);
						quan_check_text.setText("已打卡"+obj.getJSONObject("data").getString("sign_num")+"天");
		    			quan_check.setVisibility(View.VISIBLE);
		    			quan_check.setClickable(false);
		    			// substring(5) drops the five-character prefix of the points text. For
		    			// example, prefix plus "120" with coin 5 gives "125", and the span then
		    			// colours characters 5 to 8.
		    			String tmp = String.valueOf(Integer.parseInt(my_coin.getText().toString().substring(5)) + obj.getJSONObject("data").getInt("coin"));
		    			SpannableStringBuilder style2 = new SpannableStringBuilder("我的积分 "+tmp);
						style2.setSpan(new ForegroundColorSpan(Color.rgb(0xff, 0x66, 0x66)),5, 5 + tmp.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						my_coin.setText(style2);
					}else{
						Toast.makeText(PartQuan.this, "网络异常，签到失败！",Toast.LENGTH_LONG).show();
						// On failure the label goes back to last_sign_num, undoing the plus one
						// shown at click time.
						quan_check_text.setText("已打卡"+last_sign_num+"天");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case GET_CHECK_SUCCESS:
				try {
					JSONObject obj = (JSONObject) msg.obj;
					int ret = obj.getInt("ret");
					// sign_num is read before ret is checked, so a reply without it shows nothing.
					// ret 0 shows an error toast, 1 means not yet signed and 2 means already
					// signed; any other value changes nothing.
					int num = obj.getInt("sign_num");
					if(ret == 0){
						Toast.makeText(PartQuan.this, "参数错误！",Toast.LENGTH_LONG).show();
					}else if(ret == 1){
						check_pic.setImageResource(R.drawable.quan_go_check);
						last_sign_num = num;
						quan_check_text.setText("打 卡");
		    			quan_check.setVisibility(View.VISIBLE);
		    			// The tap shows last_sign_num+1 and disables the strip before the request,
		    			// so a second tap cannot send a duplicate.
		    			quan_check.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								check_pic.setImageResource(R.drawable.quan_check_in);
								quan_check_text.setText("已打卡"+(last_sign_num+1)+"天");
				    			quan_check.setVisibility(View.VISIBLE);
				    			quan_check.setClickable(false);
				    			goQuanCheck();
							}							
		    			});
					}else if(ret == 2){
						check_pic.setImageResource(R.drawable.quan_check_in);
						quan_check_text.setText("已打卡"+num+"天");
		    			quan_check.setVisibility(View.VISIBLE);
		    			quan_check.setClickable(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			
		}
	};
	
	/**
	 * Mode 0 syncs the highlight to the gallery's selection, mode 1 steps back and any other mode
	 * steps forward. All dots are reset first, then one is set. With 3 banners and dot_pos 4, dot
	 * 1 is highlighted; if mode 1 takes dot_pos below 0, no dot is highlighted. Exceptions are
	 * caught and printed.
	 */
	public static void showDot(int mode){
		try{
			if(url_list == null || url_list.size() == 0 || ppt_dot2 == null) return;
			ImageView[] dots = new ImageView[url_list.size()];
	        for (int i = 0; i < url_list.size(); i++) {
	        	dots[i] = (ImageView) ppt_dot2.getChildAt(i);
			    dots[i].setBackgroundResource(R.drawable.dot2);
	        }
	        if(mode == 0){
	        	dot_pos = myGallery.getSelectedItemPosition();
	        	dots[dot_pos%url_list.size()].setBackgroundResource(R.drawable.dot);
	        }else if(mode == 1){
	        	dot_pos--;
	        	if(dot_pos >= 0)
	        		dots[dot_pos%url_list.size()].setBackgroundResource(R.drawable.dot);
	        }else{
	        	dot_pos++;
	        	dots[dot_pos%url_list.size()].setBackgroundResource(R.drawable.dot);
	        }
		}catch(Exception e){e.printStackTrace();}
	}
	
	static final Handler handler_gallery = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// advance the gallery by one item with a slow scroll
			myGallery.setAnimationDuration(1200);
			myGallery.onScroll(null, null, 1, 0);
			myGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			// After the gallery moves, the dots are synced to its new selection.
			showDot(0);
			// A tick that comes after the pause has cancelled the timer starts no new one.
			if (!exit) {
				// While the timer is still scheduled, time is non-null and this call does nothing;
				// it matters only after time was reset to null.
				autogallery();
			}
			super.handleMessage(msg);
		}
	};
	
    /**
     * Keeps at most one timer: first tick after 5 s, then every 5 s. A tick advances the gallery
     * only when there is more than one picture. Its message is sent before the exit check, so a
     * tick during pause still advances once before the timer is cancelled.
     */
    public static void autogallery() {
		if (time == null) {
			time = new Timer();
			TimerTask task = new TimerTask() {

				public void run() {
					if (pic_list.size() > 1) {
						Message m = new Message();
						handler_gallery.sendMessage(m);
						if (exit) {
							if (time != null) {
								time.cancel();
								time = null;
							}
						}
					}
				}
			};
			time.schedule(task, 5000, 5000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The running timer stops on its next tick that has more than one picture.
		exit = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		exit = false;
		// If the old timer was not yet cancelled, time is still set and no second timer starts;
		// that timer simply keeps running now that exit is false.
		autogallery();
	}
    
	/**
	 * Positions are reduced modulo the list sizes, because gallery positions can exceed the banner
	 * count.
	 */
	private class GalleryItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			if (url_list.size() != 0) {
				try {
					// The click is counted by loading the count URL with the banner id in a
					// throwaway WebView; any error there is ignored and navigation goes ahead.
					int id = id_list.get(position%id_list.size());
					WebView webview = new WebView(PartQuan.this);
					webview.loadUrl("http://www.quan-api.example/ios/api/ad_count.php?id="+ id);
				} catch (Exception e) {
				}
				String url = url_list.get(position%url_list.size());
				String type = type_list.get(position%type_list.size());
				Intent intent;
				Bundle bundle = new Bundle();
				// Type "1" treats url as a post id and opens the post view in MyInner, type "2"
				// opens InnerWeb, and anything else opens MyBox.
				if (type.equals("1")) {
					intent = new Intent(PartQuan.this, MyInner.class);
					bundle.putString("url", "http://baby.portal.example/yunqi/android5/qq_view.php?id="+url);
				} else if (type.equals("2")) {
					intent = new Intent(PartQuan.this, InnerWeb.class);
					bundle.putString("url", url);
				} else {
					intent = new Intent(PartQuan.this, MyBox.class);
					bundle.putString("url", url);
				}
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}

		}
	}
	
	WebViewClient myWebViewClient = new WebViewClient(){  
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url){  
              // Returning true means the WebView never loads a link by itself. App pages are
              // loaded explicitly in the same view, so the tab keeps its history.
              if (BaseWebViewClient.isAppPage(PartQuan.this, url)) {
                  view.loadUrl(url);
              } else {
                  // Other sites' pages open in the browser, away from the tabs' script bridge.
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
              }
              return true; 
        }  
    };
    
    /**
     * Exposed to page script as "posts" on app pages only. shareToWeb(msg, share_url, click_url)
     * shares msg with the image at share_url, linking to click_url.
     */
    class JavaScriptInterface {  
	    public void shareToWeb(String msg,String share_url,String click_url) {
	    	UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
	        String appID = "YOUR_WECHAT_APP_ID";
	        mController.getConfig().supportWXPlatform(PartQuan.this, appID, click_url);
	        mController.getConfig().supportWXCirclePlatform(PartQuan.this, appID, click_url);
	        UMImage mUMImgBitmap = new UMImage(PartQuan.this,share_url);
	        mUMImgBitmap.setTitle("分享到微信");
	        mUMImgBitmap.setTargetUrl(click_url);
	        
	        mController.setShareContent(msg);
	        mController.setShareMedia(mUMImgBitmap);

	        // Removes the listed platforms from the share panel before it opens, then shows toasts
	        // for the result and opens the panel.
	        mController.getConfig().removePlatform(SHARE_MEDIA.DOUBAN,SHARE_MEDIA.EMAIL,SHARE_MEDIA.QZONE,SHARE_MEDIA.TENCENT,SHARE_MEDIA.SINA,SHARE_MEDIA.RENREN);
	        mController.getConfig().openToast();
	        mController.openShare(PartQuan.this, false);
	    }  
	} 
	
	/**
	 * Switches to page index without smooth scrolling. For a web tab it loads the start URL when
	 * nothing is loaded, or when the current URL no longer contains it. History is cleared first,
	 * so Back cannot return to the old pages.
	 */
	public class MyOnClickListener implements OnClickListener {
		private int index = 0;

		public MyOnClickListener(int tabIndex) {
			this.index = tabIndex;
		}

		public void onClick(View v) {
			mTabPager.setCurrentItem(index, false);
			switch(index){
			case 1:
				if(web2.getUrl() == null){
					web2.loadUrl(url2);
				}else{
					// For example, with url2 ".../a.php", a current URL ".../a.php?page=2"
					// contains it and is kept.
					if(web2.getUrl().indexOf(url2) == -1){
						web2.clearHistory();
						web2.loadUrl(url2);
					}
				}
				break;
			case 2:
				if(web3.getUrl() == null){
					web3.loadUrl(url3);
				}else{
					if(web3.getUrl().indexOf(url3) == -1){
						web3.clearHistory();
						web3.loadUrl(url3);
					}
				}
				break;
			case 3:
				if(web4.getUrl() == null){
					web4.loadUrl(url4);
				}else{
					if(web4.getUrl().indexOf(url4) == -1){
						web4.clearHistory();
						web4.loadUrl(url4);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Sends the sign-in on a worker thread; a non-null reply goes to GO_CHECK_SUCCESS.
	 */
	private void goQuanCheck() {
        new Thread(new Runnable() {
            public void run() {
        		JSONObject obj = HttpGetJsonData("http://www.quan-api.example/ios/api/brand_sign_act.php?o_user_id="+yunqi_id+"&mobile=61&q_id="+qid);
        		if(obj != null){
        			Message msg = Message.obtain();
        			msg.obj = obj;
        			msg.what = GO_CHECK_SUCCESS;
        			mUIHandler.sendMessage(msg);
        		}else{
        			// No answer: the sign-in button comes back for another try.
        			mUIHandler.post(new Runnable() {
        				public void run() {
        					Toast.makeText(PartQuan.this, "网络异常，签到失败！", Toast.LENGTH_LONG).show();
        					check_pic.setImageResource(R.drawable.quan_go_check);
        					quan_check_text.setText("打 卡");
        					quan_check.setClickable(true);
        				}
        			});
        		}
            }
        }).start();
    }
	
	/**
	 * A null reply sends nothing, so the sign-in strip keeps its layout state.
	 */
	private void getQuanCheck() {
        new Thread(new Runnable() {
            public void run() {
        		JSONObject obj = HttpGetJsonData("http://www.quan-api.example/ios/api/brand_sign_log.php?o_user_id="+yunqi_id+"&mobile=61&q_id="+qid);
        		if(obj != null){
        			Message msg = Message.obtain();
        			msg.obj = obj;
        			msg.what = GET_CHECK_SUCCESS;
        			mUIHandler.sendMessage(msg);
        		}
            }
        }).start();
    }
	
	/**
	 * Each sort option sets order, moves the highlight, hides the menu and calls lv.firstIn for
	 * the new order. The initial highlight is on the time option, matching order 1.
	 */
	private void initSortType(){

    	sort_time = (LinearLayout) ll.findViewById(R.id.sort_time);
    	sort_time.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				order = 1;
				sort_time_text.setTextColor(0xfffc6464);
    			sort_new_text.setTextColor(0xff474747);
    			gou1.setVisibility(View.VISIBLE);
    			gou2.setVisibility(View.INVISIBLE);
				hideSortType();
				lv.firstIn();
			}
    	});
    	
    	sort_new = (LinearLayout) ll.findViewById(R.id.sort_new);
    	sort_new.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				order = 2;
				sort_time_text.setTextColor(0xff474747);
    			sort_new_text.setTextColor(0xfffc6464);
    			gou1.setVisibility(View.INVISIBLE);
    			gou2.setVisibility(View.VISIBLE);
				hideSortType();
				lv.firstIn();
			}
    	});
    	
    	sort_time_text = (TextView) ll.findViewById(R.id.sort_time_text);
    	sort_time_text.setTextColor(0xfffc6464);
    	sort_new_text = (TextView) ll.findViewById(R.id.sort_new_text);
    	sort_new_text.setTextColor(0xff474747);
    	gou1 = (ImageView) ll.findViewById(R.id.gou1);
    	gou1.setVisibility(View.VISIBLE);
    	gou2 = (ImageView) ll.findViewById(R.id.gou2);
    	gou2.setVisibility(View.INVISIBLE);
    }
	
	private void showSortType(){

    	// Height is read before the view is made visible, and the slide runs from -height down to
    	// 0 over 200 ms. The 200 by 80 dp params with top margin 0 place the menu in view.
    	int height = ll.getMeasuredHeight();
    	ll.setVisibility(View.VISIBLE);
    	Animation myAnimation_Translate = new TranslateAnimation(0, 0, -height, 0);
		myAnimation_Translate.setDuration(200);
		ll.startAnimation(myAnimation_Translate);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Util.dip2px(PartQuan.this, 200),Util.dip2px(PartQuan.this, 80));
		lp.topMargin = 0;
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		ll.setLayoutParams(lp);
    	show_sort = true;
    }
	
	
	/**
	 * The slide-out starts before the view is set to GONE. The -80 dp top margin parks the menu
	 * above the page, matching showSortType's 80 dp height.
	 */
	private void hideSortType(){
    	int height = ll.getMeasuredHeight();
    	Animation myAnimation_Translate = new TranslateAnimation(0, 0, 0, -height);
		myAnimation_Translate.setDuration(200);
		ll.startAnimation(myAnimation_Translate);
		
    	ll.setVisibility(View.GONE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Util.dip2px(PartQuan.this, 200),Util.dip2px(PartQuan.this, 80));
		lp.topMargin = -Util.dip2px(PartQuan.this, 80);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		ll.setLayoutParams(lp);
    	show_sort = false;
    }
	
	/**
	 * On a web tab, Back first walks that page's history. On the home page, or once a web page has
	 * no history, the activity closes with a right slide.
	 */
	@Override
	public void onBackPressed(){
		WebView w = null;
		int item = mTabPager.getCurrentItem();
		switch(item){
		case 1:
			w = web2;
			break;
		case 2:
			w = web3;
			break;
		case 3:
			w = web4;
			break;
		}
		if(w == null){
			super.onBackPressed();
			overridePendingTransition(R.anim.right_in,	R.anim.right_out);
		}else{
			if(w.canGoBack()){
				w.goBack();
			}else{
				super.onBackPressed();
				overridePendingTransition(R.anim.right_in,	R.anim.right_out);
			}
		}
	}
}
