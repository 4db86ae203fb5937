/*
 * Lets the user edit one song's title, artist, album, track, year, genre and artwork, and hands
 * the result to a tag writer. On resume it starts and binds MainService. Once the service is
 * connected, it reads the song path from the "sent_song_uri" extra, looks the song up in the
 * service and fills the inputs. Picking an image goes through ACTION_GET_CONTENT and
 * loadPickedImage, which sets artwork and artworkChanged. okClicked checks the inputs, copies them
 * into the fields and calls saveTags, which starts a TagWriteTask with a SongTags. Any queue
 * change reported by the service closes the screen, and a timer mirrors the service's playing
 * state and current URI.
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
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.StreamReader;
import renvania.musicplayer.async.ToggleBitmapTask;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongTags;

public class ActivityEditTags extends LocalizedActivity implements ChangeListener {

    /**
     * Set only once onServiceConnected runs. Until then it is null, and every call that uses it
     * throws and is swallowed by its catch block.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Guards onResume against binding twice and onDestroy against unbinding when no binding was
     * made.
     */
    boolean serviceBound = false;
    boolean isPlaying = false;

    Timer timer;
    Handler handler;
    TimerTask timerTask;
    /**
     * Copy of the service's current URI, refreshed by the timer task.
     */
    String currentTitle = "";

    /**
     * Theme index read from the "theme" preference. applyWindowTheme maps it onto themeBackgrounds
     * and handles -1 and out-of-range values itself.
     */
    int theme5 = 0;
    SharedPreferences settings;

    EditText titleInput;
    EditText artistInput;
    EditText albumInput;
    EditText trackInput;
    EditText yearInput;
    EditText genreInput;
    EditText lyricsInput;
    ImageView albumArtView;

    Song song;
    String songUri;

    /**
     * Tag values shown in the inputs. okClicked replaces them with the trimmed input text before
     * saveTags reads them.
     */
    String title = "";
    String artist = "";
    String album = "";
    String trackNumber = "";
    String year = "";
    String genre = "";
    String lyrics = "";
    /**
     * Set only by a successful image pick. saveTags clears it when artworkChanged is false, so an
     * unchanged cover is not written.
     */
    Bitmap artwork = null;
    boolean artworkChanged = false;

    /**
     * Indexed by theme5 in applyWindowTheme.
     */
    int[] themeBackgrounds = {
        R.drawable.z_bk_1,
        2131165412
    };

    /**
     * Song loading waits for this callback because loadSongInfo needs the bound service to look
     * the song up by path.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;
                // Registering as a queue listener means onChanged, and with it finish(), runs
                // whenever the service reports a change.
                service.addQueueListener(ActivityEditTags.this);
            } catch (Exception ex) {
            }
            // The extra is read here rather than in onCreate, so an intent stored by onNewIntent
            // before binding is the one used.
            songUri = getIntent().getStringExtra("sent_song_uri");
            loadSongInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            int themeIndex = theme5;
            // Example: with two entries, a stored theme of 5 falls back to index 0. A stored -1
            // loads the custom wallpaper and returns; if that file is missing, the window
            // background is left as it was.
            if (themeIndex < 0 || themeIndex >= themeBackgrounds.length) {
                // -1 selects the user's custom wallpaper
                if (themeIndex == -1) {
                    File wallpaperFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                    if (wallpaperFile.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath());
                        window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                    return;
                }
                themeIndex = 0;
            }
            window.setBackgroundDrawableResource(themeBackgrounds[themeIndex]);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onChanged(boolean serviceChanging) {
        // Closes the screen on every queue change, whatever serviceChanging is and whichever song
        // the change concerns.
        finish();
    }

    public void backButtonClicked(View view) {
        finish();
    }

    /**
     * Copies the picked image to a private file, decodes it on a worker thread and shows it on the
     * UI thread. A null intent, or an image that cannot be opened, only shows an error.
     */
    public void loadPickedImage(Intent data) {
        try {
            if (data == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_opening_image), Toast.LENGTH_SHORT).show();
                return;
            }
            // Opening the stream can throw for an unreadable URI. The outer catch then shows the
            // same error toast, and no dialog has been shown yet.
            final InputStream inputStream = getContentResolver().openInputStream(data.getData());
            LinearLayout waitingLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_opening_image_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(waitingLayout);
            builder.setCancelable(false);
            // Not cancelable, so the user waits until the posted ToggleBitmapTask cancels it.
            AlertDialog dialog = builder.show();
            Handler handler = new Handler();
            new StreamReader(getApplicationContext(), inputStream, "") {

                @Override
                public void run() {
                    boolean success = true;
                    // The image is copied to a fixed private file because ExifInterface below
                    // reads the orientation from a file path. Each pick overwrites the previous
                    // copy.
                    String filePath = getFilesDir().getPath() + "/app/tmp4.png";
                    FileOutputStream fileOutput;
                    Bitmap bitmap = null;
                    try {
                        fileOutput = new FileOutputStream(filePath);
                        byte[] buffer = new byte[1024];
                        int size = 0;
                        while ((size = streamBytes.read(buffer)) != -1) {
                            fileOutput.write(buffer, 0, size);
                        }
                        streamBytes.close();
                        fileOutput.close();
                        bitmap = BitmapFactory.decodeFile(filePath, null);
                    } catch (Exception ex) {

                        success = false;
                    }
                    // Rotate the picked image according to its EXIF orientation
                    if (success) {
                        try {
                            File file = new File(filePath);
                            ExifInterface exif = new ExifInterface(file.getPath());
                            // A missing orientation tag yields the default 0, which matches no
                            // case and leaves the bitmap unrotated.
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                            switch (orientation) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    bitmap = ImageUtils.rotateBitmap(bitmap, 90);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    bitmap = ImageUtils.rotateBitmap(bitmap, 180);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    bitmap = ImageUtils.rotateBitmap(bitmap, 270);
                                    break;
                            }
                        } catch (Exception ex) {
                        }
                    }
                    // value carries success. Views are touched only inside this posted task.
                    handler.post(new ToggleBitmapTask(success, bitmap) {
                        @Override
                        public void run() {
                            // The dialog is closed on both outcomes, so a failed decode never
                            // leaves the screen blocked.
                            dialog.cancel();
                            if (value) {
                                artworkChanged = true;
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

    public void cancelClicked(View view) {
        finish();
    }

    public void editButtonClicked(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Request code 1242 routes the picked image to loadPickedImage in onActivityResult.
            startActivityForResult(intent, 1242);
        } catch (Exception ex) {
        }
    }

    public void okClicked(View view) {
        // Every field except lyrics must be non-empty. The check runs on the untrimmed text, so a
        // field holding only spaces passes and is saved as an empty string.
        if (titleInput.getText().toString().isEmpty()
                || artistInput.getText().toString().isEmpty()
                || albumInput.getText().toString().isEmpty()
                || trackInput.getText().toString().isEmpty()
                || yearInput.getText().toString().isEmpty()
                || genreInput.getText().toString().isEmpty()
        ) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_field), Toast.LENGTH_SHORT).show();
            return;
        }
        title = titleInput.getText().toString().trim();
        artist = artistInput.getText().toString().trim();
        album = albumInput.getText().toString().trim();
        trackNumber = trackInput.getText().toString().trim();
        year = yearInput.getText().toString().trim();
        genre = genreInput.getText().toString().trim();
        lyrics = lyricsInput.getText().toString().trim();
        saveTags();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Request codes 1240 and 1241 both call saveTags again with the current fields when
            // the launched screen returns RESULT_OK. A cancelled image pick is ignored.
            if (requestCode == 1240 && resultCode == RESULT_OK) {
                saveTags();
            } else if (requestCode == 1241 && resultCode == RESULT_OK) {
                saveTags();
            } else if (requestCode == 1242 && resultCode == RESULT_OK) {
                loadPickedImage(data);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tags);
        LinearLayout root = findViewById(R.id.root);
        LinearLayout headerLayout = findViewById(R.id.header);
        titleInput = findViewById(R.id.song_title);
        artistInput = findViewById(R.id.song_artist);
        albumInput = findViewById(R.id.song_album);
        trackInput = findViewById(R.id.song_track_number);
        yearInput = findViewById(R.id.song_year);
        genreInput = findViewById(R.id.song_genre);
        lyricsInput = findViewById(R.id.song_lyrics);
        albumArtView = findViewById(R.id.album_art);
        try {
            // Read once here so the field exists. applyThemeFromPrefs reads the theme again on
            // every resume.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme5 = settings.getInt("theme", 0);
        } catch (Exception ex) {
        }
        timer = new Timer();
        handler = new Handler();
        // After 100 ms, and then every 200 ms, the timer thread posts to the UI handler a check
        // that copies the service's playing state and current URI into isPlaying and currentTitle.
        // Before binding, these calls throw and are ignored.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            if (!currentTitle.equals(service.getCurrentUri())) {
                                currentTitle = service.getCurrentUri();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        };
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // The listener is removed before unbinding so the service stops calling onChanged on
            // this destroyed activity.
            if (serviceBound) {
                service.removeQueueListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ex) {
        }
        try {
            // Cancelling the timer stops further posts to handler after the activity is gone.
            timer.cancel();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Stores the new intent so that getIntent() in onServiceConnected reads its song URI.
            setIntent(intent);
        } catch (Exception ex) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                // The service is started as a foreground service before binding, so it is not tied
                // only to this binding. onServiceConnected then loads the song.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }
        applyThemeFromPrefs();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void applyThemeFromPrefs() {
        try {
            theme5 = settings.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ex) {
        }
    }

    public void saveTags() {
        try {
            LinearLayout waitingLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_edit_tags_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(waitingLayout);
            builder.setCancelable(false);
            AlertDialog dialog = builder.show();
            // A null artwork tells TagWriteTask to skip both embedding the cover and caching it.
            if (!artworkChanged) {
                artwork = null;
            }
            // The song path is parsed as a URI, and TagWriteTask opens its input and output
            // streams through the content resolver with it.
            Uri uri = Uri.parse(song.getPath());
            // song.getArtist() (the album tag, as the scanner stores it) goes in as the original album so TagWriteTask can rename cached art
            // when the album changes.
            SongTags songTags = new SongTags(title, album, artist, trackNumber, year, genre, lyrics, song.getArtist(), artwork, uri);
            // The handler is created on the UI thread, so the TagWriteFinishedTask that
            // TagWriteTask posts runs there and may touch dialog and finish the activity.
            Handler handler = new Handler();
            // The same SongTags is passed as both listener and songTags. The service's songs for
            // the new album and artist go to the SongListLoader base.
            TagWriteTask tagWriteTask = new TagWriteTask(this,getApplicationContext(), songTags, service.getSongsByAlbumAndArtist(album, artist), handler, dialog, songTags);
            tagWriteTask.start();
        } catch (Exception ex) {
        }
    }

    public void loadSongInfo() {
        try {
            song = service.getSongByPath(songUri);
            if (song == null) {
                finish();
            }
            title = song.getTitle();
            // Song's album holds the artist and its artist the album, as the scanner stores them
            artist = song.getAlbum();
            album = song.getArtist();
            // Track numbers of 1000 and above carry an offset that is stripped for display
            if (song.getTrackNumber() >= 2000) {
                trackNumber = Integer.toString(song.getTrackNumber() - 2000);
            } else if (song.getTrackNumber() < 1000) {
                trackNumber = Integer.toString(song.getTrackNumber());
            } else {
                trackNumber = Integer.toString(song.getTrackNumber() - 1000);
            }
            genre = song.getGenre();
            // The year is shown as text. Lyrics always start empty because none are read from the
            // song.
            year = Integer.toString(song.getYear());
            lyrics = "";

            titleInput.setText(title);
            artistInput.setText(artist);
            albumInput.setText(album);
            trackInput.setText(trackNumber);
            yearInput.setText(year);
            genreInput.setText(genre);
            lyricsInput.setText(lyrics);
            loadArtwork();
        } catch (Exception ex) {
        }
    }

    public void loadArtwork() {
        try {
            // Art is looked up by songUri and song.getArtist(), which is the album name as loaded
            // above.
            Bitmap bitmap = ImageUtils.loadAlbumArt(this, songUri, song.getArtist());
            albumArtView.setImageBitmap(bitmap);
        } catch (Exception ex) {
        }
    }
}
