/*
 * Shows a screen of four tab pages in a ViewPager: the first holds a pull-to-refresh list of
 * posts, the other three hold WebViews. The list first shows JSON cached in a private file.
 * Background threads then fetch fresh JSON over HTTP and pass its "data" array to mUIHandler. On
 * the main thread, mUIHandler rebuilds or extends dataObject and notifies the adapter and the
 * list. Refresh replaces the list and rewrites the cache, while loading more appends items fetched
 * with a cursor taken from the last item. Swiping between pages is blocked, so only the tab labels
 * change pages.
 */
package com.ci123.partquan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancywap.BaseActivity;
import com.ci123.pregnancywap.R;
import com.ci123.pregnancywap.lazylist.LazyAdapter;
import com.ci123.pregnancywap.partquan.MyListView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MyListView.OnPullListener, so the list view calls onRefresh and onMore when the user
 * pulls.
 */
public class PartQuan extends BaseActivity implements MyListView.OnPullListener {
	Button back;
	TextView title;
	TextView sort_type;
	
	MyListView lv;
	WebView  web2,web3,web4;
	LazyAdapter adapter;
	/**
	 * Base request URL; onMore appends a paging cursor parameter to it for each further page.
	 */
	String url = "http://api.example/ios/api/bbs_list_v2.php?user_id=5&cid=6&qid=10001";
	/**
	 * Forms the cache file name "jsonpartquan.txt", which is written by onRefresh and read by
	 * setOldData, so both must build it the same way.
	 */
	String jsonname = "partquan";
	
	/**
	 * This same list instance is handed to LazyAdapter, so changes made here appear after
	 * notifyDataSetChanged; it is changed on the main thread but read by onMore's worker thread.
	 */
	List<JSONObject> dataObject=new ArrayList<JSONObject>();
	/**
	 * These what-codes link the worker threads to the cases in mUIHandler.handleMessage; a new
	 * code needs a matching case there.
	 */
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	private static final int WHAT_DID_REFRESH_FAILED = 4;
	private static final int WHAT_DID_MORE_FAILED = 5;
	
