/*
 * Lets the user choose the window wallpaper, either from a grid of bundled themes or from an image
 * picked in another app. onCreate loads the saved "theme" index from the "my_settings" preferences
 * and sets up a one-page ViewPager holding the grid. onResume starts and binds MainService and
 * applies the current theme. Once the service connects, this activity registers as its queue
 * listener and fills the grid from the wallpapers and previews arrays. A picked image is copied
 * into app storage, rotated, scaled, cropped to the screen shape and saved before
 * ActivityThemeEnhancer opens, and any onChanged callback from the service closes this screen.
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
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ArtworkInfo;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.ThemeItem;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityThemes extends LocalizedActivity implements ChangeListener {
    MainService service;
    Intent serviceIntent;
    boolean bound = false;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs15;
    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    GridView gridView;
    ThemeAdapter adapter;
    ArrayList<ThemeItem> themes;
    /**
     * Selected theme: 0 to wallpapers.length - 1 picks a bundled wallpaper, -1 picks the saved
     * custom image, and any other value falls back to entry 0 when applied.
     */
    int themeIndex = 0;
    /**
     * Parallel to previews: entry i is the window background and previews[i] is its grid
     * thumbnail, so populateThemes needs previews to be at least as long as wallpapers.
     */
    int wallpapers[] = new int[]{R.drawable.z_bk_1, 2131165412};
    int previews[] = new int[]{R.drawable.z_pr_1, R.drawable.z_pr_2};
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                bound = true;
                service.addQueueListener(ActivityThemes.this);
            } catch (Exception e) {

            }
            // Runs outside the try, so the grid is filled even if the binder cast or listener
            // registration throws.
            populateThemes();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    /**
     * Keeps the centered part of the bitmap that matches the screen's aspect ratio. For a
     * 1080x1920 screen and a 1200x900 image, croppedH = 1200*1920/1080 = 2133, which exceeds 900,
     * so croppedW = 1080*900/1920 = 506 and croppedH = 900. Columns 347 to 852 are then copied.
     */
    public Bitmap cropToScreen(Bitmap bm) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int w = displaymetrics.widthPixels;
        int h = displaymetrics.heightPixels;
        int actualImageWidth = bm.getWidth();
        int actualImageHeight = bm.getHeight();
        int pixels[] = new int[actualImageWidth * actualImageHeight];
        bm.getPixels(pixels, 0, actualImageWidth, 0, 0, actualImageWidth, actualImageHeight);
        // First tries to keep the full width; only if the matching height is taller than the image
        // does the branch below keep the full height and narrow the width instead.
        int croppedH = (actualImageWidth * h / w);
        int croppedW = actualImageWidth;
        if (croppedH > actualImageHeight) {
            croppedW = w * actualImageHeight / h;
            croppedH = actualImageHeight;
        }
        int croppedPixels[] = new int[croppedW * croppedH];
        // Source rows and columns start at half the trimmed amount, which centers the crop; ii and
        // jj index the packed destination array.
        for (int i = (actualImageHeight - croppedH) / 2, ii = 0; i < (actualImageHeight + croppedH) / 2; i++, ii++)
            for (int j = (actualImageWidth - croppedW) / 2, jj = 0; j < (actualImageWidth + croppedW) / 2; j++, jj++)
                croppedPixels[(ii * croppedW) + jj] = pixels[(i * actualImageWidth) + j];
        Bitmap newBt = Bitmap.createBitmap(croppedW, croppedH, Bitmap.Config.ARGB_8888);
        newBt.setPixels(croppedPixels, 0, croppedW, 0, 0, croppedW, croppedH);
        return newBt;
    }

    /**
     * Sets both system bar colors before the background, so they are applied even when the custom
     * image is missing.
     */
    public void applyWindowTheme(Activity act) {
        try {
            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(act.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(act.getResources().getColor(R.color.bottomNavColorMax));
            int res;
            if (themeIndex >= 0 && themeIndex < wallpapers.length) {
                res = wallpapers[themeIndex];
            } else if (themeIndex == -1) {
                File file = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Drawable d = new BitmapDrawable(bitmap);
                    window.setBackgroundDrawable(d);
                }
                // Returns early so the custom image is not replaced by a wallpaper resource; if
                // the file is missing, the window background stays unchanged.
                return;
            } else
                res = wallpapers[0];
            window.setBackgroundDrawableResource(res);
        } catch (Exception e) {

        }
    }

    @Override
    public void onChanged(boolean artworkChanged) {
        finish();
    }

    public void backButtonClicked(View v) {
        finish();
    }

    public void customWallClicked(View v) {
        try {
            openWallpaperPicker();
        } catch (Exception e) {

        }
    }

    public void okClicked(View v) {
        try {
            finish();
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 660 is the request code passed to startActivityForResult in openWallpaperPicker.
        if (requestCode == 660 && resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            int sampleSize = 1;
            String fileUrl;
            try {
                if (data == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_choose_wallpaper), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Copies the chosen content into a private file in 1 KB chunks, so the later EXIF
                // read and the final save both work on a path this app owns.
                InputStream inputStream = getContentResolver().openInputStream(data.getData());
                fileUrl = getFilesDir().getPath() + "/app/custom_wallpaper_org.png";
                FileOutputStream fileOutputStream = new FileOutputStream(fileUrl);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1)
                    fileOutputStream.write(buffer, 0, len);
                inputStream.close();
                fileOutputStream.close();
                bitmap = BitmapFactory.decodeFile(fileUrl, null);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_choose_wallpaper), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // Only the three plain rotations are corrected; mirrored orientations and any EXIF
                // read failure leave the bitmap as decoded.
                ExifInterface ei = new ExifInterface(fileUrl);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = ImageUtils.rotateBitmap(bitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = ImageUtils.rotateBitmap(bitmap, 270);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = ImageUtils.rotateBitmap(bitmap, 180);
                        break;
                }
            } catch (Exception ex) {

            }
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Halves both sides while both exceed 1200. For example, 4000x3000 becomes
                // 2000x1500 and then 1000x750, which stops the loop. A 4000x1000 image is not
                // scaled, because its height never exceeds 1200.
                while ((width > 1200) && (height > 1200)) {
                    width = width / 2;
                    height = height / 2;
                    sampleSize = sampleSize * 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                // The scaled, screen-shaped bitmap overwrites the copied file as JPEG at quality
                // 90, the file that applyWindowTheme reads for index -1.
                bitmap = cropToScreen(bitmap);
                File file = new File(fileUrl);
                OutputStream os = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                os.flush();
                os.close();
                // Reached only after the save succeeds; any exception in this block skips opening
                // the enhancer.
                openThemeEnhancerActivity(null);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        //settings
        try {
            prefs15 = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            prefsEditor = prefs15.edit();
            // If reading preferences fails, themeIndex keeps its initial 0 and prefsEditor stays
            // null.
            themeIndex = prefs15.getInt("theme", 0);
        } catch (Exception e) {

        }
        //init
        inflater = LayoutInflater.from(this);
        // Inflated without a parent because the ViewPagerAdapter below places it as the only page.
        gridView = (GridView) inflater.inflate(R.layout.gridview_themes, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.themes)}, new View[]{gridView});
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onDestroy() {
        try {
            if (bound) {
                // The listener is removed before unbinding, so the service stops calling onChanged
                // on a destroyed activity.
                service.removeQueueListener(this);
                unbindService(serviceConnection);
                bound = false;
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception e) {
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
            if (!bound) {
                serviceIntent = new Intent(this, MainService.class);
                // Starting the service as well as binding keeps it running after this binding
                // ends; binding happens only while no connection is recorded.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {

        }
        // Runs on every resume, so a theme index changed in preferences while this screen was
        // hidden shows when it returns.
        applyCurrentTheme();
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

    public void openThemeEnhancerActivity(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityThemeEnhancer.class);
            try {
                // An existing ActivityThemeEnhancer instance in the task is brought forward
                // instead of a second one being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {

            }
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    public void applyCurrentTheme() {
        try {
            // Rereads the stored value rather than trusting the field, so the preferences stay the
            // single source of the selection.
            themeIndex = prefs15.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception e) {

        }
    }

    public void themeClicked(View view) {
        try {
            ArtworkInfo info = (ArtworkInfo) view.getTag();
            // The theme index travels in the tag's padding field.
            themeIndex = ((ArtworkInfo) view.getTag()).padding;
            prefsEditor.putInt("theme", themeIndex);
            // Written before applyCurrentTheme, which reads the index back from preferences rather
            // than using the field.
            prefsEditor.commit();
            applyCurrentTheme();
        } catch (Exception e) {

        }
    }

    public void openWallpaperPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 660);
    }

    public void populateThemes() {
        try {
            themes = new ArrayList<>();
            for (int i = 0; i < wallpapers.length; i++) {
                // One item per bundled wallpaper, with i as its index and an empty string as the
                // last argument.
                themes.add(new ThemeItem(wallpapers[i], previews[i], i, ""));
            }
            adapter = new ThemeAdapter(this, themes);
            gridView.setAdapter(adapter);
        } catch (Exception e) {

        }
    }
}
