/*
 * Shows a web search for the current song's lyrics next to playback controls that drive
 * MainService. onResume starts and binds the service. Once connected, the activity registers as
 * the service's queue listener and closes itself whenever onChanged is called. A timer created in
 * onCreate fires every 200 ms and posts a tick to the main thread. Each tick refreshes the
 * play/pause icon, the seek bar, the title and subtitle, and starts a new search when the
 * service's current URI differs from the last one seen. Dragging the seek bar sets isSeeking, so
 * ticks leave the bar alone until the touch ends and the seek is sent.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ChangeListener;

@SuppressWarnings("deprecation")
public class ActivityLyrics extends LocalizedActivity implements ChangeListener {
    /**
     * An empty artist yields an empty subtitle even when album has text; otherwise ("A", "B")
     * gives "A  •  B".
     */
    public String formatSubtitle(String artist, String album) {
        if (artist.isEmpty()){
            return "";
        }
        return artist+"  •  "+album;
    }

    /**
     * Colors the system bars, then picks a window background from themeIndex. In-range values use
     * a bundled drawable, -1 uses the saved custom wallpaper if that file exists, and any other
     * value falls back to the first drawable. Any exception is swallowed, which leaves whatever
     * was already applied.
     */
    public void applyTheme(Activity context){

        try {
            Window window = context.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(context.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(context.getResources().getColor(R.color.bottomNavColorMax));
            if (themeIndex >=0 && themeIndex<themeBackgrounds.length) {
                window.setBackgroundDrawableResource(themeBackgrounds[themeIndex]);
            }
            else if (themeIndex==-1){
                // The path comes from this activity's files directory, not from the context
                // argument.
                File file = new File(getFilesDir().getPath()+"/app/custom_wallpaper_org.png");
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }
            else {
                window.setBackgroundDrawableResource(themeBackgrounds[0]);
            }

        }catch (Exception ignored){}

    }

    @Override
    public void onChanged(boolean ended) {
        // The ended flag is ignored, so every queue change reported by the service closes this
        // screen.
        finish();
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void nextButtonClicked(View view){
        try {
            service.skipToNext();
        }catch (Exception ignored){}
    }

    @Override
    public void onBackPressed() {
        try {
        // Back steps through pages visited inside the WebView before it leaves the activity; an
        // exception falls back to the default behavior.
        if (lyricsWebView.canGoBack())//go back on web browser
            lyricsWebView.goBack();
        else
            super.onBackPressed();
        }catch (Exception e){
            super.onBackPressed();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyrics);
        try {
            // If reading preferences fails, settings stays null and themeIndex keeps 0.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = settings.getInt("theme", 0);
        }catch (Exception ignored){}

        LinearLayout root=(LinearLayout)findViewById(R.id.root);
        LinearLayout header=(LinearLayout)findViewById(R.id.header);
        lyricsWebView = findViewById(R.id.lyrics_web_view);
        loadProgressBar = findViewById(R.id.load_progress_bar);
        lyricsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps links inside this WebView instead
                // of handing them to another app.
                view.loadUrl(url);
                return true;
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // If the user's internet is not working, this will be called:
                Toast.makeText(getApplicationContext(),getString(R.string.internet_connection_error),Toast.LENGTH_SHORT).show();
                // Any load error closes the screen after the toast.
                finish();
            }
        });
        lyricsWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                loadProgressBar.setProgress(progress);
                // The bar is hidden only once loading reports 100 percent.
                loadProgressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        lyricsWebView.getSettings().setLoadsImagesAutomatically(true);
        lyricsWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        playPauseView = (ImageView) findViewById(R.id.play_pause);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        songNameView = (TextView) findViewById(R.id.song_name);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        try {

            // The selected state lets these views scroll as a marquee when their layout enables
            // it.
            songNameView.setSelected(true);
            artistNameView.setSelected(true);
        }catch (Exception ignored){}

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {

            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Hint: When tracking starts, set a boolean
                isSeeking = true;
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                //When tracking stops, you know which progress
                //to set and tracking stops.
                try {
                    isSeeking = false;
                    // Progress is treated as a 0 to 1000 scale: 500 with a duration of 180000
                    // seeks to 90000.
                    service.seekTo((int)((seekBar.getProgress() * service.getCurrentDuration()) / 1000L));
                }catch (Exception ignored){}
            }
        });

        // The handler is created here on the main thread, so runnables posted from the timer's
        // thread run on the UI thread.
        timer = new Timer();
        handler = new Handler();
        progressTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Each block below is wrapped on its own. Before the service connects,
                            // service is null, the call throws, and that part of the tick does
                            // nothing.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                playPauseView.setImageResource(isPlaying ? R.drawable.pause_1 : R.drawable.play_1);
                            }
                        }catch (Exception ignored){}

                        try {

                            // currentTrackKey starts as "", so the first tick that has a track
                            // always loads a search.
                            if (!currentTrackKey.equals(service.getCurrentUri())){
                                currentTrackKey=service.getCurrentUri();
                                artistNameView.setText(formatSubtitle(service.getCurrentArtist(),service.getCurrentAlbum()));
                                songNameView.setText(service.getCurrentTitle());
                                // The query is "artist title lyrics", URL-encoded as UTF-8, so
                                // spaces become '+'.
                                encodedQuery = URLEncoder.encode(service.getCurrentArtist() + " " + service.getCurrentTitle() + " lyrics", "utf-8");
                                lyricsWebView.loadUrl(searchUrl +encodedQuery+ searchSuffix);
                                // Clearing history on a track change keeps back presses from
                                // reaching searches for earlier songs.
                                lyricsWebView.clearHistory();

                            }

                        }catch (Exception ignored){}
                        try {
                            if (!isSeeking) {
                                // This scales position to the bar's range: 45000 of 180000 with a
                                // max of 1000 gives 250. A zero duration throws, and the bar keeps
                                // its last value.
                                final long pos = service.getCurrentPosition() * seekBar.getMax() / service.getCurrentDuration();
                                seekBar.setProgress((int) pos);
                            }

                        }catch (Exception ignored){}
                    }
                });
            }
        };
        // The first tick comes after 100 ms, then one every 200 ms until the timer is cancelled.
        timer.schedule(progressTask, 100, 200);
    }

    Handler handler;
    Timer timer;
    TimerTask progressTask;

    @Override
    public void onDestroy() {
        try {
            // The listener is removed before unbinding so the service no longer calls onChanged on
            // a destroyed activity.
            if (serviceBound) {
                service.removeQueueListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }catch (Exception ignored){}
        try {
            // Cancelling stops further ticks; a tick already posted to the handler may still run.
            timer.cancel();
        }catch (Exception ignored){}
        super.onDestroy();
    }

    @Override

    protected void onNewIntent(Intent intent){
        try {
            // Storing the new intent makes later getIntent calls return it instead of the launch
            // intent.
            setIntent(intent);
        }catch (Exception ignored){}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {

        super.onPause();

    }

    ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder iservice) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iservice;
                // get service
                service = binder.getService();
                serviceBound = true;

                // Registering here is what routes the service's changes to onChanged.
                service.addQueueListener(ActivityLyrics.this);

            }catch (Exception ignored){}

        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset. The old service reference stays, and onResume will bind
            // again.
            serviceBound = false;
        }
    };




    @Override
    public void onResume() {
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);

                // The service is started as well as bound, so it can keep running after this
                // activity unbinds.
                startForegroundService(serviceIntent);

                // bind to service
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Exception ignored){}

        // Re-reading the theme on every resume applies changes made while this screen was hidden.
        loadTheme();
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
    public void playPauseButtonClicked(View view) {
        try {
            // isPlaying is the value cached by the last tick, so it can lag the service by up to
            // one tick.
            if (isPlaying)
                service.pausePlayback();
            else
                service.resumePlayback();
        }catch (Exception ignored){}
    }
    public void prevButtonClicked(View view){
        try {
            service.restartOrPrevious();
        }catch (Exception ignored){}
    }
    public void loadTheme(){
        try {

            // This throws if settings was never obtained, and the catch then leaves the theme
            // unchanged.
            themeIndex = settings.getInt("theme", 0);
            applyTheme(this);
        }catch (Exception ignored){
        }

    }
    MainService service;
    ImageView playPauseView;
    TextView artistNameView,songNameView;
    boolean isPlaying,serviceBound=false;
    /**
     * The URI of the track whose search is loaded; compared on each tick to detect a track change.
     */
    String currentTrackKey="";
    SeekBar seekBar;
    boolean isSeeking=false;
    WebView lyricsWebView;
    String encodedQuery = "";
    /**
     * The encoded query and searchSuffix are appended to this base to form the page URL.
     */
    String searchUrl = "https://www.google.com/search?q=";
    String searchSuffix = "";
    ProgressBar loadProgressBar;
    SharedPreferences settings;
    /**
     * 0 and 1 index themeBackgrounds; -1 selects the custom wallpaper file.
     */
    int themeIndex=0;
    int[] themeBackgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2};
    Intent serviceIntent;
}
