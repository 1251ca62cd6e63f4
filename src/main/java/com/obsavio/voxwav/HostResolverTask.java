/*
 * A Runnable that does a blocking name lookup and writes the result back into the activity's
 * shared tcpHost field, so it should finish before code that connects to that host.
 */
package com.obsavio.voxwav;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves activity.tcpHost to a numeric IP address in place.
 */
class HostResolverTask implements Runnable {
    final VoxWav activity;

    HostResolverTask(final VoxWav activity) {
        this.activity=activity;
    }

    public void run() {
        // Strips whitespace and "|/" pairs.
        String trim = activity.tcpHost.replaceAll("\\|/|\\s", "");

        try {
            InetAddress addr = InetAddress.getByName(trim);
            activity.tcpHost = addr.getHostAddress();
            Log.d("gotIP", activity.tcpHost);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Log.e("StaticTools", "Could not resolve host to IP: " + activity.tcpHost);
        }
    }
}
