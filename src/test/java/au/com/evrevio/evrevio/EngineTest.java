/*
 * Runs the audio engine under Robolectric. Each test writes 64-byte files, loads them through
 * LoadingActivity.loadEngine the same way the launcher does, opens UIMain and clicks its controls,
 * while waitFor advances both real time and the main looper. After every test, onTerminate ends
 * the audio thread.
 */
package au.com.evrevio.evrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    LehraApp app = (LehraApp)RuntimeEnvironment.getApplication();

    /** Lets UIMain's timers and the audio thread run until the condition holds (tries of 20 ms). */
    static boolean waitFor(int tries, BooleanSupplier condition) throws InterruptedException {
        // The loop stops as soon as the condition holds. Each try sleeps 20 ms of real time for
        // the audio thread, then runs the queued main-looper work that UIMain's updates need, so
        // 500 tries wait at most about 10 s.
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** Loads a tanpura and a lehra into an engine the way LoadingActivity does, then opens UIMain. */
    UIMain start(boolean lehraPresent) throws Exception {
        File tanpura = new File(app.getFilesDir(), "tanpura.wav"), lehra = new File(app.getFilesDir(), "lehra_1_0_0_90.wav");
        for (File file : lehraPresent ? Arrays.asList(tanpura, lehra) : Arrays.asList(tanpura))
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[64]);
            }
        app.Engine = LoadingActivity.loadEngine(Arrays.asList(tanpura, lehra));
        app.isAudioEngineInitialized = true;
        return Robolectric.buildActivity(UIMain.class).setup().get();
    }

    @After
    public void endAudioThread() {
        app.onTerminate();
    }

    @Test
    public void playMovesBeatAndLevelAndPauseSilences() throws Exception {
        UIMain ui = start(true);
        assertEquals(0, app.Engine.GetErrorFlag());
        ui.findViewById(R.id.play).performClick();
        assertEquals(R.drawable.pause, shadowOf(ui.playButton.getDrawable()).getCreatedFromResId());
        assertEquals(1, LehraApp.parameters[0], 0);
        // Playing must move the needle past 30 degrees and the beat label past 1; the next line
        // keeps the beat within the 16 of the default teen taal.
        assertTrue(waitFor(500, () -> ui.volumeMeter.angle > 30 && Integer.parseInt(ui.beatLbl.getText().toString()) > 1));
        assertTrue(Integer.parseInt(ui.beatLbl.getText().toString()) <= 16);
        ui.findViewById(R.id.play).performClick();
        assertTrue(waitFor(500, () -> ui.volumeMeter.angle == 0));
    }

    @Test
    public void missingFileShowsErrorDialogOnce() throws Exception {
        start(false);
        assertTrue(waitFor(500, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Internal audio error (1)", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // The condition is always false, so this just lets about 1 s pass; one shown dialog then
        // proves the error is not raised again after dismissal.
        waitFor(50, () -> false);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
