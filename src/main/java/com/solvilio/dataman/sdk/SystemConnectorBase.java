package com.solvilio.dataman.sdk;

import android.util.Log;

import java.io.IOException;

/**
 * A byte stream to a DataMan system: connect, authenticate, write commands and read back the
 * replies and results. Subclasses supply the transport in the *Impl methods; this class holds the
 * connection state around them.
 */
abstract class SystemConnectorBase {
    private static final String TAG = "SystemConnector";

    /**
     * Volatile because connect and disconnect set it while sender and reader threads read it.
     */
    private volatile boolean mConnected;

    protected abstract int connectImpl(int attempts) throws Exception;

    protected abstract void disconnectImpl() throws Exception;

    protected abstract boolean authenticate(int attempts) throws IOException;

    protected abstract void writeImpl(byte[] buffer, int offset, int count) throws Exception;

    protected abstract int readImpl(byte[] buffer, int offset, int size);

    protected abstract int readImpl(byte[] buffer, int offset, int size, int timeout);

    /** One attempt; the transport's exception (e.g. a missing permission) is passed on. */
    public void connect() throws Exception {
        connectImpl(1);
        // On a failed authentication the transport is closed again and mConnected stays false.
        if (!authenticate(1)) {
            disconnectImpl();
            throw new IOException("Authentication failed");
        }
        mConnected = true;
    }

    public void disconnect() throws Exception {
        // Cleared before the transport closes, so writes are refused from this point on.
        mConnected = false;
        disconnectImpl();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void write(byte[] buffer, int offset, int count) throws Exception {
        // Nothing is written before connect succeeds or after disconnect starts.
        if (!mConnected) throw new IOException("Not connected");
        writeImpl(buffer, offset, count);
    }

    /**
     * Waits up to timeout ms for data (see readImpl): 0 when none came, -1 once the connection is
     * closed.
     */
    public int read(byte[] buffer, int offset, int size, int timeout) {
        // Not gated on mConnected: the reader keeps reading until the transport itself returns -1.
        return readImpl(buffer, offset, size, timeout);
    }

    protected void log(String function, String message) {
        Log.d(TAG, function + ": " + message);
    }
}
