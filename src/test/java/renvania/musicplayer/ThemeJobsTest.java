/*
 * Runs the app under Robolectric with native graphics through two theme flows: picking the second
 * built-in theme from the themes grid, then picking a custom wallpaper image that is confirmed in
 * ActivityThemeEnhancer. The helpers read each screen's background from its window's decor view,
 * so the checks look at what a screen actually draws; only the final check reads the stored
 * "theme" preference. AppHost starts screens, and follow gives the screen a click opened. The test
 * calls host.settle() after every step whose effect it checks next.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import renvania.music.audio.musicplayer.R;
import renvania.stub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H1 pick a theme, H2 a custom wallpaper through ActivityThemeEnhancer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeJobsTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Gives null when the background is not a BitmapDrawable, such as a plain colour or no
     * background, so callers count that as a mismatch.
     */
    static Bitmap background(Activity activity)
    {
        Drawable drawable = activity.getWindow().getDecorView().getBackground();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * Bitmap.sameAs compares dimensions, config and every pixel, so this passes only when the
     * screen shows exactly the decoded resource.
     */
    static boolean shows(Activity activity, Bitmap expected)
    {
        Bitmap shown = background(activity);
        return shown != null && shown.sameAs(expected);
    }

    /**
     * Samples only the centre pixel, so it does not depend on how the picture was scaled or
     * cropped. The thresholds accept near-red values such as (230, 20, 20) that resampling may
     * produce.
     */
    static boolean red(Activity activity)
    {
        Bitmap shown = background(activity);
        if (shown == null)
            return false;
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    @Test
    public void aPickedThemeAndACustomWallpaperBecomeEveryScreensBackground() throws Exception
    {
        File music = temp.newFolder("Music");
        Songs.mp3(music, "a", 3, "Alpha", "Ann", "Red", "Rock");
        AppHost host = new AppHost(music);
        ActivityMain main = StartApp.startOnFolder(host);
        // Both backgrounds are decoded with the screens' own resources so sameAs can match them;
        // the app must start on the first one.
        Bitmap first = BitmapFactory.decodeResource(main.getResources(), R.drawable.z_bk_1);
        Bitmap second = BitmapFactory.decodeResource(main.getResources(), R.drawable.z_bk_2);
        assertTrue(shows(main, first));

        main.themesButtonClicked(null);
        ActivityThemes themes = (ActivityThemes) host.follow(main);
        GridView grid = themes.gridView;
        // Exactly two themes are expected, and grid index 1 stands for the second wallpaper.
        assertEquals(2, grid.getAdapter().getCount());
        // each preview shows on both wallpapers, and the two differ
        int one = BitmapFactory.decodeResource(main.getResources(), themes.previews[0]).getPixel(0, 0);
        int two = BitmapFactory.decodeResource(main.getResources(), themes.previews[1]).getPixel(0, 0);
        // Only the top-left pixels are compared, which is enough to tell the preview images from
        // the wallpapers.
        for (int wallpaper : new int[]{first.getPixel(0, 0), second.getPixel(0, 0)})
            assertTrue(one != wallpaper && two != wallpaper && one != two);
        // Clicking cell 1 must change the themes screen's own background at once, before OK is
        // pressed.
        grid.getAdapter().getView(1, null, grid).performClick();
        assertTrue(shows(themes, second));
        themes.okClicked(null);
        host.settle();
        // every screen shows the theme when it comes up again
        Activity[] screens = {main, host.start(new Intent(host.app, ActivitySearch.class)), host.start(new Intent(host.app, ActivitySettings.class))};
        // Pausing and resuming the host's first activity checks that a screen created before the
        // change picks up the new background when it comes back.
        host.activities.get(0).pause().resume();
        host.settle();
        for (Activity screen : screens)
            assertTrue(screen.getClass().getSimpleName(), shows(screen, second));

        main.themesButtonClicked(null);
        themes = (ActivityThemes) host.follow(main);
        themes.customWallClicked(null);
        // The custom wallpaper button must start an ACTION_GET_CONTENT picker for a result with
        // request code 660. The test answers that request itself.
        ShadowActivity.IntentForResult request = shadowOf(themes).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(660, request.requestCode);
        // A 40x80 solid red PNG is written into the music folder and returned through
        // host.documentUri as the picked document.
        File png = new File(music, "wall.png");
        Bitmap picture = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(themes).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(host.documentUri(png)));
        host.settle();
        // The picked image opens ActivityThemeEnhancer, which must already show it.
        ActivityThemeEnhancer enhancer = (ActivityThemeEnhancer) host.follow(themes);
        assertTrue(red(enhancer));
        enhancer.okClicked(null);
        host.settle();
        // A custom wallpaper is expected to be stored as theme -1 in the "my_settings"
        // preferences.
        assertEquals(-1, main.getSharedPreferences("my_settings", 0).getInt("theme", 0));
        themes.okClicked(null);
        host.settle();
        host.activities.get(0).pause().resume();
        host.settle();
        // The main screen is checked with red rather than sameAs, because the picture is scaled to
        // the screen.
        assertTrue(red(main));
    }
}
