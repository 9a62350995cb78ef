/*
 * Settings screen for the widget's background: it shows the saved black-background flag, image
 * opacity and image URI from the default shared preferences and lets the user change them with a
 * live preview. The checkbox and seek bar listeners change only the fields and preview views, and
 * the gallery picker result replaces the image URI. OK commits the fields to preferences and then
 * starts the widget service with CMD_LOAD_CFG so the widget reloads them. Cancel finishes without
 * writing, so any edits are dropped.
 */
package daltelor.seesaa.net.JessiWatch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

public class MyConfig 
	extends Activity
{
	/**
	 * The CFG_* keys and *_INI defaults are also read by the widget's loadConfig, so changing a
	 * key or default here changes what both sides see.
	 */
	static final String CFG_BLACK = "cfgBlack";
	static final boolean BLACK_INI = true;
	static final String CFG_ALPHA = "cfgAlpha";
	static final int ALPHA_INI = 179;
	static final int ALPHA_MIN = 0;
	static final int ALPHA_MAX = 255;
	static final String CFG_URI = "cfgUri";

	/**
	 * IT_CMD is the intent extra key carrying one CMD_* value to the widget service; CMD_NOP is
	 * the service's fallback when the extra is absent, and it does nothing.
	 */
	static final String IT_CMD = "cmd";
	static final int  CMD_NOP	= 0;
	static final int  CMD_LOAD_CFG	= 1;
	static final int  CMD_TODAY = 2;

	/**
	 * Request code that onActivityResult matches to recognise the gallery result.
	 */
	static final int REQ_GALLERY
		= 101;

	SharedPreferences pref
		= null;

	FrameLayout frameLayout1
		= null;

	CheckBox chkBox1
		= null;
	
	SeekBar seekBar1
		= null;
	ImageView imageView1
		= null;

	/**
	 * Working copies that the listeners edit; they reach preferences only in pref_commit.
	 */
	int cfgAlpha
		= ALPHA_INI;
	boolean cfgBlack
		= BLACK_INI;
	Uri cfgUri
		= null;

	/**
	 * Listeners are detached and view references dropped so the anonymous listeners, which refer
	 * to these fields, hold nothing after the activity ends.
	 */
	@Override
	protected void onDestroy ()
	{
		if (chkBox1 != null) {
			chkBox1.setOnCheckedChangeListener(null);
		}
		if (seekBar1 != null) {
			seekBar1.setOnSeekBarChangeListener(null);
		}
		if (imageView1 != null) {
			imageView1.setImageURI(null);
		}
		pref = null;
		frameLayout1 = null;
		chkBox1 = null;
		seekBar1 = null;
		imageView1 = null;
		cfgUri = null;

		super.onDestroy();
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_cfg);

		/*** 設定値読み込み ***/
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		cfgBlack = pref.getBoolean(CFG_BLACK, BLACK_INI);
		cfgAlpha = pref.getInt(CFG_ALPHA, ALPHA_INI);
		// A stored alpha outside 0..255 falls back to the default, e.g. 300 becomes 179.
		if (cfgAlpha < ALPHA_MIN || cfgAlpha > ALPHA_MAX) {
			cfgAlpha = ALPHA_INI;
		}
		String s = pref.getString(CFG_URI, null);
		cfgUri = ((s != null) ? Uri.parse(s) : null);

		/*** 表示 ***/
		frameLayout1 = findViewById(R.id.frameLayout1);
		if (cfgBlack) {
			frameLayout1.setBackgroundColor(Color.BLACK);
		} else {
			frameLayout1.setBackgroundColor(Color.TRANSPARENT);
		}

		chkBox1 = findViewById(R.id.checkBox1);
		chkBox1.setChecked(cfgBlack);

		// Toggling repaints the preview background at once; the value is saved only when OK is
		// pressed.
		chkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged (CompoundButton acb, boolean st) {
					cfgBlack = st;
					if (cfgBlack) {
						frameLayout1.setBackgroundColor(Color.BLACK);
					} else {
						frameLayout1.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			});

		imageView1 = findViewById(R.id.imageView2);
		imageView1.setImageURI(cfgUri);
		imageView1.setImageAlpha(cfgAlpha);

		seekBar1 = findViewById(R.id.seekBar1);
		seekBar1.setProgress(cfgAlpha);

		// The seek bar position is used directly as the image alpha and applied to the preview
		// immediately.
		seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
					cfgAlpha = progress;
					imageView1.setImageAlpha(cfgAlpha);
				}

				@Override
				public void onStartTrackingTouch (SeekBar seekBar)
				{}

				@Override
				public void onStopTrackingTouch (SeekBar seekBar)
				{}
			});

	}

	/**
	 * Opens a picker limited to images; the choice comes back in onActivityResult under
	 * REQ_GALLERY.
	 */
	public void onClick_file (View v)
	{
		Intent it
			= new Intent();
		it.setType("image/*");
		it.setAction(Intent.ACTION_PICK);
		startActivityForResult(it, REQ_GALLERY);
	}

	@Override
	protected void onActivityResult (int req, int res, Intent it)
	{
		// OK takes the picked URI, cancelling clears the image, and any other result code returns
		// early, leaving the preview as it was.
		if (req == REQ_GALLERY) {
			switch (res) {
				case RESULT_OK:
					cfgUri = it.getData();
					break;

				case RESULT_CANCELED:
					cfgUri = null;
					break;

				default:
					return;
			}

			imageView1.setImageURI(cfgUri);
		}
	}

	/**
	 * Preferences are committed before the service is told to reload, so its loadConfig reads the
	 * new values.
	 */
	public void onClick_ok (View v)
	{
		pref_commit();
		send_redraw();

		finish();
	}

	public void onClick_can (View v)
	{
		finish();
	}

	protected void pref_commit ()
	{
		SharedPreferences.Editor pe
			= pref.edit();

		pe.putBoolean(CFG_BLACK, cfgBlack);
		pe.putInt(CFG_ALPHA, cfgAlpha);

		// No image is saved as an empty string, which the widget's loadConfig turns back into a
		// null URI.
		String s = ((cfgUri != null) ? cfgUri.toString() : "");
		pe.putString(CFG_URI, s);

		// commit writes synchronously, which the following send_redraw relies on.
		pe.commit();
	}

	protected void send_redraw ()
	{
		Intent it
			= new Intent(getApplicationContext(), WatchFaceClockProvider.SVC_main.class);
		it.putExtra(IT_CMD, CMD_LOAD_CFG);

		startService(it);
	}
}
