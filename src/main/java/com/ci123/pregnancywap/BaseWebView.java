package com.ci123.pregnancywap;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the web screens: the photos picked for the page's album upload (see
 * BaseJavaScriptInterface.uploadPic and InnerWeb.onActivityResult).
 */
public class BaseWebView extends BaseActivity {
	public List<Uri> uri_list = new ArrayList<Uri>();
	public List<String> path_list = new ArrayList<String>();
	public String upload_url = "";
	public String qq_id = "";

	public void openAddPhoto() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("选择照片");
		dialog.setItems(new String[] { "拍照", "相册" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (id == 0) {
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
						uri_list.add(uri);
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						startActivityForResult(intent, 1);
					} else {
						Toast.makeText(BaseWebView.this, "内存卡不存在", Toast.LENGTH_SHORT).show();
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, 2);
				}
			}
		});
		dialog.show();
	}
}
