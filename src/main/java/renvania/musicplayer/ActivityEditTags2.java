/*
 * Lets the user type one new name and writes it into a whole batch of songs. On resume the
 * activity starts and binds MainService. Once connected, it registers as a queue listener, and
 * loadSongs copies the songs the service holds, reads edit_type, picks the jaudiotagger fields and
 * fills in the input. okClicked runs writeTags for each song on a worker thread, then posts back
 * to the main thread to report the result, update the library and close. Any change the service
 * reports through onChanged closes the screen early.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Song;

/**
 * Renames the album, artist or genre (extra "edit_type": rename_album, rename_artist or
 * rename_genre) of the songs the caller handed over with MainService.setQueueSongs. The new name
 * is written into every file, then into the library through MainService.applySongTags.
 */
public class ActivityEditTags2 extends LocalizedActivity implements ChangeListener {

    /**
     * service can be used only after onServiceConnected has set it. serviceBound decides whether
     * onResume binds and whether onDestroy unbinds, so each bind is matched by one unbind.
     */
    MainService service;
    Intent serviceIntent;
    boolean serviceBound = false;

    TextView headerText;
    EditText nameInput;

    String editType = "";
    /**
     * fieldKeys stays null until loadSongs matches edit_type. okClicked hands it to writeTags as
     * the list of fields to overwrite.
     */
    FieldKey[] fieldKeys;
    ArrayList<Song> songs = new ArrayList<>();

