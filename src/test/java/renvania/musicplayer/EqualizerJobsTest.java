/*
 * Drives the equalizer screen as a user would and checks the service after each step: a preset
 * picked in the spinner, a band slider dragged, the three arcs tapped, and the band row scrolled
 * both ways. The touch helpers build real MotionEvents and hand them to a view's onTouchEvent, so
 * each view's own gesture handling turns the touch into a value. All steps share one service and
 * run in a single test, because the last check depends on every earlier step: a fresh MainService
 * must come back with the same preset, band, effect and preamp values.
 */
package renvania.musicplayer;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.king.view.arcseekbar.ArcSeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import renvania.music.audio.musicplayer.R;
import renvania.stub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** E1–E4: presets, bands, bass boost, virtualizer and preamp, stored and restored; the band scroll buttons. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerJobsTest
{
    /**
     * A new folder for each test holds the Music folder the host reads.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static void touch(View view, int action, float x, float y)
    {
        // Down time and event time are both now, so each event looks to the view like the start of
        // its own gesture; the last argument of obtain is the meta state, 0 here.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(event);
        // Events from obtain come from a shared pool, so this one is recycled only after the view
        // has handled it and must not be used after that.
        event.recycle();
    }

    /** A tap at the top of an arc: half way along it. */
    static void tapTop(ArcSeekBar arc)
    {
        // x is the arc's centre and y = 2 lies just under its top edge, so both DOWN and UP fall
        // on the same point.
        touch(arc, MotionEvent.ACTION_DOWN, arc.getWidth() / 2f, 2);
        touch(arc, MotionEvent.ACTION_UP, arc.getWidth() / 2f, 2);
    }

    @Test
    public void presetsBandsAndEffectsAreSetStoredAndRestored() throws Exception
    {
        File music = temp.newFolder("Music");
        Songs.mp3(music, "a", 3, "Alpha", "Ann", "Red", "Rock");
        AppHost host = new AppHost(music);
        ActivityMain main = StartApp.startOnFolder(host);
        MainService service = host.service.get();
        main.eqButtonClicked(null);
        ActivityEqualizer eq = (ActivityEqualizer) host.follow(main);
        // Half a second of simulated time lets the screen set up its sliders and spinner before
        // their counts are read.
        host.passTime(Duration.ofMillis(500));
        // Ten band sliders and ten spinner entries; the last entry, index 9, is the one expected
        // after a band is set by hand.
        assertEquals(10, eq.bandSliders.length);
        assertEquals(10, eq.presetSpinner.getCount());

        // E1: Dance, as the spinner's list picks it
        eq.presetSpinner.setSelection(2);
        host.passTime(Duration.ofMillis(500));
        assertEquals(2, service.getCurrentPreset());
        // the chosen preset reads plainly on the dark screen
        assertEquals(android.graphics.Color.WHITE, ((TextView) eq.presetSpinner.getSelectedView()).getCurrentTextColor());
        // Preset 2 sets band 0 to 750 millibels, which is 7.5 dB.
        assertEquals(750, service.getBandLevel((short) 0));
        // the screen's refresh timer (real time) moves the sliders
        assertTrue(host.waitFor(() -> eq.bandSliders[0].getValue() == 15 + 7, Duration.ofSeconds(5)));
        // The slider works in whole dB offset by 15, so 7.5 dB becomes step 22 and the label reads
        // 7.0: the half dB is dropped on the way to the slider.
        assertEquals("7.0", ((TextView) eq.gainLabels[0]).getText().toString());

        // E2: band 3 dragged to a quarter from the top of its slider: 30 - 7 = 23 steps, +8 dB
        View slider = eq.bandSliders[3];
        assertTrue(slider.getHeight() > 0);
        touch(slider, MotionEvent.ACTION_DOWN, 1, slider.getHeight() / 4f);
        touch(slider, MotionEvent.ACTION_MOVE, 1, slider.getHeight() / 4f);
        touch(slider, MotionEvent.ACTION_UP, 1, slider.getHeight() / 4f);
        // Worked through for a 400 px slider: the touch is at y = 100, 30 * 100 / 400 = 7.5
        // truncates to 7, so steps = 23, the band becomes (23 - 15) * 100 = 800 mB and its label
        // reads 8.0.
        float steps = 30 - (int) (30 * (slider.getHeight() / 4f) / slider.getHeight());
        assertEquals((short) ((steps - 15) * 100), service.getBandLevel((short) 3));
        assertEquals(new java.text.DecimalFormat("0.0").format(steps - 15), eq.gainLabels[3].getText().toString());
        // A band set by hand leaves every preset, so the service reports -1.
        assertEquals(-1, service.getCurrentPreset());
        assertTrue(host.waitFor(() -> eq.presetSpinner.getSelectedItemPosition() == 9, Duration.ofSeconds(5)));

        // E3: each arc tapped half way
        tapTop(eq.bassSeekBar);
        tapTop(eq.virtualizerSeekBar);
        tapTop(eq.preampSeekBar);
        // Half of each arc gives 500 for bass and virtualizer and 750 for the preamp; the labels
        // read 500 / 10 = 50 and 750 / 100 = 7.5.
        assertEquals(500, service.getBassBoostStrength());
        assertEquals(500, service.getVirtualizerStrength());
        assertEquals(750, service.getPreampLevel());
        assertEquals("50", eq.bassValue.getText().toString());
        assertEquals("7.5", eq.preampValue.getText().toString());

        // E4: the band scroll buttons
        HorizontalScrollView scroll = eq.findViewById(R.id.eq_horizontal_scroll);
        // The scroll buttons can move the row only if the row of bands is wider than its scroll
        // view.
        assertTrue(scroll.getChildAt(0).getWidth() > scroll.getWidth());
        // the smooth scroll runs as the screen is drawn, which doesn't happen here: scroll at once
        scroll.setSmoothScrollingEnabled(false);
        eq.scrollRightClicked(null);
        host.passTime(Duration.ofMillis(300));
        assertTrue(scroll.getScrollX() > 0);
        eq.scrollLeftClicked(null);
        host.passTime(Duration.ofMillis(300));
        assertEquals(0, scroll.getScrollX());

        // stored when the service shuts down, restored by the next one
        host.service.destroy();
        // This service is built directly through Robolectric and not through the host, so the
        // values it reports can only come from what the destroyed service stored.
        MainService next = Robolectric.buildService(MainService.class).create().get();
        assertEquals(-1, next.getCurrentPreset());
        assertEquals(750, next.getBandLevel((short) 0));
        assertEquals((short) ((steps - 15) * 100), next.getBandLevel((short) 3));
        assertEquals(500, next.getBassBoostStrength());
        assertEquals(500, next.getVirtualizerStrength());
        assertEquals(750, next.getPreampLevel());
    }
}
