// Stand-in for libvlc's ILibVLC (tests only): the real LibVLC loads native libraries, which Robolectric cannot.
package org.videolan.libvlc.interfaces;

import android.content.Context;

public interface ILibVLC
{
    Context getAppContext();
}
