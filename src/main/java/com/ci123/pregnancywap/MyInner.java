/*
 * Shows a forum post or profile page in a WebView and lets the user reply to it from a native
 * bottom bar, optionally with one photo. onCreate reads the login uid and the target url, wires
 * the buttons, and adds the "posts" JavaScript bridge for app pages. The page then drives the
 * native side through that bridge (showBottom, addReply, shareToOpen), and those calls reach the
 * UI through handler messages. A photo goes through onActivityResult, doPhoto and getPath, which
 * set img_path and the preview. Sending calls toUploadFile, which posts on a worker thread and
 * answers with message 1 or 0, so pubReplyShow can tell the page through replyOk.
 */
package com.ci123.pregnancywap;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.ci123.pregnancywap.Utils.UploadUtil;
import com.ci123.pregnancywap.Utils.Util;
import com.ci123.pregnancywap.image.zoom.ImageZoom;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统贴子页 站内外转向
 *
 */
public class MyInner extends BaseWebView  implements OnTouchListener,OnGestureListener{
	WebView webview;
	/**
	 * Content or file Uri of the photo being attached. takePhoto or doPhoto sets it, getPath turns
	 * it into img_path, and it is cleared after an upload starts or the photo is removed.
	 */
	private Uri img_uri;
	/**
	 * Path of the pending photo. Non-null lets a reply with too little text still be sent, and
	 * makes the photo dialog offer removal.
	 */
	private String img_path;
	/**
	 * Message code that makes handler store a profile JSON object through SaveYunqiInfo.
	 */
	protected static final int CHANGE_INFO_STATE=3;

