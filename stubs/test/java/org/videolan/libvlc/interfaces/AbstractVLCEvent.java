// Stand-in for libvlc's AbstractVLCEvent (tests only): the base of MediaPlayer.Event and of its listener type.
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent
{
    public final int type;

    /**
     * Only the type here; libvlc's events also carry arguments.
     */
    public AbstractVLCEvent(int type)
    {
        this.type = type;
    }

    public interface Listener<T extends AbstractVLCEvent>
    {
        void onEvent(T event);
    }
}
