/*
 * Checks the widget provider and its service under Robolectric by reading the text, colours and
 * visibility each placed widget shows. The helpers do several jobs: they send sticky battery and
 * plain broadcasts, place widgets and run the service from the CMD_LOAD_CFG intent that placement
 * starts. Each helper idles the main looper so that receivers and posted updates finish before
 * assertions. The latest service controller is kept so a test can send it further start commands
 * or destroy it. Tests cover battery, radio and weather lines, a clock tap, and a restart with a
 * null intent.
 */
package daltelor.seesaa.net.JessiWatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatchFaceClockProviderTest
{
	Application app;
	ShadowAppWidgetManager widgets;
	ServiceController<WatchFaceClockProvider.SVC_main> service;

	@Before
	public void setUp ()
	{
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	/** Sends the phone's sticky battery state, as the system does. */
	void battery (int level, int scale, int status)
	{
		// Sticky, so the service can read the current state when it starts, while a later send
		// also reaches the running service.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, level)
			.putExtra(BatteryManager.EXTRA_SCALE, scale)
			.putExtra(BatteryManager.EXTRA_STATUS, status));
		shadowOf(app.getMainLooper()).idle();
	}

	/** The launcher places n widgets, and the service that onUpdate asked for runs. */
	int[] place (int n)
	{
		int[] ids = widgets.createWidgets(WatchFaceClockProvider.class, R.layout.layout, n);
		// The widget gets no content until this intent is run.
		Intent it = shadowOf(app).getNextStartedService();
		assertEquals(MyConfig.CMD_LOAD_CFG, it.getIntExtra(MyConfig.IT_CMD, -1));
		run(it);
		return ids;
	}

	/** Runs the widget's service with the intent that started it. */
	void run (Intent it)
	{
		service = Robolectric.buildService(WatchFaceClockProvider.SVC_main.class, it).create().startCommand(0, 1);
		shadowOf(app.getMainLooper()).idle();
	}

	void send (Intent it)
	{
		app.sendBroadcast(it);
		shadowOf(app.getMainLooper()).idle();
	}

	String text (int widget, int view)
	{
		return String.valueOf(((TextView)widgets.getViewFor(widget).findViewById(view)).getText());
	}

	void assertLine (int widget, int view, String s, int colour)
	{
		assertEquals(s, text(widget, view));
		assertEquals(colour, ((TextView)widgets.getViewFor(widget).findViewById(view)).getCurrentTextColor());
	}

	@Test
	public void placedWidgetsShowBatteryAndLabels ()
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(MyConfig.CFG_BLACK, false).commit();
		// Level 45 of scale 50 must read 90%, so the widget shows a percentage, not the raw level.
		// Charging adds the " +" mark.
		battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING);
		for (int id : place(2)) {
			assertEquals("90%", text(id, R.id.textView_batt2));
			assertEquals(" +", text(id, R.id.textView_batt3));
			View v = widgets.getViewFor(id);
			assertEquals(View.VISIBLE, v.findViewById(R.id.textView_batt1).getVisibility());
			assertEquals(View.VISIBLE, v.findViewById(R.id.textView_wifi1).getVisibility());
			assertEquals(View.VISIBLE, v.findViewById(R.id.textView_blue1).getVisibility());
		}

		// A widget placed while the service runs only sends it another start command.
		int id = widgets.createWidgets(WatchFaceClockProvider.class, R.layout.layout, 1)[0];
		// The new widget's start intent goes to the running instance with start id 2, and that
		// alone must fill in its battery text.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertEquals("90%", text(id, R.id.textView_batt2));

		// The system kills the process and restarts the service with a null intent.
		service.destroy();
		// Static state outlives destroy in the test JVM, so it is reset. The transparent result
		// then shows that the restart reread CFG_BLACK false from preferences.
		WatchFaceClockProvider.cfgBlack = MyConfig.BLACK_INI;
		// onStartCommand is called directly so that the intent really is null, as on a system
		// restart.
		Robolectric.buildService(WatchFaceClockProvider.SVC_main.class).create().get().onStartCommand(null, 0, 1);
		shadowOf(app.getMainLooper()).idle();
		assertEquals(Color.TRANSPARENT, MyConfigTest.colour(widgets.getViewFor(id).findViewById(R.id.linearLayout_top)));
	}

	@Test
	public void batteryLowOrUnknownAndRadiosPolled ()
	{
		// The states are set without any broadcast, so the first lines show the service querying
		// the radios on start.
		shadowOf((WifiManager)app.getSystemService(Context.WIFI_SERVICE)).setWifiState(WifiManager.WIFI_STATE_ENABLED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_TURNING_OFF);
		battery(20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
		int id = place(1)[0];
		assertLine(id, R.id.textView_batt2, "20%", Color.MAGENTA);
		assertEquals("", text(id, R.id.textView_batt3));
		assertLine(id, R.id.textView_wifi2, "on", Color.YELLOW);
		// Turning off reads "off" in yellow, like Wi-Fi on. Only a fully off radio is gray, as the
		// next two tests show.
		assertLine(id, R.id.textView_blue2, "off", Color.YELLOW);

		// A scale of 0 shows "?" in light gray instead of a percentage.
		battery(5, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertLine(id, R.id.textView_batt2, "?", Color.LTGRAY);
	}

	@Test
	public void wifiLine ()
	{
		int id = place(1)[0];
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING));
		assertLine(id, R.id.textView_wifi2, "off", Color.YELLOW);
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		assertLine(id, R.id.textView_wifi2, "off", Color.GRAY);
	}

	@Test
	public void bluetoothLine ()
	{
		int id = place(1)[0];
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		assertLine(id, R.id.textView_blue2, "off", Color.YELLOW);
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		assertLine(id, R.id.textView_blue2, "off", Color.GRAY);
	}

	@Test
	public void weatherLinesShownAndClearedByBadJson ()
	{
		int id = place(1)[0];
		// High and low are the value followed by temp_unit: "18" and "C" give "18C".
		send(new Intent(WatchFaceClockProvider.ACTION_WEATHER_CHANGE)
			.putExtra("weather_full", "{\"conditions\":\"Rain\",\"temp_unit\":\"C\",\"high\":\"18\",\"low\":\"9\"}"));
		assertEquals("Rain", text(id, R.id.textView_cond));
		assertEquals("18C", text(id, R.id.textView_high));
		assertEquals("9C", text(id, R.id.textView_low));

		// Unparseable JSON blanks all three lines instead of keeping the old forecast.
		send(new Intent(WatchFaceClockProvider.ACTION_WEATHER_CHANGE).putExtra("weather_full", "not json"));
		assertEquals("", text(id, R.id.textView_cond));
		assertEquals("", text(id, R.id.textView_high));
		assertEquals("", text(id, R.id.textView_low));
	}

	@Test
	public void tapOnClockToastsToday ()
	{
		battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING);
		int id = place(1)[0];
		// The click starts the service with CMD_TODAY rather than toasting. The toast of today's
		// weekday and date, without the year, appears only once that intent runs.
		widgets.getViewFor(id).findViewById(R.id.analogClock1).performClick();
		Intent it = shadowOf(app).getNextStartedService();
		assertEquals(MyConfig.CMD_TODAY, it.getIntExtra(MyConfig.IT_CMD, -1));

		run(it);
		assertEquals(DateUtils.formatDateTime(app, System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY),
			ShadowToast.getTextOfLatestToast());
	}
}
