package com.obsatix.notifylib;

/**
 * The game activity that StartActivity starts; it behaves exactly as GameActivity.
 */
public class LaunchActivity extends GameActivity {

}
