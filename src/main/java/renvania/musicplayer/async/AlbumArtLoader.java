/*
 * Holds the inputs for loading album art into an ImageView and derives a tint colour from a
 * bitmap. computeTintColor averages the image's channels, rebalances and boosts them, and falls
 * back to a mid grey when anything fails.
 */
package renvania.musicplayer.async;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AlbumArtLoader extends Thread
{
    public Bitmap albumArt;

    public ImageView imageView;

    public Context context;
    public String albumArtPath;
    public String albumName;

    public BitmapFactory.Options options;

    public int dominantColor = 0;

    public LinearLayout layout;

    public AlbumArtLoader(Context context, String path,String n, ImageView view, LinearLayout layout)
    {
        this.context = context;
        this.albumArtPath = path;
        this.albumName = n;
        this.imageView = view;
        this.layout = layout;

        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        ContentResolver res = context.getContentResolver();

        // An inSampleSize of 1 decodes bitmaps with these options at full size, with no
        // subsampling.
        this.options = new BitmapFactory.Options();
        this.options.inSampleSize = 1;
    }

    /**
     * Example: channel averages 100, 50, 30 sum to 180, scale to 150, 75, 45, then stretch to 161,
     * 49, 4. Any exception, such as a null bitmap or division by zero on an all-black image,
     * returns grey 96, 96, 96.
     */
    public int computeTintColor(Bitmap bitmap)
    {
        try {
            // The sums are long so that adding up to 255 per pixel over millions of pixels cannot
            // overflow.
            long sumR = 0;
            long sumG = 0;
            long sumB = 0;
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            int n = 0;
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                n = pixels[i];
                sumR += Color.red(n);
                sumG += Color.green(n);
                sumB += Color.blue(n);
            }
            int R = (int) (sumR / pixels.length);
            int G = (int) (sumG / pixels.length);
            int B = (int) (sumB / pixels.length);
            // Normalise the channels so they add up to 270
            int sum = R + G + B;
            R = R * 270 / sum;
            G = G * 270 / sum;
            B = B * 270 / sum;
            // Pushes each channel 1.5 times further from 128 to raise saturation; results can
            // leave 0 to 255 and are clamped below.
            R = (R - 128) * 150 / 100 + 128;
            G = (G - 128) * 150 / 100 + 128;
            B = (B - 128) * 150 / 100 + 128;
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

            return Color.argb(255, R, G, B);
        }catch (Exception ignored)
        {
        }

        return Color.argb(255, 96,96,96);
    }
}
