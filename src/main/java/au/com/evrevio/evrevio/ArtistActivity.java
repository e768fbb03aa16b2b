/*
 * Shows one string resource as the whole screen; subclasses choose the resource by setting text in
 * their constructor, before onCreate reads it.
 */
package au.com.evrevio.evrevio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ArtistActivity extends Activity {
    int text = R.string.artist_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
