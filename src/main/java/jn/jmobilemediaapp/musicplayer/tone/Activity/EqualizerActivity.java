/*
 * Edits the audio equalizer of the music player's current session and saves the result for the
 * player to apply. When MusicPlayer reports a non-zero session, onCreate attaches an Equalizer to
 * it, restores saved settings, fills a preset spinner whose first entry "Custom" stands for no
 * preset, and inflates one BandSlider per band. Sliders write band levels straight to the
 * equalizer; choosing a preset moves the sliders, and releasing a slider sets the spinner back to
 * Custom. A switch added to the toolbar turns the equalizer, spinner and sliders on or off, and
 * leaving by back or up stores everything in preferences before calling
 * MusicPlayer.applyEqualizer.
 */
package jn.jmobilemediaapp.musicplayer.tone.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import jn.jmobilemediaapp.musicplayer.tone.MusicPlayer;
import jn.jmobilemediaapp.musicplayer.tone.R;
import jn.jmobilemediaapp.musicplayer.tone.utils.MediaUtils;
import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;

public class EqualizerActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * One per band, indexed like the equalizer's bands; null when there is no audio session.
	 */
	private BandSlider[] bandSliders;
	private android.media.audiofx.Equalizer equalizer;
	private TextView presetPrefixLabel;
	private Spinner presetSpinner;
	private SwitchCompat useEqualizerSwitch;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_equalizer);

		presetPrefixLabel = (TextView) findViewById(R.id.equalizerPresetPrefix);
		presetSpinner     = (Spinner) findViewById(R.id.equalizerPresetSpinner);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar!=null) {
            toolbar.setTitle(R.string.header_equalizer);

            useEqualizerSwitch = new SwitchCompat(this);
            useEqualizerSwitch.setOnCheckedChangeListener(this);

            Toolbar.LayoutParams params = new Toolbar.LayoutParams
                    (Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.END);

            // 16 dp of margin converted to pixels: at a density of 2.0 this is 32 px.
            int margin = (int) (16.0F * getResources().getDisplayMetrics().density);
            params.setMargins(margin, 0, margin, 0);

            toolbar.addView(useEqualizerSwitch, params);

            AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
            animation.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            animation.setInterpolator(this, android.R.anim.decelerate_interpolator);
            useEqualizerSwitch.startAnimation(animation);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        LinearLayout bandsLayout = (LinearLayout) findViewById(R.id.equalizer_panel);

        // Session 0 leaves the equalizer, spinner adapter and sliders uncreated; the null checks
        // further down depend on this.
        if (MusicPlayer.getAudioSessionId() != 0) {
            SharedPreferences settings = Myapplication.getPreferences();
            // Priority 0 on the player's session. With nothing saved, setProperties gets the
            // equalizer's own current properties back, so a first visit changes nothing.
            equalizer = new android.media.audiofx.Equalizer(0, MusicPlayer.getAudioSessionId());
            // the band levels saved on the last back
            equalizer.setProperties(new Equalizer.Settings(settings.getString("prefEqualizerSettings",
                    equalizer.getProperties().toString())));

            short bands = equalizer.getNumberOfBands();
            bandSliders = new BandSlider[bands];

            PresetAdapter presetAdapter = new PresetAdapter(this, equalizer, bandSliders);
            presetSpinner.setAdapter(presetAdapter);
            // Saved ids are positions minus one (see getItemId), so adding one restores the
            // position; the default -1 selects position 0, Custom. Example: saved id 2 selects
            // position 3, preset 2.
            presetSpinner.setSelection(settings.getInt("equalizerPresetId", -1) + 1);
            presetSpinner.setOnItemSelectedListener(presetAdapter);

            for (short i = 0; i < bands; i++) {
                // attachToRoot appends each slider to the panel, so child i is band i's slider
                // provided the panel starts empty.
                getLayoutInflater().inflate(R.layout.instance_eq_slider, bandsLayout, true);
                bandSliders[i] = new BandSlider(bandsLayout.getChildAt(i), equalizer, i, presetSpinner);
            }

            // Applies the saved on/off state, off when none is saved, to the switch, equalizer and
            // controls.
            setEqualizerEnabled(settings.getBoolean("prefUseEqualizer", false));
        }

        if (MediaUtils.findSystemEqualizer(this) != null)
            ((TextView) findViewById(R.id.equalizerNotes)).setText(R.string.equalizerNoteSystem);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up goes through onBackPressed so the settings are saved exactly as on back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// Saves the equalizer properties, the switch state and the preset id, releases the
		// equalizer and has the music service apply them. A failure is logged and the screen
		// still closes.
		if (equalizer != null) {
			try {
				Myapplication.getPreferences().edit()
						.putString("prefEqualizerSettings", equalizer.getProperties().toString())
						.putBoolean("prefUseEqualizer", useEqualizerSwitch.isChecked())
						.putInt("equalizerPresetId", (int) presetSpinner.getSelectedItemId())
						.apply();
				equalizer.release();
				MusicPlayer.applyEqualizer();
			} catch (Exception e) {
				Log.e("Equalizer", "exception" + e);
			}
		}

		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Left by any path, the equalizer made in onCreate is released; after back's release this
		// does nothing.
		if (equalizer != null) equalizer.release();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean state)
	{
		setEqualizerEnabled(state);
	}

	private void setEqualizerEnabled(boolean enabled)
	{
		// setChecked fires onCheckedChanged, which calls this method again; the check ends that
		// loop. Example: enabling with the switch off turns it on, the nested call finds it
		// already on and applies the state, then the outer call applies it a second time.
		if (useEqualizerSwitch.isChecked() != enabled) {
			useEqualizerSwitch.setChecked(enabled);
		}

		// The equalizer and sliders exist only when a session was found at onCreate.
		if (equalizer != null) {
			equalizer.setEnabled(enabled);
		}

		if (presetPrefixLabel != null) {
			presetPrefixLabel.setEnabled(enabled);
		}

		if (presetSpinner != null) {
			presetSpinner.setEnabled(enabled);
		}

		// no band sliders exist without an audio session
		if (bandSliders != null) {
			for (BandSlider bandSlider : bandSliders) {
				bandSlider.setSliderEnabled(enabled);
			}
		}

		// Turning off broadcasts an open-control-session intent for the player's session and this
		// package; turning on broadcasts the matching close.
		if (!enabled) {
			Intent audioEffectsIntent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
			audioEffectsIntent.putExtra
					(AudioEffect.EXTRA_AUDIO_SESSION, MusicPlayer.getAudioSessionId());
			audioEffectsIntent.putExtra
					(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
			sendBroadcast(audioEffectsIntent);
		} else {
			Intent closeEffectsIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
			closeEffectsIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, MusicPlayer.getAudioSessionId());
			closeEffectsIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
			sendBroadcast(closeEffectsIntent);
		}
	}

	private class PresetAdapter extends BaseAdapter implements Spinner.OnItemSelectedListener
	{
		private Equalizer equalizer;
		private BandSlider[] bandSliders;
		private Context context;
		private String[] presetNames;

		PresetAdapter(Context context, Equalizer equalizer, BandSlider[] bandSliders)
		{
			this.context = context;
			this.equalizer = equalizer;
			this.bandSliders = bandSliders;

			// One extra entry: index 0 is "Custom" and index k+1 holds preset k.
			presetNames = new String[equalizer.getNumberOfPresets() + 1];
			presetNames[0] = "Custom";

			for (short i = 0; i < presetNames.length - 1; ++i) {
				presetNames[i + 1] = equalizer.getPresetName(i);
			}
		}

		public int getCount()
		{
			return presetNames.length;
		}

		public Object getItem(int position)
		{
			return presetNames[position];
		}

		public long getItemId(int position)
		{
			// Shifts positions down by one, so Custom gets -1 and position k+1 gets preset id k;
			// onItemSelected and onBackPressed rely on this.
			return position - 1;
		}

		public View getView(int position, View view, ViewGroup viewGroup)
		{
			// A new TextView is built on every call; the passed-in view is not reused.
			TextView presetName = new TextView(EqualizerActivity.this);
			presetName.setGravity(Gravity.CENTER);
			presetName.setPadding(16, 16, 16, 16);
			presetName.setTextSize(16.0F);
			presetName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow, 0);
			presetName.setText(presetNames[position]);
			presetName.setTextColor(Color.parseColor("#ffffff"));
			return presetName;
		}

		@Override public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			TextView presetName = new TextView(EqualizerActivity.this);
			presetName.setPadding(16, 16, 16, 16);
			presetName.setTextSize(16.0F);
			presetName.setGravity(Gravity.CENTER_VERTICAL);
			presetName.setText(presetNames[position]);
			presetName.setTextColor(Color.parseColor("#ffffff"));
			presetName.setBackgroundColor(getResources().getColor(R.color.purple_dark));
			return presetName;
		}

		public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
		{
			// Custom (-1) keeps the current band levels; any preset is applied and then copied
			// into the sliders.
			if (id != -1) {
				equalizer.usePreset((short) id);

				for (short index = 0; index < bandSliders.length; index++) {
					// setSliderLevel moves the SeekBar, and if its position changes,
					// onProgressChanged writes the same level back to the equalizer.
					bandSliders[index].setSliderLevel(equalizer.getBandLevel(index));
				}
			}
		}

		public void onNothingSelected(AdapterView<?> adapterView) {}
	}

	public class BandSlider implements SeekBar.OnSeekBarChangeListener
	{
		Context context;
		final EqualizerActivity outerActivity = EqualizerActivity.this;
		final Equalizer equalizer;
		final TextView bandLabel;
		final Spinner presetSpinner;
		final SeekBar seekBar;

		final short bandIndex;
		final short minLevel;
		final short maxLevel;

		public BandSlider(View layout, Equalizer equalizer, short bandIndex, Spinner presetSpinner)
		{
			this.equalizer = equalizer;
			this.bandIndex = bandIndex;
			this.presetSpinner = presetSpinner;
			context = EqualizerActivity.this;

			seekBar = (SeekBar) layout.findViewById(R.id.eq_slider);
			bandLabel = (TextView) layout.findViewById(R.id.eq_band_name);

			// getCenterFreq reports milliHertz, so dividing by 1000 gives Hz. Above 1000 Hz the
			// label shows whole kHz: 14000000 gives "14K", 3600000 gives "3K" after truncation,
			// 60000 gives "60".
			int frequency = equalizer.getCenterFreq(bandIndex);
			frequency = frequency / 1000;

			if (frequency > 1000)
				bandLabel.setText((frequency / 1000) + "K");
			else
				bandLabel.setText(Integer.toString(frequency));

			short[] bandRange = equalizer.getBandLevelRange();
			minLevel = bandRange[0];
			maxLevel = bandRange[1];

			// Levels in millibels are shifted by |minLevel| onto the SeekBar's 0..max range.
			// Example: a range of -1500..1500 gives max 3000, with level 0 at progress 1500.
			seekBar.setMax(Math.abs(minLevel) + maxLevel);

			short currentLevel = equalizer.getBandLevel(bandIndex);
			seekBar.setProgress(Math.abs(bandRange[0]) + currentLevel);

			seekBar.setOnSeekBarChangeListener(this);
		}

		public void setSliderLevel(int level)
		{
			// Same offset as the constructor: level -300 with a minimum of -1500 becomes progress
			// 1200.
			seekBar.setProgress(Math.abs(minLevel) + level);
		}

		public void setSliderEnabled(boolean enabled)
		{
			if (enabled) {
				seekBar.setAlpha(1.0F);
				// mutate keeps the alpha change on this thumb only; a disabled slider hides its
				// thumb and dims to 75%.
				seekBar.getThumb().mutate().setAlpha(255);
			} else {
				seekBar.setAlpha(0.75F);
				seekBar.getThumb().mutate().setAlpha(0);
			}

			seekBar.setEnabled(enabled);
			bandLabel.setEnabled(enabled);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser)
		{
			// Also runs for programmatic progress changes, since fromUser is ignored; progress
			// 1200 with a minimum of -1500 writes -300.
			equalizer.setBandLevel(bandIndex, (short) (level - Math.abs(minLevel)));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// After a drag the levels no longer follow a preset, so the spinner returns to Custom,
			// whose id -1 leaves the levels untouched.
			presetSpinner.setSelection(0);
		}
	}
}
