/*
 * Lets the user pick one image and store it as the artwork of a batch of songs. The service
 * binding follows ActivityEditTags2: once connected, loadSongs copies the songs the service holds
 * and shows the first one's current cover. The image comes from the system content picker;
 * loadPickedImage decodes and rotates it while a dialog blocks input, and keeps it in artwork.
 * okClicked saves that bitmap as a PNG, writes it into each file with ActivityEditTags2.writeTags,
 * caches it for the album, then notifies the service's UI listeners and closes.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.CoverSaver;
import renvania.musicplayer.async.SetEnabledTask;
import renvania.musicplayer.async.StreamReader;
import renvania.musicplayer.async.ToggleBitmapTask;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Song;

/**
 * Sets one picked image (extra "edit_type" = change_cover) as the artwork of the songs the caller
 * handed over with MainService.setQueueSongs, and caches it at files/app/album_arts/<album>, where
 * ImageUtils.loadAlbumArt looks first.
 */
public class ActivityEditTags3 extends LocalizedActivity implements ChangeListener {

    MainService service;
    Intent serviceIntent;
    boolean serviceBound = false;

    ImageView albumArtView;

    ArrayList<Song> songs = new ArrayList<>();
    /**
     * null means no image has been picked for the current batch. Only the task posted to the main
     * thread sets it, and loadSongs resets it.
     */
    Bitmap artwork = null;

