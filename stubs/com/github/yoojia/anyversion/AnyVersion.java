// Replacement for the AnyVersion app-update library (not on Maven Central). The app only sets it
// up, with the parser for its update server's answer; nothing in the app starts a check.
package com.github.yoojia.anyversion;

import android.content.Context;

public class AnyVersion {
    private static Context context;
    private static VersionParser parser;

    public static void init(Context context, VersionParser parser) {
        AnyVersion.context = context.getApplicationContext();
        AnyVersion.parser = parser;
    }
}
