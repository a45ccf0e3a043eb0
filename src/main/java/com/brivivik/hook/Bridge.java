/*
 * The hooked processes' side of the broadcast channel: init registers the CFG receiver that feeds
 * ConfigIO's in-memory cache and then cfgListener, initPing answers PING with PONG carrying the
 * scope and build, and registerOn registers a receiver that other processes may reach.
 */
package com.brivivik.hook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.brivivik.ConfigIO;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

final class Bridge {

    /** Called with the JSON of each CFG broadcast, after the cache took it. */
    static volatile Consumer<String> cfgListener;

    private static boolean cfgRegistered;
    private static final Set<String> PING_SCOPES = new HashSet<>();

    private Bridge() {}

    static synchronized void init(Context ctx) {
        if (cfgRegistered || ctx == null) return;
        cfgRegistered = true;
        registerOn(ctx, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                String json = i.getStringExtra(ConfigIO.EXTRA_JSON);
                if (json == null) return;
                ConfigIO.setRemote(json);
                Consumer<String> l = cfgListener;
                if (l != null) l.accept(json);
            }
        }, new IntentFilter(ConfigIO.ACTION_CFG), null);
    }

    static synchronized void initPing(Context ctx, final String scope) {
        if (ctx == null || !PING_SCOPES.add(scope)) return;
        registerOn(ctx, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                Intent pong = new Intent(ConfigIO.ACTION_PONG);
                pong.setPackage(ConfigIO.PKG_APP);
                pong.putExtra(ConfigIO.EXTRA_SCOPE, scope);
                pong.putExtra(ConfigIO.EXTRA_BUILD, ConfigIO.MODULE_BUILD);
                pong.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                c.sendBroadcast(pong);
            }
        }, new IntentFilter(ConfigIO.ACTION_PING), null);
    }

    static void registerOn(Context ctx, BroadcastReceiver rx, IntentFilter f, Handler h) {
        if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(rx, f, null, h, Context.RECEIVER_EXPORTED);
        else ctx.registerReceiver(rx, f, null, h);
    }
}