    /**
     * Indexed by the theme value; out-of-range values fall back to index 0.
     */
    int[] themeBackgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;
                // The listener is registered only once service is set, so onChanged cannot arrive
                // before the service is known.
                service.addQueueListener(ActivityEditTags3.this);
            } catch (Exception ex) {
            }
            // loadSongs needs the service, so it runs here, once the connection exists.
            loadSongs();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Sets the window background from the "theme" preference: 0 and 1 are the bundled wallpapers,
     * -1 the custom one.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // With -1 and no saved wallpaper file, the method returns early and the window keeps
            // its current background.
            if (theme == -1) {
                File wallpaperFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (wallpaperFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                }
                return;
            }
            window.setBackgroundDrawableResource(themeBackgrounds[theme >= 0 && theme < themeBackgrounds.length ? theme : 0]);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onChanged(boolean serviceChanging) {
        // Any change the service reports closes the screen, so an image is never applied to songs
        // taken before that change.
        finish();
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void cancelClicked(View view) {
        finish();
    }

    /**
     * Takes the songs the caller has just handed over and shows the album's current art.
     */
    public void loadSongs() {
        try {
            // The songs are copied into a new list, so later changes to the service's collection
            // do not alter this batch. An empty list makes get(0) throw; the catch then leaves the
            // previous art on screen.
            songs = new ArrayList<>(service.getQueueSongs());
            // Cleared before the new art is shown, so an image picked for an earlier batch is
            // never saved onto new songs.
            artwork = null;
            // Shows the album's current cover, looked up from the first song's path and its
            // getArtist value.
            albumArtView.setImageBitmap(ImageUtils.loadAlbumArt(this, songs.get(0).getPath(), songs.get(0).getArtist()));
        } catch (Exception ex) {
        }
    }

    /**
     * Request code 1242 routes the result to loadPickedImage in onActivityResult.
     */
    public void editButtonClicked(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 1242);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a result other than RESULT_OK, so any image picked earlier
        // stays in artwork.
        if (requestCode == 1242 && resultCode == RESULT_OK) {
            loadPickedImage(data);
        }
    }

    /**
     * As in ActivityEditTags: the picked image is copied to files/app/tmp4.png, decoded and turned
     * by its EXIF orientation on a worker thread, then shown.
     */
    public void loadPickedImage(Intent data) {
        try {
            // The stream is opened on the main thread. A bad or missing URI throws here and ends
            // in the error toast at the bottom.
            final InputStream inputStream = getContentResolver().openInputStream(data.getData());
            LinearLayout waitingLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_opening_image_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(waitingLayout);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.show();
            final Handler handler = new Handler();
            new StreamReader(getApplicationContext(), inputStream, "") {
                @Override
                public void run() {
                    // Each pick overwrites the same file. Decoding from a path lets ExifInterface
                    // read the orientation from that same file.
                    String filePath = getFilesDir().getPath() + "/app/tmp4.png";
                    Bitmap bitmap = null;
                    try {
                        ActivityEditTags2.copy(streamBytes, new FileOutputStream(filePath));
                        bitmap = BitmapFactory.decodeFile(filePath);
                        // A missing orientation reads as 0, undefined. That value, like the
                        // mirrored orientations, matches no branch below, so the bitmap stays as
                        // decoded.
                        int orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            bitmap = ImageUtils.rotateBitmap(bitmap, 90);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            bitmap = ImageUtils.rotateBitmap(bitmap, 180);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            bitmap = ImageUtils.rotateBitmap(bitmap, 270);
                        }
                    } catch (Exception ex) {
                    }
                    // value carries bitmap != null, so the task on the main thread knows whether
                    // to show the image or the error.
                    handler.post(new ToggleBitmapTask(bitmap != null, bitmap) {
                        @Override
                        public void run() {
                            dialog.cancel();
                            if (value) {
                                // artwork is set only on the main thread, where okClicked also
                                // reads it.
                                artwork = this.bitmap;
                                albumArtView.setImageBitmap(this.bitmap);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_opening_image), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }.start();
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_opening_image), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without a picked image there is nothing to save. Otherwise the image goes into every file
     * under a waiting dialog, and into the cache even if some files could not be written.
     */
    public void okClicked(View view) {
        // With no picked image, the screen closes without writing anything.
        if (artwork == null) {
            finish();
            return;
        }
        try {
            // An empty list makes get(0) throw; the catch then returns before any dialog is shown.
            Song first = songs.get(0);
            LinearLayout waitingLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_edit_tags_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(waitingLayout);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.show();
            final Handler handler = new Handler();
            // Song's album holds the artist and its artist the album, as the scanner stores them
            new CoverSaver(getApplicationContext(), artwork, first.getAlbum(), first.getArtist(), getFilesDir().getPath() + "/app/tmp_art.png", songs) {
                @Override
                public void run() {
                    // success starts true and stays true only if every step works. Example: with 4
                    // songs where the 3rd write fails, success becomes false but the 4th song is
                    // still written.
                    boolean success = true;
                    try {
                        File art = new File(path);
                        FileOutputStream output = new FileOutputStream(art);
                        // PNG is lossless, so the quality value has no effect. The same file feeds
                        // both the tags and the cache copy.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                        output.close();
                        for (int i = 0; i < songs.size(); i++) {
                            // The value is null and no keys are passed, so writeTags changes no
                            // text field and only replaces the artwork.
                            success &= ActivityEditTags2.writeTags(context, songs.get(i), art, null);
                        }
                        // As in TagWriteTask, an album name such as "../x" may not write outside
                        // album_arts.
                        File artDir = new File(context.getFilesDir().getPath() + "/app/album_arts");
                        File cached = new File(artDir, album);
                        // Example: a name that resolves to files/app/album_arts_old/x starts with
                        // the album_arts path text but not with that path plus a separator, so it
                        // is refused.
                        if (cached.getCanonicalPath().startsWith(artDir.getCanonicalPath() + File.separator)) {
                            ActivityEditTags2.copy(new FileInputStream(art), new FileOutputStream(cached));
                        }
                    } catch (Exception ex) {
                        // An exception stops the remaining songs and the cache copy, and the
                        // failure toast is shown.
                        success = false;
                    }
                    handler.post(new SetEnabledTask(success) {
                        @Override
                        public void run() {
                            dialog.cancel();
                            // value is the success flag passed to SetEnabledTask, which picks the
                            // message.
                            Toast.makeText(getApplicationContext(), getString(value ? R.string.edited_tags_successfully : R.string.some_files_could_not_be_changed), Toast.LENGTH_SHORT).show();
                            // The lists rebuild their rows, which load the new cover.
                            service.notifyUiListeners();
                            // The screen closes whether or not every file could be written.
                            finish();
                        }
                    });
                }
            }.start();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tags_3);
        albumArtView = findViewById(R.id.album_art);
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                service.removeQueueListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    /**
     * A caller reusing this screen hands over new songs first, so they are taken again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (serviceBound) {
            loadSongs();
        }
    }

    @Override
    public void onResume() {
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }
        try {
            theme = prefs.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ex) {
        }
        super.onResume();
    }
}
