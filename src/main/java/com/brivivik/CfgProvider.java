/*
 * Exposes the stored configuration read-only as a one-row cursor holding its JSON text. Every
 * query, whatever its URI or arguments, loads through ConfigIO and serializes with Config.toJson.
 * Writes are accepted but do nothing.
 */
package com.brivivik;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * 配置读取 ContentProvider, 只读, 返回一行 JSON。
 *
 * URI: content://io.github.example.brivivik.cfg/cfg  -> JSON
 */
public class CfgProvider extends ContentProvider {

    public static final String AUTHORITY = "io.github.example.brivivik.cfg";
    public static final String COL_JSON  = "json";
    public static final String URI_STR   = "content://" + AUTHORITY + "/cfg";

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri u, String[] pr, String sel, String[] sa, String so) {
        // Single column named json, with a capacity hint of one row.
        MatrixCursor c = new MatrixCursor(new String[]{COL_JSON}, 1);
        try {
            Config cfg = ConfigIO.load(getContext());
            c.addRow(new Object[]{ cfg.toJson() });
        } catch (Throwable ignored) {
            // If loading or serializing throws, a default Config is serialized instead, so a
            // caller still gets exactly one row.
            c.addRow(new Object[]{ new Config().toJson() });
        }
        return c;
    }

    @Override public String getType(Uri u) { return "vnd.android.cursor.item/brivivik-cfg"; }
    /**
     * Insert returns null and delete/update report zero rows, leaving stored data unchanged.
     */
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
