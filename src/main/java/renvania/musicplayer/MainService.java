/*
 * Runs the player as a foreground service that owns the song library, the two play queues,
 * playlists, favorites, audio effects and the playback controls. Library loading, rescanning and
 * saving run on worker threads that post their results back through a Handler made on the calling
 * thread, so the service's lists are swapped in on that thread. Playback goes through playSong,
 * pausePlayback and resumePlayback, which keep currentUri and savedPosition and refresh the media
 * session, the notification and the home-screen widget. Notification buttons, widget buttons and
 * save requests all come back as intents to onStartCommand. Bound activities reach the service
 * through LocalBinder and hear about changes through the two listener lists.
 */
package renvania.musicplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.Timer;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.LibraryWriter;
import renvania.musicplayer.async.MusicLibraryLoader;
import renvania.musicplayer.async.QueueSaver;
import renvania.musicplayer.async.SongScanner;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongTags;
import renvania.musicplayer.model.ToggleListener;

/**
 * Implements the VLC event listener to move on when a track ends, and the audio focus listener to
 * pause and resume around other apps' audio.
 */
public class MainService extends Service implements MediaPlayer.EventListener, AudioManager.OnAudioFocusChangeListener
{
    /* User preference */
    SharedPreferences prefs;
    /**
     * Shared editor; every save path here ends with commit, which writes synchronously before
     * returning.
     */
    SharedPreferences.Editor prefsEditor;

    /* Datatypes */
    boolean queueSelected = false;
    /**
     * Read from and written to preferences; the enqueue methods set it to true whenever they
     * change the queue.
     */
    boolean queueModified = false;
    /**
     * Playback position in ms kept while paused. getCurrentPosition returns it when nothing plays
     * and resumePlayback seeks to it; a track end or removing the current song from the queue
     * resets it to 0.
     */
    long savedPosition;
    /**
     * Both this and gapLessDuration are only loaded in onCreate and written back in
     * savePreferences; nothing else in this class reads them.
     */
    long crossFadeDuration;
    long gapLessDuration;
    /**
     * allSongs is the whole library. visibleSongs is allSongs minus clips shorter than
     * hideShortClipSeconds and feeds the list and sort queries. queueSongs holds the Song objects
     * for the last path list given to setQueueSongs.
     */
    ArrayList<Song> allSongs, visibleSongs, queueSongs;
    ArrayList<Playlist> playlists;
    /**
     * queue is the shuffled play order and queueOrder the unshuffled one; both hold song paths,
     * and next and previous pick between them by repeatMode. favorites holds paths in user order,
     * and queueSnapshot a copy of the paths passed to setQueueSongs.
     */
    ArrayList<String> chosenFolders, favorites, queue, queueOrder, queueSnapshot;
    /**
     * Within this class notifyQueueListeners runs only when the notification's close button
     * arrives.
     */
    private final ArrayList<ChangeListener> queueListeners = new ArrayList<>();
    /**
     * Told after a library load and after edits to playlists, favorites, tags, hidden clips and
     * the queue.
     */
    private final ArrayList<ToggleListener> uiListeners = new ArrayList<>();
    /**
     * Sleep countdown; onTick refreshes sleepTimerRemaining once per 60,000 ms interval, so the
     * remaining time is coarse.
     */
    CountDownTimer sleepTimer;
    long sleepTimerRemaining = 0;

    /* Media Player */
    String currentUri = "", wakeLockTag = "audioProFree", queueTitle, queueType;
    /**
     * pausedByFocus marks a pause caused by focus loss or an incoming call, so a later focus gain
     * resumes only playback that the service itself paused.
     */
    boolean shuffle = false, pausedByFocus = false;
    /**
     * repeatMode 1 wraps from the last song to the first, 2 replays the current song when it ends,
     * and 3 plays from the shuffled queue; other values play queueOrder without wrapping.
     * hideShortClipSeconds is the minimum length of a visible song.
     */
    int repeatMode = 0, hideShortClipSeconds = 0;
    /**
     * loading is true from the start of a load or rescan until the loaded lists are installed on
     * the main thread.
     */
    boolean pauseOnHeadphones = true, useEnglish = false, loading = false;
    MediaPlayer mediaPlayer;
    int bandCount = 0;
    /**
     * Preamp in hundredths, applied as level / 100; the preference default 700 gives 7.0.
     */
    short preampLevel = 0;
    int[] bandFrequencies;
    int[][] presetBandLevels;
    int presetCount = 0, currentPreset = 0;
    short bassBoostStrength = 0, virtualizerStrength = 0;
    String[] presetNames;
    /**
     * bandLevels holds one level per band in hundredths, so 450 is applied as 4.5. levelRange is
     * the accepted band range, {-1500, 1500} normally and {0, 0} when the equalizer can't be
     * created.
     */
    short[] bandLevels, levelRange;
    BassBoost bassBoost;
    Virtualizer virtualizer;
    MediaPlayer.Equalizer equalizer;

    /* Files and Directories */
    String appDir = "", playlistsDir = "", favoritesFile = "", chosenFoldersFile = "", shuffleQueueFile = "", unshuffleQueueFile = "", songsFile = "", albumArtsDir = "";

    /* Sorting preference */
    String sortSongs = "name", sortAlbums = "name", sortAlbumTracks = "name", sortArtists = "name", sortGenres = "name", sortFolders = "name";
    String sortFolderSongs = "name", sortArtistSongs = "name", sortGenreSongs = "name";

    /* Receivers, Permission Issues, Services */
    Boolean focusGranted = false;
    TelephonyManager telephonyManager;
    PhoneStateListener phoneStateListener;
    AudioManager audioManager;
    AudioFocusRequest audioFocusRequest;
    PowerManager.WakeLock wakeLock;

    /* Notifications and Media Sessions */
    MediaSession mediaSession;
    NotificationChannel notificationChannel;
    NotificationManager notificationManager;
    Notification.Builder notificationBuilder;
    Notification notification;
    PlaybackState playbackState;
    PlaybackState.Builder playbackStateBuilder;
    MediaMetadata metadata;
    MediaMetadata.Builder metadataBuilder;
    RemoteViews remoteViews;
    /**
     * Android 12 and later require a mutability flag on each PendingIntent; FLAG_UPDATE_CURRENT
     * lets a rebuilt intent replace the stored extras.
     */
    int pendingIntentFlags;
    /**
     * Last toast from showToast, kept so the next message can cancel it.
     */
    Toast toast;

    /* Background Operations */
    Timer timer;
    /**
     * Status strings for the UI: loadingStatus names the running load or scan, and both are
     * cleared when loading ends.
     */
    String loadingStatus = "", lastStatus = "";

    /* Media player events */
    @Override
    public void onEvent(MediaPlayer.Event event)
    {
        try
        {
            // Only the end of a track is handled; every other VLC event is ignored.
            if (event.type == MediaPlayer.Event.EndReached)
            {
                Log.e("XXX", "VLC End");
                // Reset so the next song, or a later resume of this one, starts at 0 rather than
                // at the old position.
                savedPosition = 0;
                // Repeat mode 2 replays the same song; otherwise getNextSongUri gives the next
                // path, or an empty string when the queue has ended without wrapping.
                String nextMediaUri = repeatMode == 2 ? currentUri : getNextSongUri();

                // An empty result stops here and switches the notification and widget to the
                // paused look.
                if (!nextMediaUri.isEmpty())
                    playSong(nextMediaUri);
                else
                {
                    showToast(getString(R.string.this_is_the_last_song_in_queue));
                    showNotification(false);
                    updateWidget(false);
                }

                // Sends the service a save intent, so the queue and position are written after
                // every finished track.
                startSaveService(1);
            }
        } catch (Exception e)
        {
        }
    }

    /* Services operations */
    public void startSaveService(long value)
    {
        try
        {
            // Goes through onStartCommand, which runs saveLibraryState for any save_preferences
            // value other than -1.
            Intent intent = new Intent(this, MainService.class);
            intent.putExtra("save_preferences", value);
            startForegroundService(intent);
        } catch (Exception e)
        {
        }
    }

    public void refreshUi()
    {
        try
        {
            notifyUiListeners();
        } catch (Exception e)
        {
        }
    }

