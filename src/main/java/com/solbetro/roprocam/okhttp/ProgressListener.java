package com.solbetro.roprocam.okhttp;

/**
 * Told how far a transfer has come.
 */
public interface ProgressListener {

    void onProgress(long bytesRead, long contentLength, boolean done);
}
