package com.solvilio.dataman.sdk;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A DataMan system behind a connector (the phone camera's CameraConnector). Commands go out
 * framed as CameraConnector.handleCommand reads them, "||0:<id>;1><command>\r\n", and wait for
 * their reply, "||0:<id>[<status>]<text>\r\n". A reader thread takes the connector's stream
 * apart while connected: replies go to the waiting command, unsolicited results (DMCC header on,
 * "COM.DMCC-RESPONSE 1") to the result listener: a read string as "||::<resultId>[1]<text>\r\n",
 * the other kinds as "||::<resultId>[<kind>]<length>\r\n" followed by that many bytes.
 */
public class DataManSystem {
    private static final String TAG = "DataManSystem";
    /**
     * How long sendCommand waits for a reply before it returns null.
     */
    private static final int REPLY_TIMEOUT_MS = 5000;

    public interface OnResultListener {
        /** One part of a result: its id, kind (READ_STRING, XML_RESULT, ...) and bytes. */
        void onResult(int resultId, DmccResponseStatusCode kind, byte[] data);
    }

    /**
     * The reader thread sets response and then counts down done, so the sender sees the response
     * once await returns.
     */
    private static class PendingCommand {
        final CountDownLatch done = new CountDownLatch(1);
        DmccResponse response;
    }

    private final SystemConnectorBase mConnector;
    /**
     * Maps each command id to its waiter. It is guarded by its own lock because the sender, the
     * reader thread and disconnect all use it.
     */
    private final Map<Integer, PendingCommand> mPending = new HashMap<>();
    /**
     * Holds bytes read but not yet parsed as a whole frame. It is touched only under its own lock.
     */
    private final ByteArrayOutputStream mStream = new ByteArrayOutputStream();
    private volatile OnResultListener mResultListener;
    private Thread mReader;
    /**
     * Grows by one per command under mPending's lock, starting at 1.
     */
    private int mNextCommandId = 1;

    private DataManSystem(SystemConnectorBase connector) {
        mConnector = connector;
    }

    /** The phone's camera as a DataMan system, its preview shown in the container. */
    public static DataManSystem createPhoneCameraSystem(Context context, int cameraMode, int previewOptions, ViewGroup container) {
        return new DataManSystem(new CameraConnector(context, cameraMode, previewOptions, container));
    }

    public void setResultListener(OnResultListener listener) {
        mResultListener = listener;
    }

    public boolean isConnected() {
        return mConnector.isConnected();
    }

    public void connect() throws Exception {
        mConnector.connect();
        // Drops leftovers from a previous connection, so the new reader starts with an empty
        // buffer.
        synchronized (mStream) {
            mStream.reset();
        }
        mReader = new Thread(this::readLoop, "DataManSystem reader");
        // A daemon thread, so a reader still polling never keeps the process alive.
        mReader.setDaemon(true);
        mReader.start();
    }

    public void disconnect() {
        try {
            mConnector.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "disconnect: " + e.getMessage());
        }
        // The connector's read answers -1 once it is closed, which ends the reader.
        if (mReader != null) {
            try {
                // Waits at most 1 s; the reader may still be running afterwards.
                mReader.join(1000);
            } catch (InterruptedException ignored) {
            }
            mReader = null;
        }
        synchronized (mPending) {
            // Wakes every waiting sender. Their response stays null, so each sendCommand returns
            // null.
            for (PendingCommand pending : mPending.values()) pending.done.countDown();
            mPending.clear();
        }
    }

    /**
     * Sends one command (e.g. "SET SYMBOL.QR ON", "GET DECODER.EFFORT", "TRIGGER ON") and returns
     * its reply, or null when not connected or no reply came within 5 s.
     */
    public DmccResponse sendCommand(String command) {
        if (!mConnector.isConnected()) return null;
        PendingCommand pending = new PendingCommand();
        int id;
        synchronized (mPending) {
            id = mNextCommandId++;
            // The waiter is registered before the write, so a reply that arrives before await is
            // still caught.
            mPending.put(id, pending);
        }
        try {
            byte[] frame = ("||0:" + id + ";1>" + command + "\r\n").getBytes(StandardCharsets.US_ASCII);
            mConnector.write(frame, 0, frame.length);
            // The await result is ignored: after a timeout the response is simply still null.
            pending.done.await(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(TAG, "sendCommand " + command + ": " + e.getMessage());
        }
        // Removed even after a timeout, so a late reply finds no waiter and is dropped.
        synchronized (mPending) {
            mPending.remove(id);
        }
        return pending.response;
    }

    private void readLoop() {
        byte[] buffer = new byte[4096];
        while (true) {
            // Polls with a 10 ms timeout. A read of 0 bytes just parses the buffered bytes again.
            int read = mConnector.read(buffer, 0, buffer.length, 10);
            if (read < 0) return;
            synchronized (mStream) {
                mStream.write(buffer, 0, read);
                byte[] data = mStream.toByteArray();
                // Only the unused tail is kept. For example, 30 bytes with 25 used leaves 5 bytes
                // for the next pass.
                int used = parse(data);
                mStream.reset();
                mStream.write(data, used, data.length - used);
            }
        }
    }

    private static int indexOf(byte[] data, String text, int from) {
        byte[] pattern = text.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Hands on every whole frame in data; returns how many bytes were used. */
    private int parse(byte[] data) {
        int pos = 0;
        while (true) {
            int start = indexOf(data, "||", pos);
            // With no frame start left, every remaining byte counts as used, including stray ones.
            if (start < 0) return data.length;
            int open = indexOf(data, "[", start);
            int close = open < 0 ? -1 : indexOf(data, "]", open);
            int end = close < 0 ? -1 : indexOf(data, "\r\n", close);
            // The frame is incomplete: keep everything from its start and wait for more bytes.
            if (end < 0) return start;
            // The head is the text between "||" and "[".
            String head = new String(data, start + 2, open - start - 2, StandardCharsets.US_ASCII);
            int status;
            try {
                status = Integer.parseInt(new String(data, open + 1, close - open - 1, StandardCharsets.US_ASCII));
            } catch (NumberFormatException e) {
                // A non-numeric status skips past this bracket and the search starts again.
                pos = close + 1;
                continue;
            }
            String text = new String(data, close + 1, end - close - 1, StandardCharsets.US_ASCII);

            if (head.startsWith("0")) {
                // Reply: "0:<id>" or "0" when the command had no id.
                int id = -1;
                if (head.startsWith("0:")) {
                    try {
                        id = Integer.parseInt(head.substring(2));
                    } catch (NumberFormatException ignored) {
                    }
                }
                synchronized (mPending) {
                    PendingCommand pending = mPending.get(id);
                    if (pending != null) {
                        pending.response = new DmccResponse(status, text);
                        pending.done.countDown();
                    }
                }
                // Skips the CRLF.
                pos = end + 2;
                continue;
            }

            // Result: "::<resultId>" (or "" without the DMCC header).
            int resultId = -1;
            if (head.startsWith("::")) {
                try {
                    resultId = Integer.parseInt(head.substring(2));
                } catch (NumberFormatException ignored) {
                }
            }
            DmccResponseStatusCode kind = DmccResponseStatusCode.fromValue(status);
            byte[] payload;
            if (kind == DmccResponseStatusCode.READ_STRING) {
                // A read string is the frame's own text, so it ends at the first CRLF after the
                // bracket.
                payload = text.getBytes(StandardCharsets.US_ASCII);
                pos = end + 2;
            } else {
                int length;
                try {
                    // For other kinds the text is a byte count, e.g. "||::7[<kind>]12\r\n"
                    // followed by 12 payload bytes.
                    length = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    pos = end + 2;
                    continue;
                }
                // The payload has not fully arrived: keep the whole frame from its header for the
                // next pass.
                if (data.length < end + 2 + length) return start;
                payload = new byte[length];
                System.arraycopy(data, end + 2, payload, 0, length);
                pos = end + 2 + length;
            }
            OnResultListener listener = mResultListener;
            // Unknown kinds are consumed but not handed on. The listener runs on the reader thread
            // while mStream's lock is held.
            if (listener != null && kind != null) listener.onResult(resultId, kind, payload);
        }
    }
}
