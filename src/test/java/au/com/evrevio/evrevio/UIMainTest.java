/*
 * Drives UIMain through its widgets. The helpers find views by label, pick popup items, drag seek
 * bars with the start and stop callbacks around the change, and send raw touch events. Each test
 * checks both the labels on screen and the values UIMain writes to LehraApp: its fields and the
 * static parameters array. The tests use slot 0 for play, 1 for the pitch coefficient, 2 for
 * tempo, 3 to 5 for picker indexes, 6 for tanpura volume and 7 for lehra volume.
 */
package au.com.evrevio.evrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class UIMainTest {
    /**
     * JUnit builds a new instance per test, so every test gets its own freshly set-up UIMain.
     */
    ActivityController<UIMain> controller = Robolectric.buildActivity(UIMain.class).setup();
    UIMain ui = controller.get();
    LehraApp app = ui.AppMain;

    static String text(Activity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /** The button that shows this text. */
    View button(String label) {
        ArrayList<View> views = new ArrayList<View>();
        ui.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        // Throws when no view shows the label, and takes the first view when several do.
        return views.get(0);
    }

    void click(String label) {
        button(label).performClick();
    }

    /** Opens the popup of this view and picks an item of it. */
    static String pick(View view, int item) {
        view.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item is passed straight to the popup's listener, as a tap on it would be; its title
        // is returned so the test can assert the choice.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        return popup.getMenu().getItem(item).getTitle().toString();
    }

    static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The start and stop callbacks wrap setProgress, so UIMain sees the change as a whole
        // drag.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    void touch(View view, int action) {
        // Time and position are zero because only the action matters to the hold buttons.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void opensWithDefaults() {
        assertEquals("SANTOOR", text(ui, R.id.instrumenttext));
        assertEquals("TEEN TAAL", text(ui, R.id.taaltext));
        assertEquals("KIRWANI", text(ui, R.id.raagtext));
        assertEquals("90", text(ui, R.id.bpm));
        assertEquals("D", text(ui, R.id.semitone));
        assertEquals("146.83 Hz", text(ui, R.id.pitchlabel));
        assertEquals("0", text(ui, R.id.centlabel));
    }

    @Test
    public void tempoFollowsSliderAndButtonsWithinRange() throws Exception {
        // Here the slider maps 0 to 30 bpm and 210 to 120 bpm, so 105 gives 30 + 105 * 90 / 210 =
        // 75.
        drag(ui.tempoSlider, 105);
        assertEquals("75", text(ui, R.id.bpm));
        assertEquals(75, LehraApp.parameters[2], 0);

        touch(ui.plusButton, MotionEvent.ACTION_DOWN);
        assertEquals("76", text(ui, R.id.bpm));
        assertEquals(76, LehraApp.parameters[2], 0);
        // One press adds a single step at once; no repeat comes within about 0.8 s, and repeating
        // starts only once the looper has run past 1 s.
        EngineTest.waitFor(40, () -> false);
        assertEquals("76", text(ui, R.id.bpm));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertTrue(EngineTest.waitFor(100, () -> app.bpmValue >= 78));
        // Releasing the button stops the repeat, so the tempo then holds.
        touch(ui.plusButton, MotionEvent.ACTION_UP);
        int held = app.bpmValue;
        EngineTest.waitFor(40, () -> false);
        assertEquals(held, app.bpmValue);

        // Both ends clamp: plus at 120 and minus at 30.
        drag(ui.tempoSlider, 210);
        touch(ui.plusButton, MotionEvent.ACTION_DOWN);
        touch(ui.plusButton, MotionEvent.ACTION_UP);
        assertEquals("120", text(ui, R.id.bpm));
        drag(ui.tempoSlider, 0);
        touch(ui.minusButton, MotionEvent.ACTION_DOWN);
        touch(ui.minusButton, MotionEvent.ACTION_UP);
        assertEquals("30", text(ui, R.id.bpm));
        assertEquals(30, LehraApp.parameters[2], 0);
    }

    @Test
    public void pitchStepsClampAndFineTune() {
        // Three steps up from D stop at E, which makes E the top; seven steps down from there stop
        // at A#, the bottom.
        click("Higher");
        click("Higher");
        click("Higher");
        assertEquals("E", text(ui, R.id.semitone));
        assertEquals("164.81 Hz", text(ui, R.id.pitchlabel));
        // The coefficient is the default D frequency divided by the current frequency.
        assertEquals(146.83f / 164.81f, app.pitchCoeff, 1e-6);
        for (int i = 0; i < 7; i++)
            click("Lower");
        assertEquals("A#", text(ui, R.id.semitone));
        assertEquals("116.54 Hz", text(ui, R.id.pitchlabel));

        // Cents are the slider's progress minus 100, so 199 gives 99; the +1 cent button then
        // stops at 100, which on A# at 116.54 Hz gives 123.47 Hz, a semitone up.
        drag(ui.pitchSlider, 199);
        assertEquals("99", text(ui, R.id.centlabel));
        click("+1 cent");
        click("+1 cent");
        assertEquals("100", text(ui, R.id.centlabel));
        assertEquals("123.47 Hz", text(ui, R.id.pitchlabel));
        assertEquals(146.83f / ui.pitchFreq, LehraApp.parameters[1], 1e-6);
        // Progress 1 gives -99 cents, and the two -1 cent presses stop at -100, which on A# gives
        // 110.00 Hz.
        drag(ui.pitchSlider, 1);
        click("−1 cent");
        click("−1 cent");
        assertEquals("-100", text(ui, R.id.centlabel));
        assertEquals("110.00 Hz", text(ui, R.id.pitchlabel));
    }

    @Test
    public void volumeSlidersSetParameters() {
        // Volume is progress divided by 100, so 80 gives 0.8.
        drag(ui.lehraVolumeSlider, 80);
        drag(ui.tanpuraVolumeSlider, 20);
        assertEquals(0.8f, app.lehraVolume, 1e-6);
        assertEquals(0.2f, app.tanpuraVolume, 1e-6);
        assertEquals(0.8f, LehraApp.parameters[7], 1e-6);
        assertEquals(0.2f, LehraApp.parameters[6], 1e-6);
    }

    @Test
    public void pickersResetIndexesAndClampTempo() {
        // After raag BHAIRAV and taal JHAP, picking SARANGI puts the raag back to its first entry,
        // MALKAUNS, while taal index 2 stays.
        assertEquals("BHAIRAV", pick(ui.lowerCatLbl, 2));
        assertEquals("JHAP TAAL", pick(ui.middleCatLbl, 2));
        assertEquals("SARANGI", pick(ui.upperCatLbl, 0));
        assertEquals("MALKAUNS", text(ui, R.id.raagtext));
        assertEquals(0, LehraApp.parameters[3], 0);
        assertEquals(2, LehraApp.parameters[4], 0);
        assertEquals(0, LehraApp.parameters[5], 0);

        pick(ui.upperCatLbl, 1);
        drag(ui.tempoSlider, 0);
        // With the slider at 0, ROOPAK TAAL shows 70 bpm. Switching back to teen taal moves the
        // slider to (70 - 30) * 210 / 90 = 93.33, truncated to 93, keeping the tempo.
        assertEquals("ROOPAK TAAL", pick(ui.middleCatLbl, 1));
        assertEquals("70", text(ui, R.id.bpm));
        assertEquals(70, LehraApp.parameters[2], 0);
        pick(ui.middleCatLbl, 0);
        assertEquals(93, ui.tempoSlider.getProgress());
    }

    @Test
    public void settingsAreKeptAcrossRestartAndTimersEnd() {
        drag(ui.tempoSlider, 105);
        click("Lower");
        drag(ui.pitchSlider, 120);
        drag(ui.lehraVolumeSlider, 30);
        pick(ui.lowerCatLbl, 1);
        // A cancelled Timer throws IllegalStateException on schedule, so this proves destroy
        // cancels all three timers.
        controller.pause().stop().destroy();
        for (Timer timer : new Timer[] {ui.playTimer, ui.minusTimer, ui.plusTimer})
            assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() {} }, 0));

        UIMain next = Robolectric.buildActivity(UIMain.class).setup().get();
        // The new UIMain restores the saved state: 105 gives 75 bpm, one step down from D is C#,
        // and slider 120 gives 20 cents. C# at 138.59 Hz raised by 20 cents is 140.20 Hz; the
        // untouched tanpura slider keeps its default of 50.
        assertEquals("75", text(next, R.id.bpm));
        assertEquals("C#", text(next, R.id.semitone));
        assertEquals("20", text(next, R.id.centlabel));
        assertEquals("140.20 Hz", text(next, R.id.pitchlabel));
        assertEquals(105, next.tempoSlider.getProgress());
        assertEquals(30, next.lehraVolumeSlider.getProgress());
        assertEquals(50, next.tanpuraVolumeSlider.getProgress());
        assertEquals("DES", text(next, R.id.raagtext));
    }

    /** Opens the page that the main menu starts and gives its text. */
    String page(Class<? extends Activity> type) {
        Intent intent = shadowOf(ui).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(type, intent).setup().get();
        // The content's first child is the TextView that ArtistActivity sets as its whole screen.
        return page.getTitle() + ": " + ((TextView)((ViewGroup)page.findViewById(android.R.id.content)).getChildAt(0)).getText();
    }

    @Test
    public void menusOpenPagesAndSettingsDoesNothing() {
        assertEquals("Artist", pick(button("Menu"), 0));
        assertEquals("Artist: The artist who recorded the lehras of this app.", page(ArtistActivity.class));
        assertEquals("About", pick(button("Menu"), 1));
        assertEquals("About: Plays a lehra with a tanpura drone, to practise tabla with.", page(AboutActivity.class));

        Menu menu = new RoboMenu(ui);
        // The options menu holds one item, action_settings; selecting it reports handled but
        // starts nothing.
        assertTrue(ui.onCreateOptionsMenu(menu));
        assertEquals(1, menu.size());
        assertTrue(ui.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        assertEquals(null, shadowOf(ui).getNextStartedActivity());
    }
}
