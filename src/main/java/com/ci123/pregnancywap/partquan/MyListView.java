/*
 * A ListView with a pull-down refresh header and a load-more footer. On a move, half the drag
 * distance becomes the header's top padding and turns the progress circle. On release the header
 * either springs back or, past a threshold, calls OnPullListener.onRefresh and spins the circle.
 * Callers report completion through the notify methods, which post to the Handler. Worker threads
 * step the header padding and circle margin back to zero by posting messages that the Handler
 * applies. The static deltaCount, currentState and currentFootState are shared by the touch code,
 * the worker threads and the Handler. setHeadMsg fills the header from JSON and fetches the logo
 * in the background.
 */
package com.ci123.pregnancywap.partquan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancywap.InnerWeb;
import com.ci123.pregnancywap.MyBox;
import com.ci123.pregnancywap.MyInner;
import com.ci123.pregnancywap.R;
import com.ci123.pregnancywap.Utils.Util;
import com.ci123.pregnancywap.lazylist.ImageLoader;
import com.ci123.pregnancywap.ppt.Cache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MyListView extends ListView {
	
	public ImageLoader imageLoader;
	//head view
	private View headView;
	
	/**
	 * Read by the touch and release logic as "list is at its top" when 0; this class only assigns
	 * it 0, in initHeadView.
	 */
	public int firstVisibleItem;
	/**
	 * Measured header height, recorded by the pre-draw listener; it stays 0 until the first
	 * pre-draw with a positive height.
	 */
	private int headViewHeight;
	/**
	 * Circle's resting top margin, 45 dp converted to pixels; also the start distance for
	 * DismissCircleThread.
	 */
	private int CircleMarginTop;
	
	private ImageView circle;
	
	//foot view
	private View footView;
	private View footLoading;
	private TextView footText;
	
	OnPullListener pullListener;
	private ArrayAdapter<String> adapter;
	
	public float lastDownY;
	/**
	 * Static, so it is shared by every instance. Holds the current pull offset in pixels, written
	 * by onTouchEvent and counted down by DecreaseThread.
	 */
	public static int deltaCount;
	
	private int currentState;
	private int currentFootState;
	
	private final int DECREASE_HEADVIEW_PADDING = 100;
	private final int DISMISS_CIRCLE = 102;
	private final int WHAT_DID_LOAD_DATA = 103;
	private final int WHAT_DID_REFRESH = 104;
	private final int WHAT_DID_MORE = 105;
	private final int GET_LOGO_SUCCESS = 106;
	
	int currentScrollState;
	/**
	 * Created in the constructor, so it runs messages on the looper of the thread that built the
	 * view; the worker threads and notify methods rely on this to touch views.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			// DecreaseThread posts this after each step; while a refresh is loading, the circle is
			// pinned by offsetting its margin against the shrinking padding.
			case DECREASE_HEADVIEW_PADDING:
				setHeadViewPaddingTop(deltaCount);
				if(deltaCount == 0){
					setCircleMargin(0);
				}
				if(currentState == LoadState.LOADSTATE_LOADING){
					setCircleMargin();
				}
				break;
			// arg1 carries the margin computed by DismissCircleThread; the final 0 also ends the
			// rotation begun by firstIn or doUpEvent.
			case DISMISS_CIRCLE:
				int margin = msg.arg1;
				setCircleMargin(margin);
				if(margin == 0){
					CircleAnimation.stopRotateAnmiation(circle);
				}
				break;
			// Same as WHAT_DID_REFRESH: slide the circle away, return to idle so a new pull can
			// refresh, and redraw the list.
			case WHAT_DID_LOAD_DATA:
				Thread thread2 = new Thread(new DismissCircleThread(CircleMarginTop));
				thread2.start();
				currentState = LoadState.LOADSTATE_IDLE;
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				break;
			case WHAT_DID_REFRESH:
                Thread thread3 = new Thread(new DismissCircleThread(CircleMarginTop));
                thread3.start();
                currentState = LoadState.LOADSTATE_IDLE;
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
				break;
			// Resets the footer so a later click or pull-up can start onMore again.
			case WHAT_DID_MORE:
				currentFootState = LoadState.LOADSTATE_IDLE;
				footText.setText("更多");
				footLoading.setVisibility(View.GONE);
				break;
			// Posted by the logo download thread in setHeadMsg so the bitmap is set on the
			// Handler's thread.
			case GET_LOGO_SUCCESS:
				ImageView head = (ImageView) headView.findViewById(R.id.head);
				head.setImageBitmap((Bitmap)msg.obj);
				break;
			}
		}
	};
	
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeadView(context);
		imageLoader = new ImageLoader(context);
	}
	
	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeadView(context);
		imageLoader = new ImageLoader(context);
	}
	
	public MyListView(Context context) {
		super(context);
		initHeadView(context);
		imageLoader = new ImageLoader(context);
	}
	
	protected void setCircleMargin(int margin){
    	MarginLayoutParams lp = (MarginLayoutParams) circle.getLayoutParams();
		lp.topMargin = margin;
		circle.setLayoutParams(lp);
    }
	
	/**
	 * Keeps the circle at the same offset from the top by subtracting the current header padding,
	 * e.g. 90 - 40 gives a margin of 50.
	 */
	protected void setCircleMargin(){
    	MarginLayoutParams lp = (MarginLayoutParams) circle.getLayoutParams();
		lp.topMargin = CircleMarginTop - headView.getPaddingTop(); 
		circle.setLayoutParams(lp);
    }
	
	/**
	 * Delegates to the one-argument constructor, which already builds the header and footer.
	 */
	public MyListView(Context mContext1, ArrayList<String> listData) {
		this(mContext1);
		imageLoader = new ImageLoader(mContext1);
	}

	/**
	 * Starts a refresh without a user pull. pullListener must already be set, and the selection is
	 * reset 200 ms later so the header is shown.
	 */
	public void firstIn(){
		currentState = LoadState.LOADSTATE_LOADING;
        setHeadViewPaddingTop(deltaCount);
        decreasePadding(deltaCount);
        pullListener.onRefresh();
        CircleAnimation.startRotateAnimation(circle);
        new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
		        MyListView.this.setSelection(0);
			}
		}, 200);
	}
	
	/**
	 * Expects "data" (name, post_num, user_num), "acts" (title, url, type per entry), "logo" and
	 * "coin". If "data" is missing, acts is also left empty, and the later getString throws, so
	 * the catch at the end skips all header text.
	 */
	public void setHeadMsg(final JSONObject obj){
		JSONObject data = new JSONObject();
		JSONArray acts = new JSONArray();
			try {
				data = obj.getJSONObject("data");
				acts = obj.getJSONArray("acts");
			} catch (JSONException e2) {
			}
		ImageView head = null;
		TextView quan_name = null;
		TextView quan_msg = null;
		TextView my_msg = null;
		head = (ImageView) headView.findViewById(R.id.head);
		quan_name = (TextView) headView.findViewById(R.id.quan_name);
		quan_msg = (TextView) headView.findViewById(R.id.quan_msg);
		my_msg = (TextView) headView.findViewById(R.id.my_msg);
		try {
			// A cache hit is shown at once; on a miss the logo is downloaded on a new thread,
			// given round corners, cached and posted as GET_LOGO_SUCCESS. Any download failure
			// leaves the current image.
			Bitmap bmp = Cache.getBitmapFromCache(obj.getString("logo"));
			if (bmp != null) {
				head.setImageBitmap(bmp);
			} else {
				new Thread(new Runnable() {
					public void run() {
						try {
							URL urls = new URL(
									obj.getString("logo"));
							HttpURLConnection conn = (HttpURLConnection) urls
									.openConnection();
							InputStream is = conn.getInputStream();
							Bitmap mBitmap = BitmapFactory.decodeStream(is);
							is.close();
							conn.disconnect();
							if(mBitmap!=null){
								Bitmap bmp = Util.toRoundCorner(mBitmap, 0.055555556f);
							Cache.mHardBitmapCache.put(obj
									.getString("logo"), bmp);
							Message msg = Message.obtain();
							msg.what = GET_LOGO_SUCCESS;
							msg.obj = bmp;
							handler.sendMessage(msg);
							}
						} catch (Exception e) {
						}
					}
				}).start();
			}

			quan_name.setText(data.getString("name"));
			String post_num = data.getString("post_num");
			String user_num = data.getString("user_num");
			String coin = obj.getString("coin");
			SpannableStringBuilder style = new SpannableStringBuilder(
					"帖子 " + data.getString("post_num") +"     "+"粉丝 "+data.getString("user_num"));
			// "帖子 " is 3 characters, so the post count starts at index 3. After it come 5 spaces
			// and "粉丝 " (8 more), so the fan count starts at 11 + post_num.length(). For post_num
			// "12" the spans are 3–5 and 13 onward.
			style.setSpan(new ForegroundColorSpan(Color.rgb(241, 90, 35)), 3,
					3 + post_num.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			style.setSpan(new ForegroundColorSpan(Color.rgb(241, 90, 35)), 11 + post_num.length(),
					11 + post_num.length() + user_num.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			quan_msg.setText(style);
			SpannableStringBuilder style2 = new SpannableStringBuilder(
					"我的积分 " + obj.getString("coin"));
			// "我的积分 " is 5 characters long, so the coin value is coloured from index 5.
			style2.setSpan(new ForegroundColorSpan(Color.rgb(255, 102, 102)), 5,
					5 + coin.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			my_msg.setText(style2);

			LinearLayout ll2 = (LinearLayout) headView.findViewById(R.id.act_list);
			// Old entries are removed first, so calling setHeadMsg again replaces the activity
			// rows instead of adding more.
			ll2.removeAllViews();
			for (int i = 0; i < acts.length(); i++) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final LinearLayout ll = (LinearLayout) inflater.inflate(
						R.layout.quan_header_item, null);
				// Only rows after the first get a visible divider, sized to the dash drawable's
				// height.
				if(i != 0){
					TextView dash_line = (TextView) ll.findViewById(R.id.dash);
					dash_line.setHeight(BitmapFactory.decodeResource(getResources(), R.drawable.dash_line).getHeight());
					dash_line.setVisibility(View.VISIBLE);
				}
				TextView text_head = (TextView) ll.findViewById(R.id.text_head);
				TextView text_title = (TextView) ll.findViewById(R.id.text_title);
				text_head.setText("活动");
				text_title.setText(acts.getJSONObject(i).getString("title"));
				final String url = acts.getJSONObject(i).getString("url");
				final String type = acts.getJSONObject(i).getString("type");
				// The row takes the touch itself, so down and up are forwarded to the list's pull
				// logic here. Returning false lets the click listener still fire.
				ll.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View arg0, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							MyListView.this.lastDownY = event.getRawY();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							MyListView.this.doUpEvent();
						}
						return false;
					}
				});
				ll.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent;
						Bundle bundle = new Bundle();
						// Type "1" builds a URL from an id, "2" passes the URL through to
						// InnerWeb, and any other type opens MyBox. The cast below requires the
						// view's context to be an Activity.
						if(type.equals("1")){
							intent = new Intent(getContext(), MyInner.class);
							bundle.putString("url", "http://app.example/yunqi/android5/qq_view.php?id="+ url);
						}else if(type.equals("2")){
							intent = new Intent(getContext(), InnerWeb.class);
							bundle.putString("url", url);
						}else{
							intent = new Intent(getContext(), MyBox.class);
							bundle.putString("url", url);
						}
						intent.putExtras(bundle);
						getContext().startActivity(intent);
						((Activity) getContext()).overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					}
				});
				ll2.addView(ll);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * The header is added before the footer, and both before any adapter is set, which
	 * addHeaderView and addFooterView need on older platform versions.
	 */
	private void initHeadView(Context context){
		headView = LayoutInflater.from(context).inflate(R.layout.list_head, null);
		this.addHeaderView(headView);
		circle = (ImageView) headView.findViewById(R.id.circleprogress);
		
		// The listener removes itself once a positive height is seen, so headViewHeight is
		// recorded only once.
		headView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if(headView.getMeasuredHeight() > 0) {
					headViewHeight = headView.getMeasuredHeight();
                	headView.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				return true;
			}
		});
		footView = LayoutInflater.from(context).inflate(R.layout.pulldown_footer,
				null);
		this.addFooterView(footView);
	    footText = (TextView)footView.findViewById(R.id.pulldown_footer_text);
	    footLoading = footView.findViewById(R.id.pulldown_footer_loading);
	    footView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Ignores clicks while a load-more is running, so onMore is not called twice.
				if(currentFootState != LoadState.LOADSTATE_LOADING_MORE){
					currentFootState = LoadState.LOADSTATE_LOADING_MORE;
					footLoading.setVisibility(View.VISIBLE);
					pullListener.onMore();
				}
			}
	    });
	    
		currentScrollState = OnScrollListener.SCROLL_STATE_IDLE;
		currentState = LoadState.LOADSTATE_IDLE;
		currentFootState = LoadState.LOADSTATE_IDLE;
		firstVisibleItem = 0;
		
		CircleMarginTop = Util.dip2px(getContext(), 45);
		TextView tv = (TextView) findViewById(R.id.cutline);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.quan_listview_cutline_);
		tv.setHeight(bmp.getHeight());
		ImageView head = (ImageView) headView.findViewById(R.id.head);
		head.setImageBitmap(Util.toRoundCorner(
				BitmapFactory.decodeResource(getResources(), R.drawable.head_default), 0.055555556F));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {  
		boolean result = false;
		float downY = event.getY(); 
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			lastDownY = downY;
			break;
		case MotionEvent.ACTION_UP:
			doUpEvent();
			break;
		case MotionEvent.ACTION_MOVE:
			// Half the finger travel since lastDownY. While pulling down at the top, the early
			// return skips the reset at the end, so lastDownY stays at the touch-down point and
			// the value is cumulative. For example, down at 200 and move to 300 gives 50.
			int nowDeltaCount = (int) ((downY-lastDownY)/2);
			// Change since the previous move. The circle animation receives -5 times the old and
			// new offsets, e.g. 40 to 50 gives -200 to -250.
			int grepDegree = nowDeltaCount - deltaCount;
			deltaCount = nowDeltaCount;
			int firstTop = this.getChildAt(0).getTop();
			
			if(deltaCount > 0 && currentState != LoadState.LOADSTATE_LOADING 
					&& firstVisibleItem == 0 && firstTop == 0)
			{
				setHeadViewPaddingTop(deltaCount);
				setCircleViewStay();
				CircleAnimation.startCWAnimation(circle, (deltaCount-grepDegree)*(-5), (deltaCount)*(-5));
			}
			int count = getChildCount();
			int itemCount = this.getAdapter().getCount();
			
			int lastBottom = 0;
			if(count > 0) {
				lastBottom = this.getChildAt(count-1).getBottom();
			} 
			
			int end = getHeight() - getPaddingBottom();
			
			// Pull-up with the last item fully on screen. If a load-more starts, lastDownY is
			// reset and the list does not scroll for this event.
			if(deltaCount < 0 && firstVisibleItem + count >= itemCount && lastBottom <= end){
				boolean isHandleOnListViewBottomAndPullDown = onListViewBottomAndPullUp();
				if(isHandleOnListViewBottomAndPullDown){
					lastDownY = downY;
					return result;
				}
			}
			
			// pulling down at the top: the header handles it, not the list
			if(deltaCount >= 0 && firstTop == 0){
				return result;
			}
			break;
		}
		// Every event that is passed on resets the baseline, so later deltas are measured from
		// this event.
		lastDownY = downY;
		// Any exception from the platform handler ends as a false result.
		try{
			result = super.onTouchEvent(event);
		}catch(Exception e){
		}
		return result;
	}
	
	/**
	 * Starts a load-more only when none is running and the items overflow the screen, so short
	 * lists never load more by pulling.
	 */
	public boolean onListViewBottomAndPullUp(){
		boolean result = false;
		if(currentFootState != LoadState.LOADSTATE_LOADING_MORE && isFillScreenItem()){
			currentFootState = LoadState.LOADSTATE_LOADING_MORE;
			footText.setText("加载更多中...");
			footLoading.setVisibility(View.VISIBLE);
			pullListener.onMore();
			result = true;
		}
		return result;
	}
	
	/**
	 * Footers are left out of both counts. For example, positions 0–9 visible with one footer
	 * gives 9 visible items; 21 rows with one footer gives 20, so the result is true.
	 */
	private boolean isFillScreenItem() {		
		int firstVisiblePosition = this.getFirstVisiblePosition();
		int lastVisiblePostion = this.getLastVisiblePosition() - this.getFooterViewsCount();
		
		int visibleItemCount = lastVisiblePostion - firstVisiblePosition + 1;
		int totalItemCount = this.getCount() - this.getFooterViewsCount();
		
		return visibleItemCount < totalItemCount;
	}
	
	/**
	 * Once the padding passes the resting margin, the circle is shifted up by the overshoot, e.g.
	 * padding 120 and CircleMarginTop 90 give -30.
	 */
	private void setCircleViewStay() {
		if(headView.getPaddingTop() > CircleMarginTop)
		{
			MarginLayoutParams lp = (MarginLayoutParams) circle.getLayoutParams();
			lp.topMargin = CircleMarginTop - headView.getPaddingTop(); 
			circle.setLayoutParams(lp);
		}
	}

	/**
	 * This overload keeps the adapter so the Handler can call notifyDataSetChanged. Adapters
	 * passed through ListView's own setAdapter are not stored.
	 */
	public void setAdapter(ArrayAdapter<String> adapter){
		super.setAdapter(adapter);
		this.adapter = adapter;
	}
	
	private void setHeadViewPaddingTop(int deltaY){
		headView.setPadding(0, deltaY, 0, 0);
	}
	
	/**
	 * Runs the step-down animation off the UI thread; each step is applied through the Handler.
	 */
	private void decreasePadding(int count){
		Thread thread = new Thread(new DecreaseThread(count));
		thread.start();
	}
	
	/**
	 * Safe to call from any thread, because the state change happens in the Handler.
	 */
	public void notifyDidLoad(){
		handler.sendEmptyMessage(WHAT_DID_LOAD_DATA);
	}
	
	public void notifyDidRefresh(){
		handler.sendEmptyMessage(WHAT_DID_REFRESH);
	}
	
	public void notifyDidMore(){
		handler.sendEmptyMessage(WHAT_DID_MORE);
	}
	
	public void setOnPullListener(OnPullListener listener){
		pullListener = listener;
	}
	
	/**
	 * Below the measured height, the header snaps straight back to zero. Above it, the padding is
	 * animated back, and a refresh starts only if the pull passed 45 dp. Nothing happens while
	 * already loading.
	 */
	public void doUpEvent(){
		if(currentState != LoadState.LOADSTATE_LOADING 
			&& firstVisibleItem == 0 && headView.getBottom() < headViewHeight) {
			setHeadViewPaddingTop(0);
			setCircleMargin(0);
		}
		
		if(currentState != LoadState.LOADSTATE_LOADING 
			&& firstVisibleItem == 0 && headView.getBottom() > headViewHeight) {
			if(deltaCount > 0)
				decreasePadding(deltaCount);
			if(deltaCount > Util.dip2px(getContext(), 45)){
				currentState = LoadState.LOADSTATE_LOADING;
				pullListener.onRefresh();
				CircleAnimation.startRotateAnimation(circle);
			}
		}
	}
	
	public interface OnPullListener{
		void onRefresh();
		void onMore();
	}

	/**
	 * Splits count into 25 equal steps 10 ms apart and forces 0 on the last. For example, 100
	 * gives steps of 4: 96, 92, ..., 4, then 0. Integer division means that final jump absorbs any
	 * remainder.
	 */
	private class DecreaseThread implements Runnable{
		private static final int TIME = 25;
		private int decrease_length;
		
		public DecreaseThread(int count){
			decrease_length = count / TIME;
		}
		@Override
		public void run() {
			for(int i=0; i<TIME; i++){
				if(i == TIME-1)
					deltaCount = 0;
				else {
					deltaCount -= decrease_length;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
				
				Message msg = Message.obtain();
				msg.what = DECREASE_HEADVIEW_PADDING;
				handler.sendMessage(msg);
			}
			
		}
		
	}

	/**
	 * Counts the circle margin down in 21 messages 10 ms apart. For example, a distance of 90
	 * gives steps of 4: 90, 86, ..., 14, then 0, which stops the rotation.
	 */
	private class DismissCircleThread implements Runnable{
		private final int COUNT = 20;
		private int distance = 0;
		private final int deltaMargin;
		
		public DismissCircleThread(int count){
			distance = count;
			deltaMargin = distance / COUNT;
		}
		
		@Override
		public void run() {
			for(int i=0; i<=COUNT; i++){
				int temp;
				if(i == COUNT){
					temp = 0;
				}else {
					temp = distance - deltaMargin * i;
				
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
				
				Message msg = Message.obtain();
				msg.what = DISMISS_CIRCLE;
				msg.arg1 = temp;
				handler.sendMessage(msg);
			}
		}
	}
}
