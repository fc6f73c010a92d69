/*
 * Stand-in for the separate key app that answers the licence check over a Messenger. It always
 * refuses: every check (message 4) gets the reply 3 with "a" false.
 */
package com.elnolia.standin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

public final class KeyApp extends Handler {
    /** Checks answered so far */
    public volatile int refusals;

    public KeyApp() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 4) {
            return;
        }
        Message reply = Message.obtain(null, 3);
        reply.getData().putBoolean("a", false);
        reply.getData().putInt("c", 0);
        try {
            msg.replyTo.send(reply);
            refusals++;
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
