/*
 * Shows one tab of a post list in a pull-down ListView, filled from a JSON feed whose "data" array
 * holds one object per post. onCreateView first shows the copy cached in a private file named
 * after the jsonname argument, then fetches the URL on a background thread. Every network result
 * comes back through mUIHandler, which rebuilds or extends dataObject on the UI thread. Refresh
 * replaces the list, load-more appends a page keyed on the last post, and a clicked post's id is
 * added to a visited-ids file before its page opens. A ten-second timer reports a failure if the
 * first fetch has not arrived.
 */
package com.ci123.pregnancywap.navtop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancywap.MyInner;
import com.ci123.pregnancywap.R;
import com.ci123.pregnancywap.lazylist.LazyAdapter;
import com.ci123.pregnancywap.mywidget.PullDownView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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

/**
 * Acts as its own pull-down listener (onRefresh, onMore) and row click listener, both wired in
 * onCreateView.
 */
public class ItemFragment extends Fragment implements PullDownView.OnPullDownListener, AdapterView.OnItemClickListener {
	
	private ListView mListView;
	private PullDownView mPullDownView;
	private Button back_btn;
	private Button pub_btn;
	private LinearLayout probar1;
	private ImageView load_none;
	
	LazyAdapter adapter;
	/**
	 * url ends up as the fetch address with "&qid=" appended; jsonname picks the cache file, e.g.
	 * "hot" gives "jsonhot.txt".
	 */
	String qid,jsonname,ctitle,newurl;
	String url = "http://www.forum.example/ios/api/bbs_list_test.php?user_id=5&cid=6";
	
	private int page=1;
	/**
	 * Post objects in display order; changed only on the UI thread by loadDataFirst and
	 * mUIHandler, while onMore reads its last entry from a worker thread.
	 */
	private List<JSONObject> dataObject=new ArrayList<JSONObject>();
	/**
	 * Comma-separated ids of posts already opened, as returned by read(FILE_NAME).
	 */
	private String has_ids="";
	private String yunqi_id="";
	private long start_time;
	private long end_time;
	/**
	 * Set once the first network result has been shown; the timeout task reports an error only
	 * while it is still false.
	 */
	private boolean load_first_ok=false;
	private boolean writing=false;
	JSONObject jsonobject;
	private Timer timer;
	
	/**
	 * Message codes handled by mUIHandler; LOAD_CACHE_DATA and LOAD_DATA_FIRST are instead passed
	 * to loadDataFirst to say whether the list is kept or cleared first.
	 */
	private final static int WHAT_DID_LOAD_DATA = 0;
	private final static int WHAT_DID_REFRESH = 1;
	private final static int WHAT_DID_MORE = 2;
	protected static final int LINK_RESULTCODE = 0;
	private static final String FILE_NAME = "yunqi_seleted_id.txt";
	protected static final int LOAD_DATA_ERROR = 10;
	protected static final int LOAD_CACHE_DATA = 11;
	protected static final int LOAD_DATA_FIRST = 12;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contextView = inflater.inflate(R.layout.activity_fragment_item, container, false);
		// getArguments must be non-null here, as every value below is read from it.
		Bundle mBundle = getArguments();
        mBundle.getString("arg");
        url = mBundle.getString("url");
        
        load_none = (ImageView) contextView.findViewById(R.id.load_none);
        probar1 = (LinearLayout)contextView.findViewById(R.id.probar1);
        mPullDownView = (PullDownView)contextView.findViewById(R.id.listView1);
	    mPullDownView.setOnPullDownListener(this);
	    mListView = mPullDownView.getListView();
	    mListView.setOnItemClickListener(this);
	   
	    qid = mBundle.getString("qid");
	    jsonname = mBundle.getString("jsonname");
	    ctitle = mBundle.getString("item_name");
	    newurl = mBundle.getString("url");
	    
