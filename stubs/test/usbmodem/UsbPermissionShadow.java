// Stand-in for the system's USB permission dialog, which Robolectric's UsbManager lacks (its
// requestPermission does nothing): a request waits here until the user answers it, and the answer goes
// back as the system sends it, through the app's PendingIntent filled in with the device and
// EXTRA_PERMISSION_GRANTED, the permission granted first on "allow". The rest is ShadowUsbManager's.
package usbmodem;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.List;

@Implements(UsbManager.class)
public class UsbPermissionShadow extends ShadowUsbManager {
    private static final List<Object[]> requests = new ArrayList<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        synchronized (requests) {
            requests.add(new Object[]{device, pi});
        }
    }

    /** The user answers each open request, allowing or denying it; gives how many were answered. */
    public static int answer(Context context, boolean allow) {
        List<Object[]> open;
        synchronized (requests) {
            open = new ArrayList<>(requests);
            requests.clear();
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (Object[] request : open) {
            UsbDevice device = (UsbDevice) request[0];
            if (allow) ((UsbPermissionShadow) Shadow.extract(manager)).grantPermission(device);
            try {
                ((PendingIntent) request[1]).send(context, 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
        return open.size();
    }

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        synchronized (requests) {
            requests.clear();
        }
    }
}
