/*
 * Shows a pull-to-refresh list of forum posts for one category: cached JSON is shown first when
 * present, then a background fetch replaces it. Worker threads only fetch and post messages, and
 * mUIHandler is the one place where fetched arrays are written into dataObject and the adapter is
 * told. PullDownView calls onRefresh and onMore, which refetch the first page or page onward from
 * the last row's "dated" or "id". Every fetched page passes through changeObject, and the first
 * page is written back to a per-category cache file. Tapping a row records its id as read and
 * opens the post in MyInner.
 */
package com.ci123.pregnancywap;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancywap.lazylist.LazyAdapter;
import com.ci123.pregnancywap.mywidget.PullDownView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostList extends BaseActivity implements PullDownView.OnPullDownListener, AdapterView.OnItemClickListener 
{

	private ListView mListView;
	LazyAdapter adapter;
	TextView top_title;
	private PullDownView mPullDownView;
	/**
	 * Message codes for mUIHandler: initial load, pull-to-refresh and load-more. LOAD_DATA_ERROR
	 * below uses 10 so it never collides with these.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;

	private long start_time;
	private long end_time;

	/**
	 * Backing list shared by reference with the LazyAdapter. It is filled only on the UI thread,
	 * in mUIHandler and loadDataFirst.
	 */
	private List<JSONObject> dataObject=new ArrayList<JSONObject>();
	JSONObject jsonobject;
	private Button back_btn,pub_btn;
	private LinearLayout probar1;
	private ImageView load_none;
	
	/**
	 * qid, jsonname, item_name and url come from the launching Intent. jsonname selects the cache
	 * file and the list-specific behaviour.
	 */
	String qid,ctitle,jsonname,newurl;
    /**
     * Default list endpoint, replaced by the "url" extra when that extra is non-empty. onMore
     * appends its paging parameters to whatever this ends up holding.
     */
    String url ="http://api.example/ios/api/bbs_list_v2.php?user_id=5&cid=6";
    /**
     * Read post ids as one string, each id wrapped in commas, for example ",12,,15,". It is stored
     * in FILE_NAME.
     */
    private String has_ids = "";
    private static final String FILE_NAME = "yunqi_seleted_id.txt";
    private String yunqi_id="";
    /**
     * Set only after the network copy has been shown. The 10-second TimerTask checks it to decide
     * whether to report a failure.
     */
    private boolean load_first_ok = false;
    /**
     * LINK_RESULTCODE is the request code passed to startActivityForResult by the publish button.
     */
    protected static final int LOAD_DATA_ERROR = 10;
    protected static final int LINK_RESULTCODE = 0;
    /**
     * Modes for loadDataFirst: LOAD_CACHE_DATA appends to dataObject, while LOAD_DATA_FIRST clears
     * it first.
     */
    protected static final int LOAD_CACHE_DATA = 11;
    protected static final int LOAD_DATA_FIRST = 12;
    
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post);
		// An empty uid is treated as logged out, which sends the publish button to the login page.
		yunqi_id = readSharedPreferences("uid");
 		back_btn = (Button) findViewById(R.id.back_btn);
 		pub_btn = (Button) findViewById(R.id.pub_btn);
 		top_title = (TextView) findViewById(R.id.top_title);
 		load_none = (ImageView) findViewById(R.id.load_none);
 		probar1 = (LinearLayout) findViewById(R.id.probar1);
 		
		mPullDownView = (PullDownView) findViewById(R.id.listView1);
		mPullDownView.setOnPullDownListener(this);
		mListView = mPullDownView.getListView();
		mListView.setOnItemClickListener(this);

		qid = getIntent().getExtras().getString("qid");
		jsonname = getIntent().getExtras().getString("jsonname");
		ctitle = getIntent().getExtras().getString("item_name");
		newurl = getIntent().getExtras().getString("url");
		if ( newurl != null && newurl.length() > 0 )
		{
			url = newurl;
		}
	
		top_title.setText(ctitle);
		// qid is added after any url override, so it also reaches a custom endpoint. For example,
		// qid "7" gives "...&cid=6&qid=7".
		if ( qid != null && !qid.equals("") )
		{
			url+="&qid="+qid;
		}
	
		
		System.out.println("bbs_list_url:"+url);
		
		System.out.println("cache_data:json"+jsonname+".txt");
		// Cache files are named per list, for example jsonname "hot" reads "jsonhot.txt". A null
		// result means there is no cache and nothing is shown until the fetch returns.
		jsonobject = readJsonData("json"+jsonname+".txt");
		
		if ( jsonobject!=null )
		{
			// The search and mypost lists never show cached rows. For the others, the progress bar
			// stays up and a one-shot timer reports failure if the network copy has not arrived
			// within 10 seconds.
			if ( !jsonname.equals("search") && !jsonname.equals("mypost"))
			{
			probar1.setVisibility(View.VISIBLE);
			
			Timer timer = new Timer(true);  
	        timer.schedule(task, 10 * 1000);
			loadDataFirst( jsonobject,LOAD_CACHE_DATA );
			}
		}
		
		try
		{
			 // The fetched object is always posted, even when null, so the handler can call
			 // notifyDidLoad. The cache is only overwritten with a successful result.
			 new Thread(new Runnable(){
		  	      
		  	     public void run() 
		  	     {
		  	       jsonobject = HttpGetData(url);
		  	       if ( jsonobject != null )
		  	       {
		  	     	 saveJsonData("json"+jsonname+".txt",jsonobject);
		  	       }
		  	       Message msg = Message.obtain();
		  	       msg.obj = jsonobject;
		  	       msg.what = WHAT_DID_LOAD_DATA;
		  	       mUIHandler.sendMessage(msg);
		  	     }
		  	    }).start();
		}catch(Exception e)
		{
			
		}		
	    
	    // Returning true consumes every touch. Press swaps in the pressed background, and release
	    // restores it and closes the screen.
	    back_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if ( event.getAction() == MotionEvent.ACTION_DOWN )
				{
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back2));
				}
				else if ( event.getAction() == MotionEvent.ACTION_UP )
				{
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
				  	finish();
				  	overridePendingTransition(R.anim.right_in, R.anim.right_out);
				}
				
				return true;
			}

       });
	    
	    
	    pub_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if ( event.getAction() == MotionEvent.ACTION_DOWN )
				{
					pub_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pub2));
				}
				else if ( event.getAction() == MotionEvent.ACTION_UP )
				{
					pub_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pub));
					
					// A user who is not logged in is sent to the login web page and this list is
					// closed. Otherwise PostPublishNew opens with this category's qid and a fixed
					// cid of "1".
					if ( yunqi_id.length() <=0 )
					{
					  Intent intent = new Intent(PostList.this, InnerWeb.class);
		    		  Bundle bundle = new Bundle();
			    		  
	    			  bundle.putString("url",getResources().getString(R.string.login_url));
	        		  intent.putExtras(bundle);
	        		  startActivityForResult(intent,LINK_RESULTCODE);
					  finish();
	        		  overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
					else 
					{
					   Intent intent2 = new Intent(PostList.this, PostPublishNew.class);
		    		   Bundle bundle2 = new Bundle();
		    		   bundle2.putString("qid", qid);
		    		   bundle2.putString("cid", "1");
		    		   intent2.putExtras(bundle2);
		    		   startActivityForResult(intent2,LINK_RESULTCODE);
		    		   overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
					
				}
				

				
				return true;
			}
        });
	    	    
	}
	
	
	/**
	 * Runs on the UI thread and applies every background result to dataObject, the adapter and the
	 * PullDownView.
	 */
	private Handler mUIHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				// A null result leaves any cached rows on screen, but notifyDidLoad still runs so
				// the pull view leaves its loading state.
				case WHAT_DID_LOAD_DATA:
					if ( msg.obj != null )
					{
				 	    loadDataFirst((JSONObject)( msg.obj ),LOAD_DATA_FIRST);
				 	    probar1.setVisibility(View.GONE);
				 	   load_first_ok = true;
					}
					mPullDownView.notifyDidLoad();
					break;
				case WHAT_DID_REFRESH:
					// Refresh replaces the whole list with the refetched first page, so rows
					// fetched earlier by onMore are dropped.
					dataObject.clear();
					// After a failed first load with no cache there is no adapter yet.
					if ( adapter == null )
					{
						adapter = new LazyAdapter(PostList.this,dataObject,read(FILE_NAME));
						mListView.setAdapter(adapter);
					}

					JSONArray array = (JSONArray) msg.obj;
					
					// Inserting at index 0 from the end keeps the server order. For [a,b,c]: c
					// gives [c], then b gives [b,c], then a gives [a,b,c].
					for(int i= array.length()-1;i>=0;i--)
					{
						dataObject.add(0, (JSONObject)array.opt(i) );
					}
					adapter.notifyDataSetChanged();
					mPullDownView.notifyDidRefresh();
					break;
				case WHAT_DID_MORE:
					JSONArray array2 = (JSONArray) msg.obj;
                    
					// Load-more pages are appended in server order after the existing rows.
					for(int i=0;i<array2.length();i++)
					{						
						dataObject.add((JSONObject)array2.opt(i));
					}
					adapter.notifyDataSetChanged();
					mPullDownView.notifyDidMore();
					break;
					
				// Shared failure path for the first load, refresh, load-more and the timeout
				// timer. It hides the spinner, resets the pull view and shows a short toast.
				case LOAD_DATA_ERROR:
					probar1.setVisibility(View.GONE);
					mPullDownView.notifyDidLoad();
					Toast.makeText(PostList.this, "加载失败", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	

	
	
	@Override
	public void onDestroy() {
		// Detaches the adapter so the list view releases it before the activity is destroyed.
		mListView.setAdapter(null);
		super.onDestroy();
	}

	
	/**
	 * Blocking GET, called only from worker threads. It returns the parsed object after
	 * changeObject on HTTP 200, and null on any other status, a network error or invalid JSON.
	 */
	public JSONObject HttpGetData(String url)
    {
        HttpClient httpclient = new DefaultHttpClient();
        try
        {
            HttpGet request = new HttpGet(url);
            // 取得HttpResponse
            HttpResponse httpResponse = httpclient.execute(request);
            // HttpStatus.SC_OK表示连接成功
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
            {
                // 取得返回的字符串
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                JSONObject jsonobject = new JSONObject(strResult);
                
                return changeObject(jsonobject);
            }

        } catch (Exception e) 
        {
        	
        }
        finally
        {
            // Runs on every path, so each call creates and shuts down its own client.
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }
	
	  @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    {
	    	TextView tv2 = (TextView) view.findViewById(R.id.ItemPostId);
	    	TextView title = (TextView) view.findViewById(R.id.ItemTitle);
	    	LinearLayout post_list_box = (LinearLayout) view.findViewById(R.id.post_list_box);
	    	// The id is taken from the row's hidden TextView rather than from dataObject, so it
	    	// matches what the row displays.
	    	String pid = tv2.getText().toString();
	    	has_ids = read(FILE_NAME);
	    	// Appends without checking for the id, so a post tapped twice is stored twice. The
	    	// adapter receives the updated string and the title turns grey at once.
	    	has_ids +=','+pid+",";
	    	save(FILE_NAME,has_ids);
	    	adapter.setSelectItem(position,has_ids);
		  	  
	    	title.setTextColor(getResources().getColor(R.color.wordgray2));
	    	
	    	String post_url = "http://web.example/yunqi/android5/qq_view.php?id="+tv2.getText().toString();
	    	
	    	// The collect list tells the detail page that the post was opened from favourites.
	    	if ( jsonname.equals("collect") )
	    	{
	    		post_url+="&via=fav";
	    	}
	    	
	    	Intent intent = new Intent(PostList.this, MyInner.class);
     	    Bundle bundle = new Bundle();
	        bundle.putString("url",post_url);
	        bundle.putString("post_id", tv2.getText().toString());
     	    intent.putExtras(bundle);
 		    startActivity(intent);
 		   overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	    }
	  
	/**
	 * Called by PullDownView. The spinner is hidden because the pull view shows its own indicator.
	 */
	public void onRefresh() 
	{
		start_time = System.currentTimeMillis();
		probar1.setVisibility(View.GONE);
		new Thread(new Runnable() {
	    @Override
		public void run() 
	     {
	    	 try {
				// Fixed one-second delay before fetching, on the worker thread.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
	    	   // Refresh refetches the first page and rewrites the cache. WHAT_DID_REFRESH is
	    	   // posted only when the fetch succeeds and "data" is an array, else LOAD_DATA_ERROR.
	    	   jsonobject = HttpGetData(url);
	    	   if ( jsonobject != null )
		       {
	    		  saveJsonData("json"+jsonname+".txt",jsonobject);
		       
					try {
						JSONArray jsArray = jsonobject.getJSONArray("data");
						final Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
						msg.obj = jsArray;
						msg.sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
						mUIHandler.sendEmptyMessage(LOAD_DATA_ERROR);
					}
					
		       }
	    	   else
	    	   {
	    		  mUIHandler.sendEmptyMessage(LOAD_DATA_ERROR);
	    	   }
	    	   
	     }
	    }).start();
	}
	
	
	
	/**
	 * Called by PullDownView to load the next page. The cursor comes from the last row currently
	 * in the adapter.
	 */
	public void onMore() 
	{
        new Thread(new Runnable() {
        @Override
		public void run() 
         {
        	 try {
 				Thread.sleep(1000);
 			} catch (InterruptedException e1) {
 				e1.printStackTrace();
 			}
        	   if ( dataObject != null )
        	   {
        		  
        		// The adapter's count is used as the index into dataObject, which relies on the
        		// adapter reading this same list.
        		int count = adapter.getCount();
        	    
        	    JSONObject jsonObject_last = dataObject.get(count-1);
        	    JSONObject jsonobject_more = null;
        	    
        	    try {
					// "dated" is read first for every endpoint. The favourites endpoint then pages
					// by "id" through lastid, so a row without "dated" ends the call with
					// LOAD_DATA_ERROR even there.
					String ndated = jsonObject_last.getString("dated");
					String nurl = url+"&dated="+ndated;
					if ( url.indexOf("adr_collect_list.php") != -1 )
					{
					  ndated = jsonObject_last.getString("id");
					  nurl = url+"&lastid="+ndated;
					}
					System.out.println("nurl:"+nurl);
					jsonobject_more = HttpGetData(nurl);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
        	    
        	    
        	    // The page is kept apart from the jsonobject field that onCreate and onRefresh write.
        	    if ( jsonobject_more != null )
 	       		{
 						try 
 						{
 							JSONArray jsArray = jsonobject_more.getJSONArray("data");
 							final Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
 							msg.obj = jsArray;
 							msg.sendToTarget();
 						} 
 						catch (JSONException e) 
 						{
 							e.printStackTrace();
 							mUIHandler.sendEmptyMessage(LOAD_DATA_ERROR);
 						}
 						
 	       		}
        	    else
        	    {
        	    	mUIHandler.sendEmptyMessage(LOAD_DATA_ERROR);
        	    }
        	   }
         }
       }).start();
	}
	


	// Fills the list from the passed object
	private void loadDataFirst(JSONObject jsonObject,int type) 
	{
		// Clearing only in LOAD_DATA_FIRST lets the network copy replace cached rows instead of
		// duplicating them.
		if ( type == LOAD_DATA_FIRST )
		{
		  dataObject.clear();
		}
	 	try 
 	    {
		 if (jsonObject!=null) 
		 {
			JSONArray jsArray = jsonObject.getJSONArray("data");
			// An empty "data" array swaps the list for the empty-state image, and posts swap it back.
			if ( jsArray.length()<1 )
			{
				load_none.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
			else
			{
				load_none.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
			
			for (int i=0; i<jsArray.length(); i++) 
		    {
				dataObject.add((JSONObject) jsArray.opt(i));

		    }

        		// A new LazyAdapter is built on each call and given the current read-id string, so
        		// rows already opened show as read.
        		has_ids = read(FILE_NAME);
        		//set adapter  	
				adapter = new LazyAdapter(this,dataObject,has_ids);

				//set list
				mListView.setAdapter(adapter);
				// Auto-fetch of more rows is off for the user's own replies, weekly replies, posts
				// and favourites, and on with 2 for every other list.
				if ( this.jsonname!= null && (jsonname.equals("myreply") || jsonname.equals("myweekreply") || jsonname.equals("mypost") || jsonname.equals("collect")) )
				{
				    mPullDownView.enableAutoFetchMore(false, -1); 
				}
				else
				{
				  mPullDownView.enableAutoFetchMore(true, 2);
				}
			
				mPullDownView.notifyDidLoad();//load_first
				mListView.setDivider(null);
				mListView.setDividerHeight(1);
				mListView.setCacheColorHint(0);
				mListView.setSelector(new ColorDrawable(0x00000000));
		 }
 	     
 	    } 
 	    catch (JSONException e) 
 	    {
 	        e.printStackTrace();
 	    }

		
	}
	
	/**
	 * Adds the slide-out animation to the normal back navigation.
	 */
	@Override  
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    	overridePendingTransition(R.anim.right_in, R.anim.right_out);
	 }

	// Marks each item with should_line: "1" where the next item's post_type differs or at the end
	private JSONObject changeObject(JSONObject jsonobject)
	{
		try 
		{
			// Works in place on the same object and array. For post_types [A,A,B], should_line
			// becomes "0","1","1". A missing "data" key leaves the object unchanged.
			JSONArray jsArray2 = jsonobject.getJSONArray("data");
			for(int i=0;i<jsArray2.length();i++)
        	{
				JSONObject temp_item = jsArray2.getJSONObject(i);
				if ( i == jsArray2.length()-1 )
				{
				    temp_item.put("should_line", "1");	
				}
				else
				{
					String cur_str="",after_str="";
					// If the current item lacks post_type, both strings stay "" and give "0". If
					// only the next item lacks it, "A" vs "" gives "1".
					try
					{
					  cur_str = temp_item.getString("post_type");
					  after_str = jsArray2.getJSONObject(i+1).getString("post_type");
					}catch(JSONException e)
					{
						
					}
					if ( !cur_str.equals(after_str) )
					{
						temp_item.put("should_line", "1");	
					}
					else
					{
						temp_item.put("should_line", "0");	
					}
				}
				jsArray2.put(i, temp_item);
				
				// Re-attaching the same array under "data" leaves the object's content unchanged,
				// whatever the iteration.
				jsonobject.remove("data");
				jsonobject.put("data", jsArray2);
        	}
			
			return jsonobject;
			
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return jsonobject;
		
	}
	
	
	/**
	 * One-shot check scheduled only when cached rows were shown. It posts LOAD_DATA_ERROR if the
	 * first network load has not completed, and stays silent otherwise.
	 */
	TimerTask task = new TimerTask(){    
        
        @Override    
        public void run() {
        	if ( !load_first_ok )
        	{
             Message message = new Message();    
             message.what = LOAD_DATA_ERROR;    
             mUIHandler.sendMessage(message);   
        	}
        }    
	};    
	
}
