/*
 * On any broadcast it receives, reloads the saved configuration and pushes it once through
 * ConfigIO.
 */
package com.brivivik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机后重新加载配置并推送一次。
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any failure is swallowed, so the receiver always returns normally.
        try {
            Config cfg = ConfigIO.load(ctx);
            ConfigIO.push(ctx, cfg);
        } catch (Throwable ignored) {
        }
    }
}
