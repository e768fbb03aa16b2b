package au.com.evrevio.evrevio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIMainTest {
    static String text(Activity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithDefaults() {
        UIMain ui = Robolectric.buildActivity(UIMain.class).setup().get();
        assertEquals("SANTOOR", text(ui, R.id.instrumenttext));
        assertEquals("TEEN TAAL", text(ui, R.id.taaltext));
        assertEquals("KIRWANI", text(ui, R.id.raagtext));
        assertEquals("90", text(ui, R.id.bpm));
        assertEquals("D", text(ui, R.id.semitone));
        assertEquals("146.83 Hz", text(ui, R.id.pitchlabel));
        assertEquals("0", text(ui, R.id.centlabel));
    }
}
