/*
 * Confirmation screen after a post is published. It shows the user's avatar, nickname and profile
 * line from shared preferences, the new post's title and content, and up to five related posts,
 * all read from a JSON "data" extra. The five related slots are parallel arrays indexed 0–4, and
 * one click listener maps each slot's layout id to its stored post id to open MyInner. A worker
 * thread downloads a larger avatar and hands it to the handler, which rounds its corners on the UI
 * thread.
 */
package com.ci123.pregnancywap;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class PostSuccess extends BaseActivity {

	Button back_btn;
	ImageView head;

	TextView nickname,detail,title,content,part,line;
	/**
	 * Parallel arrays for the five related-post slots: slot i uses title_list[i],
	 * reply_num_list[i], lines[i], post_list[i] and id_list[i].
	 */
	TextView[] title_list;
	TextView[] reply_num_list;
	TextView[] lines;
	 int[] id_list;

	LinearLayout[] post_list;
	  /**
	   * Maps the tapped layout to its slot and opens the matching post in MyInner with both the
	   * view url and the post_id.
	   */
	  private View.OnClickListener listener =   new View.OnClickListener() {
	        public void onClick(View v) {
	        	int post_id = -1;
	        	switch (v.getId()) {
		        	case R.id.post0:
		        		post_id = id_list[0];
		        		break;
		        	case R.id.post1:
		        		post_id = id_list[1];
		        		break;
		        	case R.id.post2:
		        		post_id = id_list[2];
		        		break;
		        	case R.id.post3:
		        		post_id = id_list[3];
		        		break;
		        	case R.id.post4:
		        		post_id = id_list[4];
		        		break;
	        	}


            	String post_url = "http://web.example/yunqi/android5/qq_view.php?id="+post_id;
            	
            	Intent intent = new Intent(PostSuccess.this, MyInner.class);
				Bundle bundle = new Bundle();
				bundle.putString("url",post_url);
				bundle.putString("post_id", post_id+"");
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	       }
	    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_success);
		
		back_btn = (Button) findViewById(R.id.back_btn);
		
		// Fixed size five, which also bounds how many related posts are displayed.
		id_list = new int[5];
		title_list = new TextView[5];
		reply_num_list = new TextView[5];
		lines = new TextView[5];
		
		head = (ImageView) findViewById(R.id.head);
		nickname = (TextView) findViewById(R.id.nickname);
		detail = (TextView) findViewById(R.id.detail);
		title = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);
		
		title_list[0] = (TextView) findViewById(R.id.title0);
		title_list[1] = (TextView) findViewById(R.id.title1);
		title_list[2] = (TextView) findViewById(R.id.title2);
		title_list[3] = (TextView) findViewById(R.id.title3);
		title_list[4] = (TextView) findViewById(R.id.title4);
		
		reply_num_list[0] = (TextView) findViewById(R.id.reply_num0);
		reply_num_list[1] = (TextView) findViewById(R.id.reply_num1);
		reply_num_list[2] = (TextView) findViewById(R.id.reply_num2);
		reply_num_list[3] = (TextView) findViewById(R.id.reply_num3);
		reply_num_list[4] = (TextView) findViewById(R.id.reply_num4);
		

		
		part = (TextView) findViewById(R.id.part);
		line = (TextView) findViewById(R.id.line);
		
		lines[0] = (TextView) findViewById(R.id.line0);
		lines[1] = (TextView) findViewById(R.id.line1);
		lines[2] = (TextView) findViewById(R.id.line2);
		lines[3] = (TextView) findViewById(R.id.line3);
		lines[4] = (TextView) findViewById(R.id.line4);
		
		post_list = new LinearLayout[5];

		post_list[0] = (LinearLayout) findViewById(R.id.post0);
		post_list[1] = (LinearLayout) findViewById(R.id.post1);
		post_list[2] = (LinearLayout) findViewById(R.id.post2);
		post_list[3] = (LinearLayout) findViewById(R.id.post3);
		post_list[4] = (LinearLayout) findViewById(R.id.post4);

		for (int i=0;i<post_list.length;i++){
			post_list[i].setOnClickListener(listener);
		}

	    // Shows the rounded default avatar until the downloaded one arrives.
	    Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.head_default100);
		head.setImageBitmap(toRoundCorner(bmp));
		nickname.setText(readSharedPreferences("nickname"));
		// Builds a line such as "【age, province city】" from three stored preferences.
		detail.setText("【"+readSharedPreferences("age_str")+"，"+readSharedPreferences("province")+" "+readSharedPreferences("city")+"】");
		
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
			
			
			try {
				// The extra is a JSON string. Title and content are set before "other" is read, so
				// a missing "other" still leaves them shown.
				JSONObject object = new JSONObject(getIntent().getExtras().getString("data"));
				String post_id = object.getJSONObject("data").getString("id");
				title.setText(object.getString("title"));
				content.setText(object.getString("content"));
				JSONArray array = object.getJSONArray("other");
				if (array != null){
				// Stops at the shorter of the server list and five slots. The section header and
				// divider only appear when at least one related post exists.
				for (int i=0; i<array.length() && i<id_list.length; i++){
					
					part.setVisibility(View.VISIBLE);
					line.setVisibility(View.VISIBLE);
					id_list[i] = Integer.parseInt(array.getJSONObject(i).getString("id"));
					SpannableStringBuilder style = getString(array.getJSONObject(i));
					title_list[i].setText(style);
					title_list[i].setVisibility(View.VISIBLE);
					reply_num_list[i].setText(array.getJSONObject(i).getString("re_num")+"回复");
					reply_num_list[i].setVisibility(View.VISIBLE);
					lines[i].setVisibility(View.VISIBLE);
				}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new Thread(new Runnable(){
		  	      
		  	     public void run() {
		  	    	// Requests the larger avatar by replacing "/50/" with "/100/" in the stored
		  	    	// url. Nothing is posted when the download fails, so the default stays.
		  	    	Bitmap bitmap2 = getHttpBitmap(readSharedPreferences("head").replace("/50/", "/100/"));
					if ( bitmap2 != null )
					{
						Message msg = Message.obtain();
		  	    	  	msg.obj = bitmap2;
		  	    	  	msg.what = 1;
		  	    	  	handler.sendMessage(msg);
					}

		  	     }
		  	    }).start();



	}

	

	/**
	 * Message 1 carries the downloaded avatar, which is rounded here on the UI thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 1:
					head.setImageBitmap(toRoundCorner((Bitmap)(msg.obj)));
					break;
			}
		}
	};
	
	/**
	 * Returns a new ARGB_8888 bitmap of the same size, with corners rounded at a 10-pixel radius,
	 * and leaves the input bitmap untouched.
	 */
	public Bitmap toRoundCorner(Bitmap bitmap)
	{  
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap  
                .getHeight(), Bitmap.Config.ARGB_8888);  
      
		Canvas canvas = new Canvas(output);  
    
		Paint paint = new Paint();  
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());  
		RectF rectF = new RectF(rect);  
		float roundPx = 10;   
	
		paint.setAntiAlias(true);  
		canvas.drawARGB(0, 0, 0, 0);  
		paint.setColor(0xffffffff);  
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);  
	
		// SRC_IN keeps the source pixels only where the white rounded rectangle was drawn, which
		// cuts away the corners.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
		canvas.drawBitmap(bitmap, rect, rect, paint);  
  
		return output;  
	} 

	/**
	 * Colors every occurrence of each "key_word" entry in the title. If "key_word" is missing, the
	 * title comes back without colors.
	 */
	private SpannableStringBuilder getString(JSONObject object)
	{
		SpannableStringBuilder style = null;
		try {
			String tmp=object.getString("title");
			style=new SpannableStringBuilder(tmp);  

			JSONArray array = object.getJSONArray("key_word");
				
			for(int i=0;i<array.length();i++)
			{
				// m skips past each match by the keyword's length, so overlapping hits are not
				// colored. For "ab ab" and "ab": matches at 0 and 3, then m=5 > 3 ends the loop.
				for(int m=0;m<=tmp.length()-array.getString(i).length();m+=array.getString(i).length())
				{
					m=tmp.indexOf(array.getString(i), m);
					// The length check stops an empty keyword from looping forever, since m would
					// never advance.
					if(m==-1 || array.getString(i).length()==0)break;
					style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.key_word2)), m, m+array.getString(i).length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);//需要重复！
				}
			
			}
				

			return style;
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return style;
	}
	
}
