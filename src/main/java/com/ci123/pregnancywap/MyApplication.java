/*
 * Application subclass whose onCreate only calls the superclass and adds no startup work.
 */
package com.ci123.pregnancywap;

import android.app.Application;

public class MyApplication extends Application{
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
