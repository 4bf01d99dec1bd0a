/*
 * Shows the splash layout for three seconds and then opens one of two screens: Index when the
 * stored "isFirstIn" value equals the current version name, and Guide otherwise. init makes the
 * choice and passes it as message code 1 or 2 to timeHandler. timeHandler runs on the UI thread,
 * starts the chosen activity with a slide transition and finishes the splash. On that same pass it
 * may also broadcast launcher intents that replace a home-screen shortcut, guarded by a saved
 * marker.
 */
package com.ci123.pregnancywap;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

public class Splash extends BaseActivity {

	Timer timer = null;
	long startTime = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		setContentView(R.layout.splash);

		// Because the value is compared with the version name, a stored value from any other
		// version name routes to Guide.
		String shared = readSharedPreferences("isFirstIn");
		if (shared.equals(getVersionName())) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					timeHandler.sendEmptyMessage(1);
				}
			}, 3000);
		} else {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					timeHandler.sendEmptyMessage(2);
				}
			}, 3000);
		}

	}

	Boolean _active = true;

	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP) {
			_active = false;

		}

		return true;

	}

	/**
	 * Receives both delayed messages; code 1 opens Index and any other code opens Guide.
	 */
	private final Handler timeHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The marker is written only at the end of addShortcutToDesktop, so any value without
			// the "yes_v2" prefix triggers the broadcasts again, including an empty one or an
			// older marker.
			String shared_create_logo_ok = readSharedPreferences("create_logo_ok");
			if (!shared_create_logo_ok.startsWith("yes_v2")) {
				addShortcutToDesktop();
			}

			if (msg.what == 1) {
				Intent mainIntent = new Intent(Splash.this, Index.class);

				startActivity(mainIntent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			} else {
				Intent mainIntent = new Intent(Splash.this, Guide.class);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}

			// Finishing after startActivity takes the splash off the back stack, so Back from the
			// next screen does not return here.
			Splash.this.finish();
		}
	};
	private final TimerTask task = new TimerTask() {
		@Override
		public void run() {
			long time = task.scheduledExecutionTime(); // 返回最近任务安排执行的时间
			long total = time - startTime; // 已经进行的时间
			if (total >= 2000 || _active == false) {
				// 给timeHandler发送消息
				Message message = timeHandler.obtainMessage();
				message.what = 1;
				timeHandler.sendMessage(message);
				// 取消定时器
				timer.cancel();
				timer.purge();
			}
		}
	};

	/**
	 * 发送图标到桌面
	 */
	private void addShortcutToDesktop() {
		// An uninstall broadcast for the same name and launch target goes out before the install
		// broadcast. A launcher that honours it drops an existing shortcut before the new one
		// arrives.
		Intent shortcut = new Intent(
				"com.android.launcher.action.UNINSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		// getLocalClassName is relative to the package, so this targets this activity and the
		// shortcut relaunches the splash.
		ComponentName comp = new ComponentName(getPackageName(), ""
				+ getPackageName() + "." + getLocalClassName());
		Intent aimIntent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
		aimIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, aimIntent);
		shortcut.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		sendBroadcast(shortcut);

		Intent shortcut1 = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut1.putExtra("duplicate", false);
		shortcut1.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.ic_launcher);
		shortcut1.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		ComponentName comp1 = new ComponentName(getPackageName(), ""
				+ getPackageName() + "." + getLocalClassName());
		Intent aimIntent1 = new Intent(Intent.ACTION_MAIN).setComponent(comp1);
		aimIntent1.addCategory(Intent.CATEGORY_LAUNCHER);
		aimIntent1.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		shortcut1.putExtra(Intent.EXTRA_SHORTCUT_INTENT, aimIntent1);
		sendBroadcast(shortcut1);

		// Saved right after both broadcasts are sent, without any check of how the launcher
		// handled them.
		saveSharedPreferences("create_logo_ok","yes_v2");
	}

	/**
	 * 获取桌面是否已有快捷方式
	 */
	private boolean isInstallShortcut() {
		boolean result = false;

		final ContentResolver cr = getContentResolver();

		Uri CONTENT_URI = Uri
				.parse("content://com.android.launcher2.settings/favorites?notify=true");

		if (Build.VERSION.SDK_INT < 8) {
			CONTENT_URI = Uri
					.parse("content://com.android.launcher.settings/favorites?notify=true");
		}

		System.out.println(getString(R.string.app_name));

		Cursor c = cr.query(CONTENT_URI, new String[] { "title", "iconResource" },
				"title=?", new String[] { getString(R.string.app_name) }, null);

		if (c != null && c.getCount() > 0) {

			result = true;

		}
		if (c != null) {
			c.close();
		}

		return result;
	}

}
