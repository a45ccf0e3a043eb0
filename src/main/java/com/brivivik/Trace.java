/*
 * In-process diagnostic timeline. note adds a timestamped line, raw merges the lines another
 * process sent as a JSON array (TRACE), text and json hand the kept lines on. Only the newest
 * MAX lines of each side are kept.
 */
package com.brivivik;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

public final class Trace {

    private static final int MAX = 400;
    private static final ArrayDeque<String> OWN = new ArrayDeque<>();
    private static final ArrayDeque<String> PEER = new ArrayDeque<>();

    private Trace() {}

    public static void note(String msg) {
        if (msg == null) return;
        String ts = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        add(OWN, ts + " " + msg);
    }

    /** Lines sent by another process (a JSON array of strings). */
    public static void raw(String json) {
        if (json == null) return;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) add(PEER, a.optString(i));
        } catch (Throwable ignored) { }
    }

    /** This process's own lines as a JSON array, the form raw takes. */
    public static String json() {
        JSONArray a = new JSONArray();
        synchronized (Trace.class) { for (String s : OWN) a.put(s); }
        return a.toString();
    }

    /** This process's own lines, one a line; peer lines are tagged with peerTag. */
    public static String text(String peerTag) {
        StringBuilder sb = new StringBuilder();
        synchronized (Trace.class) {
            for (String s : OWN) sb.append(s).append('\n');
            if (peerTag != null) for (String s : PEER) sb.append(peerTag).append(' ').append(s).append('\n');
        }
        return sb.toString();
    }

    private static synchronized void add(ArrayDeque<String> q, String line) {
        q.addLast(line);
        while (q.size() > MAX) q.removeFirst();
    }
}
