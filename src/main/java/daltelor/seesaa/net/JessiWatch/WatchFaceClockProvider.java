/*
 * Home-screen widget that shows an analog clock, battery level and charging mark, Wi-Fi and
 * Bluetooth states and weather text over an optional background image. All state lives in static
 * fields shared by the provider, four broadcast receivers and the nested service. onUpdate loads
 * the settings, raises the four ini flags and starts SVC_main with CMD_LOAD_CFG. The service
 * registers the receivers for as long as it runs, and each receiver updates its fields and calls
 * update_view. update_view rebuilds one RemoteViews from all the fields and pushes it to every
 * instance of the widget. Tapping the clock sends CMD_TODAY back to the service, which shows
 * today's date.
 */
package daltelor.seesaa.net.JessiWatch;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Date;

import org.json.JSONObject;

public class WatchFaceClockProvider 
	extends AppWidgetProvider
{
	/**
	 * Broadcast action whose "weather_full" extra is parsed as JSON by bcr_weat.
	 */
	static final String ACTION_WEATHER_CHANGE
		= "cn.indroid.action.weather.freshwidget";

	/**
	 * One flag per receiver: set by onUpdate and cleared after that receiver's next redraw, so
	 * that redraw also applies the background image.
	 */
	static boolean ini1_flg
		= false;
	static boolean ini2_flg
		= false;
	static boolean ini3_flg
		= false;
	static boolean ini4_flg
		= false;

	/**
	 * Copy of MyConfig's settings, filled by loadConfig.
	 */
	static boolean cfgBlack
		= MyConfig.BLACK_INI;
	static int cfgAlpha
		= MyConfig.ALPHA_INI;
	static Uri cfgUri
		= null;

	/**
	 * Battery percent, or -1 when unknown, which is shown as "?".
	 */
	static int per
		= -1;
	static boolean chg_flg
		= false;
	/**
	 * These flags are true when the radio is on or turning off, which update_view draws in yellow;
	 * otherwise they are false and drawn in gray.
	 */
	static boolean wifi_flg
		= false;
	static boolean blue_flg
		= false;

	/**
	 * Status text, "on" or "off"; null until a state has been read.
	 */
	static String wifi_sts
		= null;
	static String blue_sts
		= null;

	/**
	 * Weather text; null when absent or unparsable, which leaves the text views empty.
	 */
	static String cond
		= null;
	static String high
		= null;
	static String low
		= null;

	private static BroadcastReceiver bcr_batt
		= new BroadcastReceiver() {
				@Override
				public void onReceive (Context con, Intent it) {
					if (it.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
						int level
							= it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
						int scale
							= it.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
						// Example: level 45, scale 50 gives 4500 / 50 = 90. A scale of 0 or a
						// missing extra gives -1 instead of a division.
						if (level >= 0 && scale >= 0) {
							if (scale == 0) {
								per = -1;
							} else {
								per = (level * 100) / scale;
							}
						} else {
							per = -1;
						}
						chg_flg
							= (it.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING);

						// The Wi-Fi and Bluetooth states are polled here too, so they appear on
						// the first battery broadcast without waiting for a state change.
						get_wifi(con);
						get_blue(con);
						update_view(con, ini1_flg);
						ini1_flg = false;
					}
				}
			};

	private static BroadcastReceiver bcr_weat
		= new BroadcastReceiver() {
				@Override
				public void onReceive (Context con, Intent it) {
					if (it.getAction().equals(ACTION_WEATHER_CHANGE)) {
						String			weat
							= it.getStringExtra("weather_full");

						// A null extra, malformed JSON or missing key clears all three fields.
						// Example: high "25" with unit "C" gives "25C".
						try {
							JSONObject js
								= new JSONObject(weat);
							cond = js.getString("conditions");
							String unit
								= js.getString("temp_unit");

							high = js.getString("high") + unit;
							low = js.getString("low") + unit;
						} catch (Exception e) {
							cond = null;
							high = null;
							low = null;
						}
						update_view(con, ini2_flg);
						ini2_flg = false;
					}
				}
			};

	private static BroadcastReceiver bcr_wifi
		= new BroadcastReceiver() {
				@Override
				public void onReceive (Context con, Intent it) {
					if (it.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
						// An unrecognised Wi-Fi state returns without redrawing.
						switch (it.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1)) {
							case WifiManager.WIFI_STATE_DISABLING:
								wifi_sts = "off";
								wifi_flg = true;
								break;
								
							case WifiManager.WIFI_STATE_DISABLED:
								wifi_sts = "off";
								wifi_flg = false;
								break;
								
							case WifiManager.WIFI_STATE_ENABLING:
								wifi_sts = "on";
								wifi_flg = false;
								break;
								
							case WifiManager.WIFI_STATE_ENABLED:
								wifi_sts = "on";
								wifi_flg = true;
								break;

							default:
								return;
						}
					}

					update_view(con, ini3_flg);
					ini3_flg = false;
				}
			};

	private static BroadcastReceiver bcr_blue
		= new BroadcastReceiver() {
				@Override
				public void onReceive (Context con, Intent it) {
					if (it.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
						// Same mapping as get_blue; unknown states return without redrawing.
						switch (it.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
							case BluetoothAdapter.STATE_OFF:
								blue_sts = "off";
								blue_flg = false;
								break;
								
							case BluetoothAdapter.STATE_TURNING_ON:
								blue_sts = "on";
								blue_flg = false;
								break;
								
							case BluetoothAdapter.STATE_ON:
								blue_sts = "on";
								blue_flg = true;
								break;
								
							case BluetoothAdapter.STATE_TURNING_OFF:
								blue_sts = "off";
								blue_flg = true;
								break;

							default:
								return;
						}

						update_view(con, ini4_flg);
						ini4_flg = false;
					}
				}
			};

	@Override
	public void onUpdate (final Context con, AppWidgetManager awm, final int[] awid)
	{
		super.onUpdate(con, awm, awid);

		RemoteViews
			rv
				= new RemoteViews(con.getPackageName(), R.layout.layout);
		// An empty layout is pushed first, then the service reloads the settings and redraws.
		awm.updateAppWidget(awid, rv);

		// Settings are loaded and the flags raised before the service starts, so its first redraws
		// include the image.
		loadConfig(con);
		ini1_flg = true;
		ini2_flg = true;
		ini3_flg = true;
		ini4_flg = true;

		Intent it
			= new Intent(con, SVC_main.class);
		it.putExtra(MyConfig.IT_CMD, MyConfig.CMD_LOAD_CFG);
		con.startService(it);
	}

	/**
	 * Both a missing and an empty URI string mean no image.
	 */
	private static void loadConfig (Context con)
	{
		SharedPreferences pref
			= PreferenceManager.getDefaultSharedPreferences(con);

		cfgBlack = pref.getBoolean(MyConfig.CFG_BLACK, MyConfig.BLACK_INI);
		cfgAlpha = pref.getInt(MyConfig.CFG_ALPHA, MyConfig.ALPHA_INI);
		if (cfgAlpha < MyConfig.ALPHA_MIN || cfgAlpha > MyConfig.ALPHA_MAX) {
			cfgAlpha = MyConfig.ALPHA_INI;
		}
		String s = pref.getString(MyConfig.CFG_URI, null);
		if (s == null) {
			cfgUri = null;
		} else if (s.length() == 0) {
			cfgUri = null;
		} else {
			cfgUri = Uri.parse(s);
		}
	}

	/**
	 * Unknown states and a missing WifiManager leave the previous values.
	 */
	public static void get_wifi (Context con)
	{
		WifiManager
			wfm
				= (WifiManager)con.getSystemService(Context.WIFI_SERVICE);
		if (wfm == null) { return; }

		switch (wfm.getWifiState()) {
			case WifiManager.WIFI_STATE_DISABLING:
				wifi_sts = "off";
				wifi_flg = true;
				break;
								
			case WifiManager.WIFI_STATE_DISABLED:
				wifi_sts = "off";
				wifi_flg = false;
				break;
								
			case WifiManager.WIFI_STATE_ENABLING:
				wifi_sts = "on";
				wifi_flg = false;
				break;
								
			case WifiManager.WIFI_STATE_ENABLED:
				wifi_sts = "on";
				wifi_flg = true;
				break;
		}
	}

	public static void get_blue (Context con)
	{
		BluetoothAdapter
			bta
				= BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter the previous values stay.
		if (bta == null) { return; }

		switch (bta.getState()) {
			case BluetoothAdapter.STATE_OFF:
				blue_sts = "off";
				blue_flg = false;
				break;
								
			case BluetoothAdapter.STATE_TURNING_ON:
				blue_sts = "on";
				blue_flg = false;
				break;
								
			case BluetoothAdapter.STATE_ON:
				blue_sts = "on";
				blue_flg = true;
				break;
								
			case BluetoothAdapter.STATE_TURNING_OFF:
				blue_sts = "off";
				blue_flg = true;
				break;
		}
	}

	public static void toast_today (Context con)
	{
		// Date with weekday and no year, shown in a short toast centred on screen.
		String s
			= DateUtils.formatDateTime(con, new Date().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);

		Toast t
			= Toast.makeText(con, s, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	/**
	 * A fresh RemoteViews is built on every call and sent to all instances through the provider's
	 * ComponentName.
	 */
	protected static void update_view (Context con, boolean ini_flg)
	{
		AppWidgetManager
			appWidgetManager
				= AppWidgetManager.getInstance(con);
		ComponentName
			cn
				= new ComponentName(con, WatchFaceClockProvider.class);
		RemoteViews
			rv
				= new RemoteViews(con.getPackageName(), R.layout.layout);

		/*** 時計表示をタップで今日の日付と曜日をトースト ***/
		Intent it
			= new Intent(con, SVC_main.class);
		it.putExtra(MyConfig.IT_CMD, MyConfig.CMD_TODAY);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the clock tap on
		// every redraw.
		PendingIntent
			pi
				= PendingIntent.getService(con, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.analogClock1, pi);

		/*** 背景色・背景画像・色の濃さ ***/
		if (ini_flg) {
			// The image URI is set only when ini_flg is true; Uri.EMPTY stands for no image.
			rv.setImageViewUri(R.id.imageView1, ((cfgUri != null) ? cfgUri : Uri.EMPTY));
		}
		rv.setInt(R.id.linearLayout_top, "setBackgroundColor", ((cfgBlack) ? Color.BLACK : Color.TRANSPARENT));
		rv.setInt(R.id.imageView1, "setImageAlpha", cfgAlpha);

		/*** バッテリーレベル ***/
		String s;
		if (per < 0) {
			s = "?";
		} else {
			s = per + "%";
		}
		rv.setTextViewText(R.id.textView_batt2, s);
		rv.setViewVisibility(R.id.textView_batt1, View.VISIBLE);
		// A null text clears the charging mark.
		rv.setTextViewText(R.id.textView_batt3, ((chg_flg) ? " +" : null));
		// Battery text is magenta from 0 to 25 percent, e.g. 20, and light gray above it or when
		// unknown (-1).
		rv.setTextColor(R.id.textView_batt2, ((per >= 0 && per <= 25) ? Color.MAGENTA : Color.LTGRAY));

		/*** Wi-Fi ***/
		rv.setViewVisibility(R.id.textView_wifi1, View.VISIBLE);
		rv.setTextViewText(R.id.textView_wifi2, wifi_sts);
		rv.setTextColor(R.id.textView_wifi2, ((wifi_flg) ? Color.YELLOW : Color.GRAY));

		/*** Bluetooth ***/
		rv.setViewVisibility(R.id.textView_blue1, View.VISIBLE);
		rv.setTextViewText(R.id.textView_blue2, blue_sts);
		rv.setTextColor(R.id.textView_blue2, ((blue_flg) ? Color.YELLOW : Color.GRAY));
		
		/*** その他天気情報 ***/
		rv.setTextViewText(R.id.textView_cond, cond);
		rv.setTextViewText(R.id.textView_high, high);
		rv.setTextViewText(R.id.textView_low, low);

		appWidgetManager.updateAppWidget(cn, rv);
	}

	/**
	 * Service that owns the receivers: they are registered in onCreate and unregistered in
	 * onDestroy. Because the receivers are static, the same objects are reused each time the
	 * service is created.
	 */
	public static class SVC_main
		extends Service
	{
		@Override
		public void onCreate ()
		{
			super.onCreate();

			IntentFilter
				iFilt1
					= new IntentFilter();
			iFilt1.addAction(Intent.ACTION_BATTERY_CHANGED);
			this.registerReceiver(bcr_batt, iFilt1);

			IntentFilter
				iFilt2
					= new IntentFilter();
			iFilt2.addAction(ACTION_WEATHER_CHANGE);
			this.registerReceiver(bcr_weat, iFilt2);

			IntentFilter
				iFilt3
					= new IntentFilter();
			iFilt3.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			this.registerReceiver(bcr_wifi, iFilt3);

			IntentFilter
				iFilt4
					= new IntentFilter();
			iFilt4.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			this.registerReceiver(bcr_blue, iFilt4);
		}

		@Override
		public int onStartCommand (Intent it, int flg, int id)
		{
			// A null intent, for example after a sticky restart, is treated as CMD_LOAD_CFG, as the
			// new process has lost the settings.
			int
				cmd
					= ((it == null) ? MyConfig.CMD_LOAD_CFG : it.getIntExtra(MyConfig.IT_CMD, MyConfig.CMD_NOP));

			// A missing extra gives CMD_NOP, which matches no case, so only START_STICKY is
			// returned.
			switch (cmd) {
				case MyConfig.CMD_LOAD_CFG:
					loadConfig(this);
					update_view(this, true);
					break;

				// Redraws with the image, then shows the date toast.
				case MyConfig.CMD_TODAY:
					update_view(this, true);
					toast_today(this);
					break;
			}
			// START_STICKY asks the system to recreate the service after it is killed; the restart
			// delivers a null intent.
			return START_STICKY;
		}

		@Override
		public IBinder onBind (Intent it)
		{
			// Not bindable; the service is only started.
			return	null;
		}

		@Override
		public void onDestroy ()
		{
			this.unregisterReceiver(bcr_batt);
			this.unregisterReceiver(bcr_weat);
			this.unregisterReceiver(bcr_wifi);
			this.unregisterReceiver(bcr_blue);
			super.onDestroy();
		}
	}
}
