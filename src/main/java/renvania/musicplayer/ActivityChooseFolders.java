/*
 * Activity for viewing, adding and removing the folders the music service scans. In onResume it
 * starts and binds MainService, and the connection callback registers this activity as a queue
 * listener. The list itself comes from the service's chosen-folder URIs, each given its document
 * name and sorted, and is shown as the single page of a ViewPager. New folders come from the
 * system tree picker: access is made persistable, and the URI goes to the service or waits in
 * pendingFolder until binding completes. When the user leaves after any add or remove, the app is
 * restarted with scan extras.
 */
package renvania.musicplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.SongRef;
import renvania.musicplayer.model.ViewHolder;

public class ActivityChooseFolders extends LocalizedActivity implements renvania.musicplayer.model.ToggleListener, renvania.musicplayer.model.ChangeListener {

    /**
     * Null until onServiceConnected runs, so every call through it before binding either throws
     * inside a try or is avoided by a null check.
     */
    MainService service;
    LayoutInflater inflater;
    SharedPreferences preferences;
    Intent serviceIntent;
    FolderChooserAdapter adapter;
    renvania.musicplayer.ui.ViewPagerAdapter pagerAdapter;
    ArrayList<SongRef> folders;
    ViewPager viewPager;
    ListView listView;
    /*Flags*/
    boolean bound = false;
    /*Values*/
    int theme4 = 0;
    Parcelable listState = null;   //to restore position when refreshing
    boolean foldersChanged = false;    //Restart the app and scan the songs again when leaving
    String pendingFolder = null;   //Chosen folder waiting for the service to be bound
    /**
     * Indexed directly by the saved theme value, and entry 0 doubles as the fallback for
     * out-of-range values.
     */
    int[] backgroundResIds = {
            R.drawable.z_bk_1,
            2131165412};
    /**
     * Order matters on connect: the service reference and bound flag are set first, any folder
     * picked before binding is then handed over, and only after that is the list rebuilt from the
     * service.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                ActivityChooseFolders.this.service = binder.getService();
                bound = true;
                ActivityChooseFolders.this.service.addQueueListener(ActivityChooseFolders.this);
                if (pendingFolder != null) {
                    ActivityChooseFolders.this.service.addChosenFolder(pendingFolder);
                    pendingFolder = null;
                }
            } catch (Exception e) {
            }
            // Kept outside the try so the list and the launch extras are still handled even if
            // listener registration throws.
            refreshFolders();
            handleAddFolderIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    /**
     * Theme 0 or 1 picks that array entry, and -1 loads the saved custom wallpaper from app files.
     * Any other value, for example 5, falls back to entry 0.
     */
    public void applyTheme(Activity activity) {
        try {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if (theme4 >= 0 && theme4 < backgroundResIds.length) {
                window.setBackgroundDrawableResource(backgroundResIds[theme4]);
            } else if (theme4 == (-1)) {
                //Custom wallpaper
                File file = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                // When the wallpaper file is missing, the window background is left as it was.
                if (file.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bmp));
                }
            } else { //Default
                window.setBackgroundDrawableResource(backgroundResIds[0]);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onChanged(boolean switchLanguage) {
        finish();
    }

    /**
     * Also called with a null view from handleAddFolderIntent; the picker result comes back to
     * onActivityResult under request code 1243.
     */
    public void addFolderClicked(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 1243);
        } catch (Exception e) {
        }
    }

    @Override
    public void onToggled(boolean isFolderSelected) {
        refreshFolders();
    }

    public void backButtonClicked(View view) {
        okClicked(null);
    }

    /**
     * Back, the back button and OK all end here, and the screen always finishes, with an app
     * restart first only if a folder was added or removed.
     */
    public void okClicked(View view) {
        try {
            if (foldersChanged)
                restartApp();
            finish();
        } catch (Exception e) {
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 1243 &&
                resultCode == RESULT_OK &&
                intent != null) {
            try {
                Uri treeUri = intent.getData();

                // Only the read and write grant bits are kept, since those are the only modes a
                // persistable permission can take.
                int flags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                //Keep access to the chosen folder across restarts
                getContentResolver().takePersistableUriPermission(treeUri, flags);

                // Before binding, the URI is parked in pendingFolder, which holds one value; a
                // second pick before binding replaces the first.
                if (service != null)
                    service.addChosenFolder(treeUri.toString());
                else
                    pendingFolder = treeUri.toString();

                // If the service is still null, refreshFolders leaves an empty list until the
                // connection callback refreshes again.
                refreshFolders();
                foldersChanged = true;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        okClicked(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_folders);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);

        inflater = LayoutInflater.from(this);
        // Inflated without a parent because the pager adapter places it as its only page.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // One page titled with the folders string, so the pager acts as a titled container for the
        // list.
        pagerAdapter = new renvania.musicplayer.ui.ViewPagerAdapter(1,
                new String[]{getString(R.string.folders)},
                new View[]{listView});

        viewPager.setAdapter(pagerAdapter);

        try {
            // The theme is read here and again in loadTheme on every resume, so a theme changed
            // elsewhere shows when returning.
            preferences = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme4 = preferences.getInt("theme", 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The listener is removed before unbinding, while the service reference is still
            // usable.
            if (bound) {
                service.removeQueueListener(this);
                unbindService(serviceConnection);
                bound = false;
            }
        } catch (Exception e) {
        }


        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        try {
            setIntent(newIntent);     //Remember the new intent for later reads of getIntent()
        } catch (Exception e) {
        }

        super.onNewIntent(newIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        try {
            // The service is started as a foreground service before binding, and both happen only
            // while not already bound.
            if (!bound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }

        loadTheme();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The delete control's parent row carries a ViewHolder tag, and its pathText is the tree URI
     * string the service stored.
     */
    public void removeFolderClicked(View view) {
        try {
            View parent = (View) view.getParent();
            ViewHolder holder = (ViewHolder) parent.getTag();
            String treeUriText = holder.pathText;

            service.removeChosenFolder(treeUriText);

            refreshFolders();

            foldersChanged = true;
        } catch (Exception e) {
        }
    }

    public void loadTheme() {
        try {
            // If preferences failed to load in onCreate, this throws and the theme is simply not
            // applied.
            theme4 = preferences.getInt("theme", 0);
            applyTheme(this);
        } catch (Exception e) {
        }
    }

    public void restartApp() {
        try {
            // makeRestartActivityTask clears the task and starts the launcher activity fresh, and
            // the extras ask it to rescan and mark where the restart came from. Without a launch
            // intent nothing happens and the screen just finishes.
            Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (mStartActivity != null) {
                Intent i = Intent.makeRestartActivityTask(mStartActivity.getComponent());
                i.putExtra("scan_command", true);
                i.putExtra("intent_extra", "choose_folders");
                startActivity(i);
            }
        } catch (Exception e) {
        }
    }

    public void refreshFolders() {
        try {
            // Scroll position is captured before the adapter is replaced and restored at the end,
            // so the list does not jump to the top.
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            folders = new ArrayList<>();
            ArrayList<String> allDirs = new ArrayList<>();
            allDirs.addAll(service.getChosenFolders());
            for (int x = 0; x < allDirs.size(); x++) {
                String folderName = androidx.documentfile.provider.DocumentFile.fromTreeUri(this, Uri.parse(allDirs.get(x))).getName();
                folders.add(new SongRef(allDirs.get(x), folderName, false));
            }

            // Titles are compared in lowercase so case does not split the order: "music" sorts
            // before "Podcasts", whereas a plain compare would put "P" (80) ahead of "m" (109).
            folders.sort(new Comparator<SongRef>() {
                @Override
                public int compare(SongRef p1, SongRef p2) {
                    String p1Path = p1.getTitle().toLowerCase();
                    String p2Path = p2.getTitle().toLowerCase();
                    return p1Path.compareTo(p2Path);
                }
            });
        } catch (Exception e) {
        }

        try {
            adapter = new FolderChooserAdapter(this, folders);
            listView.setAdapter(adapter);
        } catch (Exception e) {
        }

        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    public void handleAddFolderIntent() {
        try {
            boolean addFoldersCommand = getIntent().getBooleanExtra("add_folders_command", false);
            String intent_extra = getIntent().getStringExtra("intent_extra");

            // The extras are removed right after reading so a later rebind does not open the
            // picker again.
            getIntent().removeExtra("add_folders_command");
            getIntent().removeExtra("intent_extra");

            if (addFoldersCommand) {
                // The picker is posted with a 100 ms delay on the main thread instead of being
                // opened inside the connection callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addFolderClicked(null);
                    }
                }, 100);
            }
        } catch (Exception ex) {
        }
    }
}
