package app.usb;

import app.modem.ServiceCallback;

import com.cmcc.travelerdialer.service.SerialUsbService;

/**
 * Holds the service for ServiceCallback use. The reference never changes after construction.
 */
public final class ServiceRef implements ServiceCallback {
    public final SerialUsbService service;

    public ServiceRef(SerialUsbService serialUsbService) {
        this.service = serialUsbService;
    }
}
