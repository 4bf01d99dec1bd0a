/*
 * Full-screen pager over the image files in one folder, with a delete button for the file on
 * screen. Page p shows allFiles[length - p - 1], so the sorted list is read from its end. Each
 * page view in views is paired with a flag at the same index in int_arr: 1 when its bitmap is set,
 * 0 when it is empty. onPageSelected and the delete handler call setViews to decode neighbouring
 * pages on a background thread, and the results come back through handler on the UI thread.
 * myRecycle then clears and recycles every page outside the current page and its two neighbours,
 * so views and int_arr must always change together.
 */
package com.ci123.pregnancywap.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancywap.BaseActivity;
import com.ci123.pregnancywap.R;
import com.ci123.pregnancywap.Utils.Util;
import com.ci123.pregnancywap.lazylist.ViewPagerAdapter2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ===================================
 * 功能描述：本地相册图片浏览及删除
 * ===================================
 */
public class LocalAlbumView extends BaseActivity implements ViewPager.OnPageChangeListener {
	private List<View> views;
	private ViewPagerAdapter2 vpAdapter;
	private ViewPager vp;
	private ImageView back;
	private TextView num;
	private ImageView del;
	/**
	 * The folder is both listed and decoded from, and each name in allFiles is joined to it with
	 * "/".
	 */
	String filePath = "/sdcard/mama_vip";
	public String[] allFiles;
	private static final int FLING_MIN_DISTANCE = 180;
    private static final int FLING_MIN_VELOCITY = 300;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();
    	// The layout is chosen by the width/height ratio. For example, 480x720 gives 0.6667 and
    	// uses activity_local_album2, while 720x1280 gives 0.5625 and uses activity_local_album.
    	if(((screenWidth+0.0f)/screenHeight) < 0.6766666865348816&&((screenWidth+0.0f)/screenHeight) > 0.6566666865348816){
    		setContentView(R.layout.activity_local_album2);
    	}else{
    		setContentView(R.layout.activity_local_album);
    	}
    	try{
			File file = new File(filePath+"/");
			// File.list returns null when the folder is missing or unreadable, so the length check
			// throws and the catch shows the same toast and exit as an empty folder. As a result
			// initViews never runs with zero files, which its views.get(0) depends on.
			allFiles = file.list();
			if(allFiles.length == 0){
				Toast.makeText(getApplicationContext(), "暂无图片", 3000).show();
				this.finish();
				return;
			}
		}catch(Exception e){
			Toast.makeText(getApplicationContext(), "暂无图片", 3000).show();
			this.finish();
			return;
		}
		allFiles = Util.sort(allFiles);
		initViews();
	}
	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(this);
		views = new ArrayList<View>();
		// Creates one page view per file, each flagged 0. Only pages 0 and 1 are decoded here,
		// synchronously on the UI thread; the rest load as the user pages.
		for(int i=0;i<allFiles.length;i++){
			FrameLayout fl = (FrameLayout) inflater.inflate(R.layout.album_item, null);
			int_arr.add(0);
			views.add(fl);
		}
		ImageView img_a = (ImageView)views.get(0).findViewById(R.id.img);
		img_a.setImageBitmap(getBitmap(0));
		int_arr.set(0, 1);
		if(allFiles.length>1){
			ImageView img_b = (ImageView)views.get(1).findViewById(R.id.img);
			img_b.setImageBitmap(getBitmap(1));
			int_arr.set(1, 1);
		}
		vpAdapter = new ViewPagerAdapter2(views, this);
		vp = (ViewPager) findViewById(R.id.viewpager);
		vp.setOffscreenPageLimit(3);
		vp.setAdapter(vpAdapter);
		vp.setOnPageChangeListener(this);
		vp.setCurrentItem(0);
		// 返回图标
		back = (ImageView) findViewById(R.id.back);
		num = (TextView) findViewById(R.id.num);
		del = (ImageView) findViewById(R.id.del);
		num.setText("1/"+allFiles.length);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The page index maps to the mirrored file; for example, with 5 files page 1
				// deletes allFiles[3].
				int id = vp.getCurrentItem();
				if (allFiles.length - id - 1 >= 0) {
					File file = new File(filePath + "/" + allFiles[allFiles.length - id - 1]);
					// On success the list is reread and resorted, and the page view and its flag
					// are removed at the same index. This keeps the reversed list lined up with
					// the remaining pages.
					if(deleteFile(file)){
						File f = new File(filePath + "/");
						allFiles = f.list();
						allFiles = Util.sort(allFiles);//进行一次文件排序
						deleteAnimate(views.get(id));
						views.remove(id);
						int_arr.remove(id);
						vpAdapter.notifyDataSetChanged();
					}
					// Example: deleting page 3 of 5 files leaves 4, the pager moves to page 2, its
					// neighbours are queued, and the label reads "3/4".
					if (id - 1 >= 0) {
						vp.setCurrentItem(id - 1);
						num.setText((id + 1 - 1) + "/" + allFiles.length);
						if ((id - 1) + 1 < allFiles.length)
							setViews((id - 1) + 1);
						if ((id - 1) - 1 >= 0)
							setViews((id - 1) - 1);
						num.setText(id + "/" + allFiles.length);
						myRecycle();
					} else if (id + 1 < allFiles.length + 1) {
						vp.setCurrentItem(0+id);
						if (0+ id + 1 < allFiles.length)
							setViews((0+id) + 1);
						if ((0+id) - 1 >= 0)
							setViews((0+id) - 1);
						num.setText((0 + id + 1) + "/" + allFiles.length);
						myRecycle();
					} else{
						num.setText("0/0");
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 500);
					}
					// Asks the system to rescan storage so the deleted image leaves gallery
					// listings. If this broadcast throws, the fallback scans the deleted file with
					// MediaScannerConnection.
					String localPath = Environment.getExternalStorageDirectory().toString();
					localPath = "file://" + localPath;
					try {
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_MOUNTED,
								Uri.parse(localPath)));
					} catch (Exception e) {
						MediaScannerConnection.scanFile(LocalAlbumView.this, 
							new String[] { file.getAbsolutePath() }, null, 
							new MediaScannerConnection.OnScanCompletedListener() {
				          public void onScanCompleted(String path, Uri uri) {
				              Log.i("ExternalStorage", "Scanned " + path + ":");
				              Log.i("ExternalStorage", "-> uri=" + uri);
				          }
				        });
					}
				}
			}
		});
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	@Override
	public void onPageSelected(int arg0) {
		// Example: selecting page 4 of 10 queues pages 3 and 5, then myRecycle clears pages 0 to 2
		// and 6 to 9.
		if(arg0+1<allFiles.length)
			setViews(arg0+1);
		if(arg0-1>=0)
			setViews(arg0-1);
		num.setText((arg0+1)+"/"+allFiles.length);
		myRecycle();
	}
	ArrayList<Integer> int_arr = new ArrayList<Integer>();
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
				case 1:
					// The page the decode was started for; one deleted meanwhile takes nothing.
					Object[] loaded = (Object[]) msg.obj;
					int at = views.indexOf(loaded[0]);
					if(at == -1) break;
					ImageView im = (ImageView)((View) loaded[0]).findViewById(R.id.img);
					im.setImageBitmap((Bitmap)loaded[1]);
					int_arr.set(at, 1);
					break;
				case 2:
					ImageView iv = (ImageView)views.get(msg.arg1).findViewById(R.id.img);
					iv.setImageBitmap(null);
					int_arr.set(msg.arg1, 0);
					break;
			}
			
		}
	};
	/**
	 * Decodes off the UI thread and hands the bitmap, with its page, to handler. Pages already
	 * flagged 1 are skipped, and a failed decode (null) leaves the page empty. The page and its
	 * flag are read here on the UI thread, which alone changes the lists.
	 */
	private void setViews(final int position){
			final View page = views.get(position);
			final boolean shown = int_arr.get(position)==1;
			new Thread(new Runnable() {
				public void run() {
					if(!shown){
						Bitmap bm = getBitmap(position);
						if(bm!=null){
							Message msg = Message.obtain();
							msg.what = 1;
							msg.arg1 = position;
							msg.obj = new Object[] { page, bm };
							handler.sendMessage(msg);
						}
					}
				}
			}).start();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	private Bitmap getBitmap(int position){
		BitmapFactory.Options opts=new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha. inSampleSize 1 keeps full
		// resolution, so a 2000x1500 photo still needs 6,000,000 bytes.
		opts.inTempStorage = new byte[100 * 1024];
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inSampleSize = 1;
		opts.inInputShareable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(
				filePath + "/"+allFiles[(allFiles.length-position-1)], opts);
		return bitmap;
	}
	
	/**
     * 回收内存
     */
    private void myRecycle(){
        int from = 0,to = 0;
        int id = vp.getCurrentItem();
        // The kept window is current-1 to current+1, clamped to the list. For example, page 0 of a
        // single file gives from 0 and to 0, so neither loop clears anything.
        from = (id-1>=0)?(id-1):0;
        to = (id+1<allFiles.length)?(id+1):allFiles.length-1;
        for(int i=0;i<from;i++){
        	// The drawable is read before the ImageView is cleared so its bitmap can be recycled
        	// once nothing displays it. Resetting the flag lets setViews decode the page again
        	// later.
        	Drawable img = ((ImageView)views.get(i).findViewById(R.id.img)).getDrawable();
        	((ImageView)views.get(i).findViewById(R.id.img)).setImageBitmap(null);
        	int_arr.set(i, 0);
        	if(img != null && img instanceof BitmapDrawable){
        		BitmapDrawable bitmapDrawable = (BitmapDrawable)img;
        		Bitmap bitmap = bitmapDrawable.getBitmap();
        		if(bitmap != null){
        			bitmap.recycle();
        		}
        	}
        }
        for(int i=to+1;i<allFiles.length;i++){
        	Drawable img = ((ImageView)views.get(i).findViewById(R.id.img)).getDrawable();
        	((ImageView)views.get(i).findViewById(R.id.img)).setImageBitmap(null);
        	int_arr.set(i, 0);
        	if(img != null && img instanceof BitmapDrawable){
        		BitmapDrawable bitmapDrawable = (BitmapDrawable)img;
        		Bitmap bitmap = bitmapDrawable.getBitmap();
        		if(bitmap != null){
        			bitmap.recycle();
        		}
        	}
        }
    }
	   /**
	    * Deletes a directory recursively. Returns true when the path existed and is gone.
	    */
	   public boolean deleteFile(File f) {// 删除文件操作
		   // For a directory the children are deleted first, because File.delete removes only
		   // empty directories. The result is read from exists afterwards, so a missing path
		   // returns false and the caller skips the list update.
		   boolean r = false;
	        if (f.exists()) { // 判断文件是否存在
	            if (f.isFile()) { // 判断是否是文件
	                f.delete(); // 删除文件
	            } else if (f.isDirectory()) { // 判断是否是文件夹
	                File[] delFile = f.listFiles();
	                for (int i = 0; i < delFile.length; i++) {
	                    deleteFile(delFile[i]); // 递归删除目录下的文件
	                }
	            }
	            f.delete(); // 删除该文件夹
	            r = !f.exists();
	        } else {
	            System.out.println("文件不存在！");
	        }
	        return r;
	    }
		private void deleteAnimate(View v){
			// The removal plays on the separate show_img overlay because the page view is taken
			// out of the pager right after this call. The overlay shows the page's drawable at
			// screen width by 4/3 of that width, so 720 wide gives 960 tall.
			final ImageView img = (ImageView)findViewById(R.id.show_img);
			img.setImageDrawable(((ImageView)v.findViewById(R.id.img)).getDrawable());
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			int w = wm.getDefaultDisplay().getWidth();
			int h = (int) (w*(4.0/3.0));
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
			lp.gravity = Gravity.CENTER;
			img.setLayoutParams(lp);
			// Slides down by half the height (480 px for 960) while shrinking to nothing about its
			// bottom centre over 500 ms; the overlay is emptied when that time is up.
			TranslateAnimation translateAnimation = new TranslateAnimation(0,0,
					0,h/2);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1,0,
					1f,0,ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,1f);
			AnimationSet animSet = new AnimationSet(true);
			animSet.addAnimation(translateAnimation);
			animSet.addAnimation(scaleAnimation);
			animSet.setDuration(500);
			img.startAnimation(animSet);
			handler.postDelayed(new Runnable(){
				public void run() {
					img.setImageBitmap(null);
				}
			}, 500);
		}
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// The folder is listed again instead of using the size of views, so each index is
			// guarded. An index beyond views, or views never built because onCreate finished
			// early, only prints a stack trace.
			File f = new File(filePath+"/");
			allFiles = f.list();
			if(allFiles!=null){
				for(int i=0;i<allFiles.length;i++){
					try{
						Drawable img = ((ImageView)views.get(i).findViewById(R.id.img)).getDrawable();
						((ImageView)views.get(i).findViewById(R.id.img)).setImageBitmap(null);
						int_arr.set(i, 0);
			        	if(img != null && img instanceof BitmapDrawable){
			        		BitmapDrawable bitmapDrawable = (BitmapDrawable)img;
			        		Bitmap bitmap = bitmapDrawable.getBitmap();
			        		if(bitmap != null){
			        			bitmap.recycle();
			        		}
			        	}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
}
