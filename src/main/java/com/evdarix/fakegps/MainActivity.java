package com.evdarix.fakegps;

import android.app.Activity;

/**
 * Stand-in for the app's launcher activity (see README): in the app it is a ReactActivity that
 * shows the JavaScript screens, which are not part of this code. The notification opens it.
 */
public class MainActivity extends Activity {
}
