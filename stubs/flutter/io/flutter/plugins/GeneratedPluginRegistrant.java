// Stand-in for Flutter's generated io.flutter.plugins.GeneratedPluginRegistrant: the app uses no
// plugins, so there is nothing to register.
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterActivity activity) {
    }
}
