package com.mivorio.dev137436.app344456;

import android.app.Application;

/**
 * Stand-in for AirBopApplication, the Application base class that the AirBop push-notification
 * service supplies. The push service is not rebuilt here: this is a plain Application.
 */
public class AirBopApplication extends Application {
}
