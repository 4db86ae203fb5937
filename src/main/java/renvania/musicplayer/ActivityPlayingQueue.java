/*
 * Shows the playback queue held by MainService as a drag-sortable list, with a bottom bar for the
 * current song, play/pause, and buttons and menus that open other screens or dialogs. onResume
 * starts and binds the service. onServiceConnected then registers this activity as a queue
 * listener and a UI listener, and calls loadQueue and restoreScrollPosition to fill and position
 * the list. A 200 ms timer posts to the main thread to poll play state and the current URI,
 * refreshing the bottom bar and the rows when either changes. Drag and remove callbacks edit
 * queueSongs locally and push the new order or the removal back to the service. Nearly every step
 * sits inside a catch-all, so a failing call, such as one made before binding, is silently
 * dropped.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityPlayingQueue extends LocalizedActivity implements ToggleListener, ChangeListener {

    /**
     * Null until onServiceConnected; calls made before then throw inside their try blocks and do
     * nothing.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Set on connect and cleared on disconnect or destroy; it gates the poller, the bind in
     * onResume and the scroll restore.
     */
    boolean bound=false;
    Timer timer;
    android.os.Handler handler;
    TimerTask timerTask;
    /**
     * Last play state seen by the poller. playPauseButtonClicked relies on it, so it can lag the
     * service by up to one 200 ms tick.
     */
    boolean playing=false;
    /**
     * Songs resolved from queueIds in queue order. Paths the service cannot resolve are skipped,
     * so list positions index this list rather than the raw id array.
     */
    ArrayList<Song> queueSongs;
    /**
     * Song paths in queue order; rebuilt from queueSongs after every drag or removal.
     */
    String[] queueIds;
    DragSortListView listView;
    PlayingQueueAdapter queueAdapter;
    EmptySearchAdapter emptyAdapter;
    SharedPreferences prefs;
    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    ImageView playPauseView,albumArtView;
    TextView songNameView,artistNameView;
    androidx.appcompat.app.AlertDialog loadingDialog;
    /**
     * URI of the current song as last seen by the poller. It starts empty, so the first poll that
     * returns a URI fills the bottom bar; the remove listener also refuses to drop this song.
     */
    String currentSongId="";
    /**
     * Index into themeBackgrounds; -1 selects the custom wallpaper file instead.
     */
    int theme=0;
    /**
     * List scroll state captured before loadQueue swaps adapters and reapplied afterwards.
     */
    Parcelable listState=null;
    /**
     * Shared with the sleep timer dialog's listeners, which write it while the OK button reads it.
     */
    int sleepTimerMinutes=0;
    /**
     * Set only by slider movement after the dialog opens, so pressing OK without touching the
     * slider leaves the running timer alone.
     */
    boolean sleepTimerChanged=false;
    int[] themeBackgrounds = new int[]{R.drawable.z_bk_1,R.drawable.releaseq};

    /**
     * Registration must finish before loadQueue, because the queue and the listeners both come
     * from the bound service.
     */
    ServiceConnection serviceConnection =new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder localBinder) {
            try{
                // If the cast or registration throws, the error is swallowed and loadQueue still
                // runs, but it finds no service and leaves the list empty.
                MainService.LocalBinder binder= (MainService.LocalBinder)localBinder;
                service=binder.getService();
                bound=true;

                service.addQueueListener(ActivityPlayingQueue.this);
                service.addUiListener(ActivityPlayingQueue.this);

            }catch (Exception x){}
            loadQueue();
            restoreScrollPosition();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_queue);

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(R.id.bottom);

        inflater=LayoutInflater.from(this);
        // The list is inflated on its own and handed to the pager as its only page, under the
        // songs title.
        listView= (DragSortListView)inflater.inflate(R.layout.listview_dslv,null);
        viewPager=(ViewPager)findViewById(R.id.viewpager);

        pagerAdapter=new ViewPagerAdapter(1,new String[]{getString(R.string.songs)},new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);

        // The controller draws the dragged row and reads touch events. Dragging starts from the
        // row's img1 view, and taps on the remove view delete the row through removeListener.
        com.mobeta.android.dslv.DragSortController controller = new com.mobeta.android.dslv.DragSortController(listView);
        controller.setDragHandleId(R.id.img1);
        controller.setClickRemoveId(R.id.remove);
        controller.setRemoveEnabled(true);
        controller.setDragInitMode(0);
        controller.setSortEnabled(true);
        controller.setRemoveMode(1);
        controller.setBackgroundColor(getResources().getColor(R.color.multiSelectedColor));

        // Both registrations are needed: the float view manager renders the row being dragged, and
        // the touch listener feeds gestures to the controller.
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setMaxScrollSpeed(4f);

        // Passes the row's text_container child; playingSongClicked climbs two parents from it to
        // reach the row view that carries the ViewHolder tag.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                playingSongClicked(view.findViewById(R.id.text_container));
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Multi-select opens only when there are real songs, since an empty queue shows
                // the placeholder adapter. Returning true consumes the press, so no item click
                // follows it.
                if(queueSongs.size()>0){
                    openMultiSelect(view.findViewById(R.id.text_container));
                }
                return true;
            }
        });


        // If reading preferences fails, prefs stays null and the later theme refresh fails quietly
        // inside its own try.
        try{
            prefs = getApplicationContext().getSharedPreferences("my_settings",Context.MODE_PRIVATE);
            theme = prefs.getInt("theme",0);
        }catch (Exception x){}

        playPauseView= findViewById(R.id.play_pause);
        albumArtView=findViewById(R.id.album_art);
        songNameView=findViewById(R.id.song_name);
        artistNameView=findViewById(R.id.artist_name);

        // Polls the service for play state and current song changes
        timer = new Timer();
        // Created on the main thread so TimerTask runs, which happen on the timer thread, can post
        // view updates back to the UI thread.
        handler=new android.os.Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if(bound){
                            try{
                                // Only a change in state swaps the icon, so steady playback costs
                                // no view work.
                                if(playing!=service.isPlaying()){
                                    playing=service.isPlaying();
                                    if(playing){playPauseView.setImageResource(R.drawable.pause_1);}
                                    else{playPauseView.setImageResource(R.drawable.play_1);}
                                }
                            }catch (Exception x){}
                            try{
                                // A new current URI refreshes the title, artist and art, and
                                // redraws the rows so the highlight follows the song.
                                if(!currentSongId.equals(service.getCurrentUri())){
                                    currentSongId=service.getCurrentUri();
                                    songNameView.setText(service.getCurrentTitle());
                                    artistNameView.setText(service.getCurrentArtist());
                                    albumArtView.setImageBitmap(service.getAlbumArt());
                                    queueAdapter.notifyDataSetChanged();
                                }
                            }catch (Exception x){}
                        }
                    }
                });
            }
        };
        // First poll after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100,200);
    }

    /**
     * Unregisters both listeners before unbinding, then cancels the timer so no more updates are
     * posted to a destroyed activity.
     */
    public void onDestroy(){
        try{
            if(bound){
                service.removeUiListener((ToggleListener) this);
                service.removeQueueListener((ChangeListener)this);
                unbindService(serviceConnection);
                bound=false;
            }
        }catch (Exception x){}

        try{ timer.cancel(); }catch(Exception z){}
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets restoreScrollPosition read the scroll extras that come
        // with a relaunch.
        try{ setIntent(intent); }catch (Exception x){}
        super.onNewIntent(intent);
    }

    public void onPause(){
        super.onPause();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds only when not yet bound, and starts the service in the foreground first. The
     * connection arrives later, so on the first resume the scroll restore happens in
     * onServiceConnected instead of here.
     */
    public void onResume(){
        try{
            if(!bound){
                serviceIntent=new Intent(this,MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent,serviceConnection,Context.BIND_AUTO_CREATE);
            }
        }catch (Exception x){}
        // Runs on every resume so a theme picked in another screen shows up on return.
        updateTheme();
        if(bound){
            restoreScrollPosition();
        }
        super.onResume();
    }

    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onStart(){
        super.onStart();
    }

    public void onStop(){
        super.onStop();
    }

    public void backButtonClicked(View v){
        finish();
    }

    /**
     * The name is trimmed first; a blank name shows a toast and creates nothing, and the dialog
     * closes either way.
     */
    public void createPlaylistButtonClicked(View v){
        try{
            LinearLayout linear= (LinearLayout)LayoutInflater.from(ActivityPlayingQueue.this).inflate(R.layout.layout_dialog_create_playlist,null);
            final EditText input = linear.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder builder=new androidx.appcompat.app.AlertDialog.Builder(ActivityPlayingQueue.this);
            builder.setView(linear);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String name=input.getText().toString().trim();
                    if(!name.isEmpty()){ service.createPlaylist(name); }
                    else{
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.empty_name),Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
            });
            builder.show();//show
        }catch (Exception x){}
    }

    public void eqButtonClicked(View v){
        try{
            Intent intent=new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(intent);
        }catch (Exception x){}
    }

    public void favoritesListButtonClicked(View v){
        try{
            Intent intent=new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            startActivity(intent);
        }catch (Exception x){}
    }

    public void lyricsButtonClicked(View v){
        try{
            Intent intent=new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(intent);
        }catch (Exception x){}
    }

    /**
     * Each menu item calls the matching button handler with a null view, which those handlers
     * ignore.
     */
    public void menuButtonClicked(View v){
        try{
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_playing_queue, popup.getMenu());
            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem item) {
                    try{
                        if(item.getItemId()==R.id.refresh){ refreshButtonClicked(null); }
                        else if(item.getItemId()==R.id.search){ searchButtonClicked(null); }
                        else if(item.getItemId()==R.id.sleep_timer){ sleepTimerButtonClicked(null); }
                        else if(item.getItemId()==R.id.equalizer){ eqButtonClicked(null); }
                        else if(item.getItemId()==R.id.settings){ settingsButtonClicked(null); }
                    }catch (Exception x){}
                    return false;
                }
            });
        }catch (Exception x){}
    }

    public void nextButtonClicked(View v){
        try{ service.skipToNext(); }catch (Exception x){}
    }

    public void openPlayer(){
        try{
            Intent i=new Intent(getApplicationContext(), ActivityPlayer.class);
            try{ i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }
            catch(Exception x){}
            startActivity(i);
        }catch (Exception x){}
    }

    /**
     * Chooses based on the cached playing flag rather than asking the service.
     */
    public void playPauseButtonClicked(View v){
        try{
            if(playing){service.pausePlayback();}
            else{service.resumePlayback();}
        }catch (Exception x){}
    }

    public void bottomClicked(View v){
        openPlayer();
    }

    /**
     * The row's ViewHolder dateText holds the song path, compared against the service's current
     * URI. Tapping the current song only resumes it if paused; any other row starts that song.
     */
    public void playingSongClicked(View handle){
        try{
            View mainView=(View) handle.getParent().getParent();
            if(service.getCurrentUri().equals(((ViewHolder) mainView.getTag()).dateText)){
                if(!service.isPlaying()){service.resumePlayback();}
            }else{
                service.playSong(((ViewHolder) mainView.getTag()).dateText);
            }
        }catch (Exception x){}
    }

    public void prevButtonClicked(View v){
        try{ service.restartOrPrevious(); }catch (Exception x){}
    }

    public void queueButtonClicked(View v){
        try{
           Intent intent=new Intent(getApplicationContext(), ActivityPlayingQueue2.class);
           startActivity(intent);
        }catch (Exception x){}
    }

    /**
     * The loading dialog stays up until the service calls onToggled, which reloads the queue and
     * dismisses it.
     */
    public void refreshButtonClicked(View v){
        try{
            service.saveAndRescan();
            showLoadingDialog();
        }catch (Exception x){}
    }

    /**
     * Paths are collected when the dialog opens, so the playlist captures the queue as it was at
     * that moment. An empty queue only shows a toast.
     */
    public void saveQueueAsPlaylistButtonClicked(View v){
        try{
            if(queueSongs.size()==0){
                Toast.makeText(getApplicationContext(),
                        getString(R.string.no_songs_here),Toast.LENGTH_SHORT).show();
            }else{

                final ArrayList<String> paths = new ArrayList<String>();
                for(int i=0;i<queueSongs.size();i++){ paths.add(queueSongs.get(i).getPath()); }

                LinearLayout linear= (LinearLayout)LayoutInflater.from(ActivityPlayingQueue.this)
                        .inflate(R.layout.layout_dialog_save_as_playlist,null);
                final EditText input = linear.findViewById(R.id.edit_text);

                androidx.appcompat.app.AlertDialog.Builder builder=new androidx.appcompat.app.AlertDialog.Builder(ActivityPlayingQueue.this);
                builder.setView(linear);

                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String name=input.getText().toString().trim();
                        if(!name.isEmpty()){ service.createPlaylistWithSongs(paths,name); }
                        else{
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.empty_name),Toast.LENGTH_SHORT).show();
                        }
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
                });
                builder.show();//show
            }
        }catch (Exception x){}
    }

    public void searchButtonClicked(View v){
        try{
            Intent intent=new Intent(getApplicationContext(), ActivitySearch.class);
            try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }
            catch(Exception x){}
            startActivity(intent);
        }catch (Exception x){}
    }

    public void settingsButtonClicked(View v){
        try{
            Intent intent=new Intent(getApplicationContext(), ActivitySettings.class);
            try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }
            catch(Exception x){}
            startActivity(intent);
        }catch (Exception x){}
    }

    /**
     * Each queue path is parsed as a Uri and sent through a chooser as one multi-item audio share.
     */
    public void shareQueueButtonClicked(View v){
        try{
            final ArrayList<String> paths = new ArrayList<String>();
            for(int i=0;i<queueSongs.size();i++){ paths.add(queueSongs.get(i).getPath()); }
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (int i = 0; i < paths.size(); i++) { uris.add(Uri.parse(paths.get(i))); }
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("audio/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.share)));
        }catch (Exception x){}
    }

    /**
     * Sets the dialog's starting value from the time remaining on the service's timer.
     */
    public void sleepTimerButtonClicked(View v){
        try{
            LinearLayout linear= (LinearLayout)LayoutInflater.from(ActivityPlayingQueue.this)
                    .inflate(R.layout.layout_sleep_timer_dialog,null);
            androidx.appcompat.app.AlertDialog.Builder builder=new androidx.appcompat.app.AlertDialog.Builder(ActivityPlayingQueue.this);
            final TextView sleepText= linear.findViewById(R.id.sleep_timer_txt);
            SeekBar seekBar = linear.findViewById(R.id.sleep_timer_seekbar);
            sleepTimerChanged = false;

            // Remaining milliseconds become seconds, capped at 3*60*60 = 10800 s, then converted
            // to minutes for the slider.
            sleepTimerMinutes =(int)(service.getSleepTimerRemaining()/1000);
            if(sleepTimerMinutes>3*60*60){sleepTimerMinutes=3*60*60;}
            sleepTimerMinutes=ImageUtils.secondsToMinutes(sleepTimerMinutes);
            // Set before the change listener is attached, so this starting value does not mark the
            // timer as changed.
            seekBar.setProgress(sleepTimerMinutes);
            if(sleepTimerMinutes==0){sleepText.setText(getString(R.string.off));}
            else{
                sleepText.setText(String.format(Locale.getDefault(),
                        getString(R.string.this_many_minutes),sleepTimerMinutes));
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Fires for every progress change once attached, so both drags and taps set
                    // the changed flag and update the label.
                    sleepTimerMinutes =seekBar.getProgress();
                    sleepTimerChanged = true;
                    if(sleepTimerMinutes ==0){sleepText.setText(getString(R.string.off));}
                    else{
                        sleepText.setText(String.format(Locale.getDefault(),
                                getString(R.string.this_many_minutes),sleepTimerMinutes));
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepTimerMinutes =seekBar.getProgress();
                    if(sleepTimerMinutes ==0){sleepText.setText(getString(R.string.off));}
                    else{
                        sleepText.setText(String.format(Locale.getDefault(),
                                getString(R.string.this_many_minutes),sleepTimerMinutes));
                    }
                }
            });
            builder.setView(linear);
            builder.setCancelable(false);
            // Restarts the service timer only if the slider moved. The toast shows whenever the
            // value is non-zero, even if it was left unchanged.
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(sleepTimerChanged){
                        // The cast to long happens before the multiplication, so the product is
                        // computed in long; for example 15 minutes gives 900000 ms.
                        service.startSleepTimer((long)sleepTimerMinutes*60000);
                    }
                    if(sleepTimerMinutes !=0){
                        Toast.makeText(getApplicationContext(),String.format(Locale.getDefault(),
                                getString(R.string.music_will_stop_after_this_many_minutes),
                                sleepTimerMinutes),Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();//show
        }catch (Exception x){}
    }

    public void themesButtonClicked(View v){
        try{
            Intent i=new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(i);
        }catch (Exception x){}
    }

    /**
     * Rereads the theme preference, then repaints the window.
     */
    public void updateTheme(){
        try{
            theme=prefs.getInt("theme", 0);
            applyWindowTheme(this);
        }catch (Exception x){}
    }

    /**
     * A queue-listener callback from the service; any change notice closes this screen.
     */
    @Override public void onChanged(boolean b) {
        finish();
    }

    /**
     * Colors the status and navigation bars, then picks the window background from the theme. A
     * valid index uses themeBackgrounds, so theme 1 gives releaseq. Theme -1 loads the custom
     * wallpaper file if it exists and returns early either way. Any other value falls back to the
     * first entry, so theme 5 gives z_bk_1.
     */
    public void applyWindowTheme(Activity activity){
        try{
            Window window=activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(
                    activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(
                    activity.getResources().getColor(R.color.bottomNavColorMax));
            Drawable dr;
            int resId = themeBackgrounds[0];
            if(theme >= 0 && theme < themeBackgrounds.length){ resId = themeBackgrounds[theme]; }
            else if(theme==-1){
                File f=new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if(f.exists()) {
                    Bitmap b= BitmapFactory.decodeFile(f.getAbsolutePath());
                    dr=new BitmapDrawable(b);
                    window.setBackgroundDrawable(dr);
                }
                return;
            }
            window.setBackgroundDrawableResource(resId);
        }catch (Exception x){}
    }

    /**
     * A UI-listener callback from the service; it rebuilds the list and closes any loading dialog
     * left by a rescan.
     */
    @Override public void onToggled(boolean b) {
        loadQueue();
        dismissLoadingDialog();
    }

    /**
     * Linear search of queueSongs for the service's current URI. For example, if the current song
     * is third in the queue it returns 2. If no song matches or the lookup throws, it returns 1.
     */
    public int findCurrentSongIndex(){
        try{
            String sng=service.getCurrentUri();
            for(int i=0;i<queueSongs.size();i++){
                if(sng.equals(queueSongs.get(i).getPath())){ return i; }
            }
        }catch (Exception x){}
        return 1;
    }

    /**
     * Compares against the poller's cached id, so it can trail the service by one tick.
     */
    public boolean isCurrentSong(String id){
        return id.equals(currentSongId);
    }

    /**
     * Rebuilds queueSongs from the service's ordered paths, asking for each song twice and
     * dropping paths that resolve to null. The scroll state is saved before the adapter swap and
     * restored after it so reloads keep the position. An empty queue gets EmptySearchAdapter with
     * a single blank entry as a placeholder row.
     */
    public void loadQueue(){
        try{ listState = listView.onSaveInstanceState(); }catch (Exception x){}
        try{
            queueIds=service.getOrderedQueue();
            queueSongs = new ArrayList<Song>();
            for(int i=0;i<queueIds.length;i++){
                if(service.getSongByPath(queueIds[i])!=null){ queueSongs.add(service.getSongByPath(queueIds[i])); }
            }
        }catch (Exception x){}

        try{
            queueAdapter=new PlayingQueueAdapter(this,queueSongs);
            emptyAdapter=new EmptySearchAdapter(this,new ArrayList<String>(Collections.singleton("")));
            listView.setAdapter((queueSongs.size()>0)?queueAdapter:emptyAdapter);
        }catch (Exception x){}
        try{ listView.onRestoreInstanceState(listState); }catch (Exception x){}
    }

    /**
     * Safe to call when no dialog was ever shown.
     */
    public void dismissLoadingDialog(){
        try{ if(loadingDialog!=null){loadingDialog.cancel();} }catch(Exception x){}
    }

    /**
     * Not cancelable by the user; the reference is kept so dismissLoadingDialog can close it.
     */
    public void showLoadingDialog(){
        try{
            LinearLayout linear= (LinearLayout)LayoutInflater.from(ActivityPlayingQueue.this)
                    .inflate(R.layout.layout_loading_media_files,null);
            androidx.appcompat.app.AlertDialog.Builder builder=new androidx.appcompat.app.AlertDialog.Builder(ActivityPlayingQueue.this);
            builder.setView(linear);
            builder.setCancelable(false);
            loadingDialog=builder.show();
        }catch (Exception x){}
    }

    /**
     * Moves the song at from to position to. For example, [A,B,C] with drop(0,2) removes A to give
     * [B,C], then inserts at 2 to give [B,C,A]. The whole order is then rebuilt as paths, pushed
     * to the service, and marked as modified.
     */
    private DragSortListView.DropListener dropListener=new DragSortListView.DropListener() {
        @Override public void drop(int from, int to) {
            try{
                Song song=queueSongs.get(from);
                queueSongs.remove(from);
                queueSongs.add(to,song);

                queueIds = new String[queueSongs.size()];
                for(int i=0;i<queueSongs.size();i++){ queueIds[i]=queueSongs.get(i).getPath(); }

                service.setOrderedQueue(queueIds);
                service.setQueueModified(true);
                queueAdapter.notifyDataSetChanged();
            }catch (Exception x){}
        }
    };

    /**
     * The current song is refused with a toast and kept in queueSongs. Any other song is removed
     * locally and removed by path in the service. The adapter is notified in both cases so the
     * list redraws from queueSongs, which brings a refused row back.
     */
    private DragSortListView.RemoveListener removeListener=new DragSortListView.RemoveListener() {
        @Override public void remove(int i) {
            String id = queueSongs.get(i).getPath();
            if(id.equals(currentSongId)){
                Toast.makeText(getApplicationContext(),
                        getString(R.string.currently_playing_song_can_not_be_removed_from_queue),
                        Toast.LENGTH_SHORT).show();
            }else{
                queueSongs.remove(i);
                queueIds=new String[queueSongs.size()];
                for(int i2=0;i2<queueSongs.size();i2++){ queueIds[i2]=queueSongs.get(i2).getPath(); }
                service.removeFromQueue(id);
                service.setQueueModified(true);
            }
            queueAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Records the first visible position and the top child's pixel offset as tmp1 and tmp2, along
     * with the row's path as tmp3. The multi-select screen receives these, and
     * restoreScrollPosition reads tmp1 and tmp2 from a later intent.
     */
    public void openMultiSelect(View handle){
        try{
            View mainView=(View) handle.getParent().getParent();
            final String id = ((ViewHolder) mainView.getTag()).dateText;

            int firstVisible=listView.getFirstVisiblePosition();
            int topOffset=listView.getChildAt(0).getTop();
            Intent intent=new Intent(getApplicationContext(), ActivityMultiSelectPlayingQueue.class);
            try{
                intent.putExtra("tmp1",firstVisible);
                intent.putExtra("tmp2",topOffset);
                intent.putExtra("tmp3",id);
                intent.putExtra("intent_extra","playing_queue");
            }catch(Exception x){}
            try{ intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); }
            catch(Exception x){}
            startActivity(intent);
        }catch (Exception x){}
    }

    /**
     * Reads the scroll extras and then removes them, so later resumes do not reapply a stale
     * position. With both extras present it restores the exact offset; otherwise it jumps to the
     * current song's index.
     */
    public void restoreScrollPosition(){
        try{
            try{
                int firstVisible=getIntent().getIntExtra("tmp1",-1);
                int topOffset=getIntent().getIntExtra("tmp2",-1);
                String id=getIntent().getStringExtra("intent_extra");
                getIntent().removeExtra("tmp1");
                getIntent().removeExtra("tmp2");
                getIntent().removeExtra("intent_extra");
                if(firstVisible!=-1 && topOffset!=-1){ listView.setSelectionFromTop(firstVisible,topOffset); }
                else{ listView.setSelection(findCurrentSongIndex()); }
            }catch (Exception x){}
        }catch (Exception x){}
    }

}
