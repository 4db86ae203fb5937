/*
 * Previews the custom wallpaper full-screen and lets the user accept it as the theme. The activity
 * binds MainService on resume only to register as a queue listener, so any change the service
 * reports through onChanged closes the screen. showWallpaper decodes the saved picture on every
 * resume. okClicked stores -1 under "theme" and closes, while back and cancel close without
 * saving.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ChangeListener;

/**
 * Shows the wallpaper ActivityThemes has just saved to files/app/custom_wallpaper_org.png. OK
 * makes it the theme (-1); either way the screen closes and ActivityThemes shows again.
 */
public class ActivityThemeEnhancer extends LocalizedActivity implements ChangeListener {

    MainService service;
    Intent serviceIntent;
    boolean serviceBound = false;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;
                // No data is loaded from the service; registering the listener is the only reason
                // to bind.
                service.addQueueListener(ActivityThemeEnhancer.this);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag makes the next onResume bind again.
            serviceBound = false;
        }
    };

    /**
     * The custom wallpaper is shown whatever the "theme" preference holds.
     */
    public void showWallpaper() {
        try {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(getResources().getColor(R.color.bottomNavColorMax));
            // If the file is missing or cannot be decoded, decodeFile returns null and the window
            // gets a drawable with no bitmap.
            window.setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(getFilesDir().getPath() + "/app/custom_wallpaper_org.png")));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onChanged(boolean serviceChanging) {
        // Any change the service reports closes the preview without saving.
        finish();
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void cancelClicked(View view) {
        finish();
    }

    /**
     * commit writes synchronously, so ActivityThemes reads -1 when it resumes.
     */
    public void okClicked(View view) {
        try {
            // If the write throws, the exception is ignored and the screen still closes with the
            // theme unchanged.
            getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE).edit().putInt("theme", -1).commit();
        } catch (Exception ex) {
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_enhancer);
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                service.removeQueueListener(this);
                // The listener is removed before unbinding, so a destroyed screen receives no more
                // callbacks.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                // The service is started in the foreground before binding, so it keeps running
                // after this screen unbinds.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }
        // Read again on each resume, since ActivityThemes may have saved a new picture meanwhile.
        showWallpaper();
        super.onResume();
    }
}