	/* tab部分 */
	ViewPager mTabPager;
	TextView mTab1, mTab2,mTab3,mTab4;
	/**
	 * A page's position in this list equals its tab index, which is the value passed to
	 * MyOnClickListener.
	 */
	final ArrayList<View> views = new ArrayList<View>();      //页面group的list
	private boolean show_sort = false;     //贴子类型栏是否已经显示

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_part_quan);
		back = (Button) findViewById(R.id.back_btn);
		title = (TextView) findViewById(R.id.top_title);
		sort_type=(TextView)findViewById(R.id.sort_type);
		
		//tab初始化          
		mTabPager = (ViewPager) findViewById(R.id.tabpager);
		mTab1 = (TextView) findViewById(R.id.home);
		mTab2 = (TextView) findViewById(R.id.part2);
		mTab3 = (TextView) findViewById(R.id.part3);
		mTab4 = (TextView) findViewById(R.id.part4);
		// Each listener carries the page index it switches to.
		mTab1.setOnClickListener(new MyOnClickListener(0));
		mTab2.setOnClickListener(new MyOnClickListener(1));
		mTab3.setOnClickListener(new MyOnClickListener(2));
		mTab4.setOnClickListener(new MyOnClickListener(3));
		
		LayoutInflater mLi = LayoutInflater.from(this);
		View view1 = mLi.inflate(R.layout.tab_home, null);
		View view2 = mLi.inflate(R.layout.tab_web, null);
		View view3 = mLi.inflate(R.layout.tab_web, null);
		View view4 = mLi.inflate(R.layout.tab_web, null);
		//第一个是列表页，其余三个是webview
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);
				
		// instantiateItem returns the page View itself, so isViewFromObject can compare by
		// identity; the four views are inflated once and re-added each time a page is
		// instantiated.
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			public boolean isViewFromObject(View arg0, Object arg1) {				
				return arg0 == arg1;
			}
			public int getCount() {
				return views.size();
			}
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}
			
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};
		mTabPager.setAdapter(mPagerAdapter);
		
		//tab页面不能换页
		mTabPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch keeps the pager from seeing drags, so pages change only
				// through the tab clicks.
				return true;
			}
		});
		
		//获得父界面传递过来的数据
		Bundle bundle = getIntent().getExtras();
		// The title is set only when the launching Intent carries extras.
		if (null != bundle) {
			title.setText(bundle.getString("title"));
		}

		back.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing shows back3 and releasing shows back2, then closes with a slide
				// animation; returning true consumes the touch, so no separate click fires.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					back.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.back3));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					back.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.back2));
					 finish();
					 overridePendingTransition(R.anim.right_in, R.anim.right_out);
				}
				return true;
			}
		});
		sort_type.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The sort bar lives on the list page, so taps are ignored on the web tabs.
				if(mTabPager.getCurrentItem()!=0)
					return;	
				LinearLayout ll = (LinearLayout)views.get(0).findViewById(R.id.sort_type_layout);
				// With a height of 80, showing translates the bar from y=-80 to 0 and hiding from
				// 0 to -80; show_sort decides which direction is used.
				int height = ll.getMeasuredHeight();
				Animation myAnimation_Translate;
				if(show_sort==false)       //原先是隐藏的
				{				
					myAnimation_Translate = new TranslateAnimation(0.0f,0.0f,-height,0.0f);
					myAnimation_Translate.setDuration(500);
					ll.startAnimation(myAnimation_Translate);
					ll.setVisibility(View.VISIBLE);
					show_sort = true;
				}
				else           //原先是显示的
				{			
					myAnimation_Translate = new TranslateAnimation(0.0f,0.0f,0.0f,-height);
					myAnimation_Translate.setDuration(500);
					ll.startAnimation(myAnimation_Translate);
					ll.setVisibility(View.GONE);
					show_sort = false;
				}
				
				
			}
			
		});    //结束:贴子类型的显示和隐藏
		
		lv = (MyListView) view1.findViewById(R.id.list_quan);
		
		web2 = (WebView) view2.findViewById(R.id.webview);	
		web3 = (WebView) view3.findViewById(R.id.webview);
		web4 = (WebView) view4.findViewById(R.id.webview);
		
		// One client instance serves all three WebViews; its callback uses the view argument to
		// tell them apart.
		web2.setWebViewClient(myWebViewClient);
		web3.setWebViewClient(myWebViewClient);
		web4.setWebViewClient(myWebViewClient);
		
		//此处设置网页的网址
		web2.loadUrl("http://www.baidu.com");
		web3.loadUrl("http://www.baidu.com");
		web4.loadUrl("http://www.baidu.com");
		
		//数据提取
		setOldData(); // 先获得原来的
		adapter = new LazyAdapter(this, dataObject, "");
		lv.setAdapter(adapter);
		lv.setOnPullListener(this);
		lv.firstIn();   // 第一次自动刷新
		
		
		
	}
	@Override
	public void onRefresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} // sleep 1秒 查看刷新效果
				// A null result from HttpGetJsonData counts as a failed refresh.
				JSONObject jsonobject = HttpGetJsonData(url);
				if (jsonobject != null) {
					
					// Only a response with its "data" array replaces the cache that the next
					// launch's setOldData shows; one without it is reported as a failure.
					try {
						JSONArray jsonArray = jsonobject.getJSONArray("data");
						saveJsonData("json" + jsonname + ".txt", jsonobject); // 将json数据写到本地txt
						Message msg = mUIHandler
								.obtainMessage(WHAT_DID_REFRESH);
						msg.obj = jsonArray;
						msg.sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
						mUIHandler.sendEmptyMessage(WHAT_DID_REFRESH_FAILED);
					}
				} else {
					mUIHandler.sendEmptyMessage(WHAT_DID_REFRESH_FAILED);
				}
			}
		}).start();
	}
	
	
	@Override
	public void onMore() {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} // sleep 1秒 查看刷新效果
					if (dataObject != null) {
						JSONObject jsonobject = null;
						// The cursor comes from the item at the adapter's last position; with 20
						// items, item 19's "dated" value becomes url + "&dated=" + value.
						int lenth = adapter.getCount();
						JSONObject jsonObject_last = (JSONObject) dataObject.get(lenth - 1);
						String new_url = "";
						String ndated = "";
						try {
							ndated = jsonObject_last.getString("dated");
							new_url = url + "&dated=" + ndated;

							// For this URL family, the cursor switches to the item's "id" sent as
							// "&lastid=", replacing the dated form built above.
							if (url.indexOf("adr_collect_list.php") != -1) {
								ndated = jsonObject_last.getString("id");
								new_url = url + "&lastid=" + ndated;
							}
							System.out.println("nurl:" + new_url);
							jsonobject = HttpGetJsonData(new_url);

						} catch (JSONException e1) {
							e1.printStackTrace();
						}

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
						} else {
							mUIHandler.sendEmptyMessage(WHAT_DID_MORE_FAILED);
						}
					}
				}
			}).start();
		}
	
	/**
	 * The Handler is created on the main thread with the activity, so handleMessage may touch
	 * dataObject, the adapter and the list without extra locking.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONArray jsonArray = null;

			switch (msg.what) {
			case WHAT_DID_REFRESH:
				dataObject.clear();
				jsonArray = (JSONArray) msg.obj;
				// Walking backwards while inserting at index 0 keeps the array's order: for
				// [a,b,c], c is added, then b gives [b,c], then a gives [a,b,c].
				for (int i = jsonArray.length() - 1; i >= 0; i--) {
					JSONObject dt = (JSONObject) jsonArray.opt(i);
					dataObject.add(0, dt);
				}
				adapter.notifyDataSetChanged();
				lv.notifyDidRefresh();
				break;
			case WHAT_DID_REFRESH_FAILED:
				Toast.makeText(PartQuan.this, "加载失败", Toast.LENGTH_SHORT).show();
				// Both failure cases still notify the list, so the pull ends whether or not data
				// arrived.
				lv.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:

				jsonArray = (JSONArray) msg.obj;

				// Further pages are appended in server order after the existing items.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject dt = (JSONObject) jsonArray.opt(i);
					dataObject.add(dt);
				}
				adapter.notifyDataSetChanged();
				lv.notifyDidMore();
				break;
			case WHAT_DID_MORE_FAILED:
				Toast.makeText(PartQuan.this, "加载失败", Toast.LENGTH_SHORT).show();
				lv.notifyDidMore();
				break;
			}

			
		}
	};
	
	/**
	 * Overwrites the named private file with the JSON text; null content writes nothing, and I/O
	 * errors are only printed, so a failed save leaves the old cache.
	 */
	public void saveJsonData (String fileName,JSONObject content) {
		if(content != null) {
			try {
				FileOutputStream outputStream = openFileOutput(fileName, MODE_PRIVATE);
				outputStream.write(content.toString().getBytes());
				outputStream.flush();
				outputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	//读取本地文件，返回jsonobject
	public JSONObject readJsonData (String fileName) {
		FileInputStream inputStream;
		try {
			inputStream = this.openFileInput(fileName);
			// Reads in 3072-byte chunks into a growing buffer, so a cache of any size is read
			// whole.
			byte[] bytes = new byte[3072];
    		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
    		int length;
    		while((length = inputStream.read(bytes)) != -1){
    			arrayOutputStream.write(bytes, 0, length);
    		}
    		inputStream.close();
    		arrayOutputStream.close();
			// The bytes are decoded with the platform default charset, the same one used to encode
			// them in saveJsonData.
			String content = new String(arrayOutputStream.toByteArray());
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(content);
				return jsonObject;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns null when the file is missing, cannot be read, or does not parse as JSON.
		return null;
	}
	
	
	//使用旧的数据
	private void setOldData() {
		// With no cache or no "data" array, dataObject is left as it was, which is empty on first
		// launch.
		JSONObject jsonobject = readJsonData("json" + jsonname + ".txt");

		if (jsonobject != null) {
			dataObject.clear();
			JSONArray jsonArray = null;
			try {
				jsonArray = jsonobject.getJSONArray("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonArray != null) {
				for (int i = jsonArray.length() - 1; i >= 0; i--) {
					JSONObject dt = (JSONObject) jsonArray.opt(i);
					dataObject.add(0, dt);
				}
			}
		}

	}
	
	
	
	/* tab部分 */
	
	/**
	 * 标签点击事件，切换到对应的页面。
	 * 
	 * @param position
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int position) {
			index = position;
		}

		@Override
		public void onClick(View v) {
			// Passing false jumps straight to the page with no scroll animation.
			mTabPager.setCurrentItem(index, false);
			
		}

	}
	
	WebViewClient myWebViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links load inside the same tab's WebView instead of leaving the app, once.
			view.loadUrl(url);
			return true;
		}

	};
		
	

}
