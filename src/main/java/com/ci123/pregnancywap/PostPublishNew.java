/*
 * Lets a signed-in user compose a forum post with a title, body, target circle and up to two
 * photos, then sends it to one of two server endpoints on a background thread and hands the reply
 * back to the main thread through a Handler. The draft is mirrored into static fields and shared
 * preferences on every keystroke, so it survives leaving the screen, and is cleared only after a
 * successful post. Photos arrive as URIs in uri_list from the camera or gallery, are resolved to
 * file paths in path_list by getPath, previewed in two ImageViews, and passed with the form fields
 * to UploadUtil.upload. pre_title stops a repeated tap from resending the same title while a
 * request is pending. Static multipart helpers that shrink and JPEG-encode each picture sit at the
 * end.
 */
package com.ci123.pregnancywap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancywap.Utils.UploadUtil;
import com.ci123.pregnancywap.Utils.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPublishNew extends BaseActivity implements View.OnClickListener{
	/**
	 * Request code used when starting PostSuccess; this activity finishes right after, so no
	 * result is handled here.
	 */
	protected static final int LINK_RESULTCODE = 0;
	private EditText title,content;
	/**
	 * Static so the draft outlives this instance; onTextChanged overwrites both, and initView
	 * reloads them from preferences.
	 */
	public static String pub_title = "";
	public static String pub_content = "";
	/**
	 * qid is the circle id as a decimal string: above 20000 it selects the brand endpoint,
	 * otherwise it maps to a spinner position. pre_title is the title of the last send attempt.
	 */
	private String qid,up_uid,up_title,up_content,pre_title;
	private Button selectButton,uploadButton,back_btn;
	/**
	 * Default endpoint; initView reassigns it from qid.
	 */
	private String requestURL ="http://www.forum.example/ios/api/adr_post_one_test.php";
	private Spinner mSpinner;
	private ProgressDialog progressDialog;
	/**
	 * Version string sent as cur_version; onCreate fills it, and it stays empty if the version has
	 * no dot or reading it throws.
	 */
	String add_str = "";
	/**
	 * Picture URIs in pick order, at most two. A camera URI is added before the capture returns,
	 * so after a cancelled capture this list is one longer than path_list.
	 */
	List<Uri> uri_list = new ArrayList<Uri>();
	List<String> path_list = new ArrayList<String>();
	/**
	 * Preview slots; showImageToView picks the slot from uri_list's size.
	 */
	ImageView[] view_list = new ImageView[2];
	/**
	 * One watcher instance serves both the title and the content field.
	 */
	private TextWatcher textWatcher = new TextWatcher(){
        public void beforeTextChanged(CharSequence s, int start, int count, int after){
                Log.d("TAG","beforeTextChanged--------------->");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
                Log.d("TAG","onTextChanged--------------->");

        	    // Reads both fields rather than s, because the same watcher fires for either view,
        	    // so every keystroke saves the whole draft.
        	    pub_title = title.getText().toString();
        	    pub_content = content.getText().toString();
                saveSharedPreferences("pub_title",pub_title);
 				saveSharedPreferences("pub_content",pub_content);

        }

        @Override
        public void afterTextChanged(Editable s) {
                Log.d("TAG","afterTextChanged--------------->");
        }

	};
	/**
	 * Runs on the main thread and receives the upload result as what 1, with a JSONObject or null.
	 */
	private Handler handler = new Handler(){

		public void handleMessage(Message msg){
			switch(msg.what)
			{
				case 1:
					int post_id = 0, msg_id = 0;
					// Null means the upload produced no parsable reply; pre_title is cleared so
					// the same title can be retried.
					if(msg.obj == null)
					{
						Toast.makeText(PostPublishNew.this, "网络异常，请检查网络后重试", Toast.LENGTH_LONG).show();
						pre_title = null;
						progressDialog.dismiss();
						return;
					}
					try{
						// Success is recognised only by a positive data.id; missing keys leave
						// post_id at 0 and fall into the failure branch.
						post_id = ((JSONObject) msg.obj).getJSONObject("data").getInt("id");
					}catch (Exception e) {
					}
					if(post_id > 0){
						 Toast.makeText(PostPublishNew.this,"发布成功" , Toast.LENGTH_SHORT).show();
					 	 publishSuccess(post_id, (JSONObject) msg.obj); 
					}else{
						// A failed post may be sent again with the same title.
						pre_title = null;
						try{
							// msg_id selects the toast; an absent or unknown code falls to the
							// default. Codes 5, 6 and the default show the same text.
							msg_id = ((JSONObject) msg.obj).getInt("msg_id");
						}catch (Exception e) {
						}
						
						switch(msg_id){
						case 1:
							Toast.makeText(PostPublishNew.this, "数据异常，请重新启动《妈妈社区》", Toast.LENGTH_LONG).show();
							break;
						case 2:
							Toast.makeText(PostPublishNew.this, "发布失败，重复提交", Toast.LENGTH_LONG).show();
							break;
						case 3:
							Toast.makeText(PostPublishNew.this, "发布失败，您已被禁言", Toast.LENGTH_LONG).show();
							break;
						case 4:
							Toast.makeText(PostPublishNew.this, "发布失败,内容中含有敏感词", Toast.LENGTH_LONG).show();
							break;
						case 5:
							Toast.makeText(PostPublishNew.this, "发布失败,请稍后重试", Toast.LENGTH_LONG).show();
							break;
						case 6:
							Toast.makeText(PostPublishNew.this, "发布失败,请稍后重试", Toast.LENGTH_LONG).show();
							break;
						default:
							Toast.makeText(PostPublishNew.this, "发布失败,请稍后重试", Toast.LENGTH_LONG).show();
						}
						
					}
					break;
			}
			// Reached for every non-null reply, including success after publishSuccess has already
			// called finish.
			progressDialog.dismiss();
			super.handleMessage(msg);
		}
	};
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_new);
		
		try {
			// Drops only the first dot, e.g. "3.2.1": indexOf gives 1, so "3" + "2.1" makes
			// add_str "32.1".
			String tmp = getVersionName();
			int k = tmp.indexOf(".");
			if(k != -1)
				add_str = tmp.substring(0,k) + tmp.substring(k + 1);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		initView();
	}

	/**
	 * Binds the views, restores the saved draft, then picks the endpoint and spinner state from
	 * the qid extra.
	 */
	private void initView() {
		selectButton = (Button) findViewById(R.id.pick_pic);
		uploadButton = (Button) findViewById(R.id.pub_btn);
		back_btn	=	(Button) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		selectButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		view_list[0] = (ImageView) findViewById(R.id.pic_show);
		view_list[1] = (ImageView) findViewById(R.id.pic_show2);
		progressDialog = new ProgressDialog(this);
		// The launching intent must carry extras; a missing or empty qid is handled below as "no
		// circle chosen".
		qid = getIntent().getExtras().getString("qid");
		title = (EditText) findViewById(R.id.title);
		content = (EditText) findViewById(R.id.contents);
		// Read once here; onClick checks the stored uid again before each send.
		up_uid = readSharedPreferences("uid");
		pub_title = readSharedPreferences("pub_title");
		pub_content = readSharedPreferences("pub_content");
		title.setText(pub_title);
		content.setText(pub_content);
		mSpinner = (Spinner)  findViewById(R.id.spinner1); 
		String[] mItems = getResources().getStringArray(R.array.circle_list);
		ArrayAdapter<String> _Adapter=new ArrayAdapter<String>(this,R.layout.simple_spinner_item,mItems);
		_Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
		mSpinner.setAdapter(_Adapter); 
		// Choosing a circle rewrites qid from the position, then focuses the first empty field and
		// opens the keyboard.
		mSpinner.setOnItemSelectedListener(new  AdapterView.OnItemSelectedListener(){
  
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
            	qid = getCircleId(arg2);
                
            	 if(title.getText().toString().length()<1){
                     title.setFocusable(true);  
                     title.requestFocus();
                     showInputMethod(PostPublishNew.this,title, true);
                 }else if(content.getText().toString().length()<1){
                     content.setFocusable(true);  
                     content.requestFocus();
                     showInputMethod(PostPublishNew.this,content, true);
                 }
            	
            }
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
            
			});
		// Swaps the background for a pressed look and closes on release; returning true consumes
		// the touch, so the click listener set above never receives back_btn taps.
		back_btn.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction() == MotionEvent.ACTION_DOWN){
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back2));
				}else if(arg1.getAction() == MotionEvent.ACTION_UP){
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.right_out);
				}
				return true;
			}
		});	
		// Added after setText, so restoring the draft does not trigger a save.
		content.addTextChangedListener(textWatcher);
		this.title.addTextChangedListener(textWatcher);
		// Any exception here, such as a non-numeric qid, is swallowed and the defaults stay in
		// place.
		try{
			// No circle given: preselect the first circle, then open the spinner after 500 ms so
			// the user picks one.
			if(qid == null || qid.equals("")){
				requestURL ="http://www.forum.example/ios/api/adr_post_one_test.php";
				qid = getCircleId(0);
				mSpinner.setSelection(0, true);
				new Handler().postDelayed(new Runnable(){

					@Override
					public void run() {
						mSpinner.performClick();
					}
					
				}, 500);
			}else{
			  // Ids above 20000 are brand circles: the spinner is hidden, the target name comes
			  // from the qname extra, and the brand endpoint is used.
			  if(Integer.parseInt(qid) > 20000){
				 mSpinner.setVisibility(View.GONE);
				 TextView tv = (TextView) findViewById(R.id.pub_to);
				 tv.setText("发布到："+getIntent().getExtras().getString("qname"));
				 requestURL ="http://www.forum.example/ios/api/brand_post_one.php";
			  }else{
				   requestURL ="http://www.forum.example/ios/api/adr_post_one_test.php";
				  	// circleSelectedPos returns 0 for ids it does not list, so an unknown circle
				  	// shows the first item.
				  	mSpinner.setSelection(circleSelectedPos(qid), true);
			  }
			  // After 500 ms, focuses the title and opens the keyboard.
			  new Handler().postDelayed(new Runnable(){

					@Override
					public void run() {
						 title.setFocusable(true);  
		                 title.requestFocus();
		                 showInputMethod(PostPublishNew.this, title, true); 
					}
					
				}, 500);
			  }
		}catch(Exception e){}
		
	}
	/**
	 * show_type true shows the soft keyboard for view; false hides it using the view's window
	 * token.
	 */
	public void showInputMethod(Context context, View view,boolean show_type) {
        InputMethodManager im = (InputMethodManager) context.getSystemService(
        		Context.INPUT_METHOD_SERVICE);
        if(show_type) im.showSoftInput(view, 0);
        else im.hideSoftInputFromWindow(view.getWindowToken(), 0);
     }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pick_pic:
				// drop the camera uri whose capture was cancelled
				int uri_length = uri_list.size();
				int path_length = path_list.size();
				if(uri_length != path_length){
					if(uri_length == 1) uri_list.remove(0);
					else  uri_list.remove(1);
				}
				
				// Two is the number of preview slots in view_list.
				if(uri_list.size() >= 2){
					Toast.makeText(this, "亲，目前只能上传两张图片", Toast.LENGTH_LONG).show();
					return;
				}

				openAddPhoto();
				break;
			case R.id.pub_btn:
					// An empty stored uid aborts before any validation or network work.
					if(readSharedPreferences("uid").length() == 0)
					{
						Toast.makeText(PostPublishNew.this, "数据异常，请重新启动《妈妈社区》", 2000).show();
						break;
					}
					up_title = replaceBlank(title.getText().toString());
					up_content = replaceBlank(content.getText().toString());
					String pic_num = path_list.size() + "";
				
					// This chain only shows one toast for the first failing rule; the combined
					// check below is what actually stops the send. A title over 24 characters
					// breaks out here.
					if (up_title.length() < 5) {
						Toast.makeText(this, "标题至少五个字", Toast.LENGTH_SHORT).show();
						this.title.setFocusable(true);
						this.title.requestFocus();
					}else if( up_content.length() < 10){
						Toast.makeText(this, "内容至少十个字", Toast.LENGTH_SHORT).show();
						this.content.setFocusable(true);
						this.content.requestFocus();
					}else if(up_title.length() > 24){
						Toast.makeText(this, "标题不能超过24个字", Toast.LENGTH_SHORT).show();
						this.title.setFocusable(true);
						this.title.requestFocus();
						break;
					}
					// Also returns silently when the title equals pre_title, which blocks a double
					// tap while the first request is still pending.
					if(up_title.length() <5 || up_content.length() < 10 || up_title.equals(pre_title)) return;
					// Set before the request starts; the handler clears it again on any failure.
					pre_title = up_title;
					progressDialog.setMessage("正在发布...");
					progressDialog.show();
				// Forum circles get site and pic_num; the other branch sends mobile instead. Both
				// upload path_list.
				int k = Integer.parseInt(qid);
				if(k < 20000){
					final Map<String, String> params = new HashMap<String, String>();
					params.put("qid", qid);
					params.put("title", up_title);
					params.put("content",up_content );
					params.put("o_user_id", up_uid);
					params.put("site", "2");
					// Counted from path_list, so a picture that failed path resolution is not
					// counted.
					params.put("pic_num", pic_num);
					params.put("cur_version", add_str);
					// The network call runs off the main thread; title and content are copied into
					// the reply so PostSuccess receives them in data.
					new Thread(new Runnable(){
						public void run(){
							JSONObject obj = UploadUtil.upload(requestURL, params, path_list);
							Message msg = Message.obtain();
							msg.what = 1;
							if(obj != null){
								try {
									obj.put("title", params.get("title"));
									obj.put("content",params.get("content"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							msg.obj = obj;
							handler.sendMessage(msg);
						}
					}).start();
				}else{
					 final Map<String, String> params =  new HashMap<String, String>();
                     params.put("qid", qid);
                     params.put("title", up_title);
                     params.put("content",up_content );
                     params.put("o_user_id", up_uid);
                     params.put("cur_version", add_str);
                     params.put("mobile","61");
 					
					 new Thread(new Runnable(){
							public void run(){
								JSONObject obj = UploadUtil.upload(requestURL, params, path_list);
								Message msg = Message.obtain();
								msg.what = 1;
								if(obj != null){
									try {
										obj.put("title", params.get("title"));
										obj.put("content",params.get("content"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								msg.obj = obj;
								handler.sendMessage(msg);
							}
						}).start();
				}	
				break;
		}

	}
	 /**
	  * Clears the draft in both the static fields and preferences, records the post time in
	  * milliseconds as last_action, opens PostSuccess with the id and full reply, then finishes.
	  * The handler calls this only with a positive id, so the else toast is not reached from
	  * there.
	  */
	 private void publishSuccess(int id,JSONObject jsonobj ){
		 	pub_title = "";
		 	pub_content = "";
		    saveSharedPreferences("pub_title",pub_title);
 			saveSharedPreferences("pub_content",pub_content);
		 	
		    if(id > 0)
			 {
				Date curDate =  new Date(System.currentTimeMillis()); 
				saveSharedPreferences("last_action", curDate.getTime() + ""); 
				Intent intent2 = new Intent(this, PostSuccess.class);
				Bundle bundle = new Bundle();
				bundle.putInt("post_id", id);
				bundle.putString("data",  jsonobj.toString());
				intent2.putExtras(bundle);
				startActivityForResult(intent2, LINK_RESULTCODE);
				this.finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			 }else
				 Toast.makeText(this, "发布失败", Toast.LENGTH_SHORT).show();
	 }
	 /**
	  * Inverse of getCircleId: e.g. 10013 gives 4, and getCircleId(4) gives "10013". Ids not
	  * listed, such as 10009, give 0.
	  */
	 private int circleSelectedPos(String cid){
		 int cids = Integer.parseInt(cid);
		 int pos = 0;
		 switch(cids){
		 case 10001:
			 pos = 0;
			 break;
		 case 10002:
			 pos = 6;
			 break;
		 case 10003:
			 pos = 3;
			 break;
		 case 10004:
			 pos = 8;
			 break;
		 case 10005:
			 pos = 2;
			 break;
		 case 10006:
			 pos = 5;
			 break;
		 case 10007:
			 pos = 1;
			 break;
		 case 10008:
			 pos = 7;
			 break;
		 case 10011:
			 pos = 9;
			 break;
		 case 10013:
			 pos = 4;
			 break;
		 case 10014:
			 pos = 10;
			 break;	 
		 }
		return pos; 
	 }
	 /**
	  * Positions are indexes into the circle_list array shown by the spinner; any position outside
	  * 0 to 10 yields "10001".
	  */
	 private String getCircleId(int pos){
		String real_qid = "10001";
		switch(pos){
		case 0:
			real_qid = "10001";
			break;
		case 1:
			real_qid = "10007";
			break;
		case 2:
			real_qid = "10005";
			break;
		case 3:
			real_qid = "10003";
			break;
		case 4:
			real_qid = "10013";
			break;
		case 5:
			real_qid = "10006";
			break;
		case 6:
			real_qid = "10002";
			break;
		case 7:
			real_qid = "10008";
			break;
		case 8:
			real_qid = "10004";
			break;
		case 9:
			real_qid = "10011";
			break;
		case 10:
			real_qid = "10014";
			break;
		}
		return real_qid;
	 }
	    /**
	     * Item 0 opens the camera and item 1 the gallery.
	     */
	    private void openAddPhoto() {
			final String[] addPhoto = new String[]{"拍照","相册"};
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("选择照片");
			dialog.setItems(addPhoto, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if(id == 0){
						takePhoto();
					}else if(id == 1){						
						pickPhoto();
					}
				}
			});
			dialog.show();
		}	   
	    /**
	     * Inserts an empty MediaStore row to get a target URI and appends it before starting the
	     * camera, so doPhoto needs nothing for request code 1.
	     */
	    private void takePhoto() {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {				
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				ContentValues values = new ContentValues();
				uri_list.add(getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
				intent.putExtra("orientation", 0);			
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri_list.get(uri_list.size() -1 ));	
				
				startActivityForResult(intent, 1);
			} else {
				Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
			}		
		}
	    /**
	     * Gallery request uses code 2, which doPhoto handles.
	     */
	    private void pickPhoto() {
			Intent intent = new Intent();
			/* 开启Pictures画面Type设定为image */
			intent.setType("image/*");
			/* 使用Intent.ACTION_GET_CONTENT这个Action */
			intent.setAction(Intent.ACTION_GET_CONTENT); 
			/* 取得相片后返回本画面 */
			startActivityForResult(intent, 2);
		}
	    /**
	     * Only RESULT_OK results are used; getPath then rebuilds every path and redraws the
	     * previews.
	     */
	    @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {			
			if(resultCode == RESULT_OK) {				
				doPhoto(requestCode,data);				
				getPath();
			}
		}
	    /**
	     * Decodes in RGB_565 and rotates by the angle Util reads from the file. The slot is
	     * uri_list.size() - 1, so with one picture it is pic_show and with two it is pic_show2.
	     */
	    private void showImageToView(String fileName){		
		   BitmapFactory.Options options=new BitmapFactory.Options(); 
		   options.inTempStorage = new byte[100 * 1024];
		   options.inPreferredConfig = Bitmap.Config.RGB_565; 
		   options.inPurgeable = true; 
		   // Sample size 5 scales each side down five times, e.g. a 2000x1500 photo decodes at
		   // 400x300.
		   options.inSampleSize = 5;  
		   options.inInputShareable = true; 			
			Bitmap bm =  BitmapFactory.decodeFile(fileName, options);
			int degree = Util.readPictureDegree(fileName);
			if(degree != 0){
				Bitmap bm2 = bm;
				bm = Util.rotaingImageView(degree,bm2);
				bm2.recycle();
			}
			view_list[uri_list.size() - 1].setImageBitmap(bm);
		}
	    /**
	     * Only gallery results add a URI here; a null data URI shows an error and adds nothing.
	     */
	    private void doPhoto(int requestCode,Intent data){			
			if(requestCode == 2){  //相册
				Uri uri = data.getData();				
				if(uri == null){
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				}else{
					uri_list.add(uri);
				}				
			}				
		}
	    /**
	     * Rebuilds path_list from uri_list in order. Content URIs are resolved through the
	     * MediaStore DATA column, file URIs give their path directly. A null cursor returns early
	     * and leaves the remaining paths missing.
	     */
	    private void getPath() {
			path_list.clear();
			for(int i = 0; i < uri_list.size(); i++){
				String uriString = uri_list.get(i).getScheme() + "://" + uri_list.get(i).getAuthority() + uri_list.get(i).getPath();
				 if(uriString.indexOf("file://") == -1){
				    String[] projection = { MediaStore.Images.Media.DATA };
				    Cursor cursor = managedQuery(uri_list.get(i), projection, null, null, null);
				    if(cursor == null) { 
					   Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();					
					   return;				
				    }				
				    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
				    cursor.moveToFirst();
				    path_list.add(cursor.getString(column_index));				
				    // Cursors from managedQuery are tied to the activity's lifecycle; here they
				    // are closed explicitly only below API 14.
				    if (Integer.parseInt(Build.VERSION.SDK) < 14) {  
				        cursor.close();  
				    }
				}else{
					path_list.add(uri_list.get(i).getPath());
				}		
				// Only png, jpg and gif in those two letter cases are previewed; e.g. a ".jpeg"
				// path stays in path_list but shows the error toast.
				if(path_list.get(i) != null && (path_list.get(i).endsWith(".png") || path_list.get(i).endsWith(".PNG") ||
						path_list.get(i).endsWith(".jpg") || path_list.get(i).endsWith(".JPG")||
						path_list.get(i).endsWith(".gif") || path_list.get(i).endsWith(".GIF")	
				)){	
					showImageToView(path_list.get(i));				
				}else{
					Toast.makeText(this, "选择图片文件不正确", Toast.LENGTH_LONG).show();				
				}	
			}
		}
	    /**
	     * Builds a multipart POST by hand: one part per map entry, then one file part per path
	     * named pic0, pic1 and so on, then the closing boundary. It reads the whole reply and
	     * parses it as JSON. Any failure returns null.
	     */
	    public static JSONObject uploadFile(String uploadUrl, Map<String, String> map,List<String> path_list) {
	        String end = "\r\n";
	        String twoHyphens = "--";
	        String boundary = "******";
	        try {
	            URL url = new URL(uploadUrl);
	            HttpURLConnection httpURLConnection = (HttpURLConnection) url
	                    .openConnection();
	            httpURLConnection.setDoInput(true);
	            httpURLConnection.setDoOutput(true);
	            httpURLConnection.setUseCaches(false);
	            httpURLConnection.setReadTimeout(10000);
	            httpURLConnection.setConnectTimeout(10000);
	            httpURLConnection.setRequestMethod("POST");
	            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
	            httpURLConnection.setRequestProperty("Charset", "UTF-8");
	            httpURLConnection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
	            httpURLConnection.setRequestProperty("Content-Type",
	                    "multipart/form-data;boundary=" + boundary);

	            DataOutputStream dos = new DataOutputStream(
	                    httpURLConnection.getOutputStream());


	            if (map != null && !map.isEmpty()) {
	                Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
	                while (iterator.hasNext()) {
	                    Map.Entry<String, String> entry = iterator.next();

	                    dos.writeBytes(twoHyphens + boundary + end);
	                    dos.writeBytes("Content-Disposition: form-data; name=\""
	                            + entry.getKey() + "\"" + end + end);
	                    // Values are encoded with the platform default charset from getBytes().
	                    dos.write(entry.getValue().getBytes());
	                    dos.writeBytes(end);
	                }
	            }
	            
	            for(int i = 0; i < path_list.size(); i++){
	                dos.writeBytes(twoHyphens + boundary + end);
	                // The filename is the text after the last slash of the path.
	                dos.writeBytes("Content-Disposition: form-data; name=\"pic"+i+"\"" + "; filename=\""
	                		+ path_list.get(i).substring(path_list.get(i).lastIndexOf("/") + 1)
	                		+ "\"" + end);
	                dos.writeBytes("Content-Type:image/pjpeg" + end );
	                dos.writeBytes(end);
	                	                
	                File f = new File(path_list.get(i));
	                long totalSize = f.length();
	                System.out.println("size:" + totalSize);
	                // The bytes sent are a downscaled JPEG re-encoding, not the original file;
	                // totalSize is only printed.
	                Bitmap bitmap = getimage(path_list.get(i));
	                dos.write(getBitmapByte(bitmap));
	                
	           
	                dos.writeBytes(end);
	            }
	            

	            // The final boundary has two trailing hyphens, which ends the multipart body.
	            dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
	            dos.flush();
	            InputStream is = httpURLConnection.getInputStream();
	            InputStreamReader  isr = new InputStreamReader(is, "utf-8");
	            BufferedReader br = new BufferedReader(isr);
	            String tmp, result = "";
	            // Lines are joined without their line breaks before JSON parsing.
	            while(true){
	            	tmp = br.readLine();
	            	if(tmp != null)
	            		result += tmp;
	            	else
	            		break;
	            }
	            System.out.println("result:"+result);
	            try{
	            	return new JSONObject(result);
	            }catch(Exception e){
	            	dos.close();
	                is.close();
	            }
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	            System.out.println("error_reason:"+e.getMessage());
	        }
	        return null;
	    }
	    /**
	     * The first decode reads only the bounds. The sample size then comes from the larger side
	     * against 480 for width or 800 for height. Example: 3264x2448 gives (int)(3264/480) = 6,
	     * and 1080x1920 gives (int)(1920/800) = 2. A square image matches neither branch and keeps
	     * 1.
	     */
	    private static Bitmap getimage(String srcPath) {
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            //开始读入图片，此时把options.inJustDecodeBounds 设回true了
            newOpts.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(srcPath,newOpts);//此时返回bm为空
            
            newOpts.inJustDecodeBounds = false;
            int w = newOpts.outWidth;
            int h = newOpts.outHeight;
            //目标分辨率按800*480设置

            float hh = 800f;//这里设置高度为800f

            float ww = 480f;//这里设置宽度为480f

            //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可

            int be = 1;//be=1表示不缩放

            if (w > h && w > ww) {//如果宽度大的话根据宽度固定大小缩放

            be = (int) (newOpts.outWidth / ww);

            } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放

            be = (int) (newOpts.outHeight / hh);

            }

            // Keeps the sample size at least 1 before the real decode.
            if (be <= 0) be = 1;

            newOpts.inSampleSize = be;//设置缩放比例

            newOpts.inTempStorage = new byte[100 * 1024];
             newOpts.inPreferredConfig = Bitmap.Config.RGB_565; 
            newOpts.inPurgeable = true; 
            newOpts.inSampleSize = be;  
            newOpts.inInputShareable = true; 
            bitmap = BitmapFactory.decodeFile(srcPath,newOpts);
            return bitmap;
            
        }
	    
	    /**
	     * Re-encodes as JPEG, lowering quality by 10 per pass until the output is at most 200 KB.
	     * The first pass inside the loop repeats quality 100, so the sequence is 100, 100, 90, 80
	     * and so on. It then decodes the smaller bytes back into a Bitmap.
	     */
	    private  Bitmap compressImage(Bitmap image) {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中

            int options = 100;
   
            while ( baos.toByteArray().length / 1024>200) {  //循环判断如果压缩后图片是否大于200kb,大于继续压缩    
            	baos.reset();//重置baos即清空baos

                image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
              
                options -= 10;//每次都减少10

            }

            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
            System.out.println("压缩：" + baos.toByteArray().length);
            Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片

            return bitmap;

       }
	    
	    /**
	     * Encodes the bitmap as JPEG at quality 90 and returns the bytes.
	     */
	    public static byte[] getBitmapByte(Bitmap bitmap){    
	        ByteArrayOutputStream out = new ByteArrayOutputStream();    
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);    
	        try {    
	          out.flush();   
	          out.close();    
	        } catch (IOException e) {    
	          e.printStackTrace();    
	        }    
	        return out.toByteArray();    
	      }  
}
