// Stand-in for the Baidu map SDK: the app only initializes it and shows no map, so there is
// nothing to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
