/*
 * Replaces Robolectric's AppWidgetManager partial update so that the given RemoteViews are
 * reapplied onto the view already shown for the widget id. Only their own actions change it, and
 * everything drawn before stays as it was.
 */
package com.ci123.pregnancywap;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Robolectric's widget host with the launcher's partial update: its changes go onto the widget as it is. */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {
	@Implementation
	protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
		// reapply changes the existing view in place rather than inflating a new one, so click
		// listeners and texts set earlier survive.
		views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
	}
}
