// Stand-in for libvlc's LibVLC (tests only): the real class loads Android native libraries at class load,
// which fail under Robolectric. The app itself still ships with the real library.
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC
{
    /**
     * Only the application context is kept; libvlc's constructor also creates a native instance.
     */
    final Context mAppContext;

    public LibVLC(Context context)
    {
        mAppContext = context.getApplicationContext();
    }

    @Override
    public Context getAppContext()
    {
        return mAppContext;
    }
}
