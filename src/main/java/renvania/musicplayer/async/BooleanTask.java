/*
 * Abstract Runnable base whose constructor takes a boolean; subclasses supply run().
 */
package renvania.musicplayer.async;

public abstract class BooleanTask implements Runnable {

    public BooleanTask(boolean value) {}
}
