/*
 * An Application subclass that adds nothing to the platform's defaults.
 */
package com.obsatix.application;

import android.app.Application;

public class AppBaseApplication extends Application {
}
