/*
 * Drives the configuration activity under Robolectric and checks what it stores and what it asks
 * the widget service to do. The first test seeds preferences, places two widgets and changes every
 * setting. It then runs the service from the intent the OK button starts, so that each placed
 * widget shows the new colour, alpha and picture. The second test checks that cancelling writes
 * nothing and starts nothing, and that a cancelled image pick still clears the stored URI on OK.
 */
package daltelor.seesaa.net.JessiWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MyConfigTest
{
	Application app;
	SharedPreferences pref;

	@Before
	public void setUp ()
	{
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Fails the test with ClassCastException if the background is not a plain ColorDrawable.
	 */
	static int colour (View v)
	{
		return ((ColorDrawable)v.getBackground()).getColor();
	}

	/**
	 * The 7-pixel width of the PNG written in the first test tells that picture apart from any
	 * other image.
	 */
	static int width (ImageView v)
	{
		return ((BitmapDrawable)v.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void settingsSavedAndWidgetsRedrawn () throws Exception
	{
		// The seek bar is expected at 179, not the stored 300, so this pins how the activity turns
		// a stored alpha into a starting position.
		pref.edit().putBoolean(MyConfig.CFG_BLACK, false).putInt(MyConfig.CFG_ALPHA, 300).commit();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int[] ids = widgets.createWidgets(WatchFaceClockProvider.class, R.layout.layout, 2);
		// Placing widgets makes the provider start the service. Clearing that intent means the
		// service found at the end can only be the one the OK button starts.
		shadowOf(app).clearStartedServices();

		Activity a = Robolectric.setupActivity(MyConfig.class);
		SeekBar seek = a.findViewById(R.id.seekBar1);
		ImageView preview = a.findViewById(R.id.imageView2);
		assertEquals(179, seek.getProgress());
		assertFalse(((CheckBox)a.findViewById(R.id.checkBox1)).isChecked());
		assertEquals(Color.TRANSPARENT, colour(a.findViewById(R.id.frameLayout1)));

		a.findViewById(R.id.checkBox1).performClick();
		assertEquals(Color.BLACK, colour(a.findViewById(R.id.frameLayout1)));
		seek.setProgress(64);
		assertEquals(64, preview.getImageAlpha());

		a.findViewById(R.id.button1).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// A real PNG lets the activity decode the chosen URI, and its width of 7 marks it in the
		// preview and in the widgets.
		File f = new File(app.getCacheDir(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri uri = Uri.fromFile(f);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(7, width(preview));

		a.findViewById(R.id.button_ok).performClick();
		assertTrue(a.isFinishing());
		assertTrue(pref.getBoolean(MyConfig.CFG_BLACK, false));
		assertEquals(64, pref.getInt(MyConfig.CFG_ALPHA, -1));
		assertEquals(uri.toString(), pref.getString(MyConfig.CFG_URI, null));

		// Robolectric does not run a started service by itself, so the test builds it from the
		// intent the activity sent.
		Intent it = shadowOf(app).getNextStartedService();
		assertEquals(MyConfig.CMD_LOAD_CFG, it.getIntExtra(MyConfig.IT_CMD, -1));
		Robolectric.buildService(WatchFaceClockProvider.SVC_main.class, it).create().startCommand(0, 1);
		for (int id : ids) {
			View v = widgets.getViewFor(id);
			assertEquals(Color.BLACK, colour(v.findViewById(R.id.linearLayout_top)));
			ImageView image = v.findViewById(R.id.imageView1);
			assertEquals(64, image.getImageAlpha());
			assertEquals(7, width(image));
		}
	}

	@Test
	public void cancelSavesNothingAndCancelledPickClearsImage ()
	{
		Activity a = Robolectric.setupActivity(MyConfig.class);
		a.findViewById(R.id.button_can).performClick();
		assertTrue(a.isFinishing());
		assertTrue(pref.getAll().isEmpty());
		assertNull(shadowOf(app).getNextStartedService());

		// Storing a URI first shows that confirming after a cancelled pick with null data
		// overwrites it with an empty string.
		pref.edit().putString(MyConfig.CFG_URI, "file:///none.png").commit();
		a = Robolectric.setupActivity(MyConfig.class);
		a.findViewById(R.id.button1).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		a.findViewById(R.id.button_ok).performClick();
		assertEquals("", pref.getString(MyConfig.CFG_URI, null));
	}
}
