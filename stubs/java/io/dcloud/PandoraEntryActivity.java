// Stand-in for the uni-app runtime's main activity (the real runtime provides it in the app).
package io.dcloud;

import android.app.Activity;

public class PandoraEntryActivity extends Activity {
}
