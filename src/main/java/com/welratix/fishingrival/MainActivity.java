package com.welratix.fishingrival;

import android.app.Activity;

// The launcher activity; a notification tap opens it.
public class MainActivity extends Activity {
}
