package com.ci123.pregnancywap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/** First-run page: its button records this version as seen and opens Index. */
public class Guide extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSharedPreferences("isFirstIn", getVersionName());
				startActivity(new Intent(Guide.this, Index.class));
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
}