	    // A null url argument makes length() throw; the exception is swallowed and url is left as
	    // assigned above.
	    try{
	    	if(newurl.length()>0){
		    	url = newurl;
		    }
	    }catch (Exception e) {
			
		}
	    url += "&qid="+qid;
	    jsonobject = readJsonData("json"+jsonname+".txt");
	    
	    // The cached copy is shown at once, without clearing, and the timer is armed; the "search"
	    // tab never shows its cache or arms the timer.
	    if(jsonobject!=null &&!jsonname.equals("search")){
	    	probar1.setVisibility(View.VISIBLE);
	    	if(timer != null){
	    		timer.cancel();
	    	}
	    	timer = new Timer(true);  //守护线程计时器
        	TimerTask task = new MyTimeTask();
        	// Fires once after 10000 ms; MyTimeTask posts LOAD_DATA_ERROR unless load_first_ok has
        	// been set by then.
        	timer.schedule(task,10000);
	    	
	    	loadDataFirst(jsonobject, LOAD_CACHE_DATA);
	    }



	   try
	   {
		   // The fetch runs off the UI thread and its result, null on any failure, is handed back
		   // through mUIHandler so views are touched only there; only a non-null result replaces
		   // the cache file.
		   new Thread(new Runnable() {
		
			@Override
			public void run() {
					jsonobject = HttpGetData(url);
					if(jsonobject != null){
						saveJsonData("json"+jsonname+".txt", jsonobject);
					}
					Message msg = Message.obtain();
					msg.obj = jsonobject;
					msg.what = WHAT_DID_LOAD_DATA;
					mUIHandler.sendMessage(msg);
			}
		}).start();
	   }catch (Exception e) {

	   }
	   
