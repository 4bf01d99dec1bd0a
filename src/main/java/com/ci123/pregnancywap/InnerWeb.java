/*
 * Hosts a WebView page whose title and optional right-hand button are chosen from substrings of
 * the launch URL. The chrome client hides the loading image once progress passes 70 percent, and
 * it routes page file inputs to a chooser of camera or content picker. The chooser's result goes
 * back to the page through mUploadMessage. Other activity results, such as a gallery pick with
 * request code 2, are collected as file paths and uploaded on a worker thread. That thread reports
 * the new post id to the handler, which reloads the page on success. The load error handler swaps
 * the content for a reload image.
 */
package com.ci123.pregnancywap;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancywap.Utils.UploadUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InnerWeb extends BaseWebView {
	WebView webview;
	String cur_url = "";
	String pub_url = "";
	TextView top_title;
	Button back_btn,pub_btn;
	String title;
	/**
	 * A value of 1 makes the publish button load pub_url, and 2 makes it call getReplyPos in the
	 * page; only 1 is ever set in this class.
	 */
	int right_type = 0; //表示无
	/**
	 * Set each time createCameraIntent runs, and read in onActivityResult when the camera returns
	 * RESULT_OK with no data.
	 */
	String mCameraFilePath = "";
	private static final int FILECHOOSER_RESULTCODE = 11;
	ImageView reload_img;
	/**
	 * The page's pending file callback; while it is non-null, further chooser requests are
	 * ignored. It is cleared after each chooser result.
	 */
	ValueCallback<Uri> mUploadMessage;
	FrameLayout content;
	private ProgressDialog progressDialog;

	/**
	 * Message 1 carries the uploaded post id in arg1, and only a positive id counts as success.
	 * The progress dialog is dismissed for any message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int post_id = msg.arg1;
				 if (post_id > 0) {
					webview.reload();
					Toast.makeText(InnerWeb.this, "上传成功",Toast.LENGTH_SHORT).show();
				 } else {
					 Toast.makeText(InnerWeb.this, "上传失败",Toast.LENGTH_LONG).show();
				 }
			}
			progressDialog.dismiss();
			super.handleMessage(msg);
		};
	};
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.innerweb);

		webview = (WebView) findViewById(R.id.webview);
		reload_img = (ImageView) findViewById(R.id.reload);
		content = (FrameLayout) findViewById(R.id.content);
		progressDialog = new ProgressDialog(InnerWeb.this);
		WebSettings websettings = webview.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setDefaultTextEncodingName("UTF-8"); 

        // The launch intent must carry extras with a "url" string; every branch below reads it.
        cur_url = getIntent().getExtras().getString("url");
        // The "posts" bridge is only exposed to pages that BaseWebViewClient.isAppPage accepts.
        if (BaseWebViewClient.isAppPage(this, cur_url)) {
        	webview.addJavascriptInterface(new JavaScriptInterface(), "posts");
        }

		back_btn = (Button) findViewById(R.id.back_btn);
		pub_btn = (Button)findViewById(R.id.pub_btn);
		top_title = (TextView) findViewById(R.id.top_title);
		
        // The first matching substring wins, so a URL containing both "tree" and "active" gets the
        // tree title.
        if (cur_url.indexOf("diary.php") != -1) {
			title = "心情日记";
		} else if (cur_url.indexOf("tree") != -1){
			title = "好孕树";
		} else if (cur_url.indexOf("user_post.php") != -1){
			title = "我的帖子";
		} else if (cur_url.indexOf("user_remind.php") != -1) {
			title = "社区消息";
		} else if (cur_url.indexOf("qq.com") != -1 || cur_url.indexOf("/oauth") != -1 || cur_url.indexOf("index.php?via=qqlogin2") != -1) {
			title = "登录";
		} else if (cur_url.indexOf("search.") != -1) {
			title = "搜索";
		} else if (cur_url.indexOf("describe") != -1) {
			title = "用户积分规则";
		} else if (cur_url.indexOf("active") != -1) {
			title = "活跃天数说明";
		} else { 
				// Only URLs matching none of the checks above use the caller's "title" extra, or
				// the default when it is absent or empty.
				if (getIntent().getExtras().getString("title") != null && !getIntent().getExtras().getString("title").equals("")) {
					title = getIntent().getExtras().getString("title"); //传递进专题的title值
				} else {
					title = "活动";
				}
		}
        
        if (cur_url.indexOf("user_post.php") != -1) {
       	 pub_url = "http://mobile.pregnancy.example/app/qzone/yunqi/mobile/publish_m3.php";
        	right_type = 1;
        	pub_btn.setText("发帖");
        }
        
		if (right_type > 0) {
			pub_btn.setVisibility(View.VISIBLE);
		}
		
		top_title.setText(title);
		back_btn.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back2));
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
					finish();
					InnerWeb.this.overridePendingTransition(
							R.anim.right_in, R.anim.right_out);
				}
				return true;
			}
			
		});
		
		// Mirrors the back button's pressed-image handling; the action taken on release depends on
		// right_type.
		pub_btn.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pub_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pub2));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					pub_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.pub));
					if (right_type == 1) {
						webview.getSettings().setJavaScriptEnabled(true);
						webview.loadUrl(pub_url);
					} else if (right_type == 2) {
						webview.getSettings().setJavaScriptEnabled(true);
						webview.loadUrl("javascript:getReplyPos()");
					}
				}
				return true;
			}
			
		});
			
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(cur_url);
		
		System.out.println("在innerWeb加载" + cur_url);
		
		// The one- and three-argument openFileChooser forms both delegate to the two-argument
		// form. That form opens a chooser only when no earlier callback is still pending.
		webview.setWebChromeClient(new WebChromeClient() {
	        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
	    		System.out.println("in open file chooser");
	            if( mUploadMessage == null )
	            {
	                mUploadMessage = uploadMsg;
	                startActivityForResult(createDefaultOpenableIntent(), FILECHOOSER_RESULTCODE);
	            }
	        }

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
	            openFileChooser( uploadMsg, "" );
	        }

	        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
	            openFileChooser(uploadMsg, acceptType);
	        }
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Showing the page at 70 percent rather than 100 lets the user see content before
				// slow resources finish loading.
				if (newProgress >= 70) {
					view.setVisibility(View.VISIBLE);
					ImageView load = (ImageView) findViewById(R.id.loading);
					load.setVisibility(View.GONE);

				}
			}
		});

		webview.setWebViewClient(new BaseWebViewClient(this) {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// cur_url is updated to the URL that actually finished loading, so after redirects
				// it holds the final address.
				webview.getSettings().setBlockNetworkImage(false);
				cur_url = url;
				System.out.println(cur_url + "加载完毕");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);				
			}


			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

					// Only negative codes, which WebViewClient uses for connection-level errors,
					// switch to the reload image.
					if (errorCode < 0) {
						System.out.println("errorCode:" + errorCode);
						reload_img.setVisibility(View.VISIBLE);
						content.setVisibility(View.GONE);
					}
			}
		});

		reload_img.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Clearing the history before the reload means back navigation cannot return to
				// the failed page.
				webview.clearView();
				webview.clearHistory();
				webview.reload();
				reload_img.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
			}

		});
	}
	
	final class JavaScriptInterface extends BaseJavaScriptInterface {	
		JavaScriptInterface(){
			super(InnerWeb.this);
		}		
	}
	
	/**
	 * Back first walks the WebView history and only closes the activity when there is nothing left
	 * to go back to.
	 */
	public void onBackPressed() {
		if (webview.canGoBack()) {			
			webview.goBack();
		} else {

			finish();
			overridePendingTransition(
					R.anim.right_in, R.anim.right_out);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser gives a null result. A camera capture returns RESULT_OK with null
		// data, so the photo is found at mCameraFilePath and announced to the media scanner. The
		// callback always receives a value, even null, and is then cleared so the page can open
		// the chooser again.
		if(requestCode == FILECHOOSER_RESULTCODE )
    	{
    		System.out.println("接收到消息了");
	    	if (null == mUploadMessage) return;
	    	Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
	    	if (result == null && data == null && resultCode == RESULT_OK) {
	    		File cameraFile = new File(mCameraFilePath);
			    	
                if (cameraFile.exists()) {
                        result = Uri.fromFile(cameraFile);
                        // Broadcast to the media scanner that we have a new photo
                        // so it will be added into the gallery for the user.
                                       sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                     }
	    	}
	    	mUploadMessage.onReceiveValue(result);
		    mUploadMessage = null;
		    return;
    	}

		if (resultCode == RESULT_OK) { 
			if (requestCode == 2) {
				try {
					data.getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// doPhoto appends the picked uri to uri_list, and getPath then rebuilds path_list from
			// every uri collected so far before the upload reads it.
			doPhoto(requestCode, data);
			getPath();
			final Map<String, String> params = new HashMap<String, String>();
			params.put("user_id", qq_id);
			progressDialog.setMessage("正在上传...");
			progressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					int resid = 0;
					// A null response or a missing data.id throws inside the try, leaving resid at
					// 0; the handler then shows the failure toast.
					JSONObject object = UploadUtil.upload2(upload_url, params, path_list);
					try {
						resid = Integer.parseInt(object.getJSONObject("data").getString("id"));
					} catch (Exception e) {
					}
					Message msg = Message.obtain();
					msg.what = 1;
					msg.arg1 = resid;
					handler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * Only request code 2 is handled; a result with no uri adds nothing and shows an error toast.
	 */
	private void doPhoto(int requestCode, Intent data) // 选择图片
	{
		if (requestCode == 2) {
			Uri uri = data.getData();
			if (uri == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
			} else {
				uri_list.add(uri);
			}
		}
	}

	private void getPath() {
		int i = 0;
		Cursor cursor;
		String[] pojo;
		int column_index;
		path_list.clear();
		for (i = 0; i < uri_list.size(); i++) {
			String string = uri_list.get(i).getScheme() + "://" + uri_list.get(i).getAuthority() + uri_list.get(i).getPath();
			if (string.indexOf("file://") != -1) {
				path_list.add(uri_list.get(i).getPath());
			} else {
				pojo = new String[] { MediaStore.Images.Media.DATA };
				cursor = managedQuery(uri_list.get(i), pojo, null, null, null);
				if (cursor == null) {
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
					return;
				}
				column_index = cursor.getColumnIndexOrThrow(pojo[0]);
				cursor.moveToFirst();
				path_list.add(cursor.getString(column_index));
				// Cursors from managedQuery are closed here only below SDK 14.
				if (Integer.parseInt(Build.VERSION.SDK) < 14) {
					cursor.close();
				}
			}
			if (path_list.get(i) == null || !(path_list.get(i).endsWith(".png") || path_list.get(i).endsWith(".PNG") || path_list.get(i).endsWith(".jpg") || path_list.get(i).endsWith(".JPG") || path_list.get(i).endsWith(".gif") || path_list.get(i).endsWith(".GIF"))) {
				Toast.makeText(this, "选择图片文件不正确", Toast.LENGTH_LONG).show();
				continue;
			}
		}
	}

	/**
	 * Reads only the bounds first, then decodes with a whole-number sample size. A 1920x1080 image
	 * has w > h and w > 480, so be = 1920 / 480 = 4. A 1080x1920 image has h > 800, so be =
	 * (int)(1920 / 800) = 2. A square image matches neither branch and stays at 1.
	 */
	private Bitmap getimage(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 800f;// 这里设置高度为800f
		float ww = 480f;// 这里设置宽度为480f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0) be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		System.out.println("inSampleSize:" + be);
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		return bitmap;
	}

	/** * 获取压缩后的图片数据

	 */
	public byte[] getBitmapByte(Bitmap bitmap) {

		// Compresses to JPEG at quality 90 into memory; the logged size is the length of that
		// compressed output.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		System.out.println("bitmap_size:" + out.toByteArray().length);
		return out.toByteArray();
	}
	
	/**
	 * Building the camera intent also sets mCameraFilePath, which onActivityResult later needs.
	 * The camera is offered as an initial choice next to a content picker that accepts any type.
	 */
	private Intent createDefaultOpenableIntent() {
	    // Create and return a chooser with the default OPENABLE
	    // action and the camera.
		
	    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	    i.addCategory(Intent.CATEGORY_OPENABLE);
	    i.setType("*/*");

	    Intent chooser = createChooserIntent(createCameraIntent());
	    chooser.putExtra(Intent.EXTRA_INTENT, i);
	    return chooser;
	}
	/**
	 * Wraps the given intents as extra initial options in a system chooser with a fixed title.
	 */
	private Intent createChooserIntent(Intent... intents) {
		
	    Intent chooser = new Intent(Intent.ACTION_CHOOSER);
	    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
	    chooser.putExtra(Intent.EXTRA_TITLE, "选择照片");
	    return chooser;
	}
		
	/**
	 * Creates a folder under the public DCIM directory if it is missing. The output file is named
	 * by the current millisecond count, so each call points at a new file.
	 */
	private Intent createCameraIntent() {
		
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "Ci123");
		if (!cameraDataDir.exists()) {
		cameraDataDir.mkdirs();
		}
		mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";	
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
		return cameraIntent;
	}

}
