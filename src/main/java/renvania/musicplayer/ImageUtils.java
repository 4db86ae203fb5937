/*
 * Static bitmap helpers. loadAlbumArt returns cover art from a cached file or from a track's
 * embedded picture. blurBackground blurs a snapshot of a view, crops its middle half and darkens
 * it in proportion to its own brightness, using getBrightness and adjustBrightness. The other
 * methods rotate a bitmap, crop it to a square or convert seconds to minutes. No method keeps
 * state between calls.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

import jp.wasabeef.blurry.Blurry;

public class ImageUtils {

    /**
     * Rounds up to whole minutes: 120 gives 2, 121 gives 3 and 0 gives 0.
     */
    public static int secondsToMinutes(int secs){
        return (secs % 60) == 0 ? secs / 60 : (secs / 60 + 1);
    }

    public static int getBrightness(Bitmap bitmap) {

        try {
            // With filtering off, the single pixel is a point sample rather than a blend of the
            // whole image, so the result is only an estimate. The mean of red, green and blue
            // falls in 0 to 255, and a null or unusable bitmap reaches the catch and gives 128.
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, false);

            final int color = newBitmap.getPixel(0, 0);

            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);

            int tM = r + g + b;

            int bright = tM / 3;
            return bright;
        } catch (Exception e) {
            return 128;
        }
    }

    public static Bitmap blurBackground(Context mContext, ImageView mImageView, Bitmap returnedBitmap) {
        try {
            Blurry.Composer mBuilder = Blurry.with(mContext);
            mBuilder.radius(24);
            mBuilder.sampling(8);
            // Blurs a capture of what the view currently draws, downsampled by 8 with radius 24.
            // If the capture or any later step throws, the caller's bitmap is returned unchanged.
            Bitmap background = mBuilder.capture(mImageView).get();
            int height = background.getHeight();
            int width = background.getWidth();
            // Keeps the middle half of the width at full height: a capture 400 pixels wide keeps x
            // from 100 to 300.
            Bitmap background1 = Bitmap.createBitmap(background, width / 4, 0, width / 2, height);
            // Brighter captures are darkened more. Brightness 255 gives -75, so every channel
            // drops by 75%; brightness 128 gives -9600/255 = -37; a black capture gives 0 and
            // keeps its colours.
            return adjustBrightness(background1, -75 * getBrightness(background1) / 255);
        } catch (Exception e) {
            return returnedBitmap;
        }
    }

    public static Bitmap loadAlbumArt(Context context, String path, String albumName) {
        try {
            Bitmap artwork = null;

            String artPath = context.getFilesDir().getPath() + "/app/album_arts/";
            File file = new File(artPath + albumName);
            // A non-empty file named albumName in the app's album-art folder takes priority over
            // reading the media file.
            if (file.exists() && file.length() > 0) {
                artwork = BitmapFactory.decodeFile(file.getAbsolutePath());
            } else {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(context, Uri.parse(path));
                // With no embedded picture the array is null, so art.length throws and the catch
                // decodes the fallback resource. A cached file that cannot be decoded instead
                // makes decodeFile return null, so callers must handle a null result.
                byte[] art = mmr.getEmbeddedPicture();
                artwork = BitmapFactory.decodeByteArray(art, 0, art.length);
            }
            return artwork;
        } catch (Exception e) {
            return BitmapFactory.decodeResource(context.getResources(), 2131165275);
        }
    }

    public static Bitmap rotateBitmap(Bitmap original, int rotateBy) {
        Matrix matrix = new Matrix();
        // The angle is in degrees. A 90 or 270 degree turn swaps width and height, and the true
        // flag smooths the resampled pixels.
        matrix.postRotate(rotateBy);

        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(),
                matrix, true);
    }

    public static Bitmap cropToSquare(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = (height > width) ? width : height;
        // The side is the shorter edge, since height - (height - width) is just width, and the
        // crop is centred: a 400x300 bitmap gives a 300 square starting at x 50, y 0.
        int newHeight = (height > width) ? height - (height - width) : height;
        int cropW = (width - height) / 2;
        cropW = (cropW < 0) ? 0 : cropW;
        int cropH = (height - width) / 2;
        cropH = (cropH < 0) ? 0 : cropH;
        Bitmap cropImg = Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);

        return cropImg;
    }

    public static Bitmap adjustBrightness(Bitmap bmp, int brightness) {

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int numPixels = width * height;
        int[] pixels = new int[numPixels];

        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        int A, R, G, B;
        for (int i = 0; i < numPixels; i++) {
            try {
                A = Color.alpha(pixels[i]);
            } catch (Exception e) {

            }
            R = Color.red(pixels[i]);
            G = Color.green(pixels[i]);
            B = Color.blue(pixels[i]);

            // brightness is a percentage of each channel's own value: with -37, a red of 200
            // becomes 200 - 74 = 126; with 50 it becomes 300 and is clamped to 255 below.
            R = R + (R * brightness / 100);
            //set color values for green
            G = G + (G * brightness / 100);
            //set color values for blue
            B = B + (B * brightness / 100);

            if (R > 255) {
                R = 255;
            } else if (R < 0) {
                R = 0;
            }

            if (G > 255) {
                G = 255;
            } else if (G < 0) {
                G = 0;
            }

            if (B > 255) {
                B = 255;
            } else if (B < 0) {
                B = 0;
            }

            // Alpha is always written as 255, so transparency in the source is lost. The pixels go
            // into a new bitmap, and bmp itself is not modified.
            pixels[i] = Color.argb(255, R, G, B);
        }

        Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        newBmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return newBmp;
    }

}
