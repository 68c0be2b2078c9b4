/*
 * Splash entry point that reuses StartActivity's launch flow unchanged.
 */
package com.obsatix.notifylib;

public class SplashActivity extends StartActivity {
	
}
