package com.ci123.pregnancywap;

import android.content.Intent;
import android.os.Bundle;

/**
 * Landing screen. Holds the current uid; the notice and the widget open it with the extra "goto":
 * 3 opens MyMessage, 4 opens InnerWeb on the extra "url".
 */
public class Index extends BaseActivity {
	public static String yunqi_id = "";
	public static boolean shouldReload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		yunqi_id = readSharedPreferences("uid");
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			return;
		}
		int go = extras.getInt("goto");
		if (go == 3) {
			startActivity(new Intent(this, MyMessage.class));
		} else if (go == 4) {
			Intent intent = new Intent(this, InnerWeb.class);
			intent.putExtra("url", extras.getString("url"));
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (shouldReload) {
			yunqi_id = readSharedPreferences("uid");
			shouldReload = false;
		}
	}
}
