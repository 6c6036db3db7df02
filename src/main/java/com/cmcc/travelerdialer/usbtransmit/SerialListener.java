/*
 * Callback interface through which serial connection results, received bytes and I/O failures are
 * delivered.
 */
package com.cmcc.travelerdialer.usbtransmit;

public interface SerialListener {
    void onSerialConnect(int flag);

    void onSerialRead(byte[] data);

    void onSerialIoError(Exception e);
}
