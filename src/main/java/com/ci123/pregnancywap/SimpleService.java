/*
 * A started service whose onStart spawns a worker thread that redraws the home-screen widgets from
 * saved user info and, when a uid is stored, runs three throttled network tasks: uploading queued
 * photo records, fetching an age string, and polling message counts. Every throttle timestamp and
 * input lives in one shared-preferences file. The fetch threads parse the JSON reply and post it
 * to the main-thread handler with a code (0 for counts, 1 for the age string). The handler then
 * shows a notification, toggles the widget reminder views, or stores the age and redraws. Message
 * polls are skipped before 6 a.m., and by day they are spaced out the longer it has been since the
 * "last_action" time.
 */
package com.ci123.pregnancywap;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.ci123.pregnancywap.Utils.UploadUtil;
import com.ci123.pregnancywap.windowtool.MyAppWidgetProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work happens per start request rather than through binding; instance fields survive between
 * starts only while the service object lives.
 */
public class SimpleService extends Service {
	/**
	 * One fixed id, so each new count notification replaces the previous one instead of stacking.
	 */
	private static final int NOTIFY_ID = 1102;
	/**
	 * Static list that is cleared and refilled from AppWidgetManager at the start of both
	 * widget-drawing methods, which then iterate it.
	 */
	public static ArrayList<Integer> widgetIdList = new ArrayList<Integer>();
	private NotificationManager mNManager;
	/**
	 * The user's uid is appended as the final query value when polling.
	 */
	String notice_url = "http://www.community-api.example/ios/api/adr_msg_get.php?mobile=61&site=2&uid=";
	/**
	 * Last count a notification was shown for; it starts at 0 for each new service instance.
	 */
	private int cur_num = 0;
	
