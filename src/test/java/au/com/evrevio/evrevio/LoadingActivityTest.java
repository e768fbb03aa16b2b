/*
 * Runs LoadingActivity against a live backend. One test opens the manifest's launcher, follows the
 * load through to UIMain, prints the downloaded names and UIMain's labels, and saves a screenshot
 * to target/uimain.png. The other points listClass at a class with no record and checks that the
 * error stays on screen. Both use EngineTest.waitFor to advance the main looper while the
 * AsyncTask runs.
 */
package au.com.evrevio.evrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Needs the Parse backend of server/start.sh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadingActivityTest {
    LehraApp app = (LehraApp)RuntimeEnvironment.getApplication();

    @After
    public void endAudioThread() {
        app.onTerminate();
    }

    /** The start: the launcher of the manifest, as Android opens it, up to UIMain. */
    @Test
    public void startLoadsFilesAndOpensUIMain() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher is resolved from the manifest, so the cast below holds only if
        // LoadingActivity is that launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        LoadingActivity loading = (LoadingActivity)Robolectric.buildActivity(launcher, launch).setup().get();
        // isFinishing becomes true only on success, when onPostExecute calls finish().
        assertTrue(EngineTest.waitFor(1500, () -> loading.isFinishing()));
        assertEquals(100, loading.progressBar.getProgress());
        for (String name : app.getFilesDir().list())
            System.out.println("downloaded: " + name);
        // The names are printed first so that a wrong file count shows what arrived.
        assertEquals(3, app.getFilesDir().list().length);
        assertEquals(0, app.Engine.GetErrorFlag());

        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(UIMain.class.getName(), next.getComponent().getClassName());
        UIMain ui = Robolectric.buildActivity(UIMain.class, next).setup().get();
        for (int id : new int[] {R.id.instrumenttext, R.id.taaltext, R.id.raagtext, R.id.bpm, R.id.semitone, R.id.pitchlabel, R.id.centlabel})
            System.out.println("UIMain " + app.getResources().getResourceEntryName(id) + ": " + UIMainTest.text(ui, id));
        View screen = ui.getWindow().getDecorView();
        // Native graphics mode makes this draw the real decor view into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/uimain.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    @Test
    public void listClassWithNoRecordShowsError() throws Exception {
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class);
        LoadingActivity loading = controller.get();
        // Set between get() and setup(), because setup runs onCreate, which starts the task with
        // listClass.
        loading.listClass = "NoSuchFileList";
        controller.setup();
        EngineTest.waitFor(500, () -> !loading.statusText.getText().equals(loading.getString(R.string.loading)));
        // The backend's refusal reaches the screen through parse.errorMsg and the load_failed
        // format.
        assertEquals("Loading failed: Permission denied", loading.statusText.getText().toString());
        assertNull(shadowOf(loading).getNextStartedActivity());
        // onPostExecute returns before touching the app, so Engine stays unset.
        assertNull(app.Engine);
    }
}