		return contextView;
	}
	
	/**
	 * Returns the parsed body of a 200 response after changeObject has tagged its posts, or null
	 * for any other status, a network error or an unparsable body.
	 */
	public JSONObject HttpGetData(String url){
		System.out.println(url);
		// 创建HttpGet对象。
        try
        {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			// 发送GET请求
			HttpResponse httpresponse = httpclient.execute(get);
			if(httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				// 获取返回数据
				String str = EntityUtils.toString(httpresponse.getEntity());
				JSONObject k = new JSONObject(str);
				
				return changeObject(k);
			}
        }
        catch (Exception e) 
        {
        }
        return null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextView TextId = (TextView) view.findViewById(R.id.ItemPostId);
		TextView TextTitle = (TextView) view.findViewById(R.id.ItemTitle);
		LinearLayout box = (LinearLayout)view.findViewById(R.id.post_list_box);
		// The post id is taken from the clicked row's view, not from dataObject.
		String post_id = TextId.getText().toString();
		
		has_ids = read(FILE_NAME);//获取已经浏览过的帖子
		// Each id is wrapped in commas, e.g. reading "3" and clicking post 8 saves "3,8,".
		has_ids = has_ids+","+post_id+",";
		save(FILE_NAME, has_ids);//把本次浏览的帖子记录下来
		adapter.setSelectItem(position,has_ids);
		TextTitle.setTextColor(getResources().getColor(R.color.wordgray2));
			// The detail page address is built from the post id and passed to MyInner together
			// with the id.
			String url = "http://web.example/yunqi/android5/qq_view.php?id="+TextId.getText().toString();
			Activity act = getActivity();
			if(act != null){
				Intent intent = new Intent(act, MyInner.class);
				  Bundle bundle = new Bundle();
				  bundle.putString("url", url);
				  bundle.putString("post_id", TextId.getText().toString());
				  intent.putExtras(bundle);
				  act.startActivity(intent);
				  act.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
			
	}

	@Override
	public void onRefresh() {
		start_time=System.currentTimeMillis();
		probar1.setVisibility(View.GONE);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The one-second pause runs on the worker thread, so the pull-down indicator
					// stays up at least that long before any result is posted.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Only a successful fetch posts WHAT_DID_REFRESH. It also overwrites the cache
				// that the next onCreateView shows. A failure only ends the refresh.
				jsonobject = HttpGetData(url);
					if(jsonobject != null){
						saveJsonData("json"+jsonname+".txt", jsonobject);
						
						JSONArray jsonArray;
						try {
							jsonArray = jsonobject.getJSONArray("data");
							Message msg=mUIHandler.obtainMessage(WHAT_DID_REFRESH);
						    msg.obj=jsonArray;
						    msg.sendToTarget();
						} catch (JSONException e) {
							e.printStackTrace();
							mUIHandler.post(refreshDone);
						}
						
					}else{
						mUIHandler.post(refreshDone);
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
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				int size =adapter.getCount();//这是已加载的条数，应取得已加载内容的最后的post id 或者是 time，向后台提交用于获取之后（更多）的帖子
				if(size!=0){
				  //找到最后一条得到post id 或是时间
					JSONObject jsonObject_last=dataObject.get(size-1);
					JSONObject jsonobject_more = null;
					String ndated;
					try {
						// "dated" is read first even for the collection feed, so a post without it
						// throws and leaves jsonobject_more null, which only runs moreDone; for
						// adr_collect_list.php the page is then keyed by the last post's id
						// instead, e.g. id 42 gives "&lastid=42".
						ndated = jsonObject_last.getString("dated");
						String nurl = url+"&dated="+ndated;
						if(url.indexOf("adr_collect_list.php")!=-1){
							ndated = jsonObject_last.getString("id");
							nurl = url+"&lastid="+ndated;
						}
						jsonobject_more = HttpGetData(nurl);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					if(jsonobject_more != null){
						JSONArray jsonArray;
						try {
							jsonArray = jsonobject_more.getJSONArray("data");
							Message msg=mUIHandler.obtainMessage(WHAT_DID_MORE);
						    msg.obj=jsonArray;
						    msg.sendToTarget();
						} catch (JSONException e) {
							e.printStackTrace();
							mUIHandler.post(moreDone);
						}
					}else{
						mUIHandler.post(moreDone);
					}
			     }
			}
		}).start();
	}
	
	/**
	 * Posted when a refresh gets no usable data, so the pull-down view still leaves its refreshing
	 * state.
	 */
	private Runnable refreshDone = new Runnable() {
		public void run() {
			mPullDownView.notifyDidRefresh();
		}
	};
	
	private Runnable moreDone = new Runnable() {
		public void run() {
			mPullDownView.notifyDidMore();
		}
	};
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the fragment; with the usual main-thread construction handleMessage may touch
	 * views.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
		    switch (msg.what) {
		        case WHAT_DID_LOAD_DATA:
		        	// A null result leaves the shown list and the timer as they are, but still
		        	// ends the loading state.
		        	if(msg.obj!=null){
		        		loadDataFirst((JSONObject) msg.obj,LOAD_DATA_FIRST);
		        		probar1.setVisibility(View.GONE);
			        	load_first_ok = true;
			        	if(timer != null){
			        		timer.cancel();
			        	}
		        	}
		            mPullDownView.notifyDidLoad();
		            break;
		        case WHAT_DID_REFRESH:
		        	// Inserting at index 0 from the last element back keeps the server order: data
		        	// [a,b,c] gives [c], then [b,c], then [a,b,c].
		        	dataObject.clear();
		        	JSONArray body=(JSONArray)msg.obj;
					for(int i = body.length()-1; i >=0; i--)
					{
						dataObject.add(0,(JSONObject) body.opt(i));
					}
		            adapter.notifyDataSetChanged();
		            mPullDownView.notifyDidRefresh();
		            break;
		        case WHAT_DID_MORE:
		        	// Appends the next page after the existing posts without building a new
		        	// adapter.
		        	JSONArray body2=(JSONArray)msg.obj;
					for(int i = 0; i < body2.length(); i++)
					{
						dataObject.add((JSONObject) body2.opt(i));
					}
					adapter.notifyDataSetChanged();
		            mPullDownView.notifyDidMore();
		            break;
		        case LOAD_DATA_ERROR:
		        	probar1.setVisibility(View.GONE);
		        	// timer is non-null here, since only the timer's task sends this code.
		        	timer.cancel();
		        	Activity act = getActivity();
					if(act!=null){
						Toast.makeText(act, "加载失败", Toast.LENGTH_SHORT).show();
					}
					break;
		    }
		};
	};
	
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			if(!load_first_ok){
				Message message = new Message();
				message.what = LOAD_DATA_ERROR;
				mUIHandler.sendMessage(message);
			}
		}
	};
	
	/**
	 * The list is built from the jsonObject argument.
	 */
	private void loadDataFirst(JSONObject jsonObject,int state){
		// LOAD_DATA_FIRST replaces the list while LOAD_CACHE_DATA adds to it; as onCreateView uses
		// them, cached posts show first and are wiped when the network copy arrives.
		if(state == LOAD_DATA_FIRST){
			dataObject.clear();
		}
		JSONArray jsonArray;
		try {
			if(jsonObject != null){
				jsonArray = jsonObject.getJSONArray("data");
				// An empty "data" array swaps the list for the load_none image, and a list with
				// posts swaps it back.
				if(jsonArray.length()<1){
					load_none.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}else{
					load_none.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
				for(int i = 0; i < jsonArray.length(); i++){
					   dataObject.add((JSONObject) jsonArray.opt(i));
				}
				// A new LazyAdapter is built on every call with the current visited ids; without
				// an attached activity the list is filled but no adapter is set.
				has_ids = read(FILE_NAME);//获取已经浏览过的帖子
				Activity act = getActivity();
				if(act ==null)return;
				adapter = new LazyAdapter(act,dataObject,has_ids);
				mListView.setAdapter(adapter);
				mPullDownView.notifyDidLoad(); 
				mPullDownView.enableAutoFetchMore(true, 2);
				mListView.setDivider(null);
				mListView.setDividerHeight(1);
				mListView.setCacheColorHint(0);
				mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
		/**
		 * Overwrites the whole file in app-private storage; does nothing when the fragment has no
		 * activity.
		 */
		private void save(String filename, String fileContent) {
					try
					{
						Activity act = getActivity();
						if(act != null){
							FileOutputStream outStream = act.openFileOutput(filename, Context.MODE_PRIVATE);
					        outStream.write(fileContent.getBytes());
					        outStream.flush();
					        outStream.close();
						}
					    
					}
					catch(FileNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
		}
		
		
		/**
		 * Returns the visited ids without the last comma-separated piece and trims the store:
		 * above 100 pieces, only the 99 just before the last are kept and written back with a
		 * trailing comma, e.g. 105 pieces keep s[5] to s[103]. Returns "" without an activity and
		 * null when the file can't be opened, as before anything is saved.
		 */
		private String read(String filename) {
			try
			{
				Activity act = getActivity();
				if(act == null){
					return "";
				}
				FileInputStream inStream = act.openFileInput(filename);
				byte[] buffer = new byte[1024*3];
				int length = -1;
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 
				while((length = inStream.read(buffer)) != -1)   
				{   
					 byteArrayOutputStream.write(buffer, 0, buffer.length); 
				}
				inStream.close();
				byteArrayOutputStream.close();
				String string = new String(byteArrayOutputStream.toByteArray());
				String[] s =  string.split(",");
				String string1 = "";
				int lastIndex = 0;
				if(s.length>100){
					lastIndex = s.length - 100;
					// This always empties FILE_NAME, whatever filename was passed; the kept pieces
					// are written back below.
					cleanFile(FILE_NAME);//保存是个固定长度队列。循环利用
				}
				for(int i=lastIndex;i<s.length-1;i++){	
					// Piece 0 starts the string with no leading comma; every later piece is joined
					// with one.
					if (i == 0){
						string1 = s[i];
					}else{
						string1 = string1 + "," + s[i];
					}
				}
				if(lastIndex > 0){
					save(FILE_NAME, string1 + ",");
				}
				return string1;
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return null;		
		}
		
		//清空文件
		private void cleanFile(String filename){
			String fileContent = "";
			Activity act = getActivity();
			if(act != null){
				try{
					FileOutputStream outputStream = act.openFileOutput(filename, Context.MODE_WORLD_READABLE);
					outputStream.write(fileContent.getBytes());
					outputStream.close();
				}catch(FileNotFoundException e){
				}catch(IOException e){
				}
			}
		}
		
		/**
		 * Stores the object's JSON text, replacing the previous cache; a null object writes
		 * nothing.
		 */
		private void saveJsonData(String filename, JSONObject jsonObject) {
				if(jsonObject != null){
					try
					{
						Activity act = getActivity();
						if(act != null){
							FileOutputStream outStream = act.openFileOutput(filename, Context.MODE_PRIVATE);
							outStream.write(jsonObject.toString().getBytes());
					        outStream.flush();
					        outStream.close();
						}
					    
					}
					catch(FileNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			
		}
		
		/**
		 * Returns null if the file is missing, unreadable or not valid JSON, and an empty object
		 * without an activity; such an empty object then fails loadDataFirst's "data" lookup,
		 * which is caught there.
		 */
		private JSONObject readJsonData(String filename) {
			try
			{
				Activity act = getActivity();
				if(act == null){
					JSONObject json = new JSONObject();
					return json;
				}
				FileInputStream inStream = act.openFileInput(filename);
				byte[] buffer = new byte[1024*3];
				int length = -1;
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 
				while((length = inStream.read(buffer)) != -1)   
				{   
					 byteArrayOutputStream.write(buffer, 0, buffer.length); 
				}
				inStream.close();
				byteArrayOutputStream.close();
				String string = new String(byteArrayOutputStream.toByteArray());
				
				JSONObject k;
				try {
					k = new JSONObject(string);
					return k;
			       
				} catch (JSONException e) {
			       e.printStackTrace();
			    }
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
		
		
		@Override
		public void onDestroy() {
			// Detaches the adapter and cancels the timer so a pending timeout does not post an
			// error after the fragment is gone.
			if(mListView != null){
				mListView.setAdapter(null);
			}
			if(timer != null){
				timer.cancel();
			}
			super.onDestroy();

			
		}

	/*
	 * 标记每条数据是否显示竖线：最后一条或与下一条类型不同时为1
	 */
	private JSONObject changeObject(JSONObject mjson) {
		// Worked case for the rule above: post types A, A, B give should_line 0, 1, 1; a failed
		// post_type lookup leaves that side as "".
		try {
			JSONArray arr = mjson.getJSONArray("data");
			for(int i=0;i<arr.length();i++){
				JSONObject obj = arr.getJSONObject(i);
				
				if(i==arr.length()-1){//最后一条
					obj.put("should_line", "1");
				}else{
					String str1="",str2="";
					try {
						str1 = obj.getString("post_type");
						str2 = arr.getJSONObject(i+1).getString("post_type");
					} catch (JSONException e) {
					}
				
					if(!str1.equals(str2)){
						obj.put("should_line", "1");//标识为可以有竖线
					}else{
						obj.put("should_line", "0");
					}
				}
				
				
				arr.put(i, obj);
				mjson.remove("data");
				mjson.put("data", arr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return mjson;
		
	}
	
	/**
	 * Runs on the timer's thread and only posts LOAD_DATA_ERROR to mUIHandler, leaving all view
	 * changes to the handler.
	 */
	private class MyTimeTask extends TimerTask{
		
		@Override
		public void run() {
			if(!load_first_ok){
				Message message = new Message();
				message.what = LOAD_DATA_ERROR;
				mUIHandler.sendMessage(message);
			}
			
		}
		
	}
}
