// Stand-in for the Android host under Robolectric (tests and the start only): what the system does around the app
// and Robolectric doesn't. It creates MainService and hands its binder to bindService, launches the launcher
// activity, follows the activities the app starts, answers the system folder picker with the tree of a folder of
// this machine (served by StorageDocumentsProvider), and feeds the platform's media metadata retriever the tags of
// that folder's audio files, read with jaudiotagger.
package renvania.stub;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import renvania.musicplayer.MainService;

import static org.robolectric.Shadows.shadowOf;

public class AppHost
{
    public final Application app = RuntimeEnvironment.getApplication();
    public final File folder;
    public final Uri tree;
    public final ServiceController<MainService> service;
    /** Every activity started so far, oldest first; finished ones are destroyed and dropped by {@link #settle}. */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /** Serves folder (a folder of audio files) for the picker, and creates and binds MainService. */
    public AppHost(File folder)
    {
        this.folder = folder.getAbsoluteFile();
        StorageDocumentsProvider.register(app, this.folder.getParentFile());
        tree = StorageDocumentsProvider.treeUri(this.folder);
        registerTags();
        // The service is created and bound once, here, before the app asks to bind, and every
        // bindService gets this same binder; Android would create the service and call onBind at
        // the first bind.
        service = Robolectric.buildService(MainService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.get().onBind(new Intent(app, MainService.class)));
        settle();
    }

    /** Launches the launcher activity as the home screen does. */
    public Activity launch()
    {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent)
    {
        try
        {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Only FLAG_ACTIVITY_CLEAR_TASK is honoured, by finishing every earlier activity.
            // Other flags and launch modes are ignored, so each start builds a new activity even
            // when one of that class is running, unlike Android.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
                for (ActivityController<? extends Activity> controller : activities)
                    controller.get().finish();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            activities.add(controller);
            controller.setup();
            settle();
            return controller.get();
        } catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    /** Starts the activity that from asked the system to start last; null when it asked none. */
    public Activity follow(Activity from)
    {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            next = shadowOf(app).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : start(next);
    }

    /** The system folder picker's answer: the user picks this host's folder. */
    public void pickFolder(Activity from)
    {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        if (request == null || !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.intent.getAction()))
            throw new IllegalStateException("no folder picker was asked for");
        // The picker always answers RESULT_OK with this host's tree; the user never cancels or
        // picks another folder.
        shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        settle();
    }

    /** The current activity: the newest one that is not finishing. */
    public Activity current()
    {
        for (int i = activities.size() - 1; i >= 0; i--)
            if (!activities.get(i).get().isFinishing())
                return activities.get(i).get();
        return null;
    }

    /** Runs what is due on the main thread, lets background threads finish, and destroys finished activities. */
    public void settle()
    {
        // Three idle passes with 20 ms sleeps: background work that takes longer is not waited
        // for.
        for (int i = 0; i < 3; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities))
            if (controller.get().isFinishing())
            {
                controller.pause().stop().destroy();
                activities.remove(controller);
            }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the device's clock, running timers and delayed work in steps. */
    public void passTime(Duration time)
    {
        // Time passes in whole 100 ms steps, so a duration is rounded up: 250 ms runs three steps,
        // 300 ms.
        for (long done = 0; done < time.toMillis(); done += 100)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(5);
        }
        settle();
    }

    /** Passes time until condition holds, at most for limit. */
    public boolean waitFor(BooleanSupplier condition, Duration limit)
    {
        for (long done = 0; done < limit.toMillis(); done += 100)
        {
            if (condition.getAsBoolean())
                return true;
            passTime(Duration.ofMillis(100));
        }
        return condition.getAsBoolean();
    }

    /** The screen as a picture (with Robolectric's native graphics) written as a PNG. */
    public void screenshot(Activity activity, File png) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The document URI of a file in the folder, as the app sees it through the picked tree. */
    public Uri documentUri(File file)
    {
        String id = folder.getParentFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString();
        return DocumentsContract.buildDocumentUriUsingTree(tree, id);
    }

    /** What the platform's media metadata retriever reads from each audio file of the folder. */
    public void registerTags()
    {
        registerTags(folder);
    }

    private void registerTags(File dir)
    {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files)
        {
            if (file.isDirectory())
            {
                registerTags(file);
                continue;
            }
            try
            {
                AudioFile audio = AudioFileIO.read(file);
                Uri uri = documentUri(file);
                // Only the duration and six tags are registered, and only for files present when
                // registerTags runs. Other keys, and files added later, read as nothing unless it
                // runs again, unlike the platform retriever, which reads the file itself.
                add(uri, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000)));
                Tag tag = audio.getTag();
                if (tag == null)
                    continue;
                add(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, tag.getFirst(FieldKey.TITLE));
                add(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag.getFirst(FieldKey.ARTIST));
                add(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag.getFirst(FieldKey.ALBUM));
                add(uri, MediaMetadataRetriever.METADATA_KEY_GENRE, tag.getFirst(FieldKey.GENRE));
                add(uri, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, tag.getFirst(FieldKey.TRACK));
                add(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, tag.getFirst(FieldKey.YEAR));
            } catch (Exception e)
            {
                // not an audio file the retriever could read: it reports nothing for it
            }
        }
    }

    private void add(Uri uri, int key, String value)
    {
        if (value != null && !value.isEmpty())
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), key, value);
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
