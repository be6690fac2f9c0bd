package dorsarel.fingerprint.sdk;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the reader's USB device node under Robolectric, whose own connection has no file
 * descriptor (0) and no serial number (null). Registered in robolectric.properties; the rest of
 * the connection stays Robolectric's.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    /** The open node /dev/bus/usb/BBB/DDD stands as BBB * 1000 + DDD, as the device id does. */
    @Implementation
    protected int getFileDescriptor() {
        String[] Parts = getDevice().getDeviceName().split("/");
        return Integer.parseInt(Parts[Parts.length - 2]) * 1000 + Integer.parseInt(Parts[Parts.length - 1]);
    }

    @Implementation
    protected String getSerial() {
        return getDevice().getSerialNumber();
    }

    private UsbDevice getDevice() {
        return ReflectionHelpers.getField(realConnection, "mDevice");
    }
}
