/*
 * Reuses ArtistActivity's one-text screen to show the about string instead.
 */
package au.com.evrevio.evrevio;

public class AboutActivity extends ArtistActivity {
    public AboutActivity() {
        text = R.string.about_text;
    }
}
