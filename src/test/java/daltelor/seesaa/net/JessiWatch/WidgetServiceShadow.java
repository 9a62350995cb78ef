package daltelor.seesaa.net.JessiWatch;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stands in for the system's widget service, which on a phone hands the views that update_view
 * gives a provider to each of its placed widgets; Robolectric's shadow lacks this one call.
 */
@Implements(AppWidgetManager.class)
public class WidgetServiceShadow
	extends ShadowAppWidgetManager
{
	@Implementation
	protected void updateAppWidget (ComponentName provider, RemoteViews views)
	{
		// On a phone every placed widget of the provider gets the views. The per-id overload does
		// this, and with no placed widgets nothing is updated.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
