// Stand-in for appcompat's ActionBarActivity, which Maven Central does not serve: a plain
// Activity, so the platform action bar of the manifest's theme shows.
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike appcompat's ActionBarActivity, this gives no support action bar.
 */
public class ActionBarActivity extends Activity {
}
