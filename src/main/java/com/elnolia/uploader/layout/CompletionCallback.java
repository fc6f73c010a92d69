/*
 * Callback run when a background job ends, reporting whether anything changed.
 */
package com.elnolia.uploader.layout;

public interface CompletionCallback {

    public void onComplete(boolean changed);

}
