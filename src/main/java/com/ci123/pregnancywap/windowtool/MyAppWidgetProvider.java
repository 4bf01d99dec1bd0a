package com.ci123.pregnancywap.windowtool;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.ci123.pregnancywap.SimpleService;

/** The home-screen widget: each update starts SimpleService, which draws it. */
public class MyAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, SimpleService.class));
	}
}
