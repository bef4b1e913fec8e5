package com.ea.nimble;

import android.app.Activity;

/**
 * The base of Nimble's screens.
 */
public class NimbleActivity extends Activity {
}
