package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK, which no registry here serves: it takes the calls the app
 * makes and sends nothing anywhere.
 */
public final class UMConfigure {

    private UMConfigure() {
    }

    /**
     * init here ignores every argument.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
