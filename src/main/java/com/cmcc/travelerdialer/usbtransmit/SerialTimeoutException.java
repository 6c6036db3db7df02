/*
 * Timeout exception for serial transfers that records how many bytes moved before the timeout.
 */
package com.cmcc.travelerdialer.usbtransmit;

import java.io.InterruptedIOException;

public class SerialTimeoutException extends InterruptedIOException {

    public SerialTimeoutException(String message, int bytesTransferred) {
        super(message);
        // bytesTransferred is the public field inherited from InterruptedIOException, so callers
        // can read the partial count directly.
        this.bytesTransferred = bytesTransferred;
    }

}
