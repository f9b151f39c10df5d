/*
 * Stand-in for the board's Wiegand port (not the board maker's code): a test swipes a card with
 * swipe(), and reads back what was written and whether the port was released.
 */
package com.zenretra.face.basesystem.wiegand;

import java.util.ArrayList;
import java.util.List;

public class WiegandManager {
    private IWiegandCallback callback;
    private boolean released = true;
    private final List<byte[]> written = new ArrayList<>();
    private final List<Integer> writtenTypes = new ArrayList<>();

    public synchronized void startRead(IWiegandCallback callback) {
        this.callback = callback;
        released = false;
    }

    public synchronized void relase() {
        callback = null;
        released = true;
    }

    public synchronized boolean writeByteArray(byte[] data, int wiegandType) {
        written.add(data.clone());
        writtenTypes.add(wiegandType);
        return true;
    }

    public boolean writeString(String content, int wiegandType) {
        return writeByteArray(content.getBytes(), wiegandType);
    }

    /** A card swiped on the port: the bytes reach the reading callback, if any. */
    public void swipe(byte[] data, int wiegandType) {
        IWiegandCallback current;
        synchronized (this) {
            current = callback;
        }
        if (current != null) {
            current.onData(data, wiegandType);
        }
    }

    public synchronized List<byte[]> getWritten() { return new ArrayList<>(written); }

    public synchronized List<Integer> getWrittenTypes() { return new ArrayList<>(writtenTypes); }

    public synchronized boolean isReleased() { return released; }
}
