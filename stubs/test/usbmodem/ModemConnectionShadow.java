// Stand-in plumbing for the USB modem stand-in (UsbModem): the USB host's bulk transfers on the
// modem's endpoints go to its ports by endpoint and direction; any other device keeps the stock shadow.
package usbmodem;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ModemConnectionShadow extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    private volatile boolean closed;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        UsbModem modem = UsbModem.of(device);
        if (modem == null) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        return closed ? -1 : modem.transfer(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Resetter
    public static void reset() {
        UsbModem.byName.values().forEach(modem -> modem.clock.shutdownNow());
        UsbModem.byName.clear();
    }
}
