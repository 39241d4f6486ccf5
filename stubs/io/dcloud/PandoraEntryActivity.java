// Stand-in for the uni-app runtime, which loads this plugin: the app's entry screen.
package io.dcloud;

import android.app.Activity;

/**
 * Empty here, unlike the runtime's entry Activity, which loads the app.
 */
public class PandoraEntryActivity extends Activity {
}
