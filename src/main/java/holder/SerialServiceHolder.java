package holder;

import com.cmcc.travelerdialer.service.SerialUsbService;

/**
 * The bound service and the start of the running call, shared by the screens and the in-call
 * notification. All state is static.
 */
public abstract class SerialServiceHolder {
    /**
     * Null until a screen or CallApi binds the service.
     */
    public static volatile SerialUsbService service;
    /**
     * SystemClock.elapsedRealtime() when the call was answered; 0 while there is none.
     */
    public static volatile long callStartElapsedRealtime;
}