    /**
     * Indexed by the theme value; applyWindowTheme falls back to index 0 for anything out of
     * range.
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
                // before the service is known. onDestroy removes it before unbinding.
                service.addQueueListener(ActivityEditTags2.this);
            } catch (Exception ex) {
            }
            // loadSongs reads the songs from the service, so it runs here rather than in onCreate,
            // where no service is connected yet. If the cast above failed, service is null and
            // loadSongs fails inside its own catch.
            loadSongs();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag makes the next onResume bind again.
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
            // theme is the inherited field that onResume refreshes from prefs just before this
            // call. With -1 and no saved file, the method returns early and the window keeps its
            // current background.
            if (theme == -1) {
                File wallpaperFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (wallpaperFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                }
                return;
            }
            // Example: theme 1 gives z_bk_2, while theme 7 or -2 falls back to index 0, which is
            // z_bk_1.
            window.setBackgroundDrawableResource(themeBackgrounds[theme >= 0 && theme < themeBackgrounds.length ? theme : 0]);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onChanged(boolean serviceChanging) {
        // Any change the service reports closes the screen, so it never goes on with songs taken
        // before that change.
        finish();
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void cancelClicked(View view) {
        finish();
    }

    /**
     * Takes the songs and the edit type the caller has just handed over, and shows the current
     * name of the first song.
     */
    public void loadSongs() {
        try {
            editType = getIntent().getStringExtra("edit_type");
            // The songs are copied into a new list, so later changes to the service's collection
            // do not alter this batch. An empty list makes get(0) throw; the catch then leaves the
            // header, the input and fieldKeys as they were.
            songs = new ArrayList<>(service.getQueueSongs());
            Song song = songs.get(0);
            // A missing extra makes editType null, so equals throws and the catch leaves the
            // header, the input and fieldKeys unchanged.
            if (editType.equals("rename_album")) {
                fieldKeys = new FieldKey[]{FieldKey.ALBUM};
                headerText.setText(R.string.album);
                // Song's album holds the artist and its artist the album, as the scanner stores them
                nameInput.setText(song.getArtist());
            } else if (editType.equals("rename_artist")) {
                // Album artist takes the artist value, as in TagWriteTask.
                fieldKeys = new FieldKey[]{FieldKey.ARTIST, FieldKey.ALBUM_ARTIST};
                headerText.setText(R.string.artist);
                nameInput.setText(song.getAlbum());
            } else if (editType.equals("rename_genre")) {
                fieldKeys = new FieldKey[]{FieldKey.GENRE};
                headerText.setText(R.string.genre);
                nameInput.setText(song.getGenre());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the trimmed name under a waiting dialog. Only the songs whose file was written get
     * the new name in the library.
     */
    public void okClicked(View view) {
        // Example: "  Rock " is saved as "Rock". Input that is only blanks trims to empty and is
        // refused with a toast.
        final String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            LinearLayout waitingLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_edit_tags_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(waitingLayout);
            // The dialog cannot be dismissed, so the user cannot act while files are still being
            // written.
            builder.setCancelable(false);
            final AlertDialog dialog = builder.show();
            // The Handler is created on the main thread, so the runnable posted from the worker
            // runs there and may touch views and the service.
            final Handler handler = new Handler();
            final Context context = getApplicationContext();
            // The batch and its keys are captured here, so a loadSongs from onNewIntent during the
            // write cannot swap them midway.
            final ArrayList<Song> toWrite = songs;
            final FieldKey[] keys = fieldKeys;
            new Thread() {
                @Override
                public void run() {
                    final ArrayList<Song> written = new ArrayList<>();
                    for (int i = 0; i < toWrite.size(); i++) {
                        // With null art only text fields change. For rename_artist the value goes
                        // into both ARTIST and ALBUM_ARTIST. Songs whose write fails are left out
                        // of written.
                        if (writeTags(context, toWrite.get(i), null, name, keys)) {
                            written.add(toWrite.get(i));
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dialog.cancel();
                                // Example: with 5 songs and 4 written, the sizes differ, so the
                                // user sees the message that some files could not be changed.
                                Toast.makeText(context, getString(written.size() == toWrite.size() ? R.string.edited_tags_successfully : R.string.some_files_could_not_be_changed), Toast.LENGTH_SHORT).show();
                                // Only the songs whose files were written are updated in the
                                // library. Exactly one of the three name arguments is non-null,
                                // chosen by editType.
                                service.applySongTags(written,
                                        editType.equals("rename_album") ? name : null,
                                        editType.equals("rename_artist") ? name : null,
                                        editType.equals("rename_genre") ? name : null);
                            } catch (Exception ex) {
                            }
                            // The screen closes even if the toast or applySongTags threw.
                            finish();
                        }
                    });
                }
            }.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes value into the given fields of one song's file, and art as its artwork when art is
     * not null. As in TagWriteTask, jaudiotagger tags a private copy, which is then copied back
     * over the original. Returns false if anything failed.
     */
    static boolean writeTags(Context context, Song song, File art, String value, FieldKey... keys) {
        try {
            Uri uri = Uri.parse(song.getPath());
            // The same scratch path is used for every song and is overwritten on each call. It
            // keeps the song's extension, which jaudiotagger uses to choose the file format.
            File file = new File(context.getFilesDir().getPath() + "/app/tmp" + TagWriteTask.extensionOf(context, uri));
            // The original is read through the content resolver, so both content and file URIs
            // work.
            copy(context.getContentResolver().openInputStream(uri), new FileOutputStream(file));
            TagOptionSingleton.getInstance().setAndroid(true);
            AudioFile audioFile = AudioFileIO.read(file);
            // If the file has no tag, a default tag for its format is created, so untagged files
            // can be written too.
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            // Every key gets the same value. With no keys, as ActivityEditTags3 passes, no text
            // field changes and only the artwork is replaced.
            for (FieldKey key : keys) {
                tag.setField(key, value);
            }
            if (art != null) {
                // The old artwork is removed first, so the file ends up with one image rather than
                // an extra one.
                tag.deleteArtworkField();
                tag.setField(ArtworkFactory.createArtworkFromFile(art));
            }
            audioFile.setTag(tag);
            AudioFileIO.write(audioFile);
            // "wt" truncates, so no old bytes stay behind a shorter file.
            copy(new FileInputStream(file), context.getContentResolver().openOutputStream(uri, "wt"));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    static void copy(InputStream input, OutputStream output) throws IOException {
        // Example: a 2500-byte stream is written in chunks of 1024, 1024 and 452 bytes, then read
        // returns -1 and the loop ends.
        byte[] buffer = new byte[1024];
        int size;
        while ((size = input.read(buffer)) > 0) {
            output.write(buffer, 0, size);
        }
        // Both streams are closed here, so callers pass freshly opened streams and must not use
        // them afterwards.
        input.close();
        output.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tags_2);
        // The views are looked up here because loadSongs writes into them later, after the service
        // connects.
        headerText = findViewById(R.id.header_txt);
        nameInput = findViewById(R.id.edit_text);
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                // The listener is removed before unbinding, so onChanged no longer reaches a
                // destroyed screen.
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
        // setIntent makes loadSongs read the new intent's edit_type. If the service is not bound
        // yet, onServiceConnected does the load instead.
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
                // The service is started in the foreground before binding, so it keeps running
                // after this screen unbinds.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }
        try {
            // The theme is read again on each resume, so a change made on another screen shows on
            // return.
            theme = prefs.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ex) {
        }
        super.onResume();
    }
}
