/*
 * Checks how devices are discovered. Open without a descriptor fails with ERROR_DEV_NOT_FOUND
 * until the reader's vendor/product pair with a mass-storage interface is attached.
 * USBStorageHelper lists attached devices by descriptor, finds and classifies them, and removes
 * its broadcast receivers on Destroy.
 */
package dorsarel.fingerprint.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class USBStorageHelperTest {
    @Test
    public void listDevices() {
        FpScanner scanner = FpScanner.getInstance();
        scanner.Init(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), ScanExample.APP_PKG);
        assertFalse(scanner.Open());
        assertEquals(FpScanner.ERROR_DEV_NOT_FOUND, scanner.getLastError());

        UsbDevice disk = ScanExample.attach("/dev/bus/usb/001/004", 0x1234, 0xab, 8, 6, "D1");
        UsbDevice keyboard = ScanExample.attach("/dev/bus/usb/001/003", 0x2009, 0x0001, 3, 0, "K1");
        // The disk has the right class but other IDs, and the keyboard has the reader's vendor but
        // class 3, so neither counts as the reader.
        assertFalse(scanner.Open());
        assertEquals(FpScanner.ERROR_DEV_NOT_FOUND, scanner.getLastError());

        UsbDevice reader = ScanExample.attach("/dev/bus/usb/002/005", 0x2009, 0x7638, 8, 6, "DR-0001");
        // Receivers are counted before the helper is constructed, so the check after Destroy shows
        // that Destroy removes what the helper added.
        int nReceivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        USBStorageHelper helper = new USBStorageHelper(RuntimeEnvironment.getApplication(), ScanExample.APP_PKG);
        StringList sList = helper.GetList();
        sList.SetSorted(true);
        // Entries read "BBB.DDD=VVVV.PPPP" in upper-case hex, padded to four digits, so 0xab
        // becomes "00AB". The class-3 keyboard is not listed, and sorting fixes the order.
        assertEquals("001.004=1234.00AB" + System.lineSeparator() + "002.005=2009.7638"
                + System.lineSeparator(), sList.getTextStr());
        assertSame(reader, helper.FindDevice("002.005"));
        // An unknown descriptor gives null.
        assertNull(helper.FindDevice("001.009"));
        assertEquals(0, helper.GetUSBType(keyboard));
        assertTrue(helper.IsMassStorage(disk));
        // IsMassStorage works both with a device and with its descriptor.
        assertTrue(helper.IsMassStorage("002.005"));
        assertFalse(helper.IsMassStorage("001.003"));

        helper.Destroy();
        assertEquals(nReceivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}
