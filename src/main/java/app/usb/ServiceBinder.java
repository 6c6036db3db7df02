/*
 * Binder that hands the SerialUsbService instance to whoever receives it, giving direct access to
 * the service object.
 */
package app.usb;

import android.os.Binder;

import com.cmcc.travelerdialer.service.SerialUsbService;

public final class ServiceBinder extends Binder {
    public final SerialUsbService service;

    public ServiceBinder(SerialUsbService serialUsbService) {
        this.service = serialUsbService;
    }
}
