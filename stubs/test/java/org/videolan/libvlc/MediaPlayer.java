// Stand-in for libvlc's MediaPlayer (tests only): the real one plays through native code, which Robolectric cannot
// load. It plays no sound but keeps a player's state: the time runs on SystemClock.uptimeMillis while playing, the
// length is read from the media itself (jaudiotagger), and EndReached is posted on the main Looper for the moment the
// media has played out, so Robolectric's clock drives it. Members and signatures are those MainService links to.
package org.videolan.libvlc;

import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.jaudiotagger.audio.AudioFileIO;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class MediaPlayer
{
    private final ILibVLC mILibVLC;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mEndReached = new Runnable()
    {
        @Override
        public void run()
        {
            EventListener listener;
            synchronized (MediaPlayer.this)
            {
                mTime = mLength;
                mPlaying = false;
                listener = mListener;
            }
            if (listener != null)
                listener.onEvent(new Event(Event.EndReached));
        }
    };
    /**
     * In this stub the listener hears only EndReached, whereas libvlc's player also reports events
     * such as Playing, Paused and TimeChanged.
     */
    private EventListener mListener;
    private Equalizer mEqualizer;
    private boolean mPlaying;
    // -1 while no media is loaded, as libvlc answers
    private long mLength = -1, mTime = -1, mStartedAt;

    public MediaPlayer(ILibVLC libVLC)
    {
        mILibVLC = libVLC;
    }

    public synchronized void play(AssetFileDescriptor afd)
    {
        mHandler.removeCallbacks(mEndReached);
        mPlaying = false;
        mLength = readLength(afd);
        mTime = mLength < 0 ? -1 : 0;
        // Media whose length cannot be read is not playable
        if (mLength >= 0)
            start();
    }

    public synchronized void pause()
    {
        if (mPlaying)
        {
            mTime = getTime();
            mPlaying = false;
            mHandler.removeCallbacks(mEndReached);
        }
    }

    public synchronized boolean isPlaying()
    {
        return mPlaying;
    }

    public synchronized long getTime()
    {
        return mPlaying ? Math.min(mLength, mTime + SystemClock.uptimeMillis() - mStartedAt) : mTime;
    }

    public synchronized long setTime(long time)
    {
        if (mLength < 0)
            return -1;
        mHandler.removeCallbacks(mEndReached);
        mTime = Math.max(0, Math.min(time, mLength));
        if (mPlaying)
            start();
        return mTime;
    }

    public synchronized long getLength()
    {
        return mLength;
    }

    public synchronized void release()
    {
        mHandler.removeCallbacks(mEndReached);
        mPlaying = false;
        mListener = null;
        mLength = mTime = -1;
    }

    /**
     * The equalizer is only stored, and true is always returned, because nothing is played; libvlc
     * applies the bands to its audio output.
     */
    public synchronized boolean setEqualizer(Equalizer equalizer)
    {
        mEqualizer = equalizer;
        return true;
    }

    public synchronized void setEventListener(EventListener listener)
    {
        mListener = listener;
    }

    private void start()
    {
        mPlaying = true;
        mStartedAt = SystemClock.uptimeMillis();
        mHandler.postAtTime(mEndReached, mStartedAt + mLength - mTime);
    }

    // Copies the media to a temporary file named by its format, whose header jaudiotagger reads; -1 if it can't.
    // The descriptor stays open: as with libvlc, it is the caller's.
    private long readLength(AssetFileDescriptor afd)
    {
        File file = null;
        try
        {
            FileInputStream descriptor = new FileInputStream(afd.getFileDescriptor());
            descriptor.getChannel().position(afd.getStartOffset());
            InputStream in = new BufferedInputStream(descriptor);
            byte[] head = new byte[12];
            in.mark(head.length);
            in.readNBytes(head, 0, head.length);
            in.reset();
            file = File.createTempFile("media", "." + formatOf(new String(head, StandardCharsets.ISO_8859_1)), mILibVLC.getAppContext().getCacheDir());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Math.round(AudioFileIO.read(file).getAudioHeader().getPreciseTrackLength() * 1000);
        } catch (Exception e)
        {
            return -1;
        } finally
        {
            if (file != null)
                file.delete();
        }
    }

    private static String formatOf(String head)
    {
        if (head.startsWith("fLaC"))
            return "flac";
        if (head.startsWith("OggS"))
            return "ogg";
        if (head.startsWith("RIFF") && head.startsWith("WAVE", 8))
            return "wav";
        if (head.startsWith("FORM"))
            return "aif";
        if (head.startsWith("ftyp", 4))
            return "m4a";
        if (head.startsWith("0&\u00b2u"))
            return "wma";
        if (head.startsWith("DSD "))
            return "dsf";
        // An ID3 tag or a bare MPEG audio frame
        return "mp3";
    }

    public static class Event extends AbstractVLCEvent
    {
        // libvlc's value: MainService's bytecode holds it inlined
        public static final int EndReached = 265;

        protected Event(int type)
        {
            super(type);
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event>
    {
    }

    public static class Equalizer
    {
        // libvlc's ten bands, in Hz
        private static final float[] BANDS = {60, 170, 310, 600, 1000, 3000, 6000, 12000, 14000, 16000};
        private final float[] mAmps = new float[BANDS.length];
        private float mPreAmp;

        private Equalizer()
        {
        }

        public static Equalizer create()
        {
            return new Equalizer();
        }

        public static int getBandCount()
        {
            return BANDS.length;
        }

        public static float getBandFrequency(int index)
        {
            return index >= 0 && index < BANDS.length ? BANDS[index] : -1f;
        }

        // Levels in dB, limited to libvlc's ±20 dB
        public boolean setPreAmp(float preamp)
        {
            mPreAmp = Math.max(-20f, Math.min(20f, preamp));
            return true;
        }

        public boolean setAmp(int index, float amp)
        {
            if (index < 0 || index >= BANDS.length)
                return false;
            mAmps[index] = Math.max(-20f, Math.min(20f, amp));
            return true;
        }
    }
}
