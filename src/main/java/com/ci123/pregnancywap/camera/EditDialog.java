/*
 * Full-screen editor for a single text value. The launching intent must carry extras with "value",
 * which fills the field, and "tag", which is echoed back unchanged. OK returns result code 1 with
 * the tag and the edited text. A tap on the background, the dialog body or cancel finishes with no
 * result set, because every registered click reaches the final finish. The soft keyboard is
 * requested 200 ms after the views are built.
 */
package com.ci123.pregnancywap.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ci123.pregnancywap.R;

public class EditDialog extends Activity implements View.OnClickListener {

	private FrameLayout rl;
	private LinearLayout dialogLayout;
	private EditText edit;
	private ImageView cancelBtn,okBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window changes must come before setContentView, since a window feature requested
		// after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_edit_dialog);
		initView();
	}
	
	private void initView(){
		rl = (FrameLayout) findViewById(R.id.dialog_box);
		rl.setOnClickListener(this);
		dialogLayout = (LinearLayout) findViewById(R.id.dialog_layout);
		dialogLayout.setOnClickListener(this);
		edit  = (EditText) findViewById(R.id.edit);
		edit.setText(getIntent().getExtras().getString("value"));
		cancelBtn = (ImageView) findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(this);
		okBtn = (ImageView) findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(this);
		edit.setFocusable(true);
		edit.requestFocus();
		// showSoftInput is deferred because during onCreate the window does not have focus yet, so
		// an immediate request may not open the keyboard.
		new Handler().postDelayed(new Runnable() { // 延迟弹出输入法
			public void run() {
				showInputMethod(EditDialog.this, edit,true);
			}
		}, 200);
	}
	
	/** 显示或关闭简单输入法的方法 */
	public void showInputMethod(Context context, View view, boolean show_type) {
		InputMethodManager im = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show_type) {
			im.showSoftInput(view, 0);
		} else {
			im.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Only OK builds a result; every other id skips the switch and finishes, leaving the
		// caller with the default cancelled result.
		case R.id.btn_ok:
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("tag",getIntent().getExtras().getString("tag"));
			bundle.putString("value", edit.getText().toString());
			intent.putExtras(bundle);
			setResult(1,intent);
			break;
		}
		finish();
		overridePendingTransition(R.anim.normal, R.anim.push_bottom_out); // 定义动画
	}
}
