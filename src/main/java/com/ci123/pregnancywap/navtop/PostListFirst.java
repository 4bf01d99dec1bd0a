/*
 * Hosts a ViewPager of three post-list tabs, each an ItemFragment given a feed URL and a cache
 * name, with a tab indicator above it plus back and publish buttons. The launching intent must
 * carry extras "yunqi_id", "birthday" and "url": birthday completes the third tab's URL, yunqi_id
 * decides whether publishing opens the login page or the editor, and url chooses the opening tab.
 */
package com.ci123.pregnancywap.navtop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ci123.pregnancywap.InnerWeb;
import com.ci123.pregnancywap.PostPublishNew;
import com.ci123.pregnancywap.R;
import com.viewpagerindicator.TabPageIndicator;

public class PostListFirst extends FragmentActivity {

	
	private Button back_btn;
	private Button pub_btn;

	private String yunqi_id="";
	private String birthday="2013-12-24";
	
	/**
	 * TITLE, DATA_URLS and JSON_NAME are parallel arrays indexed by tab position; getCount uses
	 * TITLE's length, so all three must stay the same size.
	 */
	private static final String[] TITLE = new String[] {"最新", "热门", "同龄"};
	private static final String[] DATA_URLS = new String[] {
		"http://www.forum.example/ios/api/bbs_list_test.php?cid=1",
		"http://www.forum.example/ios/api/bbs_list_hot.php?cid=1",
		"http://www.forum.example/ios/api/get_user_bid.php?birthday="};
		
	/**
	 * Each name becomes that tab's cache file in ItemFragment, e.g. "hot" gives "jsonhot.txt".
	 */
	private static final String[] JSON_NAME = new String[]{"new","hot","sameage"};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

	    setContentView(R.layout.activity_post_first);

	    back_btn = (Button)findViewById(R.id.back_btn);
	    pub_btn = (Button)findViewById(R.id.pub_btn);
	    
	    yunqi_id = getIntent().getExtras().getString("yunqi_id");
	    
	    birthday = getIntent().getExtras().getString("birthday");
	    System.out.println("yunqi_id:"+yunqi_id+" birthday:"+birthday);
	    
	    final ViewPager pager = (ViewPager)findViewById(R.id.pager);
	    FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());
	    pager.setAdapter(adapter);

	    final TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
	   
	    indicator.setViewPager(pager);
	    indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageSelected(int arg0) {

			}
	
	    });
	    
	  //点击返回按钮
	 		back_btn.setOnTouchListener(new View.OnTouchListener() {
	     		
	   //添加监听
	 			@Override
	 			public boolean onTouch(View v, MotionEvent event) {
	 				// The listener swaps the pressed and normal images itself and returns true,
	 				// consuming every event, so the release rather than a click finishes the
	 				// activity.
	 				if(event.getAction()==MotionEvent.ACTION_DOWN){
	 					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back2));// 获取资源原生视
	 				}else if (event.getAction()==MotionEvent.ACTION_UP) {
	 					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));// 获取资源原生
	 					finish();
	 					PostListFirst.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
	 				}
	 				return true;
	 			}
	 		});
	 		
	 		pub_btn.setOnTouchListener(new View.OnTouchListener() { 
	 			//发表事件
	 			@Override
	 			public boolean onTouch(View v, MotionEvent event) {
	 				if(event.getAction()==MotionEvent.ACTION_DOWN){
	 					pub_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pub2));// 获取资源原生视图
	 				}else if (event.getAction()==MotionEvent.ACTION_UP) {
	 					pub_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pub));// 获取资源原生
	 				//添加事件
	 					if(yunqi_id.length()<=0){
	 						Intent intent = new Intent(PostListFirst.this, InnerWeb.class);
	 						Bundle bundle = new Bundle();
	 						bundle.putString("url", getResources().getString(
	 								R.string.login_url));
	 						intent.putExtras(bundle);
	 						startActivity(intent);
	 						finish();
	 						PostListFirst.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	 					}else{
	 						Intent intent = new Intent(PostListFirst.this, PostPublishNew.class);
	 						Bundle bundle = new Bundle();
	 						bundle.putString("qid", "");
	 						bundle.putString("cid", "1");
	 						intent.putExtras(bundle);
	 						startActivity(intent);
	 						PostListFirst.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	 					}

	 				}
	 				return true;
	 			}
	 		});
	 		
	 		
	    // An incoming url starting with the same-age feed's prefix opens on tab 2; any other url
	    // keeps the first tab.
	    String u = getIntent().getExtras().getString("url");
	    if(u.startsWith("http://www.forum.example/ios/api/get_user_bid.php?birthday=")){
	    	pager.setCurrentItem(2);//设置默认显示page
        }
	    
	}

	class TabPageIndicatorAdapter extends FragmentPagerAdapter {
		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Called to create each tab's fragment; for position 2 the birthday extra is appended
			// to the base URL.
			String url = DATA_URLS[position];
			if(position == 2){
				url = DATA_URLS[position]+birthday;
			}else if(position ==3){
				url = DATA_URLS[position]+yunqi_id;
			}
			Fragment fragment = new ItemFragment();
            Bundle args = new Bundle();
            args.putString("arg", TITLE[position]);
            args.putString("url", url);
            args.putString("jsonname", JSON_NAME[position]);
            fragment.setArguments(args);

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps any position inside TITLE.
			return TITLE[position % TITLE.length];
		}

		@Override
		public int getCount() {
			return TITLE.length;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		    // finish runs even when the default back handling only popped a back-stack entry, and
		    // the slide-right transition then replaces the default exit animation.
		    finish();
			PostListFirst.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