    public void saveLibraryState()
    {
        try
        {
            // Preferences are committed on this thread before the file writes start on the writer
            // thread.
            savePreferences();
            // Created on the calling thread, so a runnable posted from the writer runs back on it;
            // here the posted runnable does nothing.
            Handler backgroundHandler = new Handler();
            // The writer receives the service's own list references and, on its thread, writes
            // queues, favorites, playlists, chosen folders and the song list in that order.
            LibraryWriter libraryWriter = new LibraryWriter(getApplicationContext(), shuffleQueueFile, unshuffleQueueFile, favoritesFile, playlistsDir, chosenFoldersFile, songsFile, queue, queueOrder, favorites, playlists, chosenFolders, allSongs)
            {
                @Override
                public void run()
                {
                    saveQueues2();
                    saveFavorites2();
                    savePlaylists2();
                    saveChosenFolders2();
                    saveSongsToFile2();

                    backgroundHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        }
                    });
                }
            };
            libraryWriter.start();
        } catch (Exception e)
        {
        }
    }

    public void loadMediaFiles()
    {
        try
        {
            // Cleared only in the posted runnable below, so it stays true while the loader thread
            // works.
            loading = true;
            // The loader posts its results to this Handler, so the service's lists are replaced on
            // the calling thread and not on the loader thread.
            Handler backgroundHandler = new Handler();
            Thread thread = new MusicLibraryLoader(getApplicationContext(), songsFile, chosenFoldersFile, hideShortClipSeconds, playlistsDir, favoritesFile, shuffleQueueFile, unshuffleQueueFile)
            {
                @Override
                public void run()
                {
                    refreshChosenFolders2();
                    refreshSongs2();
                    refreshPowerPlaylists2();
                    refreshFavoriteSongs2();
                    refreshQueues2();

                    // Hands the loaded lists to a QueueSaver and posts it; its run copies them
                    // into the service.
                    backgroundHandler.post(new QueueSaver(filteredSongs, orgSongs, chosenFolders, powerPlaylists, favoriteSongs, queue, orgQueue, queueType)
                    {
                        @Override
                        public void run()
                        {
                            // Each list is replaced with a new ArrayList filled from the loaded
                            // one, so the service and the loader don't share a list object.
                            MainService.this.allSongs = new ArrayList<>();
                            MainService.this.allSongs.addAll(allSongs);
                            MainService.this.visibleSongs = new ArrayList<>();
                            MainService.this.visibleSongs.addAll(songs);
                            MainService.this.chosenFolders = new ArrayList<>();
                            MainService.this.chosenFolders.addAll(folders);
                            MainService.this.playlists = new ArrayList<>();
                            MainService.this.playlists.addAll(playlists);
                            MainService.this.favorites = new ArrayList<>();
                            MainService.this.favorites.addAll(favorites);
                            MainService.this.queue = new ArrayList<>();
                            MainService.this.queue.addAll(shuffleQueue);
                            MainService.this.queueOrder = new ArrayList<>();
                            MainService.this.queueOrder.addAll(unShuffleQueue);

                            try
                            {
                                // An empty loaded queue type keeps the type read from preferences;
                                // a non-empty one replaces it and clears the title.
                                if (!queueType.isEmpty())
                                {
                                    MainService.this.queueTitle = "";
                                    MainService.this.queueType = queueType;
                                }

                                // The current song falls back from the in-memory path to the saved
                                // cur_song_uri and then to the first visible song, so a first run
                                // with songs still has something to play.
                                if (MainService.this.currentUri.isEmpty())
                                    MainService.this.currentUri = MainService.this.prefs.getString("cur_song_uri", "");

                                if (MainService.this.currentUri.isEmpty() && MainService.this.visibleSongs != null && MainService.this.visibleSongs.size() > 0)
                                    MainService.this.currentUri = MainService.this.visibleSongs.get(0).getPath();
                            } catch (Exception e)
                            {
                            }

                            // The notification, widget and UI are refreshed only after the lists
                            // are in place, since titles and artists are looked up in allSongs.
                            MainService.this.showNotification(MainService.this.isPlaying());
                            MainService.this.updateWidget(MainService.this.isPlaying());
                            MainService.this.notifyUiListeners();
                            MainService.this.loading = false;
                            MainService.this.setLoadingStatus("");
                            MainService.this.setLastStatus("");
                        }
                    });
                }
            };
            thread.start();
            // Set after the thread starts; when called on the main thread the posted clear can't
            // run until this method returns, so the clear comes last.
            setLoadingStatus(getString(R.string.loading_media_files));
        } catch (Exception e)
        {
        }
    }

    public void rescanMediaFiles()
    {
        try
        {
            loading = true;
            Handler backgroundHandler = new Handler();
            // The scanner reads the current chosenFolders and writes the songs file; the posted
            // loadMediaFiles then reads that file back, so a rescan is a scan followed by a full
            // load.
            Thread thread = new SongScanner(this, songsFile, chosenFolders)
            {
                @Override
                public void run()
                {
                    writeSongsToFile2();

                    backgroundHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MainService.this.loadMediaFiles();
                        }
                    });
                }
            };
            thread.start();
            setLoadingStatus(getString(R.string.scanning_media_files));
        } catch (Exception e)
        {
        }
    }

    public void saveAndRescan()
    {
        try
        {
            // Everything is saved first so the rescan and the load after it read the files just
            // written, including the chosen folders file.
            savePreferences();
            Handler backgroundHandler = new Handler();
            LibraryWriter libraryWriter = new LibraryWriter(getApplicationContext(), shuffleQueueFile, unshuffleQueueFile, favoritesFile, playlistsDir, chosenFoldersFile, songsFile, queue, queueOrder, favorites, playlists, chosenFolders, allSongs)
            {
                @Override
                public void run()
                {
                    saveQueues2();
                    saveFavorites2();
                    savePlaylists2();
                    saveChosenFolders2();
                    saveSongsToFile2();

                    backgroundHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MainService.this.rescanMediaFiles();
                        }
                    });
                }
            };
            libraryWriter.start();
        } catch (Exception e)
        {
        }
    }

    public void setLastStatus(String lastStatus)
    {
        try
        {
            this.lastStatus = lastStatus;
        } catch (Exception e)
        {
        }
    }

    public String getLastStatus()
    {
        return lastStatus;
    }

    public void setLoadingStatus(String loadingStatus)
    {
        try
        {
            this.loadingStatus = loadingStatus;
        } catch (Exception e)
        {
        }
    }

    public String getLoadingStatus()
    {
        return loadingStatus;
    }

    public void shutdownService()
    {
        try
        {
            // Preferences are saved first; the foreground state and player resources are dropped
            // only after the writer thread has written the files.
            savePreferences();
            Handler backgroundHandler = new Handler();
            LibraryWriter libraryWriter = new LibraryWriter(getApplicationContext(), shuffleQueueFile, unshuffleQueueFile, favoritesFile, playlistsDir, chosenFoldersFile, songsFile, queue, queueOrder, favorites, playlists, chosenFolders, allSongs)
            {
                @Override
                public void run()
                {
                    saveQueues2();
                    saveFavorites2();
                    savePlaylists2();
                    saveChosenFolders2();
                    saveSongsToFile2();

                    backgroundHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // stopForeground(true) also removes the ongoing notification;
                            // releaseResources then frees the player, effects, session and wake
                            // lock.
                            MainService.this.stopForeground(true);
                            MainService.this.releaseResources();
                        }
                    });
                }
            };
            libraryWriter.start();
        } catch (Exception e)
        {
        }
    }

    /* Init stuff */
    public void initEqualizer(int sessionId)
    {
        // Builds a VLC equalizer from saved band levels, then attaches Android BassBoost and
        // Virtualizer effects. Each of the three has its own try, so one failing leaves the others
        // working and sets only its own field to null.
        try
        {
            equalizer = MediaPlayer.Equalizer.create();
            // Nine fixed presets whose names line up with the rows of presetBandLevels below, in
            // the same order.
            presetCount = 9;
            presetNames = new String[]{"Flat", "Classic", "Dance", "Folk", "Heavy Metal", "Hip Hop", "Techno", "Pop", "Rock"};
            bandCount = MediaPlayer.Equalizer.getBandCount();
            // Accepted band levels in hundredths, so ±1500 means ±15.0 once divided for setAmp.
            levelRange = new short[]{-1500, 1500};
            bandFrequencies = new int[bandCount];
            bandLevels = new short[bandCount];

            for (short band = 0; band < bandCount; band++)
            {
                // Band frequencies are kept in millihertz
                bandFrequencies[band] = (int) (1000 * MediaPlayer.Equalizer.getBandFrequency(band));
                // Saved levels live under keys band0, band1 and so on; a missing key gives 0, a
                // flat band.
                bandLevels[band] = (short) (prefs.getInt("band" + Integer.toString(band), 0));
            }

            // Levels are stored in hundredths and divided by 100 for VLC, so a saved 450 becomes
            // 4.5.
            for (short band = 0; band < bandCount; band++)
                equalizer.setAmp(band, bandLevels[band] / 100F);

            // preampLevel has already been read from preferences by onCreate before this runs.
            applyPreamp(preampLevel, getMaxBandLevel(bandLevels));
            // Each row holds ten values, one per band, and applyPreset reads the first bandCount
            // of them.
            presetBandLevels = new int[][]{new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new int[]{0, 0, 0, 0, 0, 0, 0, -250, -500, -750}, new int[]{750, 750, 450, 0, 150, 300, 450, 600, 400, 150}, new int[]{450, 450, 250, 0, 0, 0, 150, 300, 100, -150}, new int[]{600, 600, 400, 150, 450, 750, 600, 450, 250, 0}, new int[]{750, 750, 600, 450, 250, 0, 50, 150, 300, 450}, new int[]{400, 300, 200, 100, -200, -250, -150, 150, 400, 400}, new int[]{-150, -150, 50, 300, 550, 750, 450, 150, 50, 300}, new int[]{750, 750, 600, 450, 150, -150, 150, 450, 600, 750}};
        } catch (Exception e)
        {
            // With equalizer null, setEqualizerBand and applyPreset skip their band work.
            equalizer = null;
            levelRange = new short[]{0, 0};
        }

        try
        {
            // Priority 0 on the given audio session; the saved strengths from preferences are
            // applied at once.
            bassBoost = new BassBoost(0, sessionId);
            bassBoost.setEnabled(true);
            bassBoost.setStrength(bassBoostStrength);
        } catch (Exception e)
        {
            bassBoost = null;
        }

        try
        {
            virtualizer = new Virtualizer(0, sessionId);
            virtualizer.setEnabled(true);
            virtualizer.setStrength(virtualizerStrength);
        } catch (Exception e)
        {
            virtualizer = null;
        }
    }

    public void requestAudioFocus()
    {
        try
        {
            // Drops any earlier request before a new one is built; a failure here is ignored and
            // the new request still goes ahead.
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } catch (Exception e)
        {
        }

        try
        {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            // Only a granted result sets focusGranted; a refused request leaves it false, so
            // playSong asks again next time.
            int grantStatus = audioManager.requestAudioFocus(audioFocusRequest);
            if (grantStatus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                focusGranted = true;
        } catch (Exception e)
        {
        }
    }

    public void releaseResources()
    {
        try
        {
            // Each resource is nulled after release so a second call skips it.
            if (audioManager != null)
            {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
                audioManager = null;
                focusGranted = false;
            }

            if (mediaPlayer != null)
            {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            if (virtualizer != null)
            {
                virtualizer.release();
                virtualizer = null;
            }

            if (bassBoost != null)
            {
                bassBoost.release();
                bassBoost = null;
            }

            if (telephonyManager != null)
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

            if (mediaSession != null)
            {
                mediaSession.release();
                mediaSession = null;
            }

            if (wakeLock != null && wakeLock.isHeld())
            {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e)
        {
        }

        try
        {
            // Kept in its own try because unregistering a receiver that isn't registered throws,
            // and that must not skip the timers below.
            unregisterReceiver(noisyReceiver);
        } catch (Exception e)
        {
        }

        try
        {
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e)
        {
        }

        try
        {
            if (sleepTimer != null)
            {
                sleepTimer.cancel();
                sleepTimer = null;
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Pauses when audio is about to move to the speaker, such as when headphones are unplugged;
     * registered in onCreate for ACTION_AUDIO_BECOMING_NOISY.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            pausePlayback();
        }
    };

    @Override
    public void onAudioFocusChange(int grantStatus)
    {
        try
        {
            switch (grantStatus)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                {
                    // Resumes only when this service paused for focus loss or a call, then clears
                    // the flag so a later gain does nothing.
                    if (pausedByFocus)
                    {
                        resumePlayback();
                        pausedByFocus = false;
                    }
                    focusGranted = true;
                    break;
                }

                // Short losses pause and set pausedByFocus so the matching gain resumes; a song
                // that was already paused stays paused.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                {
                    if (!isPlaying())
                        break;
                    pausePlayback();
                    pausedByFocus = true;
                    break;
                }

                // Playback is paused here as well instead of lowering the volume
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                {
                    if (!isPlaying())
                        break;
                    pausePlayback();
                    pausedByFocus = true;
                    break;
                }

                // A permanent loss also clears focusGranted, so the next playSong requests focus
                // again.
                case AudioManager.AUDIOFOCUS_LOSS:
                {
                    if (isPlaying())
                    {
                        pausePlayback();
                        pausedByFocus = true;
                    }
                    focusGranted = false;
                    break;
                }
            }
        } catch (Exception e)
        {
        }
    }

    @Override
    public void onCreate()
    {
        try
        {
            // Mode 0 is MODE_PRIVATE. Every setting is read here before the library load and the
            // equalizer, which use hideShortClipSeconds, preampLevel and the band levels.
            prefs = getApplicationContext().getSharedPreferences("my_settings", 0);
            prefsEditor = prefs.edit();
            savedPosition = prefs.getLong("cur_song_pos", 0);
            repeatMode = prefs.getInt("repeat", 0);
            shuffle = prefs.getBoolean("shuffle", false);
            currentPreset = prefs.getInt("cur_preset", 0);
            bassBoostStrength = (short) (prefs.getInt("bb_level", 0));
            virtualizerStrength = (short) (prefs.getInt("vr_level", 0));
            preampLevel = (short) (prefs.getInt("pa_level", 700));
            crossFadeDuration = prefs.getLong("cross_fade_duration", 0);
            gapLessDuration = prefs.getLong("gap_less_duration", 0);
            sortSongs = prefs.getString("sort_songs", "name");
            sortAlbums = prefs.getString("sort_albums", "name");
            sortAlbumTracks = prefs.getString("sort_album_tracks", "name");
            sortArtists = prefs.getString("sort_artists", "name");
            sortGenres = prefs.getString("sort_genres", "name");
            sortFolders = prefs.getString("sort_folders", "name");
            sortFolderSongs = prefs.getString("sort_folder_songs", "name");
            sortArtistSongs = prefs.getString("sort_artist_songs", "name");
            sortGenreSongs = prefs.getString("sort_genre_songs", "name");
            hideShortClipSeconds = prefs.getInt("hide_short_clips", 0);
            pauseOnHeadphones = prefs.getBoolean("pause_on_headphones", true);
            useEnglish = prefs.getBoolean("use_english", false);
            queueTitle = prefs.getString("queue_title", "");
            queueType = prefs.getString("queue_type", "");
            queueSelected = prefs.getBoolean("is_queue_selected", false);
            queueModified = prefs.getBoolean("is_queue_modified", false);
            // Set true here and false by savePreferences.
            prefsEditor.putBoolean("service_running", true);
            prefsEditor.commit();
        } catch (Exception e)
        {
        }

        try
        {
            // Library files live under the app's private files directory; mkdirs creates the
            // folders on first run and does nothing when they exist.
            appDir = getFilesDir().getPath() + "/app/";
            playlistsDir = appDir + "/playlists/";
            albumArtsDir = appDir + "/album_arts/";
            chosenFoldersFile = appDir + "/chosen_folders";
            shuffleQueueFile = appDir + "/shuffle_queue";
            unshuffleQueueFile = appDir + "/unshuffle_queue";
            favoritesFile = appDir + "/favorites";
            songsFile = appDir + "/songs";
            new File(appDir).mkdirs();
            new File(playlistsDir).mkdirs();
            new File(albumArtsDir).mkdirs();
        } catch (Exception e)
        {
        }

        // Started before the player exists; the loader's results are posted to the main thread and
        // run only after onCreate returns, by which time mediaPlayer has been created.
        loadMediaFiles();

        try
        {
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } catch (Exception e)
        {
        }

        try
        {
            PowerManager powerManager;
            powerManager = (PowerManager) (getSystemService(Context.POWER_SERVICE));
            // Not reference counted, so one release frees it however many times acquire ran.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            wakeLock.setReferenceCounted(false);
            acquireWakeLock();
        } catch (Exception e)
        {
        }

        try
        {
            // A failure here leaves mediaPlayer null; isPlaying and pausePlayback check for that.
            LibVLC libVLC = new LibVLC(this);
            mediaPlayer = new MediaPlayer(libVLC);
            initEqualizer(0);
        } catch (Exception e)
        {
            mediaPlayer = null;
        }

        try
        {
            String CHANNEL_ID = "audioProFreeNotifyID";
            String CHANNEL_NAME = wakeLockTag;
            notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
            // IMPORTANCE_LOW shows the playback notification without sound; every notification
            // this service builds uses this channel id.
            notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        } catch (Exception e)
        {
        }

        try
        {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e)
        {
            audioManager = null;
        }

        try
        {
            // Pauses on a ringing call and sets pausedByFocus, so the next audio focus gain
            // resumes playback.
            phoneStateListener = new PhoneStateListener()
            {
                @Override
                public void onCallStateChanged(int state, String incomingNumber)
                {
                    //Incoming call: Pause music
                    if (state == TelephonyManager.CALL_STATE_RINGING && isPlaying())
                    {
                        pausePlayback();
                        pausedByFocus = true;
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            };

            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e)
        {
        }

        try
        {
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(noisyReceiver, filter);
        } catch (Exception e)
        {
        }

        // Not wrapped in a try, unlike the steps above. The callbacks turn media buttons and
        // system controls into the same pause, play, seek and skip calls that the notification
        // uses.
        mediaSession = new MediaSession(getApplicationContext(), wakeLockTag);
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback()
        {
            @Override
            public void onPause()
            {
                super.onPause();
                pausePlayback();
            }

            @Override
            public void onPlay()
            {
                super.onPlay();
                resumePlayback();
            }

            @Override
            public void onSeekTo(long pos)
            {
                super.onSeekTo(pos);
                // The position is cast to int; the notification is rebuilt 100 ms later so it
                // reports the new position.
                seekTo((int) pos);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showNotification(isPlaying());
                    }
                }, 100);
            }

            @Override
            public void onSkipToNext()
            {
                super.onSkipToNext();
                skipToNext();
            }

            @Override
            public void onSkipToPrevious()
            {
                super.onSkipToPrevious();
                restartOrPrevious();
            }

            @Override
            public void onStop()
            {
                // Stop is a pause followed by a seek to 0.
                super.onStop();
                pausePlayback();
                seekTo(0);
            }
        });

        try
        {
            // A service started with startForegroundService must call startForeground shortly
            // after; this placeholder covers the time before a song's notification exists.
            showStartingNotification();
        } catch (Exception e)
        {
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Hands out LocalBinder, whose getService returns this instance to clients in the same
        // process.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy()
    {
        // Saving is asynchronous: shutdownService returns before the writer thread finishes, and
        // the release runs later from its posted runnable.
        shutdownService();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // A null intent, which a sticky restart can deliver, throws inside the try and is
            // ignored; an intent without extras does nothing.
            if (intent.getExtras() != null)
            {
                // Only the first matching flag in this chain is handled, in the order checked
                // here.
                boolean headphoneOut = intent.getBooleanExtra("headphones_out_pause", false);

                // Headphone removal pauses only when the pauseOnHeadphones setting is on.
                if (headphoneOut)
                {
                    if (pauseOnHeadphones && isPlaying())
                        pausePlayback();
                } else if (intent.getBooleanExtra("media_play", false))
                {
                    if (!isPlaying())
                        resumePlayback();
                } else if (intent.getBooleanExtra("media_pause", false))
                {
                    if (isPlaying())
                        pausePlayback();
                } else if (intent.getBooleanExtra("media_prev", false))
                {
                    restartOrPrevious();
                } else if (intent.getBooleanExtra("media_next", false))
                {
                    skipToNext();
                } else if (intent.getBooleanExtra("notify_pause", false))
                {
                    // Notification and widget play buttons toggle, while media_play and
                    // media_pause only move one way.
                    if (isPlaying())
                        pausePlayback();
                    else
                        resumePlayback();
                } else if (intent.getBooleanExtra("notify_prev", false))
                {
                    restartOrPrevious();
                } else if (intent.getBooleanExtra("notify_next", false))
                {
                    skipToNext();
                } else if (intent.getBooleanExtra("notify_close", false))
                {
                    try
                    {
                        if (isPlaying())
                            pausePlayback();

                        // Queue listeners hear about the close before the service stops itself 100
                        // ms later.
                        notifyQueueListeners();

                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                stopSelf();
                            }
                        }, 100);
                    } catch (Exception e)
                    {
                    }
                } else if (intent.getBooleanExtra("widget_pause", false))
                {
                    if (isPlaying())
                        pausePlayback();
                    else
                        resumePlayback();
                } else if (intent.getBooleanExtra("widget_prev", false))
                {
                    restartOrPrevious();
                } else if (intent.getBooleanExtra("widget_next", false))
                {
                    skipToNext();
                } else if (intent.getBooleanExtra("fill_widget_details", false))
                {
                    updateWidget(isPlaying());
                }

                // Checked after the action chain, so one intent can carry both an action and a
                // save request; any value other than -1 saves.
                if (intent.getLongExtra("save_preferences", -1) != -1)
                    saveLibraryState();
            }
        } catch (Exception e)
        {
        }

        // START_STICKY asks the system to recreate the service after it is killed, which
        // redelivers a null intent.
        return START_STICKY;
    }

    public void notifyQueueListeners()
    {
        try
        {
            // Indexed loop inside one try; a listener that throws ends the loop and later
            // listeners aren't told.
            for (int i = 0; i < queueListeners.size(); i++)
                queueListeners.get(i).onChanged(true);
        } catch (Exception e)
        {
        }
    }

    public void notifyUiListeners()
    {
        try
        {
            for (int i = 0; i < uiListeners.size(); i++)
                uiListeners.get(i).onToggled(true);
        } catch (Exception e)
        {
        }
    }

    public void removeQueueListener(ChangeListener listener)
    {
        try
        {
            queueListeners.remove(listener);
        } catch (Exception e)
        {
        }
    }

    public void addQueueListener(ChangeListener listener)
    {
        try
        {
            queueListeners.add(listener);
        } catch (Exception e)
        {
        }
    }

    public void removeUiListener(ToggleListener listener)
    {
        try
        {
            uiListeners.remove(listener);
        } catch (Exception e)
        {
        }
    }

    public void addUiListener(ToggleListener listener)
    {
        try
        {
            uiListeners.add(listener);
        } catch (Exception e)
        {
        }
    }

    public void updateMediaSession(boolean playing)
    {
        try
        {
            // Playing offers pause but not play, paused offers play but not pause; every other
            // action is offered in both states.
            long playbackActions = playing ? PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH : PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH;
            playbackStateBuilder = new PlaybackState.Builder();
            playbackStateBuilder.setActions(playbackActions);
            // The position is the player's time while playing or savedPosition while paused, with
            // playback speed 1.
            playbackStateBuilder.setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, getCurrentPosition(), 1);
            playbackState = playbackStateBuilder.build();
            mediaSession.setPlaybackState(playbackState);
            metadataBuilder = new MediaMetadata.Builder();
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, getCurrentTitle());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, getCurrentAlbum());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, getCurrentArtist());
            metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, getCurrentDuration());

            // Album art has its own try so a failure still publishes title, artist and duration.
            try
            {
                Bitmap albumArt = getAlbumArt();
                metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt);
            } catch (Exception e)
            {
            }

            metadata = metadataBuilder.build();
            mediaSession.setMetadata(metadata);
            mediaSession.setActive(true);
        } catch (Exception e)
        {
        }
    }

    public void acquireWakeLock()
    {
        try
        {
            // Released first so acquire restarts the timeout; 30 * 60 * 1000 is 1,800,000 ms,
            // after which the lock lapses on its own.
            if ((wakeLock != null) && (wakeLock.isHeld()))
                wakeLock.release();
            wakeLock.acquire(30 * 60 * 1000);
        } catch (Exception e)
        {
        }
    }

    public void showNotification(boolean playing)
    {
        try
        {
            // The media session is updated first, since the MediaStyle below links to its token.
            updateMediaSession(playing);
            Intent intent = new Intent(this, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("intent", "start_from_notify");
            // Request codes 1 to 5 are distinct because intents to the same component that differ
            // only in extras would otherwise share one PendingIntent and overwrite each other.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, pendingIntentFlags);
            Intent prevIntent = new Intent(this, MainService.class);
            prevIntent.putExtra("notify_prev", true);
            Intent pauseIntent = new Intent(this, MainService.class);
            pauseIntent.putExtra("notify_pause", true);
            Intent nextIntent = new Intent(this, MainService.class);
            nextIntent.putExtra("notify_next", true);
            Intent closeIntent = new Intent(this, MainService.class);
            closeIntent.putExtra("notify_close", true);
            PendingIntent pendingPrevIntent = PendingIntent.getForegroundService(this, 2, prevIntent, pendingIntentFlags);
            PendingIntent pendingPauseIntent = PendingIntent.getForegroundService(this, 3, pauseIntent, pendingIntentFlags);
            PendingIntent pendingNextIntent = PendingIntent.getForegroundService(this, 4, nextIntent, pendingIntentFlags);
            PendingIntent pendingCloseIntent = PendingIntent.getForegroundService(this, 5, closeIntent, pendingIntentFlags);
            String CHANNEL_ID = "audioProFreeNotifyID";
            notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
            notificationBuilder.setShowWhen(false);
            // The compact view shows actions 0, 1 and 2, which are previous, play/pause and next
            // as added below; close appears only in the expanded view.
            notificationBuilder.setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
            notificationBuilder.setColor(getResources().getColor(R.color.colorAccent));
            notificationBuilder.setLargeIcon(getAlbumArt());
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            notificationBuilder.setContentText(getCurrentArtist());
            notificationBuilder.setContentTitle(getCurrentTitle());
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            notificationBuilder.addAction(R.drawable.player_prev_normal, "previous", pendingPrevIntent);
            // The middle icon shows pause while playing and play while paused; both send
            // notify_pause, which toggles.
            notificationBuilder.addAction(playing ? R.drawable.player_pause_normal : R.drawable.player_play_normal, "play_pause", pendingPauseIntent);
            notificationBuilder.addAction(R.drawable.player_next_normal, "next", pendingNextIntent);
            notificationBuilder.addAction(R.drawable.notify_stop, "close", pendingCloseIntent);
            notification = notificationBuilder.build();
            // Id 7066 is shared with showStartingNotification, so this replaces the starting
            // notice and keeps the service in the foreground.
            startForeground(7066, notification);
        } catch (Exception e)
        {
        }
    }

    public void showStartingNotification()
    {
        // Placeholder with no song or buttons, shown from onCreate until the first song
        // notification replaces it under the same id.
        try
        {
            String CHANNEL_ID = "audioProFreeNotifyID";
            notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
            notificationBuilder.setTicker(getResources().getString(R.string.app_name));
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            notificationBuilder.setContentText("Starting " + getResources().getString(R.string.app_name));
            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            notification = notificationBuilder.build();
            startForeground(7066, notification);
        } catch (Exception e)
        {
        }
    }

    public void updateWidget(boolean playing)
    {
        try
        {
            // Builds one RemoteViews from scratch on each call and pushes it to every widget of
            // the Widget1 provider.
            AppWidgetManager appWidgetManager1 = AppWidgetManager.getInstance(this);
            remoteViews = new RemoteViews(getPackageName(), R.layout.layout_widget_1);
            ComponentName widget1Rule = new ComponentName(this, Widget1.class);

            String title = getCurrentTitle();
            String albumArtist = getCurrentArtist();
            // The first line joins the title and the getCurrentArtist value with a dot, as in
            // "Song  •  Name"; the second line repeats getCurrentArtist.
            remoteViews.setTextViewText(R.id.widtxt1, title + "  •  " + albumArtist);
            remoteViews.setTextViewText(R.id.widtxt2, getCurrentArtist());
            remoteViews.setImageViewResource(R.id.widimg1, R.drawable.notify_albumart_big);

            if (playing)
                remoteViews.setImageViewResource(R.id.widpause, R.drawable.notify_pause1);
            else
                remoteViews.setImageViewResource(R.id.widpause, R.drawable.notify_play1);

            Intent intent = new Intent(this, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("intent", "start_from_widget");
            // Request codes 100 to 103 keep the widget's intents apart from the notification's 1
            // to 5, since only the extras differ.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 100, intent, pendingIntentFlags);
            Intent widgetPrevIntent = new Intent(this, MainService.class);
            widgetPrevIntent.putExtra("widget_prev", true);
            Intent widgetPauseIntent = new Intent(this, MainService.class);
            widgetPauseIntent.putExtra("widget_pause", true);
            Intent widgetNextIntent = new Intent(this, MainService.class);
            widgetNextIntent.putExtra("widget_next", true);
            PendingIntent pendingWidgetPrevIntent = PendingIntent.getForegroundService(this, 101, widgetPrevIntent, pendingIntentFlags);
            PendingIntent pendingWidgetPauseIntent = PendingIntent.getForegroundService(this, 102, widgetPauseIntent, pendingIntentFlags);
            PendingIntent pendingWidgetNextIntent = PendingIntent.getForegroundService(this, 103, widgetNextIntent, pendingIntentFlags);
            remoteViews.setOnClickPendingIntent(R.id.widget1root, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widprev, pendingWidgetPrevIntent);
            remoteViews.setOnClickPendingIntent(R.id.widpause, pendingWidgetPauseIntent);
            remoteViews.setOnClickPendingIntent(R.id.widnext, pendingWidgetNextIntent);
            appWidgetManager1.updateAppWidget(widget1Rule, remoteViews);
        } catch (Exception e)
        {
            // Unlike the rest of the class, a failure here is shown to the user as a toast.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /* Check */
    public Playlist getPlaylist(String playlist)
    {
        try
        {
            // Names compare ignoring case, so "Rock" finds "rock"; the result is null when nothing
            // matches or playlists isn't loaded yet.
            for (int i = 0; i < playlists.size(); i++)
                if (playlist.equalsIgnoreCase(playlists.get(i).getName()))
                    return playlists.get(i);
        } catch (Exception e)
        {
        }

        return null;
    }

    public Song getSongByPath(String path)
    {
        try
        {
            // Linear scan of allSongs by exact path; null when the path isn't in the library.
            for (int i = 0; i < allSongs.size(); i++)
                if (allSongs.get(i).getPath().equals(path))
                    return allSongs.get(i);
        } catch (Exception e)
        {
        }

        return null;
    }

    public Song getVisibleSongByPath(String path)
    {
        try
        {
            for (int i = 0; i < visibleSongs.size(); i++)
                if (visibleSongs.get(i).getPath().equals(path))
                    return visibleSongs.get(i);
        } catch (Exception e)
        {
        }

        return null;
    }

    public String getCurrentUri()
    {
        return currentUri;
    }

    public String getCurrentTitle()
    {
        try
        {
            // A missing song makes getSongByPath return null, and the resulting throw is caught to
            // give an empty title.
            return getSongByPath(currentUri).getTitle();
        } catch (Exception e)
        {
        }
        return "";
    }

    public String getCurrentAlbum()
    {
        try
        {
            // The scanner stores album and artist swapped in Song, so the album is read from
            // getArtist here and getCurrentArtist below reads getAlbum.
            return getSongByPath(currentUri).getArtist();
        } catch (Exception e)
        {
        }
        return "";
    }

    public String getCurrentArtist()
    {
        try
        {
            return getSongByPath(currentUri).getAlbum();
        } catch (Exception e)
        {
        }
        return "";
    }

    public long getCurrentDuration()
    {
        try
        {
            long length = getSongByPath(currentUri).getDuration();

            // A stored duration of 0 falls back to the player's own length for the loaded media.
            if (length == 0 && mediaPlayer != null)
                length = mediaPlayer.getLength();

            return length;
        } catch (Exception e)
        {
        }
        return 0;
    }

    public Bitmap getAlbumArt()
    {
        try
        {
            // A cached image named after the current album is tried first; a missing or empty file
            // falls through to the picture embedded in the song.
            File cf = new File(albumArtsDir + getCurrentAlbum());

            if (cf.exists() && cf.length() > 0)
            {
                Bitmap albumArt = BitmapFactory.decodeFile(cf.getAbsolutePath());
                return albumArt;
            } else
            {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(this, Uri.parse(currentUri));
                byte[] rawArt;
                Bitmap albumArt = null;
                rawArt = mmr.getEmbeddedPicture();
                // With no embedded picture rawArt is null and the throw lands in the catch, which
                // returns the bundled default art.
                albumArt = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length);
                return albumArt;
            }
        } catch (Exception e)
        {
            return BitmapFactory.decodeResource(getResources(), R.drawable.default_album_art);
        }
    }

    public int getMaxBandLevel(short[] bandLevels)
    {
        // Starts at 0 so all-negative bands give 0; the largest level is divided by 100, so {-150,
        // 450, 600} gives 6.
        short maxBandLevel = 0;
        for (short band1Level : bandLevels)
        {
            if (band1Level > maxBandLevel)
            {
                maxBandLevel = band1Level;
            }
        }

        maxBandLevel /= 100;

        return maxBandLevel;
    }

    public String getPresetName(int presetNo)
    {
        // Out-of-range numbers, including the -1 set by a manual band change, give an empty name.
        if (presetNo >= 0 && presetNo < presetCount)
            return presetNames[presetNo];
        else
            return "";
    }

    public int getPresetCount()
    {
        return presetCount;
    }

    public int getCurrentPreset()
    {
        return currentPreset;
    }

    public short[] getLevelRange()
    {
        return levelRange;
    }

    public int getBandFrequency(int bandNo)
    {
        // Band numbers outside 0 to bandCount - 1 give 0.
        if (bandNo >= 0 && bandNo < bandCount)
            return bandFrequencies[bandNo];
        else
            return 0;
    }

    public short getBandLevel(short bandNo)
    {
        if (bandNo >= 0 && bandNo < bandCount)
            return bandLevels[bandNo];
        else
            return 0;
    }

    public int getBandCount()
    {
        return bandCount;
    }

    public short getPreampLevel()
    {
        return preampLevel;
    }

    public short getVirtualizerStrength()
    {
        return virtualizerStrength;
    }

    public short getBassBoostStrength()
    {
        return bassBoostStrength;
    }

    public boolean isPlaying()
    {
        try
        {
            // A player that failed to be created reads as not playing.
            if (mediaPlayer != null)
                return mediaPlayer.isPlaying();
        } catch (Exception e)
        {
        }
        return false;
    }

    public boolean isFavorite(String uri)
    {
        try
        {
            return favorites.contains(uri);
        } catch (Exception e)
        {
        }
        return false;
    }

    public boolean isPauseOnHeadphones()
    {
        return pauseOnHeadphones;
    }

    public long getCurrentPosition()
    {
        try
        {
            // While paused the player isn't asked; savedPosition holds the spot stored by
            // pausePlayback or seekTo.
            if (mediaPlayer != null && isPlaying())
                return mediaPlayer.getTime();
            else
                return savedPosition;
        } catch (Exception e)
        {
        }

        return 0;
    }

    public int getHideShortClips()
    {
        return hideShortClipSeconds;
    }

    public int getRepeatMode()
    {
        return repeatMode;
    }

    public String getSortSongs()
    {
        return sortSongs;
    }

    public String getSortAlbums()
    {
        return sortAlbums;
    }

    public String getSortAlbumTracks()
    {
        return sortAlbumTracks;
    }

    public String getSortArtists()
    {
        return sortArtists;
    }

    public String getSortGenres()
    {
        return sortGenres;
    }

    public String getSortFolders()
    {
        return sortFolders;
    }

    public String getSortFolderSongs()
    {
        return sortFolderSongs;
    }

    public String getSortArtistSongs()
    {
        return sortArtistSongs;
    }

    public String getSortGenreSongs()
    {
        return sortGenreSongs;
    }

    public ArrayList<String> getChosenFolders()
    {
        return chosenFolders;
    }

    public int getQueueIndex()
    {
        try
        {
            // -1 when the current song isn't in the shuffled queue; an unloaded queue throws and
            // also gives -1.
            return queue.indexOf(currentUri);
        } catch (Exception e)
        {

        }
        return -1;
    }

    public int getOrderedQueueIndex()
    {
        try
        {
            return queueOrder.indexOf(currentUri);
        } catch (Exception e)
        {

        }
        return -1;
    }

    public String getQueueTitle()
    {
        return queueTitle;
    }

    public String getQueueType()
    {
        return queueType;
    }

    public boolean isQueueSelected()
    {
        return queueSelected;
    }

    public boolean isQueueModified()
    {
        return queueModified;
    }

    public String getNextSongUri()
    {
        try
        {
            // Mode 3 walks the shuffled queue and every other mode walks queueOrder; a current
            // song missing from the list restarts at its first entry.
            if (repeatMode == 3)
            {
                int queueIndex = queue.indexOf(currentUri);
                if (queueIndex == -1)
                {   //if the current song is not in the queue
                    return (queue.get(0));
                } else if (queueIndex == queue.size() - 1)
                {  //if we are currently the last song of queue
                    if (repeatMode == 1)
                        return (queue.get(0));
                    else
                        return "";
                } else
                {   //normal behavior
                    return (queue.get(queueIndex + 1));
                }
            } else
            {
                int queueIndex = queueOrder.indexOf(currentUri);
                if (queueIndex == -1)
                {   //if the current song is not in the queue
                    return (queueOrder.get(0));
                } else if (queueIndex == queueOrder.size() - 1)
                {  //if we are currently the last song of queue
                    // At the end of queueOrder, mode 1 wraps to the start and other modes return
                    // an empty string, which onEvent reads as the end of the queue.
                    if (repeatMode == 1)
                        return (queueOrder.get(0));
                    else
                        return "";
                } else
                {   //normal behavior
                    return (queueOrder.get(queueIndex + 1));
                }
            }
        } catch (Exception e)
        {
        }
        // An empty or unloaded list throws on get(0) and lands here, also giving an empty string.
        return "";
    }

    public ArrayList<Song> getSongsByGenre(String genre)
    {
        try
        {
            ArrayList<Song> songs = new ArrayList<>();

            // Matches visible songs by getFolder ignoring case, and orders them by the
            // sortFolderSongs setting.
            for (int i = 0; i < visibleSongs.size(); i++)
                if (visibleSongs.get(i).getFolder().equalsIgnoreCase(genre))
                    songs.add(visibleSongs.get(i));

            String sortOrder = sortFolderSongs;

            // List.sort is stable, so sorting by title first and then by the chosen key leaves
            // songs with equal keys in title order; with date, two songs added at the same moment
            // stay in A-to-Z order.
            songs.sort(new Comparator<Song>()
            {
                @Override
                public int compare(Song a, Song b)
                {
                    return (a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase()));
                }
            });

            if (sortOrder.equalsIgnoreCase("date"))
            {
                songs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(Song a, Song b)
                    {
                        // Newest first: b is compared with a, so a later date sorts earlier.
                        return Long.compare(b.getDateAdded(), a.getDateAdded());
                    }
                });
            } else if (sortOrder.equalsIgnoreCase("album"))
            {
                songs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(Song a, Song b)
                    {
                        // Following the scanner's swapped fields, the album sort reads getArtist
                        // and the artist sort reads getAlbum.
                        return (a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase()));
                    }
                });
            } else if (sortOrder.equalsIgnoreCase("artist"))
            {
                songs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(Song a, Song b)
                    {
                        return (a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase()));
                    }
                });
            }

            return songs;
        } catch (Exception e)
        {
        }
        return null;
    }

    public ArrayList<Song> getSongsByFolder(String folder)
    {
        try
        {
            ArrayList<Song> songs = new ArrayList<>();

            // Matches by getGenre and orders by sortGenreSongs, using the same title-then-key
            // scheme as above.
            for (int i = 0; i < visibleSongs.size(); i++)
                if (visibleSongs.get(i).getGenre().equalsIgnoreCase(folder))
                    songs.add(visibleSongs.get(i));

            String sortOrder = sortGenreSongs;

            songs.sort(new Comparator<Song>()
            {
                @Override
                public int compare(Song a, Song b)
                {
                    return (a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase()));
                }
            });

            if (sortOrder.equalsIgnoreCase("date"))
            {
                songs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(Song a, Song b)
                    {
                        return Long.compare(b.getDateAdded(), a.getDateAdded());
                    }
                });
            } else if (sortOrder.equalsIgnoreCase("album"))
            {
                songs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(Song a, Song b)
                    {
                        return (a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase()));
                    }
                });
            } else if (sortOrder.equalsIgnoreCase("artist"))
            {
                songs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(Song a, Song b)
                    {
                        return (a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase()));
                    }
                });
            }

            return songs;
        } catch (Exception e)
        {
        }
        return null;
    }

    public ArrayList<Song> getSongsByArtist(String artist)
    {
        try
        {
            ArrayList<Song> songs = new ArrayList<>();

            // Matches by getAlbum, which holds the artist; only date and album sorts are offered
            // here, and any other setting keeps title order.
            for (int i = 0; i < visibleSongs.size(); i++)
                if (visibleSongs.get(i).getAlbum().equalsIgnoreCase(artist))
                    songs.add(visibleSongs.get(i));

            String sortOrder = sortArtistSongs;

            songs.sort(new Comparator<Song>()
            {
                @Override
                public int compare(Song a, Song b)
                {
                    return (a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase()));
                }
            });

            if (sortOrder.equalsIgnoreCase("date"))
            {
                songs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(Song a, Song b)
                    {
                        return Long.compare(b.getDateAdded(), a.getDateAdded());
                    }
                });
            } else if (sortOrder.equalsIgnoreCase("album"))
            {
                songs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(Song a, Song b)
                    {
                        return (a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase()));
                    }
                });
            }

            return songs;
        } catch (Exception e)
        {
        }
        return null;
    }

    public ArrayList<Song> getSortedSongs()
    {
        try
        {
            // Sorts a copy so the shared visibleSongs keeps its order; an unknown key such as name
            // keeps the title order.
            ArrayList<Song> songs = new ArrayList<>();
            songs.addAll(visibleSongs);

            songs.sort(new Comparator<Song>()
            {
                @Override
                public int compare(Song a, Song b)
                {
                    return (a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase()));
                }
            });

            String sortOrder = getSortSongs();

            if (sortOrder.equalsIgnoreCase("date"))
            {
                songs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(Song a, Song b)
                    {
                        return Long.compare(b.getDateAdded(), a.getDateAdded());
                    }
                });
            } else if (sortOrder.equalsIgnoreCase("album"))
            {
                songs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(Song a, Song b)
                    {
                        return (a.getArtist().toUpperCase().compareTo(b.getArtist().toUpperCase()));
                    }
                });
            } else if (sortOrder.equalsIgnoreCase("artist"))
            {
                songs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(Song a, Song b)
                    {
                        return (a.getAlbum().toUpperCase().compareTo(b.getAlbum().toUpperCase()));
                    }
                });
            }

            return songs;
        } catch (Exception e)
        {
        }
        return null;
    }

    public ArrayList<Song> getVisibleSongs()
    {
        return visibleSongs;
    }

    public ArrayList<Song> getQueueSongs()
    {
        return queueSongs;
    }

    public ArrayList<Song> getSongsByAlbum(String album, String artist)
    {
        try
        {
            ArrayList<Song> albumSongs = new ArrayList<>();

            // Matches by getArtist, which holds the album; with track_number the stable sort
            // orders by track and keeps title order among equal numbers.
            for (int i = 0; i < visibleSongs.size(); i++)
                if (visibleSongs.get(i).getArtist().equalsIgnoreCase(album))
                    albumSongs.add(visibleSongs.get(i));

            String sortOrder = sortAlbumTracks;

            albumSongs.sort(new Comparator<Song>()
            {
                @Override
                public int compare(final Song a, final Song b)
                {
                    return (a.getTitle().toUpperCase().compareTo(b.getTitle().toUpperCase()));
                }
            });

            if (sortOrder.equalsIgnoreCase("track_number"))
            {
                albumSongs.sort(new Comparator<Song>()
                {
                    @Override
                    public int compare(final Song a, final Song b)
                    {
                        // Subtraction gives the sign of the comparison: track 3 against track 7
                        // gives -4, so 3 comes first.
                        return (a.getTrackNumber() - b.getTrackNumber());
                    }
                });
            }

            return albumSongs;
        } catch (Exception e)
        {
        }
        return null;
    }

    public ArrayList<Song> getSongsByAlbumAndArtist(String album, String artist)
    {
        ArrayList<Song> queriedSongs = new ArrayList<>();
        // Searches allSongs, so hidden short clips are included, and has no try, so an unloaded
        // library throws to the caller.
        for (int i = 0; i < allSongs.size(); i++)
        {
            if (allSongs.get(i).getArtist().equalsIgnoreCase(album) && allSongs.get(i).getAlbum().equalsIgnoreCase(artist))
            {
                queriedSongs.add(allSongs.get(i));
            }
        }

        return queriedSongs;
    }

    public long getSleepTimerRemaining()
    {
        return sleepTimerRemaining;
    }

    public String[] getQueueUris()
    {
        try
        {
            // Returns a new array, so changing it leaves the queue alone; null if the queue isn't
            // loaded.
            String[] queuePlaylist = new String[queue.size()];
            for (int i = 0; i < queue.size(); i++)
                queuePlaylist[i] = queue.get(i);
            return queuePlaylist;
        } catch (Exception e)
        {
        }

        return null;
    }

    public String[] getOrderedQueue()
    {
        try
        {
            String[] queuePlaylist = new String[queueOrder.size()];
            for (int i = 0; i < queueOrder.size(); i++)
                queuePlaylist[i] = queueOrder.get(i);
            return queuePlaylist;
        } catch (Exception e)
        {
        }

        return null;
    }

    public int getOrderedQueueSize()
    {
        try
        {
            // -1 rather than 0 signals an unloaded queue.
            return queueOrder.size();
        } catch (Exception e)
        {
        }
        return -1;
    }

    public void setQueueSelected(boolean queueSelected)
    {
        this.queueSelected = queueSelected;
    }

    public void setQueueModified(boolean queueModified)
    {
        this.queueModified = queueModified;
    }

    public void setQueueTitle(String queueTitle)
    {
        this.queueTitle = queueTitle;
    }

    public void setQueueType(String queueType)
    {
        this.queueType = queueType;
    }

    public void setQueueSongs(ArrayList<String> queueSongs)
    {
        try
        {
            // Keeps a copy of the paths and maps each to its library Song; a path missing from
            // allSongs adds a null entry.
            queueSnapshot = new ArrayList<>();
            queueSnapshot.addAll(queueSongs);
            this.queueSongs = new ArrayList<>();

            for (int i = 0; i < queueSongs.size(); i++)
                this.queueSongs.add(getSongByPath(queueSongs.get(i)));
        } catch (Exception e)
        {
        }
    }

    public void setSortSongs(String sortSongs)
    {
        this.sortSongs = sortSongs;
    }

    public void setSortAlbums(String sortAlbums)
    {
        this.sortAlbums = sortAlbums;
    }

    public void setSortAlbumTracks(String sortAlbumTracks)
    {
        this.sortAlbumTracks = sortAlbumTracks;
    }

    public void setSortArtists(String sortArtists)
    {
        this.sortArtists = sortArtists;
    }

    public void setSortGenres(String sortGenres)
    {
        this.sortGenres = sortGenres;
    }

    public void setSortFolders(String sortFolders)
    {
        this.sortFolders = sortFolders;
    }

    public void setSortFolderSongs(String sortFolderSongs)
    {
        this.sortFolderSongs = sortFolderSongs;
    }

    public void setSortArtistSongs(String sortArtistSongs)
    {
        this.sortArtistSongs = sortArtistSongs;
    }

    public void setSortGenreSongs(String sortGenreSongs)
    {
        this.sortGenreSongs = sortGenreSongs;
    }

    public void setOrderedQueue(String[] queuePlaylist)
    {
        try
        {
            // Built as a new list, so references to the old list held elsewhere keep the old
            // order.
            queueOrder = new ArrayList<>();
            queueOrder.addAll(Arrays.asList(queuePlaylist));
        } catch (Exception e)
        {
        }
    }

    public void setShuffleQueue(String[] queuePlaylist)
    {
        try
        {
            queue = new ArrayList<>();
            queue.addAll(Arrays.asList(queuePlaylist));
        } catch (Exception e)
        {
        }
    }

    public void setPreampLevel(short level)
    {
        // Accepts -2000 to 2000 hundredths, so 700 is 7.0; values outside that range change
        // nothing.
        if (level < -2000 || level > 2000)
            return;

        try
        {
            applyPreamp(level, 0);
            preampLevel = level;
            // Reapplied to the player after the change so the new preamp is heard.
            mediaPlayer.setEqualizer(equalizer);
        } catch (Exception e)
        {
        }
    }

    public void setRepeatMode(int mode)
    {
        try
        {
            repeatMode = mode;
            // Mode 3 turns shuffle on and reshuffles the queue; any other mode turns it off, which
            // only clears the flag since queueOrder still holds the unshuffled order.
            setShuffle(mode == 3);
        } catch (Exception e)
        {
        }
    }

    public void setEqualizerBand(short bandNo, short bandLevel)
    {
        try
        {
            if (equalizer != null)
            {
                if (bandNo >= 0 && bandNo < bandCount && bandLevel >= levelRange[0] && bandLevel <= levelRange[1])
                    equalizer.setAmp(bandNo, bandLevel / 100F);

                bandLevels[bandNo] = bandLevel;
                // -1 marks custom levels; getPresetName returns an empty string for it.
                currentPreset = -1;
            }

            applyPreamp(preampLevel, getMaxBandLevel(bandLevels));
            mediaPlayer.setEqualizer(equalizer);
        } catch (Exception e)
        {
        }
    }

    public void applyPreset(short presetNo)
    {
        try
        {
            // Stored before the range check, but only a valid preset number changes the bands.
            currentPreset = presetNo;
            if (equalizer != null && presetNo >= 0 && presetNo < presetCount)
            {
                for (short band = 0; band < bandCount; band++)
                {
                    bandLevels[band] = (short) presetBandLevels[presetNo][band];
                    equalizer.setAmp(band, bandLevels[band] / 100F);
                }
                applyPreamp(preampLevel, getMaxBandLevel(bandLevels));
                mediaPlayer.setEqualizer(equalizer);
            }
        } catch (Exception e)
        {
        }
    }

    public void applyPreamp(int preampLevel, int maxBandLevel)
    {
        // The level is in hundredths, so 700 becomes 7.0; a null equalizer throws to the caller.
        equalizer.setPreAmp(preampLevel / 100F);
    }

    public void setHideShortClips(int hideTimeInSeconds)
    {
        try
        {
            this.hideShortClipSeconds = hideTimeInSeconds;
            filterShortClips();
            notifyUiListeners();
        } catch (Exception e)
        {
        }
    }

    public void filterShortClips()
    {
        try
        {
            // visibleSongs is rebuilt from allSongs; the queue lists are left as they are, so a
            // newly hidden song can still be queued.
            visibleSongs = new ArrayList<>();
            for (int i = 0; i < allSongs.size(); i++)
            {
                // Duration is in ms and divided as an integer, as MusicLibraryLoader does. With 30
                // s, 29,999 ms gives 29 and is hidden while 30,000 ms gives 30 and is shown. With
                // 0, every song is shown.
                if (allSongs.get(i).getDuration() / 1000 >= hideShortClipSeconds)
                    visibleSongs.add(allSongs.get(i));
            }
        } catch (Exception e)
        {
        }
    }

    public void setBassBoostStrength(short strength)
    {
        try
        {
            // 0 to 1000 is the strength scale of Android's BassBoost; out-of-range values or a
            // missing effect change nothing.
            if (bassBoost != null && strength >= 0 && strength <= 1000)
            {
                bassBoost.setStrength(strength);
                bassBoostStrength = strength;
            }
        } catch (Exception e)
        {
        }
    }

    public void setVirtualizerStrength(short strength)
    {
        try
        {
            // Same 0 to 1000 scale as the bass boost; the stored strength changes only when the
            // effect accepted it.
            if (virtualizer != null && strength >= 0 && strength <= 1000)
            {
                virtualizer.setStrength(strength);
                virtualizerStrength = strength;
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Returned by onBind; getService lets a client in the same process call this service directly.
     */
    public class LocalBinder extends Binder
    {
        MainService getService()
        {
            return MainService.this;
        }
    }

    private IBinder binder = new LocalBinder();

    public ArrayList<String> getFavorites()
    {
        return favorites;
    }

    public void replaceQueues(String[] newQueue)
    {
        try
        {
            resetQueues(newQueue);
        } catch (Exception e)
        {
        }
    }

    public void removeSongsFromAllPlaylists(ArrayList<String> removedQueue)
    {
        try
        {
            for (int i = 0; i < playlists.size(); i++)
            {
                for (int j = 0; j < removedQueue.size(); j++)
                {
                    // Looks each Song up in allSongs, so it must run while the songs are still
                    // there, as removeSongs arranges.
                    Song song = getSongByPath(removedQueue.get(j));
                    playlists.get(i).removeSong(song);
                }
            }
        } catch (Exception e)
        {
        }
    }

    public void updateSongTags(String path, SongTags songTags)
    {
        try
        {
            // Edits the library's Song in place; an unknown path gives null and the first setter
            // throws, so nothing changes.
            Song song = getSongByPath(path);

            song.setTitle(songTags.title);
            // Song's album holds the artist and its artist the album, as the scanner stores them
            song.setAlbum(songTags.artist);
            song.setArtist(songTags.album);
            // A non-numeric track number throws here after title, album and artist were set, so
            // year and genre stay as they were and listeners aren't told.
            song.setTrackNumber(Integer.parseInt(songTags.trackNumber));
            song.setYear(Integer.parseInt(songTags.year));
            song.setGenre(songTags.genre);
            notifyUiListeners();
        } catch (Exception e)
        {
        }
    }

    public void applySongTags(ArrayList<Song> songs, String album, String artist, String genre)
    {
        try
        {
            for (int i = 0; i < songs.size(); i++)
            {
                Song song = getSongByPath(songs.get(i).getPath());
                // A null argument leaves that tag unchanged. The song is looked up by path so the
                // library's own Song object is edited. Song's album holds the artist and its artist
                // the album, as the scanner stores them.
                if (album != null)
                    song.setArtist(album);
                if (artist != null)
                    song.setAlbum(artist);
                if (genre != null)
                    song.setGenre(genre);
            }
            notifyUiListeners();
        } catch (Exception e)
        {
        }
    }

    public void createPlaylist(String playlistName)
    {
        try
        {
            // The trimmed name is checked ignoring case, so " Rock " is refused when "rock"
            // exists; each playlist's path is playlistsDir plus its name.
            if (getPlaylist(playlistName.trim()) == null)
            {
                Playlist playlist = new Playlist(playlistName.trim(), playlistsDir + "/" + playlistName.trim(), new ArrayList<Song>());
                playlists.add(playlist);
                notifyUiListeners();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_created), Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show();
        } catch (Exception e)
        {
        }
    }

    public void createPlaylistWithSongs(ArrayList<String> selectedSongs, String playlistName)
    {
        try
        {
            if (getPlaylist(playlistName.trim()) == null)
            {
                Playlist playlist = new Playlist(playlistName.trim(), playlistsDir + "/" + playlistName.trim(), new ArrayList<Song>());
                playlists.add(playlist);
                // Reuses addSongsToPlaylist, which notifies the UI and shows the added toast, so
                // no created toast appears here.
                addSongsToPlaylist(playlistName.trim(), selectedSongs);
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_exists), Toast.LENGTH_SHORT).show();
        } catch (Exception e)
        {
        }
    }

    public void addSongsToPlaylist(String playlistName, ArrayList<String> queue)
    {
        try
        {
            Playlist playlist = getPlaylist(playlistName);

            for (int i = 0; i < queue.size(); i++)
            {
                // Each path is checked with containsTitle before it is added; an unknown playlist
                // throws on the first check, so nothing is added or shown.
                if (!playlist.containsTitle(queue.get(i)))
                    playlist.addSong(getSongByPath(queue.get(i)));
            }

            notifyUiListeners();
            Toast.makeText(getApplicationContext(), getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
        } catch (Exception e)
        {
        }
    }

    public void renamePlaylist(String playlistName, String newName)
    {
        try
        {
            Playlist playlist = getPlaylist(playlistName);
            playlist.setNameAndPath(newName, playlistsDir + "/" + newName);
            notifyUiListeners();
        } catch (Exception e)
        {
        }
    }

    public ArrayList<Playlist> getPlaylists()
    {
        return playlists;
    }

    public ArrayList<Song> getPlaylistSongs(String playlist)
    {
        try
        {
            ArrayList<Song> playlistTracks = new ArrayList<>();
            // Returns a copy of the playlist's songs; an unknown name throws and gives null.
            playlistTracks.addAll(getPlaylist(playlist).getSongs());
            return playlistTracks;
        } catch (Exception e)
        {
        }

        return null;
    }

    public void removeSongFromPlaylist(String playlistName, String selectedSong)
    {
        try
        {
            Playlist playlist = getPlaylist(playlistName);
            playlist.removeSong(getSongByPath(selectedSong));
            notifyUiListeners();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.removed_from_playlist), Toast.LENGTH_SHORT).show();
        } catch (Exception e)
        {
        }
    }

    public void removeSongsFromPlaylist(String playlistName, ArrayList<String> selectedSongs)
    {
        try
        {
            Playlist playlist = getPlaylist(playlistName);
            for (int i = 0; i < selectedSongs.size(); i++)
                playlist.removeSong(getSongByPath(selectedSongs.get(i)));

            notifyUiListeners();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.removed_from_playlist), Toast.LENGTH_SHORT).show();
        } catch (Exception e)
        {
        }
    }

    public void removePlaylist(String playlistName)
    {
        try
        {
            Playlist playlist = getPlaylist(playlistName);
            // An unknown name yields null, which leaves the list unchanged, but listeners are
            // still notified.
            playlists.remove(playlist);
            notifyUiListeners();
        } catch (Exception e)
        {
        }
    }

    public void moveFavorite(int sourceIndex, int targetIndex)
    {
        try
        {
            // The target index counts in the list after removal: moving 0 to 2 in [a, b, c, d]
            // gives [b, c, a, d].
            String song = favorites.get(sourceIndex);
            favorites.remove(sourceIndex);
            favorites.add(targetIndex, song);
            notifyUiListeners();
        } catch (Exception e)
        {
        }
    }

    public void moveInPlaylist(String playlistName, int sourceIndex, int targetIndex)
    {
        try
        {
            Playlist playlist = getPlaylist(playlistName);
            playlist.moveSong(sourceIndex, targetIndex);
            notifyUiListeners();
        } catch (Exception e)
        {
        }
    }

    public void addSongToPlaylist(String playlistName, String selectedSong)
    {
        try
        {
            Playlist playlist = getPlaylist(playlistName);
            if (!playlist.containsTitle(selectedSong))
                playlist.addSong(getSongByPath(selectedSong));

            // The toast shows even when the song was already in the playlist.
            Toast.makeText(getApplicationContext(), getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
            notifyUiListeners();
        } catch (Exception e)
        {
        }
    }

    public void startSleepTimer(long duration)
    {
        try
        {
            // Any running timer is cancelled first, so a new call replaces it and a duration of 0
            // only cancels.
            if (sleepTimer != null)
            {
                sleepTimer.cancel();
                sleepTimer = null;
                sleepTimerRemaining = 0;
            }

            if (duration == 0)
                return;

            // Ticks every 60,000 ms; onFinish pauses playback and posts a separate notification
            // saying why.
            sleepTimer = new CountDownTimer(duration, 60000)
            {
                @Override
                public void onFinish()
                {
                    if (isPlaying())
                        pausePlayback();

                    sleepTimer.cancel();
                    sleepTimer = null;
                    sleepTimerRemaining = 0;
                    showSleepTimerNotification();
                }

                @Override
                public void onTick(long millisUntilFinished)
                {
                    sleepTimerRemaining = millisUntilFinished;
                }
            };

            sleepTimer.start();
            // Set right after start so the UI sees the full duration before the first tick.
            sleepTimerRemaining = duration;
        } catch (Exception e)
        {
        }
    }

    public String[] getSongUris(ArrayList<Song> selectedSongs)
    {
        try
        {
            String[] songUris = new String[selectedSongs.size()];
            for (int i = 0; i < selectedSongs.size(); i++)
                songUris[i] = selectedSongs.get(i).getPath();
            return songUris;
        } catch (Exception e)
        {
        }
        return null;
    }

    public ArrayList<String> getSongPaths(ArrayList<Song> queue)
    {
        try
        {
            ArrayList<String> paths = new ArrayList<>();

            for (int i = 0; i < queue.size(); i++)
                paths.add(queue.get(i).getPath());

            return paths;
        } catch (Exception e)
        {
        }

        return null;
    }

    public void addChosenFolder(String folder)
    {
        try
        {
            // Duplicates are ignored; the list is written at the next save and read by the next
            // rescan.
            if (!chosenFolders.contains(folder))
                chosenFolders.add(folder);
        } catch (Exception e)
        {
        }
    }

    public void removeChosenFolder(String string)
    {
        try
        {
            chosenFolders.remove(string);
        } catch (Exception e)
        {
        }
    }

    public void showSleepTimerNotification()
    {
        try
        {
            androidx.core.app.NotificationCompat.Builder mBuilder = new androidx.core.app.NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_launcher_small2);
            mBuilder.setContentTitle(getString(R.string.playback_paused_by_sleep_timer));
            mBuilder.setContentText(getString(R.string.you_have_set_a_timer));
            mBuilder.setChannelId("audioProFreeNotifyID");
            mBuilder.setAutoCancel(true);
            mBuilder.setOngoing(false);
            Intent intent = new Intent(this, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingIntentFlags);
            mBuilder.setContentIntent(pendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = mBuilder.build();
            // Posted with id 0, apart from the playback notification's 7066, and dismissed when
            // tapped.
            mNotificationManager.notify(0, notification);
        } catch (Exception e)
        {
        }
    }

    public void removeSongs(ArrayList<String> removedSongs)
    {
        try
        {
            // Queues, playlists and favorites are cleaned while the songs are still in allSongs,
            // because the playlist step looks each Song up there.
            removeFromQueues(removedSongs);
            removeSongsFromAllPlaylists(removedSongs);
            removeFavoritesSilently(removedSongs);

            for (int i = 0; i < removedSongs.size(); i++)
            {
                allSongs.remove(getSongByPath(removedSongs.get(i)));
                visibleSongs.remove(getVisibleSongByPath(removedSongs.get(i)));
            }

            notifyUiListeners();
        } catch (Exception e)
        {
        }
    }

    public void removeSong(String removedSong)
    {
        try
        {
            // Same order as removeSongs: the playlist step needs the Song from allSongs, so the
            // library removal comes last.
            removeFromQueue(removedSong);
            removeSongFromAllPlaylists(removedSong);
            removeFavoriteSilently(removedSong);
            allSongs.remove(getSongByPath(removedSong));
            visibleSongs.remove(getVisibleSongByPath(removedSong));
            notifyUiListeners();
        } catch (Exception e)
        {
        }
    }

    public void removeFromQueues(ArrayList<String> selectedSongs)
    {
        try
        {
            queue.removeAll(selectedSongs);
            queueOrder.removeAll(selectedSongs);

            // An emptied queue is rebuilt from all visible songs, which also resets the queue
            // title and type.
            if (queueOrder.size() == 0)
                rebuildQueue();

            // When the current song was removed, playback pauses and the current path moves to the
            // first entry of queueOrder at position 0, without starting it.
            if (selectedSongs.contains(currentUri))
            {
                mediaPlayer.pause();
                currentUri = queueOrder.get(0);
                savedPosition = 0;
            }

            notifyUiListeners();
        } catch (Exception e)
        {
        }
    }

    public void removeFromQueue(String selectedSong)
    {
        try
        {
            queue.remove(selectedSong);
            queueOrder.remove(selectedSong);

            // Same rebuild and current-song rules as removeFromQueues, for a single path.
            if (queueOrder.size() == 0)
                rebuildQueue();

            if (selectedSong.equals(currentUri))
            {
                mediaPlayer.pause();
                currentUri = queueOrder.get(0);
                savedPosition = 0;
            }

            notifyUiListeners();
        } catch (Exception e)
        {
        }
    }

    public void removeSongFromAllPlaylists(String removedSong)
    {
        try
        {
            for (int i = 0; i < playlists.size(); i++)
                playlists.get(i).removeSong(getSongByPath(removedSong));
        } catch (Exception e)
        {
        }
    }

    public void removeFavorites(ArrayList<String> removedQueue)
    {
        try
        {
            for (int i = 0; i < removedQueue.size(); i++)
                favorites.remove(removedQueue.get(i));

            notifyUiListeners();
            Toast.makeText(getApplicationContext(), getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
        } catch (Exception e)
        {
        }
    }

    public void addFavorite(String selectedSong)
    {
        try
        {
            // A song already in favorites isn't added twice, but the toast and update still
            // happen.
            if (!favorites.contains(selectedSong))
                favorites.add(selectedSong);

            notifyUiListeners();
            showToast(getString(R.string.added_to_favorites));
        } catch (Exception e)
        {
        }
    }

    public void removeFavorite(String selectedSong)
    {
        try
        {
            favorites.remove(selectedSong);
            showToast(getString(R.string.removed_from_favorites));
            notifyUiListeners();
        } catch (Exception e)
        {
        }
    }

    public void removeFavoriteSilently(String selectedSong)
    {
        try
        {
            // The silent forms skip the toast and UI update; removeSong and removeSongs notify
            // once at the end.
            favorites.remove(selectedSong);
        } catch (Exception e)
        {
        }
    }

    public void removeFavoritesSilently(ArrayList<String> selectedSongs)
    {
        try
        {
            favorites.removeAll(selectedSongs);
        } catch (Exception e)
        {
        }
    }

    public void setShuffle(boolean mode)
    {
        try
        {
            // An unchanged value returns at once, so repeated calls don't reshuffle.
            if (shuffle == mode)
                return;

            shuffle = mode;

            if (mode)
                shuffleQueue();
        } catch (Exception e)
        {
        }
    }

    public void resetQueues(String[] queue)
    {
        try
        {
            // Both lists start in the given order; only queue is then shuffled, and duplicates are
            // removed from both.
            this.queue = new ArrayList<>();
            this.queueOrder = new ArrayList<>();
            for (int i = 0; i < queue.length; i++)
            {
                this.queue.add(queue[i]);
                this.queueOrder.add(queue[i]);
            }

            shuffleQueue();
            // Deduping after the shuffle keeps the first copy in each list, so the shuffled order
            // decides which duplicate stays in queue.
            dedupeQueues();
        } catch (Exception e)
        {
        }
    }

    public void dedupeQueues()
    {
        try
        {
            // Keeps first occurrences in their order, so [a, b, a, c] becomes [a, b, c]; contains
            // makes the work grow with the square of the queue length.
            ArrayList<String> unique = new ArrayList<String>();
            for (int i = 0; i < queueOrder.size(); i++)
                if (!unique.contains(queueOrder.get(i)))
                    unique.add(queueOrder.get(i));
            queueOrder.clear();
            queueOrder.addAll(unique);

            unique = new ArrayList<String>();
            for (int i = 0; i < queue.size(); i++)
                if (!unique.contains(queue.get(i)))
                    unique.add(queue.get(i));
            queue.clear();
            queue.addAll(unique);
        } catch (Exception e)
        {
        }
    }

    public void rebuildQueue()
    {
        try
        {
            // Uses visibleSongs in their stored order, so hidden short clips are left out of the
            // rebuilt queue.
            queueOrder = new ArrayList<>();
            for (int i = 0; i < visibleSongs.size(); i++)
                queueOrder.add(visibleSongs.get(i).getPath());
            queue = new ArrayList<>();
            queue.addAll(queueOrder);
            shuffleQueue();
            queueTitle = "";
            queueType = getString(R.string.all_songs);
        } catch (Exception e)
        {
        }
    }

    public void shuffleQueue()
    {
        try
        {
            // Fisher-Yates: each position from the end swaps with a random one at or before it,
            // giving every order the same chance.
            Random rand = new Random();
            for (int i = queue.size() - 1; i > 0; i--)
            {
                int index = rand.nextInt(i + 1);
                String swap = queue.get(index);
                queue.set(index, queue.get(i));
                queue.set(i, swap);
            }

            // Move the current song to the front of the shuffled queue
            int index = getQueueIndex();
            // Swaps the current song into slot 0, so shuffled [c, a, b] with a current becomes [a,
            // c, b]; if the current song isn't queued the index is -1, get throws, and the shuffle
            // is kept as it is.
            String swap = queue.get(0);
            queue.set(0, queue.get(index));
            queue.set(index, swap);
        } catch (Exception e)
        {
        }
    }

    public void enqueueNextSong(String selectedSong)
    {
        try
        {
            // Removing first lets a song already queued move to the new spot; the current song is
            // never removed, so it stays in place.
            if (!selectedSong.equals(currentUri))
                removeFromQueue(selectedSong);
            if (!queue.contains(selectedSong))
                queue.add(getQueueIndex() + 1, selectedSong);
            if (!queueOrder.contains(selectedSong))
                queueOrder.add(getOrderedQueueIndex() + 1, selectedSong);
            queueModified = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_next), Toast.LENGTH_SHORT).show();
        } catch (Exception e)
        {
        }
    }

    public void enqueueLastSong(String selectedSong)
    {
        try
        {
            // Same removal rule as enqueueNextSong, so a queued song moves to the end instead of
            // appearing twice.
            if (!selectedSong.equals(currentUri))
                removeFromQueue(selectedSong);
            if (!queue.contains(selectedSong))
                queue.add(selectedSong);
            if (!queueOrder.contains(selectedSong))
                queueOrder.add(selectedSong);
            queueModified = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_last), Toast.LENGTH_SHORT).show();
        } catch (Exception e)
        {
        }
    }

    public void enqueueLast(String[] addedQueue)
    {
        try
        {
            // All removals happen before any insert, so each added path lands once, at the end, in
            // the given order.
            for (int i = 0; i < addedQueue.length; i++)
                if (!addedQueue[i].equals(currentUri))
                    removeFromQueue(addedQueue[i]);
            for (int i = 0; i < addedQueue.length; i++)
            {
                if (!queue.contains(addedQueue[i]))
                    queue.add(addedQueue[i]);
                if (!queueOrder.contains(addedQueue[i]))
                    queueOrder.add(addedQueue[i]);
            }
            queueModified = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_last), Toast.LENGTH_SHORT).show();
        } catch (Exception e)
        {
        }
    }

    public void enqueueNext(String[] addedQueue)
    {
        try
        {
            for (int i = 0; i < addedQueue.length; i++)
                if (!addedQueue[i].equals(currentUri))
                    removeFromQueue(addedQueue[i]);
            // Indexes are read after the removals. Each inserted path goes right after the one
            // inserted before it, so with the current song at 4, [a, b] become 5 and 6; a path that
            // stays in the queue (the current song) takes no place. With the current song absent,
            // -1 puts them at the front.
            int startPosition = getQueueIndex();
            int startPositionOrder = getOrderedQueueIndex();
            for (int i = 0; i < addedQueue.length; i++)
            {
                if (!queue.contains(addedQueue[i]))
                    queue.add(++startPosition, addedQueue[i]);
                if (!queueOrder.contains(addedQueue[i]))
                    queueOrder.add(++startPositionOrder, addedQueue[i]);
            }
            queueModified = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue_next), Toast.LENGTH_SHORT).show();
        } catch (Exception e)
        {
        }
    }

    public void resumePlayback()
    {
        try
        {
            // Reloads the current song from the start, then seeks to savedPosition 50 ms later,
            // once playback has begun; a saved 0 skips the seek.
            playSong(currentUri);

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (savedPosition != 0)
                        mediaPlayer.setTime(savedPosition);
                }
            }, 50);
        } catch (Exception e)
        {
        }
    }

    public void playSong(String songUri)
    {
        try
        {
            // Set before anything can fail, and again in the catch, so a song that can't be opened
            // still becomes the current one.
            currentUri = songUri;

            if (!focusGranted)
                requestAudioFocus();

            // Opened through the content resolver, so the path is treated as a URI; the descriptor
            // is handed to VLC.
            AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(Uri.parse(songUri), "r");
            mediaPlayer.play(afd);
            // The equalizer and the event listener are set on each play, so effects and
            // end-of-track handling follow every new song.
            mediaPlayer.setEqualizer(equalizer);
            mediaPlayer.setEventListener(this);

            // The notification and widget show the playing state 100 ms later.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showNotification(true);
                    updateWidget(true);
                }
            }, 100);
        } catch (Exception e)
        {
            currentUri = songUri;
        }
    }

    public void pausePlayback()
    {
        try
        {
            if (mediaPlayer != null && isPlaying())
            {
                // The position is stored before pausing so resumePlayback and getCurrentPosition
                // can use it.
                savedPosition = (int) mediaPlayer.getTime();
                mediaPlayer.pause();
            }

            // The paused look is applied even when nothing was playing.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showNotification(false);
                    updateWidget(false);
                }
            }, 100);
        } catch (Exception e)
        {
        }
    }

    public void restartOrPrevious()
    {
        try
        {
            // The media session, notification and widget all route here, and it goes straight to
            // skipToPrevious.
            skipToPrevious();
        } catch (Exception e)
        {
        }
    }

    public void skipToPrevious()
    {
        try
        {
            String prevSongUri;
            // There is no wrap at the first song in either list: a toast shows and playback is
            // untouched; a current song missing from the list goes to the list's first entry.
            if (repeatMode == 3)
            {
                int queueIndex = queue.indexOf(currentUri);
                if (queueIndex == 0)
                {   //if we are currently the first song of the queue
                    showToast(getString(R.string.this_is_the_first_song_in_queue));
                    return;
                } else if (queueIndex > 0)
                {   //normal behavior
                    prevSongUri = queue.get(queueIndex - 1);
                } else
                {   //if the current song is not in the queue
                    prevSongUri = queue.get(0);
                }
            } else
            {
                int queueIndex = queueOrder.indexOf(currentUri);
                if (queueIndex == 0)
                {   //if we are currently the first song of the queue
                    showToast(getString(R.string.this_is_the_first_song_in_queue));
                    return;
                } else if (queueIndex > 0)
                {   //normal behavior
                    prevSongUri = queueOrder.get(queueIndex - 1);
                } else
                {   //if the current song is not in the queue
                    prevSongUri = queueOrder.get(0);
                }
            }

            playSong(prevSongUri);
        } catch (Exception e)
        {
        }
    }

    public void skipToNext()
    {
        try
        {
            String nextSongUri;
            // Same list choice as getNextSongUri; a current song missing from the list goes to its
            // first entry.
            if (repeatMode == 3)
            {
                int queueIndex = queue.indexOf(currentUri);
                if (queueIndex == -1)
                {   //if the current song is not in the queue
                    nextSongUri = queue.get(0);
                } else if (queueIndex != queue.size() - 1)
                {   //normal behavior
                    nextSongUri = queue.get(queueIndex + 1);
                } else if (repeatMode == 1)
                {   //if we are currently the last song of queue, but repeat mode is playlist
                    nextSongUri = queue.get(0);
                } else
                {   //if we are currently the last song of the queue
                    showToast(getString(R.string.this_is_the_last_song_in_queue));
                    return;
                }
            } else
            {
                // Outside mode 3, queueOrder is walked; at its last song mode 1 wraps to the start
                // and other modes show a toast without changing playback.
                int queueIndex = queueOrder.indexOf(currentUri);
                if (queueIndex == -1)
                {   //if the current song is not in the queue
                    nextSongUri = queueOrder.get(0);
                } else if (queueIndex != queueOrder.size() - 1)
                {   //normal behavior
                    nextSongUri = queueOrder.get(queueIndex + 1);
                } else if (repeatMode == 1)
                {   //if we are currently the last song of queue, but repeat mode is playlist
                    nextSongUri = queueOrder.get(0);
                } else
                {   //if we are currently the last song of the queue
                    showToast(getString(R.string.this_is_the_last_song_in_queue));
                    return;
                }
            }

            playSong(nextSongUri);
        } catch (Exception e)
        {
        }
    }

    public void savePreferences()
    {
        try
        {
            // Mirrors the keys read in onCreate, plus the band levels; commit writes them
            // synchronously before returning.
            prefsEditor.putString("cur_song_uri", currentUri);
            prefsEditor.putLong("cur_song_pos", savedPosition);
            prefsEditor.putInt("repeat", repeatMode);
            prefsEditor.putBoolean("shuffle", shuffle);
            prefsEditor.putInt("cur_preset", currentPreset);
            prefsEditor.putInt("bb_level", bassBoostStrength);
            prefsEditor.putInt("vr_level", virtualizerStrength);
            prefsEditor.putInt("pa_level", preampLevel);
            prefsEditor.putString("sort_songs", sortSongs);
            prefsEditor.putString("sort_albums", sortAlbums);
            prefsEditor.putString("sort_album_tracks", sortAlbumTracks);
            prefsEditor.putString("sort_artists", sortArtists);
            prefsEditor.putString("sort_genres", sortGenres);
            prefsEditor.putString("sort_folders", sortFolders);
            prefsEditor.putString("sort_folder_songs", sortFolderSongs);
            prefsEditor.putString("sort_artist_songs", sortArtistSongs);
            prefsEditor.putString("sort_genre_songs", sortGenreSongs);
            prefsEditor.putBoolean("service_running", false);
            prefsEditor.putInt("hide_short_clips", hideShortClipSeconds);
            prefsEditor.putBoolean("pause_on_headphones", pauseOnHeadphones);
            prefsEditor.putBoolean("use_english", useEnglish);
            prefsEditor.putString("queue_title", queueTitle);
            prefsEditor.putString("queue_type", queueType);
            prefsEditor.putBoolean("is_queue_selected", queueSelected);
            prefsEditor.putBoolean("is_queue_modified", queueModified);
            prefsEditor.putLong("cross_fade_duration", crossFadeDuration);
            prefsEditor.putLong("gap_less_duration", gapLessDuration);

            // Keys band0, band1 and so on, read back by initEqualizer.
            for (int band = 0; band < bandCount; band++)
                prefsEditor.putInt("band" + Integer.toString(band), bandLevels[band]);

            prefsEditor.commit();
        } catch (Exception e)
        {
        }
    }

    public void seekTo(int newMillis)
    {
        try
        {
            // While paused only savedPosition changes, so the new spot takes effect at the next
            // resume.
            if (mediaPlayer != null && isPlaying())
            {
                mediaPlayer.setTime(newMillis);
            } else
            {
                savedPosition = newMillis;
            }

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showNotification(isPlaying());
                    updateWidget(isPlaying());
                }
            }, 100);
        } catch (Exception e)
        {
        }
    }

    public void showToast(String message)
    {
        try
        {
            // Cancelling the last toast keeps repeated messages, such as pressing next at the end
            // of the queue, from piling up.
            if (toast != null)
                toast.cancel();
            toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e)
        {
        }
    }
}
