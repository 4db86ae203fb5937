/*
 * Settings screen that loads its values from the "my_settings" preferences in onCreate, binds to
 * MainService in onResume and unbinds in onDestroy, so preferences exist before the first resume.
 * Its dialogs write choices as soon as they change: start screen and language go to preferences,
 * and the short-clip threshold goes to the bound service. Each resume re-reads the theme index and
 * repaints the window background, so a theme picked in another screen shows on return. Once
 * connected, the activity registers as a queue listener on the service, and onChanged then closes
 * it. Confirming a language that differs from the value loaded at creation relaunches the app.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ChangeListener;

public class ActivitySettings extends LocalizedActivity implements ChangeListener {

    /**
     * bound is true only between onServiceConnected and onServiceDisconnected or onDestroy;
     * onResume binds only when it is false. serviceFlag receives the service's pause-on-headphones
     * value when the connection is made.
     */
    boolean bound = false, serviceFlag;
    Intent serviceIntent;
    MainService service;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * language2 holds the language code currently chosen; initialLanguage keeps the code loaded in
     * onCreate so the language dialog can tell whether anything really changed.
     */
    String language2, initialLanguage;
    /**
     * themeIndex 0..n-1 picks from backgroundResources and -1 means the custom wallpaper file.
     * startScreen is 0 to 5. shortClipSeconds is the dialog's working value in 15-second steps,
     * and shortClipLimit is the value last read from or sent to the service.
     */
    int themeIndex = 0, startScreen = 1, shortClipSeconds = 0, shortClipLimit = 0;
    /**
     * Indexed directly by themeIndex in applyWindowTheme; index 0 also serves as the fallback for
     * values outside the known range.
     */
    int[] backgroundResources = {
            R.drawable.z_bk_1, R.drawable.z_bk_2
    };

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // bound is set before the listener is registered, so if registration throws,
                // onDestroy will still try to unbind.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                ActivitySettings.this.service = binder.getService();
                bound = true;
                ActivitySettings.this.service.addQueueListener(ActivitySettings.this);
            } catch (Exception ignored) {
            }
            // Kept in a separate try so a failure while reading the service's settings cannot undo
            // the binding recorded above.
            try {
                shortClipLimit = ActivitySettings.this.service.getHideShortClips();
                serviceFlag = ActivitySettings.this.service.isPauseOnHeadphones();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };

    /**
     * Colours the status and navigation bars, then picks the background from themeIndex, with any
     * exception dropped so theming never stops the screen from opening.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int resId;
            // Example: themeIndex 1 gives z_bk_2; -1 loads the saved wallpaper; 7 or -3 fall
            // through to the else branch and use z_bk_1.
            if (themeIndex >= 0 && themeIndex < backgroundResources.length) {
                resId = backgroundResources[themeIndex];
                window.setBackgroundDrawableResource(resId);
            } else if (themeIndex == -1) {
                File wallpaperFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                // When the wallpaper file is missing, the window keeps whatever background it
                // already had.
                if (wallpaperFile.exists()) {
                    Bitmap bgBitmap = BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
                }
            } else {
                resId = backgroundResources[0];
                window.setBackgroundDrawableResource(resId);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * commit() writes synchronously, so the stored language is on disk before the OK handler can
     * call restartApp.
     */
    public void saveLanguage(String lang) {
        try {
            language2 = lang;
            preferencesEditor.putString("language", lang);
            preferencesEditor.commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Any change reported by the service closes settings, whatever the value of stop.
     */
    @Override
    public void onChanged(boolean stop) {
        finish();
    }

    /**
     * Called when the about button is clicked.
     *
     * @param view The about button.
     */
    public void aboutClicked(View view) {
        try {
            Intent newIntent = new Intent(getApplicationContext(), ActivityAbout.class);
            try {
                newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(newIntent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Needs a connected service; before connection service is null, the call throws, and only the
     * field keeps the new value.
     */
    public void setShortClipLimit(int seconds) {
        try {
            shortClipLimit = seconds;
            service.setHideShortClips(shortClipLimit);
        } catch (Exception ignored) {
        }
    }

    public void backButtonClicked(View view) {
        finish();
    }

    /**
     * The value stored here is the index mapped from the start-screen radio buttons, 0 to 5.
     */
    public void setStartScreen(int i) {
        try {
            startScreen = i;
            preferencesEditor.putInt("start_screen", startScreen);
            preferencesEditor.commit();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the choose folders button is clicked.
     *
     * @param view The choose folders button.
     */
    public void onChooseFoldersClicked(View view) {
        try {
            Intent newIntent = new Intent(getApplicationContext(), ActivityChooseFolders.class);
            try {
                newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(newIntent);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        LinearLayout rootLayout = findViewById(R.id.root);
        LinearLayout headerLayout = findViewById(R.id.header);

        //fetching data from SharedPreferences

        try {
            // Everything later that reads or writes preferences depends on these two assignments;
            // if they fail, later uses throw inside their own catch blocks.
            preferences = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();

            // Defaults used on first run: start screen 1, language "system" and theme 0.
            startScreen = preferences.getInt("start_screen", 1);
            language2 = preferences.getString("language", "system");
            // Captured once per creation, so a language chosen earlier and already applied is not
            // treated as a new change.
            initialLanguage = language2;
            themeIndex = preferences.getInt("theme", 0);
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onDestroy() {
        try {
            // The listener is removed before unbinding so the service drops its reference to this
            // activity while the binding still stands.
            if (bound) {
                service.removeQueueListener(this);
                unbindService(serviceConnection);
                bound = false;
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Called when the send feedback text is clicked.
     *
     * @param view The send feedback text.
     */
    public void onFeedbackClicked(View view) {
        try {
            // The version name goes into the message subject so each feedback mail names the
            // installed build.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String feedbackMessage = "Feedback " + getString(R.string.app_name) + " " + versionName;
            Toast.makeText(getApplicationContext(), getString(R.string.please_type_your_message), Toast.LENGTH_LONG).show();
            // The subject is set both in the mailto URI and as EXTRA_SUBJECT, so mail apps that
            // read either one fill it in; if none can handle the intent, the error toast is shown.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@mail.example?subject=" + feedbackMessage));
            intent.putExtra(Intent.EXTRA_SUBJECT, feedbackMessage);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_sending_message), Toast.LENGTH_SHORT).show();
        }
    }

    public void onHideShortClipsClicked(View view) {
        try {
            LinearLayout rootLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_hide_short_clips_dialog, null);

            final TextView txt = rootLayout.findViewById(R.id.hide_short_clips_txt);
            final SeekBar seekBar = rootLayout.findViewById(R.id.hide_short_clips_seekbar);

            // The seek bar works in 15-second steps, with progress = seconds / 15; a stored 45
            // gives progress 3, while 50 also gives 3 but the label still reads 50. Values above
            // 90 leave the bar and label at their layout defaults. Reading from the service here
            // means the dialog does not open until the service is connected.
            shortClipSeconds = service.getHideShortClips();
            if (shortClipSeconds <= 90) {
                seekBar.setProgress(shortClipSeconds / 15);
                txt.setText(shortClipSeconds == 0 ? getString(R.string.off) : String.format(Locale.getDefault(), "%d", shortClipSeconds) + " " + getString(R.string.seconds));
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Example: progress 4 gives 60 seconds; progress 0 shows the "off" label
                    // instead of a count.
                    shortClipSeconds = seekBar.getProgress() * 15;
                    if (shortClipSeconds == 0) {
                        txt.setText(getString(R.string.off));
                    } else
                        txt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_seconds), shortClipSeconds));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Repeats the calculation when the drag ends, so shortClipSeconds matches the
                    // final thumb position.
                    shortClipSeconds = seekBar.getProgress() * 15;
                    if (shortClipSeconds == 0) {
                        txt.setText(getString(R.string.off));
                    } else
                        txt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_seconds), shortClipSeconds));
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(rootLayout);
            // Not cancelable, so the user must press OK or Cancel. Only OK passes the value to the
            // service; Cancel leaves the service untouched even though shortClipSeconds keeps the
            // last dragged value.
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    setShortClipLimit(shortClipSeconds);
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception ignored) {
        }
    }

    public void onLanguageClicked(View view) {
        try {
            // The dialog is not cancelable and has only OK, and every radio change is saved at
            // once, so closing it always keeps the last choice.
            final LinearLayout rootLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_language, null);
            final RadioGroup rg = rootLayout.findViewById(R.id.language_chooser);
            try {
                // Pre-selects the current language by child position: each button sits at an even
                // child index, 0 for system, 2 for English and so on up to 26. An unmatched code
                // leaves nothing checked.
                if (language2.equals("system"))
                    ((RadioButton) rg.getChildAt(0)).setChecked(true);
                else if (language2.equals("en"))
                    ((RadioButton) rg.getChildAt(2)).setChecked(true);
                else if (language2.equals("es"))
                    ((RadioButton) rg.getChildAt(4)).setChecked(true);
                else if (language2.equals("pt"))
                    ((RadioButton) rg.getChildAt(6)).setChecked(true);
                else if (language2.equals("fr"))
                    ((RadioButton) rg.getChildAt(8)).setChecked(true);
                else if (language2.equals("de"))
                    ((RadioButton) rg.getChildAt(10)).setChecked(true);
                else if (language2.equals("it"))
                    ((RadioButton) rg.getChildAt(12)).setChecked(true);
                else if (language2.equals("ru"))
                    ((RadioButton) rg.getChildAt(14)).setChecked(true);
                else if (language2.equals("cs"))
                    ((RadioButton) rg.getChildAt(16)).setChecked(true);
                else if (language2.equals("tr"))
                    ((RadioButton) rg.getChildAt(18)).setChecked(true);
                else if (language2.equals("in"))
                    ((RadioButton) rg.getChildAt(20)).setChecked(true);
                else if (language2.equals("ko"))
                    ((RadioButton) rg.getChildAt(22)).setChecked(true);
                else if (language2.equals("uk"))
                    ((RadioButton) rg.getChildAt(24)).setChecked(true);
                else if (language2.equals("ar"))
                    ((RadioButton) rg.getChildAt(26)).setChecked(true);
            } catch (Exception ignored) {
            }
            // Each check change is written to preferences immediately through saveLanguage, before
            // OK is pressed.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.system) {
                            saveLanguage("system");
                        } else if (checkedId == R.id.english) {
                            saveLanguage("en");
                        } else if (checkedId == R.id.spanish) {
                            saveLanguage("es");
                        } else if (checkedId == R.id.portuguese) {
                            saveLanguage("pt");
                        } else if (checkedId == R.id.french) {
                            saveLanguage("fr");
                        } else if (checkedId == R.id.german) {
                            saveLanguage("de");
                        } else if (checkedId == R.id.italian) {
                            saveLanguage("it");
                        } else if (checkedId == R.id.russian) {
                            saveLanguage("ru");
                        } else if (checkedId == R.id.czech) {
                            saveLanguage("cs");
                        } else if (checkedId == R.id.turkish) {
                            saveLanguage("tr");
                        } else if (checkedId == R.id.indonesian) {
                            saveLanguage("in");
                        } else if (checkedId == R.id.korean) {
                            saveLanguage("ko");
                        } else if (checkedId == R.id.ukrainian) {
                            saveLanguage("uk");
                        } else if (checkedId == R.id.arabic) {
                            saveLanguage("ar");
                        }
                    } catch (Exception ignored) {
                    }

                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(rootLayout);
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Example: starting at "en", picking "de" and then "en" again ends equal to
                    // initialLanguage, so no restart happens.
                    if (!language2.equals(initialLanguage)) {
                        restartApp();
                    }
                }
            });

            builder.show();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception ignored) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called when the rescan button is clicked.
     *
     * @param view The rescan button.
     */
    public void onRescanMediaFilesClicked(View view) {
        try {
            // makeRestartActivityTask clears the current task and starts the app's launch activity
            // fresh, carrying two extras for that activity to read.
            Intent loadMedia = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());

            loadMedia.putExtra("scan_command", true);
            loadMedia.putExtra("intent_extra", "choose_folders");

            startActivity(loadMedia);
            // Settings closes itself as well, since the restarted task replaces it.
            finish();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        try {
            // The service is started as a foreground service before binding, so it keeps running
            // after this screen unbinds; binding happens only when not already bound.
            if (!bound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }

        // Runs on every resume so a theme chosen in ActivityThemes is applied when the user comes
        // back.
        reloadTheme();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void onStartScreenClicked(View view) {
        try {
            LinearLayout rootLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_start_screen, null);

            final RadioGroup rg = rootLayout.findViewById(R.id.start_screen_chooser);
            // Pre-selects the current start screen at child index startScreen * 2; for example,
            // startScreen 3 checks child 6. An out-of-range index throws and is ignored, leaving
            // nothing checked.
            try {
                ((RadioButton) rg.getChildAt(startScreen * 2)).setChecked(true);
            } catch (Exception ignored) {
            }
            // Maps each radio id to the stored index: playlists 0, songs 1, artists 2, folders 3,
            // albums 4, genres 5. The choice is saved as soon as it changes.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    try {
                        if (checkedId == R.id.playlists) {
                            setStartScreen(0);
                        } else if (checkedId == R.id.songs) {
                            setStartScreen(1);
                        } else if (checkedId == R.id.artists) {
                            setStartScreen(2);
                        } else if (checkedId == R.id.folders) {
                            setStartScreen(3);
                        } else if (checkedId == R.id.albums) {
                            setStartScreen(4);
                        } else if (checkedId == R.id.genres) {
                            setStartScreen(5);
                        }
                    } catch (Exception ignored) {
                    }

                }
            });

            // This builder stays cancelable, unlike the other two dialogs, but both OK and back
            // keep the choice already saved.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(rootLayout);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called when the theme button is clicked.
     *
     * @param view The theme button.
     */
    public void onThemesClicked(View view) {
        try {
            Intent newIntent = new Intent(getApplicationContext(), ActivityThemes.class);
            try {
                newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(newIntent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Called when the translate text is clicked.
     *
     * @param view The translate text.
     */
    public void onTranslateClicked(View view) {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Same flow as feedback, but with a "Translate" subject, so translation offers can be
            // told apart from feedback.
            String feedbackMessage = "Translate " + getString(R.string.app_name) + " " + versionName;
            Toast.makeText(getApplicationContext(), getString(R.string.please_type_your_message), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@mail.example?subject=" + feedbackMessage));
            intent.putExtra(Intent.EXTRA_SUBJECT, feedbackMessage);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_sending_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Re-reads the theme index from preferences rather than trusting the field, because another
     * screen may have changed it since this activity last read it.
     */
    public void reloadTheme() {
        try {
            themeIndex = preferences.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Relaunches the app's launch activity in a cleared task so the new language is applied from
     * the start. If no launch intent exists, the exception is ignored and nothing restarts.
     */
    public void restartApp() {
        try {
            Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            ComponentName componentName = mainIntent.getComponent();
            Intent restartIntent = Intent.makeRestartActivityTask(componentName);
            startActivity(restartIntent);
        } catch (Exception ignored) {
        }
    }
}
