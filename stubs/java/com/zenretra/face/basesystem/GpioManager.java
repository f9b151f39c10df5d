/*
 * Stand-in for the board's GPIO system layer (not the board maker's code): it keeps the relay, LED
 * and pin states in memory, where a test reads them back.
 */
package com.zenretra.face.basesystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GpioManager {
    private final Map<Integer, Integer> values = new HashMap<>();
    private boolean relayStatus;
    private boolean greenLEDStatus;
    private boolean redLEDStatus;
    private boolean whiteLEDStatus;
    private final List<String> writes = new ArrayList<>();

    public synchronized void setValue(int portIndex, int value) {
        values.put(portIndex, value);
        writes.add(portIndex + "=" + value);
    }

    /** Every pin write so far, in order, as "pin=value". */
    public synchronized List<String> getWrites() { return new ArrayList<>(writes); }

    /** The last value set on the pin, or -1 when none was set. */
    public synchronized int getValue(int portIndex) {
        Integer value = values.get(portIndex);
        return value == null ? -1 : value;
    }

    public synchronized boolean getRelayStatus() { return relayStatus; }

    public synchronized void setRelayStatus(boolean status) { relayStatus = status; }

    public synchronized boolean getGreenLEDStatus() { return greenLEDStatus; }

    public synchronized void setGreenLEDStatus(boolean status) { greenLEDStatus = status; }

    public synchronized boolean getRedLEDStatus() { return redLEDStatus; }

    public synchronized void setRedLEDStatus(boolean status) { redLEDStatus = status; }

    public synchronized boolean getWhiteLEDStatus() { return whiteLEDStatus; }

    public synchronized void setWhiteLEDStatus(boolean status) { whiteLEDStatus = status; }

    /** Pass: relay and green LED on, red off; refusal: relay and green off, red on. */
    public synchronized void setPassStatus(boolean pass) {
        relayStatus = pass;
        greenLEDStatus = pass;
        redLEDStatus = !pass;
    }

    /** Door closed, red and green LEDs off. */
    public synchronized void setNormalStatus() {
        relayStatus = false;
        greenLEDStatus = false;
        redLEDStatus = false;
    }
}
