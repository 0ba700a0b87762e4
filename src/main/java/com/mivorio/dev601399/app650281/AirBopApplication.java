package com.mivorio.dev601399.app650281;

import android.app.Application;

/**
 * Base Application of the app. It adds nothing to android.app.Application: MivorioApplication
 * installs MultiDex and does the app's start-up work.
 */
public class AirBopApplication extends Application {
}
