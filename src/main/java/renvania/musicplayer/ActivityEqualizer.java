/*
 * Shows and edits the audio effects of MainService: one vertical slider per equalizer band, a
 * preset spinner, and arc knobs for bass boost, virtualizer and preamp. onResume starts and binds
 * the service, and onServiceConnected builds the band rows and preset list from what the service
 * reports. Slider, knob and spinner callbacks write straight to the service. A timer polls the
 * service every 200 ms and copies any changed values back into the widgets on the main thread,
 * skipping a tick while a knob is touched. The shared scale fields bandStep and bandOffset tie
 * slider positions to service levels in both directions.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.king.view.arcseekbar.ArcSeekBar;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ChangeListener;

public class ActivityEqualizer extends LocalizedActivity implements com.google.android.material.slider.Slider.OnChangeListener, AdapterView.OnItemSelectedListener, ChangeListener
{
    /**
     * Set in onServiceConnected; until then it is null, and the refresh task's calls on it throw
     * inside their try blocks.
     */
    MainService musicService;
    /**
     * Gates binding in onResume and unbinding in onDestroy, so one activity binds at most once
     * between connect and disconnect.
     */
    boolean bound = false;

    Timer refreshTimer;
    Handler handler;
    TimerTask refreshTask;
    Spinner presetSpinner;
    ArrayAdapter<String> presetAdapter;
    String[] presetNames;
    int[] bandFrequencies;
    /**
     * Last level seen per band, in the service's raw units; dividing by 100 gives the number the
     * slider and label use.
     */
    short[] bandLevels;
    /**
     * Two entries as returned by the service, index 0 the lowest level and index 1 the highest.
     */
    short[] levelRange;
    LinearLayout bandContainer;
    VerticalSeekBar[] bandSliders;

    LayoutInflater inflater;
    LinearLayout[] bandLayouts;
    TextView[] freqLabels, gainLabels;
    ArcSeekBar bassSeekBar, virtualizerSeekBar, preampSeekBar;
    TextView bassValue, virtualizerValue, preampValue;

    int presetCount = 0, currentPreset = 0;
    /**
     * bandStep is the slider span and bandOffset the slider position that means level 0. Example:
     * range -1500..1500 gives bandStep 30 and bandOffset 15.
     */
    int bandCount = 0, bandStep, bandOffset;
    Intent serviceIntent;
    /**
     * Start at -1 so the first refresh tick sees a difference and fills the knobs and labels from
     * the service.
     */
    short lastBass = -1, lastVirtualizer = -1, lastPreamp = -1;
    /**
     * Only the three arc knobs set this; while true the refresh task leaves every widget alone so
     * polling does not pull a knob away from the finger.
     */
    boolean userDragging = false;

    SharedPreferences prefs3;
    /**
     * 0 up to themeBackgrounds.length - 1 picks a built-in background, -1 picks the custom
     * wallpaper file, and any other value falls back to entry 0.
     */
    int themeIndex = 0;
    String lastTrack = "";

    /**
     * Colors the status and navigation bars, then sets the window background from themeIndex. Any
     * failure is swallowed, so the screen still opens with the default background.
     */
    public void applyTheme(Activity metrc)
    {
        try
        {
            Window window = metrc.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(metrc.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(metrc.getResources().getColor(R.color.bottomNavColorMax));
            if ((themeIndex >= 0) && (themeIndex < themeBackgrounds.length))
            {
                window.setBackgroundDrawableResource(themeBackgrounds[themeIndex]);
            }
            else if (themeIndex == -1)
            {
                // Custom background
                File fileCustom = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                // If the custom wallpaper file is missing, the window background is left as it
                // was.
                if (fileCustom.exists())
                {
                    final Bitmap cusWpBmp = BitmapFactory.decodeFile(fileCustom.getAbsolutePath());
                    final Drawable drawableWp = new BitmapDrawable(cusWpBmp);
                    window.setBackgroundDrawable(drawableWp);
                }
            }
            else
            {
                window.setBackgroundDrawableResource(themeBackgrounds[0]);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Indexed by themeIndex in applyTheme.
     */
    int[] themeBackgrounds =
            {
                    R.drawable.z_bk_1,
                    2131165412
            };

    /**
     * Binds only when not already bound. The theme is re-read on every resume, so a change made on
     * another screen shows when the user comes back.
     */
    @Override
    public void onResume()
    {
        try
        {
            if (!bound)
            {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception ex)
        {
        }
        reloadTheme();
        super.onResume();
    }

    public void reloadTheme()
    {
        try
        {
            // prefs3 stays null if the lookup in onCreate failed; the resulting exception is
            // caught and the theme is left unchanged.
            themeIndex = prefs3.getInt("theme", 0);
            applyTheme(this);
        }
        catch (Exception ex)
        {
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // cast the IBinder and get the MainService instance
            try
            {
                // The cast only succeeds when the service returns its LocalBinder, which is a
                // direct in-process reference.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                musicService = binder.getService();
                bound = true;
                try
                {
                    // Registering as a listener makes the service call onChanged, which closes
                    // this screen.
                    musicService.addQueueListener(ActivityEqualizer.this);
                }
                catch (Exception ex)
                {
                }
            }
            catch (Exception ex)
            {
            }

            try
            {
                bandCount = musicService.getBandCount();
                levelRange = musicService.getLevelRange();

                bandFrequencies = new int[bandCount];
                bandLevels = new short[bandCount];
                bandLayouts = new LinearLayout[bandCount];
                bandSliders = new VerticalSeekBar[bandCount];
                freqLabels = new TextView[bandCount];
                gainLabels = new TextView[bandCount];

                // Clearing first keeps a reconnect from adding a second set of band rows.
                bandContainer.removeAllViews();
                // Example with range -1500..1500: step 3000 / 100 = 30 and offset 15, so slider 0
                // means -15, slider 15 means 0 and slider 30 means +15.
                bandStep = (levelRange[1] - levelRange[0]) / 100;
                bandOffset = bandStep / 2;
                for (int band = 0; band < bandCount; band++)
                {
                    // The service frequency is divided by 1000 before labelling. Labels of 1000
                    // and above are divided again, rounded with no decimals and given a K, so
                    // 14000 shows "14K" and 1500 shows "2K".
                    bandFrequencies[band] = musicService.getBandFrequency(band) / 1000;
                    bandLevels[band] = musicService.getBandLevel((short) band);

                    bandLayouts[band] = (LinearLayout) inflater.inflate(R.layout.layout_eq_seekbar, null);
                    // A freshly inflated view has not been laid out, so its width is 0 and the
                    // weight of 1 shares the container width equally among the bands.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(bandLayouts[band].getWidth(), ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    bandLayouts[band].setLayoutParams(lp);
                    // Relies on the child order of layout_eq_seekbar: gain label at index 0,
                    // slider at 1, frequency label at 2.
                    bandSliders[band] = (VerticalSeekBar) bandLayouts[band].getChildAt(1);
                    freqLabels[band] = (TextView) bandLayouts[band].getChildAt(2);
                    gainLabels[band] = (TextView) bandLayouts[band].getChildAt(0);

                    // The band index stored as a tag is how onValueChange knows which band to set.
                    bandSliders[band].setTag(band);
                    bandSliders[band].setOnValueChangedListener(ActivityEqualizer.this);
                    bandSliders[band].setValueFrom(0);
                    bandSliders[band].setValueTo(bandStep);

                    String bandFreq = "";
                    if (bandFrequencies[band] >= 1000)
                    {
                        bandFreq = String.format(Locale.getDefault(), "%.0f", ((float) bandFrequencies[band] / 1000f)) + "K";
                    }
                    else
                    {
                        bandFreq = String.format(Locale.getDefault(), "%d", bandFrequencies[band]);
                    }
                    freqLabels[band].setText(bandFreq);
                    // Integer division truncates toward zero, so -250 becomes -2 and the label
                    // always shows a whole number such as "-2.0".
                    int bandLevel = (int) (bandLevels[band] / 100);
                    gainLabels[band].setText(new DecimalFormat("0.0").format((float) bandLevel));

                    // The slider position is the level shifted by bandOffset. Example: level 600
                    // gives 6, and with offset 15 the slider sits at 21.
                    bandSliders[band].setValue(bandLevel + bandOffset);

                    bandContainer.addView(bandLayouts[band]);
                }
            }
            catch (Exception ex)
            {
            }

            // The list has presetCount + 1 entries; the extra last entry is the "custom" choice
            // that stands for the user's own band levels.
            try
            {
                presetCount = musicService.getPresetCount();
                presetNames = new String[presetCount + 1];
                for (short preset = 0; preset < presetCount; preset++)
                {
                    presetNames[preset] = musicService.getPresetName(preset);
                }
                presetNames[presetCount] = getString(R.string.custom);

                currentPreset = musicService.getCurrentPreset();

                presetAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.layout_spinner_item, presetNames);
                presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                presetSpinner.setAdapter(presetAdapter);
                // Any current preset outside 0..presetCount-1 selects the trailing custom entry.
                presetSpinner.setSelection(currentPreset >= 0 && currentPreset < presetCount ? currentPreset : presetCount);
                presetSpinner.setOnItemSelectedListener(ActivityEqualizer.this);
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; musicService keeps its last reference.
            bound = false;
        }
    };

    /**
     * Turns a slider position back into a service level, the reverse of the mapping in
     * onServiceConnected. bandLevels is not updated here, so the next refresh tick sees the
     * service's new level and writes the same value back into the slider and label.
     */
    @Override
    public void onValueChange(com.google.android.material.slider.Slider slider, float value, boolean isChanging)
    {
        if (isChanging)
        {
            // The tag holds the band index set when the row was built.
            int band = Integer.parseInt(slider.getTag().toString());
            // Example with offset 15: position 21 gives (21 - 15) * 100 = 600.
            short bandLevel = (short) ((value - bandOffset) * 100);
            musicService.setEqualizerBand((short) band, bandLevel);
            int gain = (int) (value - bandOffset);
            gainLabels[band].setText(new DecimalFormat("0.0").format((float) gain));
        }
    }

    /**
     * The custom entry re-sends the cached band levels to the service. Any other position applies
     * that preset through the service, and the refresh task then picks up the preset's band
     * levels.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            // presetCount is the index of the trailing custom entry added in onServiceConnected.
            if (position == presetCount)
            {
                currentPreset = 10;
                for (int band = 0; band < bandCount; band++)
                {
                    musicService.setEqualizerBand((short) band, bandLevels[band]);
                }
            }
            else
            {
                currentPreset = position;
                musicService.applyPreset((short) position);
            }
            presetSpinner.setSelection(position);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * Loads the theme index from preferences, finds the views, wires the three knobs, and starts
     * the refresh timer. The band rows and presets are built later, once the service connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_equalizer);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root);
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header);

        try
        {
            Context mContext = getApplicationContext();
            prefs3 = mContext.getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            prefs3.edit();
            themeIndex = prefs3.getInt("theme", 0);
        }
        catch (Exception ex)
        {
        }

        bandContainer = (LinearLayout) findViewById(R.id.eq_frame);
        inflater = LayoutInflater.from(this);

        presetSpinner = (Spinner) findViewById(R.id.eq_preset_spinner);

        bassSeekBar = findViewById(R.id.bb_seek_bar);
        bassValue = findViewById(R.id.bb_value);
        // Knob progress is multiplied by 10 for the service, and the refresh task divides by 10 to
        // go back. Example: progress 50 sends 500.
        bassSeekBar.setOnChangeListener(new ArcSeekBar.OnChangeListener()
        {
            @Override
            public void onProgressChanged(float progress, float max, boolean fromUser)
            {
                if (fromUser)
                {
                    musicService.setBassBoostStrength((short) (progress * 10));
                    bassValue.setText(new DecimalFormat("0").format(progress));
                }
            }

            // The start and stop touch callbacks bracket a drag, and the refresh task is paused
            // between them.
            @Override
            public void onStopTrackingTouch(boolean isHomeButtonDown)
            {
                userDragging = false;
            }

            @Override
            public void onStartTrackingTouch(boolean isHomeButtonDown)
            {
                userDragging = true;
            }

            @Override
            public void onSingleTapUp()
            {
            }
        });
        virtualizerSeekBar = findViewById(R.id.vr_seek_bar);
        virtualizerValue = findViewById(R.id.vr_value);
        // The virtualizer uses the same factor of 10 as bass boost, both when sending to the
        // service and when reading back.
        virtualizerSeekBar.setOnChangeListener(new ArcSeekBar.OnChangeListener()
        {
            @Override
            public void onProgressChanged(float progress, float max, boolean fromUser)
            {
                if (fromUser)
                {
                    musicService.setVirtualizerStrength((short) (progress * 10));
                    virtualizerValue.setText(new DecimalFormat("0").format(progress));
                }
            }

            @Override
            public void onStopTrackingTouch(boolean isHomeButtonDown)
            {
                userDragging = false;
            }

            @Override
            public void onStartTrackingTouch(boolean isHomeButtonDown)
            {
                userDragging = true;
            }

            @Override
            public void onSingleTapUp()
            {
            }
        });
        preampSeekBar = findViewById(R.id.pa_seek_bar);
        preampValue = findViewById(R.id.pa_value);
        // The preamp uses a factor of 15. The label shows progress * 3 / 20, which equals progress
        // * 15 / 100, the same value the refresh task shows as level / 100. Example: progress 40
        // sends 600 and shows "6.0".
        preampSeekBar.setOnChangeListener(new ArcSeekBar.OnChangeListener()
        {
            @Override
            public void onProgressChanged(float progress, float max, boolean fromUser)
            {
                if (fromUser)
                {
                    musicService.setPreampLevel((short) (progress * 15));
                    preampValue.setText(new DecimalFormat("0.0").format(progress * 3 / 20f));
                }
            }

            @Override
            public void onStopTrackingTouch(boolean isHomeButtonDown)
            {
                userDragging = false;
            }

            @Override
            public void onStartTrackingTouch(boolean isHomeButtonDown)
            {
                userDragging = true;
            }

            @Override
            public void onSingleTapUp()
            {
            }
        });

        // Timer runs its task on a background thread. The Handler is created in onCreate on the
        // main thread, so posting to it moves every widget update onto the UI thread.
        refreshTimer = new Timer();
        handler = new Handler();
        refreshTask = new TimerTask()
        {
            public void run()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (!userDragging) // update only when user is not dragging
                        {
                            try
                            {
                                // Records the current track URI. Nothing else in this class reads
                                // lastTrack.
                                if (!lastTrack.equals(musicService.getCurrentUri()))
                                {
                                    lastTrack = musicService.getCurrentUri();
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                            try
                            {
                                // Keeps the spinner in step when the preset is changed elsewhere.
                                if (currentPreset != musicService.getCurrentPreset())
                                {
                                    currentPreset = musicService.getCurrentPreset();
                                    presetSpinner.setSelection(currentPreset >= 0 && currentPreset < presetCount ? currentPreset : presetCount);
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                            try
                            {
                                for (int band = 0; band < bandCount; band++)
                                {
                                    // Only bands whose service level differs from the cache are
                                    // redrawn, using the same level / 100 + offset mapping as the
                                    // initial build.
                                    if (bandLevels[band] != musicService.getBandLevel((short) band))
                                    {
                                        bandLevels[band] = musicService.getBandLevel((short) band);
                                        int bandLevel = (int) (bandLevels[band] / 100);
                                        bandSliders[band].setValue(bandOffset + bandLevel);
                                        gainLabels[band].setText(new DecimalFormat("0.0").format((float) bandLevel));
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                            try
                            {
                                if (lastBass != musicService.getBassBoostStrength())
                                {
                                    lastBass = musicService.getBassBoostStrength();
                                    // Integer division sets the knob to a whole step, while the
                                    // label divides as a float, so 505 sets progress 50 and shows
                                    // "51" after rounding.
                                    bassSeekBar.setProgress(lastBass / 10);
                                    bassValue.setText(new DecimalFormat("0").format(lastBass / 10f));
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                            try
                            {
                                if (lastVirtualizer != musicService.getVirtualizerStrength())
                                {
                                    lastVirtualizer = musicService.getVirtualizerStrength();
                                    virtualizerSeekBar.setProgress(lastVirtualizer / 10);
                                    virtualizerValue.setText(new DecimalFormat("0").format(lastVirtualizer / 10f));
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                            try
                            {
                                if (lastPreamp != musicService.getPreampLevel())
                                {
                                    lastPreamp = musicService.getPreampLevel();
                                    preampSeekBar.setProgress(lastPreamp / 15);
                                    // Divides by 100 to match the progress * 3 / 20 label the knob
                                    // callback writes.
                                    preampValue.setText(new DecimalFormat("0.0").format(lastPreamp / 100f));
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }
                });
            }
        };
        // The first tick runs after 100 ms and each later tick every 200 ms, until onDestroy
        // cancels the timer.
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    /**
     * Jumps the horizontal band strip to its first band.
     */
    public void scrollLeftClicked(View view)
    {
        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.eq_horizontal_scroll);
        horizontalScrollView.fullScroll(View.FOCUS_LEFT);
    }

    /**
     * Jumps the horizontal band strip to its last band.
     */
    public void scrollRightClicked(View view)
    {
        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.eq_horizontal_scroll);
        horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
    }

    public void backButtonClicked(View view)
    {
        finish();
    }

    /**
     * Any notification from the service closes the screen, whatever the value of playing.
     */
    @Override
    public void onChanged(boolean playing)
    {
        finish();
    }

    /**
     * Unbinds only if bound and stops the timer, so no further updates are posted to this
     * activity's views.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            if (bound)
            {
                musicService.removeQueueListener(this);
                unbindService(serviceConnection);
                bound = false;
            }
        }
        catch (Exception ex)
        {
        }
        try
        {
            refreshTimer.cancel();
        }
        catch (Exception ex)
        {
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            // Replaces the stored intent so later getIntent calls return the newest one.
            setIntent(intent);
        }
        catch (Exception ex)
        {
        }
        super.onNewIntent(intent);
    }
}
