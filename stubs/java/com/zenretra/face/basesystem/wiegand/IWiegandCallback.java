/*
 * Stand-in for the board's Wiegand callback (not the board maker's code).
 */
package com.zenretra.face.basesystem.wiegand;

public interface IWiegandCallback {
    void onData(byte[] byteArray, int wiegandType);
}