	int count1 = 359;
	int count2 = 719;
	int count3 = 719;
	/**
	 * Minimum spacing between message polls in ms, reassigned in onStart's daytime branch before
	 * it is compared.
	 */
	int del = 720;

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null refuses binding, so callers can only start the service.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Nothing runs for a null start intent.
		if (intent != null) {
			super.onStart(intent, startId);
			// Preferences reads and widget drawing happen off the main thread; the network tasks
			// start further threads of their own.
			new Thread(new Runnable() {
				@Override
				public void run() {
					long now = System.currentTimeMillis();
					// MODE_MULTI_PROCESS rereads values written by other processes. Every access in
					// this class uses the same file and mode.
					SharedPreferences sharedPreferences = getSharedPreferences("yunqi_user_info", Context.MODE_MULTI_PROCESS);
					String yunqi_id = sharedPreferences.getString("uid", "");
					// Widgets are redrawn on every start, even when no uid is stored.
					updateWidgetDays();
					
					// A missing timestamp reads as 0, so the first run with a uid always passes
					// the one-hour check.
					long del1 = now - sharedPreferences.getLong("last_upload_camera_msg", 0);
					if ((yunqi_id.length()>0) && del1>=60*60*1000 ) {
						// The timestamp is saved before the upload starts, so a failed upload is
						// not retried until an hour later.
						sharedPreferences.edit().putLong("last_upload_camera_msg", System.currentTimeMillis()).commit();
						uploadCameraMsg();
						Log.i("---", "upload_camera_msg");
					}
					// Same one-hour throttle, with its own key, for refreshing the age string.
					long del2 = now - sharedPreferences.getLong("last_get_days", 0);
					if ((yunqi_id.length()>0) &&
							(del2>=60*60*1000 )) {
						sharedPreferences.edit().putLong("last_get_days", System.currentTimeMillis()).commit();
						getDays("http://www.pregnant-web.example/yunqi/android_v4/getUserInfo.php?uid="+yunqi_id);
						Log.i("---", "get_days");
					}

					
					Time t = new Time();
					t.setToNow();
					int hour = t.hour;
					if(hour<6) {    // 凌晨不取消息，把上次取消息的时间改到当天5点
						// Poll times are stored as decimal millisecond strings; the default "0"
						// means no poll yet and skips the rewrite.
						long tmp = Long.parseLong(sharedPreferences.getString("last_get_msg_time", "0"));
						if (tmp!=0){
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date d2 = new Date(System.currentTimeMillis());
							String str2 = sdf.format(d2);
							Date d = new Date(tmp);
							String str = sdf.format(d);
							// Keeps today's "yyyy-MM-dd " (first 11 chars), forces the hour to
							// "05" and keeps ":mm:ss" of the stored time. A stored 14:37:20
							// becomes 05:37:20 today, so at 06:00 only 22m40s have passed and the
							// first poll waits for the interval.
							String new_str = str2.substring(0, 11)+"05"+str.substring(13);
							try {
								Date d3 = sdf.parse(new_str);
								sharedPreferences.edit().putString("last_get_msg_time", d3.getTime()+"").commit();
							} catch (ParseException e) {
								e.printStackTrace();
							}

							
						}
					} else {
						// Time of the user's last recorded action in ms; when it is missing, m
						// stays 1,000,000,000 ms (about 11.6 days) and lands in the hourly tier.
						String lastDate = sharedPreferences.getString("last_action", "");   
						long m = 1000000000L;
						if (!lastDate.equals("")) {
							// 时间差  ms
							long m1 = System.currentTimeMillis();
							long m2 = Long.parseLong(lastDate);
							m = (m1- m2);
						}
						// Tiers by idle time: under 1 h polls every 2 min, under 2 h every 10 min,
						// under 5 h every 20 min, otherwise hourly. For example, 3 h idle gives
						// del = 1,200,000 ms.
						if(m<60*60*1000) {
							del = 1000*120;
						} else if(m<2*60*60*1000) {
							del = 1000*60*10;
						} else if(m<5*60*60*1000) {
							del = 1000*60*20;
						} else {
							del = 1000*60*60;
						}

						// 获取消息
						long del3 = now - Long.parseLong(sharedPreferences.getString("last_get_msg_time", "0"));
						if ((yunqi_id.length()>0)  && 
								(del3 >= del)) {
							// The poll time is saved before the request, so a failed request still
							// waits a full interval.
							sharedPreferences.edit().putString("last_get_msg_time", System.currentTimeMillis()+"").commit();
							getMsgNum(notice_url+yunqi_id);
							Log.i("---", "get_msg");
						}
					}
				}
			}).start();
		}

	}
	
	/**
	 * Scans every NetworkInfo for a connected one whose type name is "WIFI"; it returns false when
	 * the manager or the array is null.
	 */
	public boolean isWiFiActive(Context inContext) {
        Context context = inContext.getApplicationContext();
        ConnectivityManager connectivity = (ConnectivityManager) context
                                          .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
              NetworkInfo[] info = connectivity.getAllNetworkInfo();
              if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                          if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
                                 return true; // 判断为wifi
                          }
                    }
              }
          }
        return false;
  }
	/**
	 * Reads the body line by line with the newlines dropped, parses it as a JSON object and posts
	 * it to the handler as code 0. A non-200 status, bad JSON or an I/O error only prints, so no
	 * handler message is sent and the widgets keep their state.
	 */
	private void getMsgNum(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				StringBuilder str = new StringBuilder();
				HttpGet httpGet = new HttpGet(url);
				try {
					HttpResponse httpRes = client.execute(httpGet);
					if (httpRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						BufferedReader buffer = new BufferedReader(new InputStreamReader(httpRes.getEntity().getContent()));
						String s ;
						for (s = buffer.readLine(); s != null; s = buffer.readLine())
							str.append(s);
						try {
							// 将字符串 转换为  JSONObject
							JSONObject json = new JSONObject(str.toString());
							Message msg = Message.obtain();
							msg.what = 0;
							msg.obj = json;
							handler.sendMessage(msg);
							// The entity has been fully read by now; the finally block shuts the
							// client down on every path.
							httpGet.abort();
						} catch (JSONException e) {
							System.out.println("getmsg error1"+e.getLocalizedMessage());
							e.printStackTrace();
						}
					} else
						System.out.println("error2 HttpGet Error");
				} catch (Exception e) {
					System.out.println("error3 Exception");
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	
	/**
	 * Same fetch pattern as getMsgNum, but the parsed object goes to the handler as code 1 for the
	 * age string.
	 */
	private void getDays(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				StringBuilder str = new StringBuilder();
				HttpGet httpGet = new HttpGet(url);
				try {
					HttpResponse httpRes = client.execute(httpGet);
					if (httpRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						BufferedReader buffer = new BufferedReader(new InputStreamReader(httpRes.getEntity().getContent()));
						String s ;
						for (s = buffer.readLine(); s != null; s = buffer.readLine())
							str.append(s);
						try {
							// 将字符串 转换为  JSONObject
							JSONObject json = new JSONObject(str.toString());
							Message msg = Message.obtain();
							msg.what = 1;
							msg.obj = json;
							handler.sendMessage(msg);
							httpGet.abort();
						} catch (JSONException e) {
							System.out.println("getdays error1 "+e.getLocalizedMessage());
							count1 = 358;
						}
					} else
						System.out.println("error2 HttpGet Error");
				} catch (Exception e) {
					System.out.println("error3 Exception");
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	/**
	 * Created when the service is constructed, so it is tied to that thread's looper and
	 * handleMessage runs there rather than on the fetch threads.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 消息数
			if (msg.what==0) {
				String value1 = "0";
				String value2 = "0";
				try {
					// If "post_num" is missing, the exception skips "mess_num" too and both stay
					// "0". For example, "2" and "3" sum to 5.
					value1 = ((JSONObject)msg.obj).getString("post_num");
					value2 = ((JSONObject)msg.obj).getString("mess_num");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int nums = (Integer.parseInt(value1) + Integer.parseInt(value2));
				int types = 1;
				// Only a positive count that differs from the last one notifies. Because a zero
				// count leaves cur_num unchanged, the sequence 5, 0, 5 shows only one
				// notification, while the widget still follows every value.
				if(nums>0 && cur_num!=nums) {
					setStatusNotice(nums,types);
					cur_num = nums;
				}
				changeWidgetMsg(nums);
				System.out.println("update MsgNum: "+nums);
			}
			else if(msg.what==1) {
				// A missing "age_str" leaves "0", which is neither stored nor redrawn.
				String value = "0";
				try {
					value = ((JSONObject)msg.obj).getString("age_str");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Storing first matters because updateWidgetDays reads "age_str" back from
				// preferences.
				if (!value.equals("0")) {
					SharedPreferences sharedPreferences = getSharedPreferences("yunqi_user_info", Context.MODE_MULTI_PROCESS);
					sharedPreferences.edit().putString("age_str", value).commit();
					updateWidgetDays();
					System.out.println("update date: "+value);
				}
			}
		}
	};

	/**
	 * Builds an auto-cancelling notification that opens Index with extra goto=3; any exception is
	 * printed and dropped.
	 */
	protected void setStatusNotice(int num2,int types) {
		try{
			//获取状态通知栏管理
			String ns = Context.NOTIFICATION_SERVICE;
			mNManager = (NotificationManager) getSystemService(ns);

			// Set the icon, scrolling text and timestamp  
			Notification msg = new Notification(R.drawable.status, "妈妈社区", System.currentTimeMillis());  
			  
			Context context = getApplicationContext();  
			CharSequence contentTitle = "妈妈社区";  
			CharSequence contentText = "您有新的消息("+num2+")";
			// The PendingIntent to launch our activity if the user selects the notification
			Context mContext = getApplicationContext(); 
			ComponentName comp1 = new ComponentName(context, "com.ci123.pregnancywap.Index");
			Intent msgIntent = new Intent().setComponent(comp1);
			msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			Bundle bundle = new Bundle();
			bundle.putInt("goto", 3);
            msgIntent.putExtras(bundle);
			PendingIntent intent = PendingIntent.getActivity(
					mContext, 0,msgIntent,0);
			// 白天才有提示音和灯光
			Time t = new Time();
			t.setToNow();
			int hour = t.hour;
			// Sound and lights are added only from 09:00 through 20:59 local time; outside that
			// window the notification arrives silently.
			if(hour>=9 && hour<21) {
				msg.defaults |= Notification.DEFAULT_SOUND;
				msg.defaults |= Notification.DEFAULT_LIGHTS;
			}
			msg.flags |= Notification.FLAG_AUTO_CANCEL;
			// Set the info for the views that show in the notification panel.
			msg.setLatestEventInfo(context, contentTitle, contentText, intent);            
			// Send the notification.
			mNManager.notify(NOTIFY_ID, msg);
		} catch(Exception e) {
			System.out.println("状态设置错误");
		}
		return;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("SimpleService is destroyed");
	}
	
	/**
	 * Replaces the whole static list; it is called from the two synchronized drawing methods just
	 * before they iterate.
	 */
	public static void updateWidgetIdList(int[] tmp) {
		widgetIdList.clear();
		for(int appWidgetId:tmp) {
			widgetIdList.add(appWidgetId);
		}
	}
	
	/**
	 * A nonzero count shows appwidget_remind2, which updateWidgetDays wires to open messages, and
	 * hides appwidget_remind; zero does the reverse. The partial update changes only these
	 * visibilities.
	 */
	private synchronized void changeWidgetMsg(int num) {
		AppWidgetManager widget = AppWidgetManager.getInstance(SimpleService.this);
		updateWidgetIdList(widget.getAppWidgetIds(new ComponentName(SimpleService.this, MyAppWidgetProvider.class)));
		if(num!=0) {
			for(int i=0;i<widgetIdList.size();i++){
				RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(),
						R.layout.appwidget_layout);
				views.setViewVisibility(R.id.appwidget_remind, View.GONE);
				views.setViewVisibility(R.id.appwidget_remind2, View.VISIBLE);
				widget.partiallyUpdateAppWidget(widgetIdList.get(i), views);
			}
		} else {
			for(int i=0;i<widgetIdList.size();i++){
				RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(),
						R.layout.appwidget_layout);
				views.setViewVisibility(R.id.appwidget_remind, View.VISIBLE);
				views.setViewVisibility(R.id.appwidget_remind2, View.GONE);
				widget.partiallyUpdateAppWidget(widgetIdList.get(i), views);
			}
		}
		
	}
	
	/**
	 * First does a full update of each widget to install the click intents, then a partial update
	 * for one of three states chosen from "birthday". The full update must come first because it
	 * replaces the whole view. It is synchronized because the worker thread and the handler both
	 * call it.
	 */
	public synchronized void updateWidgetDays() {
		SharedPreferences sharedPreferences = getSharedPreferences("yunqi_user_info", Context.MODE_MULTI_PROCESS);
		String birthday = sharedPreferences.getString("birthday", "");
		// 获取 AppWidget 的数组
		AppWidgetManager widget = AppWidgetManager.getInstance(SimpleService.this);
		updateWidgetIdList(widget.getAppWidgetIds(new ComponentName(SimpleService.this, MyAppWidgetProvider.class)));
		int i=0;
		for(i=0;i<widgetIdList.size();i++){
			RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(),
					R.layout.appwidget_layout);

			ComponentName comp1 = new ComponentName(getApplicationContext(), "com.ci123.pregnancywap.Index");
			Intent msgIntent1 = new Intent().setComponent(comp1);
            msgIntent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Request codes 1 to 4 keep the four PendingIntents apart even where the intents are
            // identical (codes 1 and 2), and FLAG_UPDATE_CURRENT refreshes their extras.
            PendingIntent pendingIntent1 = PendingIntent.getActivity(getApplicationContext(), 1, msgIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.appwidget_left, pendingIntent1);
			
            ComponentName comp2 = new ComponentName(getApplicationContext(), "com.ci123.pregnancywap.Index");
			Intent msgIntent2 = new Intent().setComponent(comp2);
            msgIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            
            PendingIntent pendingIntent2 = PendingIntent.getActivity(getApplicationContext(), 2, msgIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.appwidget_center, pendingIntent2);
            views.setOnClickPendingIntent(R.id.appwidget_center2, pendingIntent2);
            views.setOnClickPendingIntent(R.id.appwidget_center3, pendingIntent2);

            // 消息提醒
            ComponentName comp3 = new ComponentName(getApplicationContext(), "com.ci123.pregnancywap.Index");
            Intent msgIntent3 = new Intent().setComponent(comp3);
            msgIntent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Bundle bundle3 = new Bundle();
			bundle3.putInt("goto", 3);
			msgIntent3.putExtras(bundle3);
            PendingIntent pendingIntent3 = PendingIntent.getActivity(getApplicationContext(), 3, msgIntent3, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.appwidget_remind2, pendingIntent3);

            ComponentName comp4 = new ComponentName(getApplicationContext(), "com.ci123.pregnancywap.Index");
            Intent msgIntent4 = new Intent().setComponent(comp4);
            msgIntent4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // This intent carries a "url" extra and goto=4, while the message-reminder intent
            // carries only goto=3.
            String myurlString4 = "http://www.pregnant-web.example/yunqi/android_v4/diary.php";
            Bundle bundle4 = new Bundle();
            bundle4.putString("url", myurlString4);
            bundle4.putInt("goto", 4);
            msgIntent4.putExtras(bundle4);
            PendingIntent pendingIntent4 = PendingIntent.getActivity(getApplicationContext(), 4, msgIntent4, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.appwidget_diary, pendingIntent4);
			if(widgetIdList.size()>i) 
				widget.updateAppWidget(widgetIdList.get(i), views);
		}
		// An empty birthday, or one starting with "-0" or "0000", is treated as not pregnant and
		// shows the djs_02 state with a fixed label.
		if(birthday.length()==0 || birthday.startsWith("-0") || birthday.startsWith("0000")) {
			for(i=0;i<widgetIdList.size();i++){
				RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(),
						R.layout.appwidget_layout);
				views.setImageViewResource(R.id.appwidget_left, R.drawable.djs_02);
				views.setTextViewText(R.id.appwidget_leftdays, "");
				views.setTextViewText(R.id.appwidget_center2, "备孕中");
				views.setViewVisibility(R.id.appwidget_center2, View.VISIBLE);
				views.setViewVisibility(R.id.appwidget_center3, View.GONE);
				views.setViewVisibility(R.id.appwidget_center, View.GONE);
				widget.partiallyUpdateAppWidget(widgetIdList.get(i), views);
			}
		} else {
			String date2 = getDate();
			// getQuot returns whole days from today to the birthday minus one, and the next line
			// adds it back. With a birthday 10 days ahead: 10, then 9, then 10 shown; 280 - 10 =
			// 270 gives 38 weeks and 4 days.
			long left_days  = getQuot(birthday,date2);
			if (left_days>=0) {
				left_days = left_days + 1;
				// This local del shadows the field; here it is a day count, not milliseconds.
				long del = 280 - left_days ;
				long week = del/7;
				long day =  del%7;
				for(i=0;i<widgetIdList.size();i++){
					RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(),
							R.layout.appwidget_layout);
					views.setImageViewResource(R.id.appwidget_left, R.drawable.djs_01);
					views.setTextViewText(R.id.appwidget_leftdays, left_days+"");
					views.setTextViewText(R.id.appwidget_goneweeks, week+"");
					views.setTextViewText(R.id.appwidget_gonedays, day+"");
					views.setViewVisibility(R.id.appwidget_center2, View.GONE);
					views.setViewVisibility(R.id.appwidget_center3, View.GONE);
					views.setViewVisibility(R.id.appwidget_center, View.VISIBLE);
					widget.partiallyUpdateAppWidget(widgetIdList.get(i), views);
				}
			} else {
				// A past birthday gives a negative quotient. Three days ago yields -3 - 1 = -4, so
				// 4 is displayed alongside the stored age string.
				long del = 0 - left_days ;
				for(i=0;i<widgetIdList.size();i++){
					RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(),
							R.layout.appwidget_layout);
					views.setImageViewResource(R.id.appwidget_left, R.drawable.djs_03);
					views.setTextViewText(R.id.appwidget_leftdays, del+"");
					
					// Splits the age string at the markers for years (岁), months (个月) and days
					// (天). For "1岁3个月", num1 is "1" and num2 is substring(2,3) = "3". For
					// "3个月12天", num2 starts at tmp2+2 because the month marker is two characters.
					// If all three markers or none are present, no text is set and the previous
					// texts remain.
					String value = sharedPreferences.getString("age_str", "0");
					int tmp1 = value.indexOf("岁");
					int tmp2 = value.indexOf("个月");
					int tmp3 = value.indexOf("天");
					if(tmp1!=-1 && tmp2!=-1 && tmp3==-1) {
						views.setTextViewText(R.id.appwidget_num1, value.substring(0,tmp1));
						views.setTextViewText(R.id.appwidget_part1, "岁");
						views.setTextViewText(R.id.appwidget_num2, value.substring(tmp1+1,tmp2));
						views.setTextViewText(R.id.appwidget_part2, "个月");
					} else if(tmp1!=-1 && tmp2==-1 && tmp3!=-1) {
						views.setTextViewText(R.id.appwidget_num1, value.substring(0,tmp1));
						views.setTextViewText(R.id.appwidget_part1, "岁");
						views.setTextViewText(R.id.appwidget_num2, value.substring(tmp1+1,tmp3));
						views.setTextViewText(R.id.appwidget_part2, "天");
					} else if(tmp1==-1 && tmp2!=-1 && tmp3!=-1) {
						views.setTextViewText(R.id.appwidget_num1, value.substring(0,tmp2));
						views.setTextViewText(R.id.appwidget_part1, "个月");
						views.setTextViewText(R.id.appwidget_num2, value.substring(tmp2+2,tmp3));
						views.setTextViewText(R.id.appwidget_part2, "天");
					} else if(tmp1==-1 && tmp2==-1 && tmp3!=-1) {
						views.setTextViewText(R.id.appwidget_num1, "");
						views.setTextViewText(R.id.appwidget_part1, "");
						views.setTextViewText(R.id.appwidget_num2, value.substring(0,tmp3));
						views.setTextViewText(R.id.appwidget_part2, "天");
					} else if(tmp1==-1 && tmp2!=-1 && tmp3==-1) {
						views.setTextViewText(R.id.appwidget_num1, "");
						views.setTextViewText(R.id.appwidget_part1, "");
						views.setTextViewText(R.id.appwidget_num2, value.substring(0,tmp2));
						views.setTextViewText(R.id.appwidget_part2, "个月");
					} else if(tmp1!=-1 && tmp2==-1 && tmp3==-1) {
						views.setTextViewText(R.id.appwidget_num1, "");
						views.setTextViewText(R.id.appwidget_part1, "");
						views.setTextViewText(R.id.appwidget_num2, value.substring(0,tmp1));
						views.setTextViewText(R.id.appwidget_part2, "岁");
					}
					views.setViewVisibility(R.id.appwidget_center3, View.VISIBLE);
					views.setViewVisibility(R.id.appwidget_center2, View.GONE);
					views.setViewVisibility(R.id.appwidget_center, View.GONE);
					widget.partiallyUpdateAppWidget(widgetIdList.get(i), views);
				}
			}
		}
	}
	
	/** 返回当前日期 **/
	@SuppressLint("SimpleDateFormat")
	public String getDate()
	{
		// 格式: 1900-12-31
		SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
		// Today's local date as "yyyy-MM-dd", in the same format getQuot parses.
		Date dd = new Date();
		//ft.format(dd) 转化为字符串类型
		return ft.format(dd);
	}
	/** 获取相差天数 **/
	@SuppressLint("SimpleDateFormat")
	public long getQuot(String time1, String time2)
	{

		// If either string fails to parse, quot stays 0 and the method returns -1, which the
		// widget shows as a birthday 1 day past. The millisecond difference is truncated toward
		// zero by integer division.
		long quot = 0;
		SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
		try
		{

			Date date1 = ft.parse(time1);
			Date date2 = ft.parse(time2);
			quot = date1.getTime() - date2.getTime();

			// 毫秒换算为天数
			quot = quot / 1000 / 60 / 60 / 24;

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// 结果再减去一天
		return quot - 1;

	}
	
	private void uploadCameraMsg() {
		// Queued photo records come from "take_pic_msg" as entries separated by "-!-", each
		// "name-----time"; they are sent as a uid plus a take_pic array.
		final SharedPreferences sharedPreferences = getSharedPreferences("yunqi_user_info", Context.MODE_MULTI_PROCESS); 
		String yunqi_id = sharedPreferences.getString("uid", "");
		try {
			final JSONObject json = new JSONObject();
			json.put("uid", yunqi_id);
			JSONArray arr = new JSONArray();
			String str = sharedPreferences.getString("take_pic_msg", "");
			// Strings shorter than 5 characters are treated as an empty queue and nothing is sent.
			if (str.length()>=5) {
				String[] strs = str.split("-!-");
				for(int i=0;i<strs.length;i++) {
					if (strs[i].length()>0) {
						// An entry without "-----" makes tmp_strs[1] throw; the outer catch then
						// silently abandons the whole upload and the queue stays.
						String[] tmp_strs = strs[i].split("-----");
						JSONObject tmp = new JSONObject();
						tmp.put("pic_name", tmp_strs[0]);
						tmp.put("time", tmp_strs[1]);
						arr.put(tmp);
					}
				}
				json.put("take_pic", arr);
				final Map<String, String> params = new HashMap<String, String>();
				params.put("data", json.toString());
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The queue is cleared only when the reply has "ret" equal to "1"; a null
						// reply or any other value keeps it for the next hourly run.
						JSONObject rjson = UploadUtil.upload("http://www.community-api.example/ios/api/pic_count.php",params,new ArrayList());
						if (rjson!=null) {
							try {
								if (rjson.getString("ret").equals("1")) {
									sharedPreferences.edit().putString("take_pic_msg", "").commit();
									System.out.println("完成上传");
								}
							} catch (JSONException e) {
							}
						}
					}
				}).start();
			}

		} catch (Exception e) {
		}
	}

}
