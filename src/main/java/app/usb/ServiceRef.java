package app.usb;

import com.cmcc.travelerdialer.service.SerialUsbService;

/**
 * Holds the service for the URC handlers. The reference never changes after construction.
 */
public final class ServiceRef {
    public final SerialUsbService service;

    public ServiceRef(SerialUsbService serialUsbService) {
        this.service = serialUsbService;
    }
}
