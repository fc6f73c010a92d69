/*
 * Wraps an output stream, counts every byte written and broadcasts UPLOAD_PROGRESS_UPDATE with the
 * percent each time it changes. A receiver registered in the constructor listens for
 * UPLOAD_CANCEL_STREAM; once that sets cancelled, the next write throws IOException before any
 * bytes pass on. The receiver is released by close, by a call to release from the owner, or by a
 * cancel broadcast whose extra "1" is false.
 */
package com.elnolia.uploader.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written and broadcasts the percent sent whenever it changes. A cancel broadcast
 * (UPLOAD_CANCEL_STREAM without extra "1" false) makes the next write fail.
 */
public class ProgressOutputStream extends FilterOutputStream {
    private final Context context;
    private final long totalBytes;
    private long written;
    /**
     * Starts at -1, so the first write always broadcasts, even at 0%.
     */
    private int percent = -1;
    /**
     * Set by the receiver and read by the writing thread, so it is volatile.
     */
    private volatile boolean cancelled;
    private boolean registered;

    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra "1" counts as a cancel. With "1" false it clears
            // cancelled and unregisters the receiver, so no later cancel is heard.
            cancelled = intent.getBooleanExtra("1", true);
            if (!cancelled) {
                release();
            }
        }
    };

    public ProgressOutputStream(Context context, OutputStream out, long totalBytes) {
        super(out);
        // The receiver is registered on the application context, so it doesn't depend on the
        // lifetime of the caller's context.
        this.context = context.getApplicationContext();
        this.totalBytes = totalBytes;
        this.context.registerReceiver(cancelReceiver, new IntentFilter("com.elnolia.uploader.UPLOAD_CANCEL_STREAM"));
        registered = true;
    }

    /**
     * Synchronized and guarded by registered, so the receiver, the owner and close can all call
     * it; the receiver is unregistered at most once.
     */
    synchronized void release() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(cancelReceiver);
        }
    }

    private void count(int bytes) throws IOException {
        if (cancelled) {
            throw new IOException("Upload cancelled");
        }
        written += bytes;
        // Capped at 100 in case more bytes are written than announced, and 0 when the total is
        // zero or unknown. For example, 512 of 2048 bytes gives 25.
        int current = totalBytes > 0 ? (int) Math.min(100, written * 100 / totalBytes) : 0;
        if (current != percent) {
            percent = current;
            context.sendBroadcast(new Intent("com.elnolia.uploader.UPLOAD_PROGRESS_UPDATE").putExtra("percent", percent));
        }
    }

    @Override
    public void write(int b) throws IOException {
        count(1);
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        count(len);
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        release();
        super.close();
    }
}