	Button back_btn;
	Button pub_btn;
	ImageView pub_img;
	LinearLayout reply_box;
	FrameLayout reply_box2;
	LinearLayout submiting_part;
	TextView top_title;
	Button pub_reply;
	FrameLayout content;
	ImageView reload_img;
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	
	/**
	 * Which bottom bar the page last asked for: 0 none, 1 reply_box, 2 reply_box2. onResume shows
	 * that bar again.
	 */
	int post_state=0;
	String title;
	TextView new_reply;
	String link="";
	/**
	 * Runs addReply's view changes on the main thread, because WebView bridge methods are called
	 * on a background thread.
	 */
	private Handler mHandler = new Handler();
	EditText pub_content;
	/**
	 * up_reply_id "0" means a reply to the post itself. Any other value is the quoted reply set by
	 * addReply; it blocks photos and is reset to "0" after every result.
	 */
	private String up_uid,up_post_id,up_content,up_reply_id="0";
	/**
	 * Uid from preferences. Empty means no user, so publishing and sending only show a toast.
	 */
	private String yunqi_id="";
	/**
	 * Endpoint that toUploadFile posts the reply fields and photo to.
	 */
	private static String requestURL="http://www.babyforum.example/ios/api/adr_reply_add_v2.php";
	private String url="";
	/**
	 * While true, the publish and send listeners return false and ignore the touch.
	 */
	private boolean isSubmiting=false;
	/**
	 * Set after the first sort, so the newest-first button runs newReplySort only once.
	 */
	private boolean isNew=false;
	String pub_url;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinner);
		// Read before the listeners are set, since they check it to decide whether the user may
		// post.
		yunqi_id=readSharedPreferences("uid");
		webview=(WebView)findViewById(R.id.webview);
		reload_img=(ImageView)findViewById(R.id.reload);
		content=(FrameLayout)findViewById(R.id.content);
		pub_content=(EditText)findViewById(R.id.pub_content);
		reply_box=(LinearLayout)findViewById(R.id.reply_box);
		reply_box2=(FrameLayout)findViewById(R.id.reply_box2);
		pub_img=(ImageView)findViewById(R.id.pub_img);
		pub_reply=(Button)findViewById(R.id.pub_reply);
		progressDialog = new ProgressDialog(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		new_reply=(TextView)findViewById(R.id.new_reply);
		WebSettings websettings=webview.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setDefaultTextEncodingName("UTF-8");
		// The url extra decides the bridge, the page layout below, and the fallback post id.
		url=getIntent().getExtras().getString("url");
		// Only starting urls that BaseWebViewClient.isAppPage accepts get the "posts" object in
		// their JavaScript.
		if(BaseWebViewClient.isAppPage(this, url)){
			webview.addJavascriptInterface(new JavaScriptInterface(), "posts");
		}
		up_post_id=getIntent().getExtras().getString("post_id");
		// With no post_id extra, the id comes from the url query. For example,
		// "view.php?id=123&p=2" gives "123".
		if(up_post_id==null){
			up_post_id="";
			up_post_id=getPostId(url,up_post_id);
		}
		System.out.println("post_id: "+up_post_id);
		up_uid=getUserId_2();
		back_btn=(Button)findViewById(R.id.back_btn);
		pub_btn=(Button)findViewById(R.id.pub_btn);
		top_title=(TextView)findViewById(R.id.top_title);
		// The profile page has nothing to reply to, so the reply bar and publish button are hidden
		// and the title changes.
		if(url.indexOf("user_v2.php")!=-1){
			reply_box.setVisibility(View.GONE);
			pub_btn.setVisibility(View.GONE);
			top_title.setText("我的资料");
		}
		
		if(url.indexOf("qq_view")!=-1){
			new_reply.setVisibility(View.VISIBLE);
		}
		new_reply.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false after the first sort leaves later touches unconsumed and does
				// not run the sort again.
				if(isNew){
					return false;
				}
				switch (event.getAction() ) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					webview.getSettings().setJavaScriptEnabled(true);
					// Asks the page to reorder replies, then shows the pressed background, which
					// stays.
					webview.loadUrl("javascript:newReplySort();");
					new_reply.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.new_reply_bg2));
					isNew=true;
					break;
				}
				return true;
			}
		});
		back_btn.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() ) {
				case MotionEvent.ACTION_DOWN:
					// DOWN must return true, or the UP that finishes the activity would never
					// arrive. The pressed image is shown in between.
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back2));
					break;
				case MotionEvent.ACTION_UP:
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.right_out);
					break;
				}
				return true;
			}
		});
		pub_btn.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isSubmiting){
					 return false; 
				}
				switch (event.getAction() ) {
				case MotionEvent.ACTION_DOWN:
					pub_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pub2));
					break;
				case MotionEvent.ACTION_UP:
					pub_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pub));
					// Starts a fresh top-level reply: the text is cleared, up_reply_id goes back
					// to "0" and the keyboard opens.
					if(yunqi_id.length()>0){
						pub_content.setText("");
						pub_content.requestFocus();
						up_reply_id="0";
						showInputMethod(MyInner.this, pub_content, true);
					}else{
						Toast.makeText(MyInner.this, "网络异常，请稍后再试",2000).show();
					}
					break;
				}
				return true;
			}
		});
		pub_img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A quoted reply (up_reply_id neither "" nor "0") cannot carry a photo.
				if(!up_reply_id.equals("")&&!up_reply_id.equals("0")){
					Toast.makeText(MyInner.this, "引用回复不能添加照片哦！",2000).show();
				}else{
				openAddPhoto();
				}
			}
		});
		// The empty handler consumes clicks so they do not reach views under reply_box2.
		reply_box2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//仅拦截点击
			}
		});
		pub_reply.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isSubmiting){
					 return false; 
				}
				switch (event.getAction() ) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					if(yunqi_id.length()<1)
					{
						Toast.makeText(MyInner.this, "网络异常，请稍后再试",2000).show();
						return true;
					}
					// rcon is the full text plus every piece after the first "：" added again. The
					// length test below runs on it after replaceBlank.
					String content=pub_content.getText().toString();
					String rcon=content;
					try {
					String[] result=content.split("：");
					if(result.length>0){
						for(int i=1;i<result.length;i++){
							rcon+=result[i];
						}
					}
					} catch (Exception e) {
					}
					// A single character such as "好" gives length 1 and shows the toast, unless a
					// photo is pending in img_path.
					if(replaceBlank(rcon).length()>1 || img_path!=null){
						// toUploadFile reads pub_content itself, so the field is cleared only
						// after that call.
						showInputMethod(MyInner.this, pub_content, false);
						toUploadFile();
						pub_content.setText("");
						pub_content.clearFocus();
					}else{
						Toast.makeText(MyInner.this, "回复内容不能少于2个字", Toast.LENGTH_SHORT).show();
					}
					break;
				}
				
				return true;
			}
		});
		webview.loadUrl(url);
		// The activity receives WebView touches and passes them to mygesture for swipe-back.
		webview.setOnTouchListener(this);
		webview.setWebViewClient(new BaseWebViewClient(this){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Network images are allowed once each page has finished loading.
				webview.getSettings().setBlockNetworkImage(false);
				// The profile page gets the app version and the push state through JavaScript. The
				// state is 1 when the "push" preference is "true" or unset, and 2 otherwise.
				if(url.indexOf("user_v2.php")!=-1){
					try {
						webview.getSettings().setJavaScriptEnabled(true);
						
						webview.loadUrl("javascript:getVersion('"+getVersionName()+"')");
						
						int notice_state=0;
						if(readSharedPreferences("push").equals("true")||readSharedPreferences("push").equals("")){
							notice_state=1;
						}else{
							notice_state=2;
						}
						webview.loadUrl("javascript:setNoticeStates('"+notice_state+"')");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Always returns true, so the WebView itself never follows a link here. The only
				// effects are hiding the reply controls off post pages and flagging MyInfo and
				// Index to refresh after a profile submit ("user" and "submit=1" in the url).
				super.shouldOverrideUrlLoading(view, url);
				if(url.indexOf("/qq_view")==-1){
				reply_box.setVisibility(View.GONE);
				pub_btn.setVisibility(View.GONE);
				}
				if (url.indexOf("user")!=-1 && url.indexOf("submit=1") !=-1) {
					MyInfo.changeInfo=true;
					Index.shouldReload=true;
				}
				return true;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				System.out.println("errorCode:"+errorCode);
				// WebViewClient reports load failures with negative ERROR_* codes. Those replace
				// the content with the reload image.
				if(errorCode<0)
				{
					Toast.makeText(MyInner.this, "网络不给力", Toast.LENGTH_LONG).show();
					reload_img.setVisibility(View.VISIBLE);
					content.setVisibility(View.GONE);
				}
			}
		});
		reload_img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reloads the failed page and brings the content back in place of the reload
				// image.
				webview.reload();
				reload_img.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
			}
		});		
		webview.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The page and loading image switch at 70% progress rather than at completion.
				if(newProgress>=70){
					view.setVisibility(View.VISIBLE);
					( (ImageView)findViewById(R.id.loading)).setVisibility(View.GONE);
				}
			}
			// The three-argument console callback writes page JavaScript logs under the "JSDebug"
			// tag.
			public void onConsoleMessage(String message, int lineNumber, String sourceID)
			   {
			      Log.d("JSDebug", message + " -- From line "
			                         + lineNumber + " of "
			                         + sourceID);
			   }
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Shows again, with the slide-in, the bar the page last requested through showBottom.
		if(post_state==1){
			reply_box.setVisibility(View.VISIBLE);
			reply_box2.setVisibility(View.GONE);
			showAnim(1);
		}else if(post_state==2){
			reply_box.setVisibility(View.GONE);
			reply_box2.setVisibility(View.VISIBLE);
			showAnim(2);
		}
	}


	//输入法控制  show_type:true显示键盘，false隐藏键盘
		public void showInputMethod(Context context,View view,boolean show_type){
			// show_type true opens the soft keyboard for view; false hides it using view's window
			// token.
			InputMethodManager im = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);   
			if(show_type)im.showSoftInput(view, 0); else im.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		
		//上传文件
		private void toUploadFile()
		{
			// Reads the text box directly, so callers must not clear it first.
			String content=pub_content.getText().toString();
			up_content=content;
			try {
			String[] result=content.split("：");
			// Only a quoted reply's "回复…：" lead is cut; a colon in the reply itself stays.
			if(result.length>0 && content.startsWith("回复")){
				// For example, "回复小明：谢谢" uploads as "谢谢".
				up_content=content.substring(content.indexOf("：")+1);
			}
			} catch (Exception e) {
			}
			// The user field is yunqi_id. up_uid only appears in the log. site is always "2".
			final  Map<String, String> params=new HashMap<String, String>();
			params.put("o_user_id", yunqi_id);
			params.put("post_id", up_post_id);
			params.put("to_reply_id", up_reply_id);
			params.put("site", "2");
			params.put("content", up_content);
			System.out.println("upload params:user_id:"+up_uid+"--post_id:"+up_post_id+"--content:"+content+"--to_reply_id:"+up_reply_id);
			// The photo is taken here, so one picked while this reply uploads is kept for the next.
			final List<String> path_list=new ArrayList<String>();
			if(img_path!=null && img_path.length()>0)
				path_list.add(img_path);
			// Both fields are cleared on the UI thread before the worker starts.
			img_uri=null;
			img_path=null;
			new Thread(new Runnable() {

				@Override
				public void run() {
					System.out.println("upload start");
					int success=0;
					// success stays 0 if anything goes wrong: a null result, no "data" object, or
					// a non-numeric "ret" all end in the catch.
					JSONObject obj=	UploadUtil.upload(requestURL, params,path_list);
					try {
						obj.getJSONObject("data");
						success=Integer.parseInt(obj.getString("ret"));
					} catch (Exception e) {
					}
					System.out.println("upload result: "+success);
					// A successful reply stores the current time in milliseconds as "last_action".
					if(success!=0){
						Date curDate =  new Date(System.currentTimeMillis());//获取当前时间  
						saveSharedPreferences("last_action", String.valueOf(curDate.getTime()));
					}
					// 1 shows the reply and calls replyOk, 0 shows the failure.
					handler.sendEmptyMessage(success!=0 ? 1 : 0);
				}
			}).start();
		}
	
		private void showAnim(int box){
			// Slides the bar up from below over 500 ms, starting one full layout height down.
			// Before the layout is measured the height is 0 and nothing moves.
			int shijuHeight = ((LinearLayout) findViewById(R.id.myinner)).getMeasuredHeight();
			Animation myAnimation_Translate = new TranslateAnimation(0, 0, shijuHeight, 0);
			myAnimation_Translate.setDuration(500);
			if(box==1){
				reply_box.startAnimation(myAnimation_Translate);
			}else{
				reply_box2.startAnimation(myAnimation_Translate);
			}
		}
		
		@Override
		public void onBackPressed() {
			// The profile page always closes on back. Other pages step back through web history
			// first.
			if(webview.getUrl()!=null && webview.getUrl().indexOf("user_v2.php")!=-1){
				finish();
			}else{
				if(webview.canGoBack()){
					webview.goBack();
				}else{
					finish();
				}
			}
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		}
		/**
		 * Created on the main thread, so every branch runs there. Codes: 0/1 upload result,
		 * CHANGE_INFO_STATE profile save, 21/22 bottom bars, 10 share.
		 */
		public Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.what==0 ) { //回复更新
					pubReplyShow(0);
				}else if (msg.what==1 ) { //回复更新
					pubReplyShow(1);
				}
				else if (msg.what==CHANGE_INFO_STATE) { //提交资料更新
					JSONObject data= (JSONObject) msg.obj;
					SaveYunqiInfo(data);
				}else if(msg.what==21){
					post_state=1;
					reply_box.setVisibility(View.VISIBLE);
					reply_box2.setVisibility(View.GONE);
					showAnim(1);
				}else if(msg.what==22){
					post_state=2;
					reply_box.setVisibility(View.GONE);
					reply_box2.setVisibility(View.VISIBLE);
					showAnim(2);
				}else if(msg.what==10){//分享
					// msg.obj holds text, image url and click url joined by "---". None of the
					// three may contain "---", or the fields shift.
					String[] str=((String)msg.obj).split("---");
					// A share service is built for every request. The click url is registered for
					// the share platforms, some platforms are removed, and the share panel opens.
					controller=UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
					controller.setShareContent(str[0]);
					UMImage urlImage = new UMImage(MyInner.this, str[1]);
					controller.setShareMedia(urlImage);
					String appID = "YOUR_WECHAT_APP_ID";
					String contentUrl = str[2];
					controller.getConfig().supportWXPlatform(MyInner.this, appID, contentUrl);
					controller.getConfig().supportWXCirclePlatform(MyInner.this, appID, contentUrl);
					controller.getConfig().supportQQPlatform(MyInner.this, false, "http://www.umeng.com");
					controller.getConfig().removePlatform( SHARE_MEDIA.DOUBAN, SHARE_MEDIA.EMAIL, SHARE_MEDIA.TENCENT, SHARE_MEDIA.RENREN,SHARE_MEDIA.SMS);
					controller.getConfig().openToast();
					controller.openShare(MyInner.this, false);
				}
			}
		};
		//提交回复结果
		private void pubReplyShow(int type){
			if(type==0){
				Toast.makeText(MyInner.this, "回复失败",2000).show();
			}else{
				Toast.makeText(MyInner.this, "回复成功",2000).show();
				// After success the photo button goes back to the empty camera icon.
				pub_img.setImageResource(R.drawable.camera3);
				pub_img.setBackgroundColor(0xffffff);
				if(up_reply_id==null||up_reply_id.equals("")){
					up_reply_id="0";
				}
				// Escapes the text so it fits in a single-quoted JavaScript string. For example,
				// it's becomes it\'s and a line break becomes \n.
				String js_content=up_content;
				if(js_content!=null){
					//转义用户输入，避免破坏javascript语句
					js_content=js_content.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r");
				}
				// replyOk lets the page show the new reply under the post or under the quoted
				// reply.
				webview.loadUrl("javascript:replyOk('"+js_content+"','"+up_reply_id+"')");
			}
			up_reply_id="0"; //恢复回复格式
		}
		
		
		//修改资料
		private void SaveYunqiInfo(JSONObject infodata){
			 // A missing key throws on that getString and skips the remaining saves; keys already
			 // saved stay.
			 if(infodata!=null){
				 try {
					 saveSharedPreferences("uid",infodata.getString("id"));
					 saveSharedPreferences("nickname",infodata.getString("nickname"));
					 saveSharedPreferences("head",infodata.getString("head"));
					 saveSharedPreferences("birthday",infodata.getString("birthday"));
					 saveSharedPreferences("month_circle",infodata.getString("month_circle"));
					 saveSharedPreferences("age_str",infodata.getString("age_str"));
					 saveSharedPreferences("detail",infodata.getString("detail"));
					 saveSharedPreferences("coin",infodata.getString("coin"));
					 saveSharedPreferences("update_dated",infodata.getString("update_dated"));
				} catch (JSONException e) {
				}
			 }
			// Runs even for null data, so a saved uid also turns on posting.
			yunqi_id=readSharedPreferences("uid");
		}

		//从链接中解析帖子id
		private String getPostId(String url,String post_id){
			// A non-empty post_id is returned unchanged. Otherwise the text after ".php?" is split
			// on "&" and the last piece containing "id=" wins, so "?id=3&reply_id=5" yields "5".
			if(post_id.length()>0 && post_id!=null){
			}else{
				String apostid="";
				String query=url.substring(url.indexOf(".php?")+5,url.length());
				String [] params=query.split("\\&");
				for(int i=0;i<params.length;i++){
					if(params[i].indexOf("id=")!=-1){
						apostid=params[i].substring(params[i].indexOf("id=")+3,params[i].length());
					}
				}
				post_id=apostid;
			}
			return post_id;
		}
		
		/**
		 * The page calls these methods through the "posts" object.
		 */
		final class JavaScriptInterface extends BaseJavaScriptInterface{
			JavaScriptInterface(){
				super(MyInner.this);
			}
			
			
			public void changeNoticeStates(String flag){
				// "1" starts the push service and stores "true". Any other flag stops it and
				// stores "false", which onPageFinished then reports as state 2.
				if(flag.equals("1")){
					JPushInterface.setDebugMode(true); 
					JPushInterface.init(getApplicationContext());
					JPushInterface.resumePush(getApplicationContext());
					saveSharedPreferences("push","true");
					System.out.println("-----推送开启-----");
				}else{
					JPushInterface.stopPush(getApplicationContext());
					saveSharedPreferences("push","false");
					System.out.println("-----推送关闭-----");
				}
			}
			
			
			//处理回复功能底部栏的显示状态
			public void showBottom(String str){
				// Bar changes go through handler codes 21/22 so the views change on the UI thread.
				// Any other value is ignored.
				if(str.equals("1")){
					handler.sendEmptyMessage(21);
				}else if(str.equals("2")){
					handler.sendEmptyMessage(22);
				}
			}
			
			//提交回复，并针对某回复跟复
			public void addReply(final String uid,final String post_id,final String reply_id,final String nickname){				
				// The Runnable sets the hint and the up_* fields that the next send will use, so a
				// quoted reply keeps its reply_id until sent.
				if(uid.length()>0){
					System.out.println("reply_id1:"+reply_id);
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							pub_content.setHint("回复"+nickname+"：");
							pub_content.requestFocus();
							showInputMethod(MyInner.this, pub_content, true);
							up_uid=uid;
							up_post_id=post_id;
							up_reply_id=reply_id;
						}
					});
				}else{
					Toast.makeText(MyInner.this, "请登录", Toast.LENGTH_SHORT).show();
				}
			}
			
			//查看图片
			public void openImage(String src){
				// Opens the tapped image in ImageZoom, passing its address as "url".
				Intent intent = new Intent(MyInner.this, ImageZoom.class);
				Bundle bundle=new Bundle();
				bundle.putString("url", src);
				intent.putExtras(bundle);
				startActivity(intent);
		    	overridePendingTransition(R.anim.scale, R.anim.scale);
			}
			
			public void makeScore() {
				// Opens this app's store page. Without a store app to handle it, a toast is shown.
				Uri uri = Uri.parse("market://details?id=" + getApplication().getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
				     startActivity(intent);
				} catch (ActivityNotFoundException e) {
				      Toast.makeText(MyInner.this, "市场无法打开!", Toast.LENGTH_SHORT).show();
				}
			}
			
			//分享功能  msg,分享内容  share_url，缩略图   click_url,点击后的链接
			public void shareToOpen(String msg_,String share_url,String click_url){
				// Joins the three fields with "---" for handler case 10 to split.
				Message msg=Message.obtain();
				msg.what=10;
				msg.obj=msg_+"---"+share_url+"---"+click_url;
				handler.sendMessage(msg);
			}
		}
		
		//##################################以下代码为拍照功能##################################
		
		public void openAddPhoto(){
			  String[] addPhoto=new String[]{"拍照","相册","移除照片"};
			  // Dialog indices 0, 1 and 2 map to camera, gallery and removal. Removal is offered
			  // only while a photo is pending.
			  if(img_path==null){
				 addPhoto=new String[]{"拍照","相册"};
			  }
			  AlertDialog.Builder dialog  = new AlertDialog.Builder(this);
			  dialog.setTitle("选择照片");
			  dialog.setItems(addPhoto, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(id==0){
						takePhoto();
					 }else if(id==1){
						 pickPhoto();
					 }else if(id==2){
						 cancelPhoto();
					 }
				}
			});
			dialog.show();
		 }
		 /**
		  * 拍照
		  */
		 public void takePhoto(){
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
			     //存储卡正常 
			 String state = Environment.getExternalStorageState();
			  if (state.equals(Environment.MEDIA_MOUNTED)) {
			    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    ContentValues values = new ContentValues();
			  
			    // Inserts an empty MediaStore image row. The camera writes into its Uri, which
			    // onActivityResult request 1 then resolves.
			    img_uri = getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			      values);
			    intent.putExtra("orientation", 0);
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, img_uri);
			    startActivityForResult(intent, 1);
			  }
			}else{
				 Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
			}
		 }
		 /**
		  * 调用系统相册
		  */
		 public  void pickPhoto(){
		  Intent intent = new Intent();
		  intent.setType("image/*");
		  intent.setAction(Intent.ACTION_GET_CONTENT);
		  // Request code 2 marks a gallery result in onActivityResult.
		  startActivityForResult(intent, 2);
		 }
		 
		 /**
		  * 移除照片
		  */
		 private void cancelPhoto(){
			// Drops the pending photo and restores the camera icon, so the next send goes without
			// an image.
			img_uri=null;
			img_path=null;
			pub_img.setImageResource(R.drawable.camera3);
			pub_img.setBackgroundColor(0xffffff);
		 }	 
		 
		 
		 private void showImageToView(String fileName){
			 	BitmapFactory.Options opts=new BitmapFactory.Options(); 
		        // Decoded small and in RGB_565 for the button preview. The decoder rounds
		        // inSampleSize down to a power of two, so 5 acts as 4.
		        opts.inTempStorage = new byte[100 * 1024];
		        opts.inPreferredConfig = Bitmap.Config.RGB_565;
		        opts.inPurgeable = true;
		        opts.inSampleSize = 5; //压缩图片 
		        opts.inInputShareable = true;//同时设置才会有效 
				Bitmap bm=BitmapFactory.decodeFile(fileName,opts);
				int degree = Util.readPictureDegree(fileName);
				if(degree!=0){
					//旋转图片 
			        Bitmap dbitmap = Util.rotaingImageView(degree, bm); 
			        bm.recycle();
			        bm = dbitmap;
				}
			    pub_img.setImageBitmap(bm);
			    pub_img.setBackgroundResource(R.drawable.border);
		 }
		 
		 //相册返回的uri记入img_uri
		 private void doPhoto(int requestCode, Intent data) {
			 // Only gallery results carry a Uri in data. For the camera (code 1) img_uri already
			 // holds the MediaStore row from takePhoto.
			 if(requestCode==2){  //从相册取图片
				 Uri uri = data.getData();
				 img_uri=uri;
				 if(uri==null){
					 Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				 }
			  }
		 }
		
		 private void getPath(){
			 String str=img_uri.getScheme();
			  String st2=img_uri.getAuthority();
			  String url=str+"://"+st2+img_uri.getPath();
			  img_path=null;
			  if(url.indexOf("file://")==-1){ //非file类型的uri，查询文件路径
				  String[] proj = {MediaStore.Images.Media.DATA};
				  Cursor cursor = managedQuery(img_uri, proj, null, null, null);
				  if(cursor==null){
					  Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
					  return;
				  }
				  int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				  cursor.moveToFirst();
				  img_path= cursor.getString(column_index);
				 //关闭游标 
				 int sdk_version=Integer.parseInt(Build.VERSION.SDK);
				 // Closed by hand only below API 14. On newer versions the cursor from
				 // managedQuery is left to the activity.
				 if(sdk_version<14)
				 cursor.close();
			  }else{ //file类型的uri，直接取路径
				  img_path=img_uri.getPath();
			  }
			  // Only .png, .jpg and .gif in all-lower or all-upper case are previewed. For
			  // example, "a.Jpg" or "a.jpeg" gets the error toast.
			  if(img_path!=null && (img_path.endsWith(".png")||img_path.endsWith(".PNG")||
					  img_path.endsWith(".jpg")||img_path.endsWith(".JPG")||img_path.endsWith(".gif")||img_path.endsWith(".GIF")))
			  {
				  showImageToView(img_path);
			  }else{
				  Toast.makeText(this, "选择图片文件不正确", Toast.LENGTH_LONG).show();
			  }
		 }
		
		 /**
			 * 压缩图片，获取bitmap
			 */
			private Bitmap getimage(String srcPath) {
		      BitmapFactory.Options newOpts = new BitmapFactory.Options();
		      //开始读入图片，此时把options.inJustDecodeBounds 设回true，即只读边不读内容
		      newOpts.inJustDecodeBounds = true;
		      // The first pass with inJustDecodeBounds reads only the size into newOpts. The
		      // pixels come from the second decode.
		      Bitmap bitmap = BitmapFactory.decodeFile(srcPath,newOpts);
		       
		      newOpts.inJustDecodeBounds = false;
		      int w = newOpts.outWidth;
		      int h = newOpts.outHeight;
		      float hh = 800f;//这里设置高度为800f
		      float ww = 480f;//这里设置宽度为480f
		      //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		      int be = 1;//be=1表示不缩放
		      // Scales to fit 480x800. For example, 2000x1000 gives 2000/480 → 4 and 1000x2000
		      // gives 2000/800 → 2. Square images keep factor 1.
		      if (w > h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
		       be = (int) (newOpts.outWidth / ww);
		      } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
		       be = (int) (newOpts.outHeight / hh);
		      }
		      if (be <= 0)
		       be = 1;
		      newOpts.inSampleSize = be;//设置缩放比例
		      System.out.println("inSampleSize:"+be);
		      //重新读入图片，注意这次要把options.inJustDecodeBounds 设为 false哦
		      bitmap = BitmapFactory.decodeFile(srcPath,newOpts);
		      return bitmap;
			}
			


			 public byte[] getBitmapByte(Bitmap bitmap) {
				 ByteArrayOutputStream out = new ByteArrayOutputStream();
				 // Encodes as JPEG at quality 90. toByteArray still returns the data after the
				 // stream is closed.
				 bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				 try {
				 out.flush();
				 out.close();
				 } catch (IOException e) {
				 e.printStackTrace();
				 }
				 return out.toByteArray();
			 }
