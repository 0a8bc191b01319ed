/*
 * Replaces how Robolectric's widget manager handles partial updates, so a widget's shown view
 * changes in place.
 */
package com.cymelio.weather;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Robolectric's widget host, which also merges partial updates into the shown widget as a home screen does. */
@Implements(AppWidgetManager.class)
public class HomeScreenShadow extends ShadowAppWidgetManager {

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        // reapply applies only the actions in these RemoteViews to the view already shown for the
        // id, so earlier content that this update does not touch stays.
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
    }
}
