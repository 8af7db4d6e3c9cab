package com.TortaVia;

import android.app.Application;

// Stand-in for the AirBop push-messaging SDK's application base class; it registers nothing.
public class AirBopApplication extends Application {
}
