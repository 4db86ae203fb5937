/*
 * Shows the app's version label and binds to MainService while the screen is open. onCreate fills
 * the label from the package info. onResume starts and binds the service and repaints the window
 * from the saved "theme" preference. Once onServiceConnected has run, the activity is registered
 * as a queue listener, and any change the service reports closes the screen. onDestroy removes the
 * listener and unbinds, in that order.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ChangeListener;

public class ActivityAbout extends LocalizedActivity implements ChangeListener {

    // variables
    SharedPreferences preferences;
    TextView versionText;
    /**
     * Becomes true only inside onServiceConnected, which arrives after bindService returns, so it
     * stops onResume from starting and binding again only after a connection has been made.
     */
    boolean isBound = false;
    Intent serviceIntent;
    MainService service;
    String versionName = "";
    /**
     * Background choice read from the "theme" preference: an index into backgroundIds, -1 for the
     * user's wallpaper file, and any other value falls back to the first entry.
     */
    int theme2 = 0;
    /**
     * Indexed by theme2 in applyWindowTheme, so its length sets the highest theme index that is
     * used directly.
     */
    int backgroundIds[] = {R.drawable.z_bk_1, 2131165412};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super
        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.activity_about);

        // bind views
        LinearLayout rootLayout = findViewById(R.id.root);
        LinearLayout headerLayout = findViewById(R.id.header);
        TextView appNameText = findViewById(R.id.app_name_txt);
        versionText = findViewById(R.id.app_ver_txt);
        TextView headerText = findViewById(R.id.header_txt);

        // init variables
        try {
            // If this step throws, preferences stays null and theme2 stays 0; refreshTheme then
            // fails on its first line and leaves the window unchanged.
            preferences = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme2 = preferences.getInt("theme", 0);
        } catch (Exception ex) {
        }

        // find version name
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // On any failure the label falls back to "1" instead of staying empty.
            versionName = packageInfo.versionName;
        } catch (Exception ex) {
            versionName = "1";
        }
        // If R.string.version resolves to "Version" and the package reports "2.3", the label reads
        // "Version 2.3".
        versionName = getResources().getString(R.string.version) + " " + versionName;
        versionText.setText(versionName);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replacing the stored intent lets later getIntent calls see the newest launch instead
            // of the first one.
            setIntent(intent);
        } catch (Exception ex) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // init service
        try {
            // bind or launch
            if (!isBound) {
                serviceIntent = new Intent(this, MainService.class);
                // The service is started and then bound, so it keeps running after this screen
                // unbinds; BIND_AUTO_CREATE creates it if the start has not done so yet.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }

        // setup theme
        refreshTheme();

        // super
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // unbind from service
        try {
            if (isBound) {
                // Removing the listener before unbinding stops the service from calling onChanged
                // on an activity that is being destroyed.
                service.removeQueueListener(this);
                unbindService(connection);
                isBound = false;
            }
        } catch (Exception ex) {
        }

        // super
        super.onDestroy();
    }

    public void backButtonClicked(View view) {
        finish();
    }

    @Override
    public void onChanged(boolean fileChanged) {
        // Any change the service reports closes the screen, whatever fileChanged holds.
        finish();
    }

    public void refreshTheme() {
        try {
            // Reading the preference again on each resume picks up a theme chosen on another
            // screen while this one was hidden.
            theme2 = preferences.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ex) {
        }
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            // Without this flag the window ignores the status bar and navigation bar colours set
            // on the next two lines.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // For example, theme2 = 1 uses backgroundIds[1], theme2 = -1 loads the wallpaper file,
            // and theme2 = 7 or -3 uses backgroundIds[0].
            if (theme2 >= 0 && theme2 < backgroundIds.length) {
                window.setBackgroundDrawableResource(backgroundIds[theme2]);
            } else if (theme2 == -1) {
                File customWallpaperPath = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                // If the wallpaper file is absent, the window keeps whatever background it already
                // had.
                if (customWallpaperPath.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(customWallpaperPath.getAbsolutePath());
                    Drawable drawable = new BitmapDrawable(bitmap);
                    window.setBackgroundDrawable(drawable);
                }
            } else {
                window.setBackgroundDrawableResource(backgroundIds[0]);
            }
        } catch (Exception ex) {
        }
    }

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                // The cast works only for the binder MainService returns; if it throws, isBound
                // stays false and no listener is added.
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                isBound = true;

                // register as listener
                service.addQueueListener(ActivityAbout.this);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onResume start and bind the service again after the
            // connection is lost.
            isBound = false;
        }
    };
}
