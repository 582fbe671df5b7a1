/*
 * Shadows AppWidgetManager so that an update addressed to a provider's ComponentName is applied to
 * every widget id that provider has, letting WidgetsTest observe views pushed that way.
 */
package com.bs.musicplayer.playback;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The launcher's part: views pushed for a provider reach every widget of that provider. */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Looks up the provider's ids and reuses the by-id update. A provider with no widgets has
        // an empty id array, so nothing is updated.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
