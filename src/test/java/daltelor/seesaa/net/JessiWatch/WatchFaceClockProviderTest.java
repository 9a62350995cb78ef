package daltelor.seesaa.net.JessiWatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WatchFaceClockProviderTest
{
	Application app;
	ShadowAppWidgetManager widgets;

	@Before
	public void setUp ()
	{
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	/** Sends the phone's sticky battery state, as the system does. */
	void battery (int level, int scale, int status)
	{
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, level)
			.putExtra(BatteryManager.EXTRA_SCALE, scale)
			.putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	/** The launcher places n widgets, and the service that onUpdate asked for runs. */
	int[] place (int n)
	{
		int[] ids = widgets.createWidgets(WatchFaceClockProvider.class, R.layout.layout, n);
		Intent it = shadowOf(app).getNextStartedService();
		assertEquals(MyConfig.CMD_NOP, it.getIntExtra(MyConfig.IT_CMD, -1));
		Robolectric.buildService(WatchFaceClockProvider.SVC_main.class, it).create().startCommand(0, 1);
		shadowOf(app.getMainLooper()).idle();
		return ids;
	}

	String text (int widget, int view)
	{
		return String.valueOf(((TextView)widgets.getViewFor(widget).findViewById(view)).getText());
	}

	@Test
	public void placedWidgetsShowBatteryAndLabels ()
	{
		battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING);
		for (int id : place(2)) {
			assertEquals("90%", text(id, R.id.textView_batt2));
			assertEquals(" +", text(id, R.id.textView_batt3));
			View v = widgets.getViewFor(id);
			assertEquals(View.VISIBLE, v.findViewById(R.id.textView_batt1).getVisibility());
			assertEquals(View.VISIBLE, v.findViewById(R.id.textView_wifi1).getVisibility());
			assertEquals(View.VISIBLE, v.findViewById(R.id.textView_blue1).getVisibility());
		}
	}
}