//##########################左右滑动处理方法##############################
			 private static final int FLING_MIN_DISTANCE = 200; // 移动最小距离
			 private static final int FLING_MIN_VELOCITY = 400; // 移动最小速度	
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				 // A rightward swipe of over 200 px with under 200 px of vertical drift, faster
				 // than 400 px/s, closes the activity, but only on post pages (url containing
				 // qq_view).
				 if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE // 移动距离大于最小距离
						 && Math.abs(e2.getY() - e1.getY()) < FLING_MIN_DISTANCE // Y轴移动距离小于最小距离     
						 && Math.abs(velocityX) > FLING_MIN_VELOCITY) { // 移动速度大于最小速度
					 if(webview.getUrl()!=null && webview.getUrl().indexOf("qq_view")!=-1){
					 	System.out.println("<<<<<------------------");
					 	finish();
					 	overridePendingTransition(R.anim.right_in, R.anim.right_out);
					 }
				 } 
		        return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			/**
			 * Created when the activity is constructed, with the activity as listener. Every
			 * callback returns false, so onTouch returns false and the WebView keeps its own
			 * scrolling and taps.
			 */
			GestureDetector mygesture=new GestureDetector(this);
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mygesture.onTouchEvent(event);
			}
//分享组件
			private UMSocialService controller;
			@Override
			protected void onActivityResult(int requestCode, int resultCode,
					Intent data) {
				super.onActivityResult(requestCode, resultCode, data);
				// Only RESULT_OK is handled. Both request codes go through doPhoto and then
				// getPath, and any exception is only printed, leaving the preview unchanged.
				if (resultCode==RESULT_OK) {
					if (requestCode==2) {
						try {
							data.getData();
							doPhoto(requestCode, data); // 选择图片
							getPath();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if (requestCode==1) {
						try {
							System.out.println("requestCode:"+img_uri);
							doPhoto(requestCode, data); // 选择图片
							getPath();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
			}
}
