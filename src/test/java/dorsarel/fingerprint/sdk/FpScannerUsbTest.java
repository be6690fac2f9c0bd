/*
 * Runs FpScanner's USB path end to end under Robolectric. A reader is attached, an Open without a
 * descriptor starts a permission request, and a denial and then a grant are delivered through the
 * handler. After the grant, the test checks capture, a second Open, the helper's serial lookup,
 * and close then reopen. The order is required: Open succeeds only after the grant, and capture
 * only after the sensor file is written.
 */
package dorsarel.fingerprint.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The whole USB flow, alone in its JVM: FpScanner keeps the helper of its first Init. */
@RunWith(RobolectricTestRunner.class)
public class FpScannerUsbTest {
    @Test
    public void findAskOpenCaptureAndClose() throws Exception {
        final List<Integer> Answers = new ArrayList<Integer>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Records arg1 of each permission message; the assertion below shows a denial
                // arrives as 0 and a grant as 1.
                if (msg.what == USBStorageHelper.MSG_USB_PERMISSION) Answers.add(msg.arg1);
            }
        };
        FpScanner scanner = FpScanner.getInstance();
        scanner.Init(RuntimeEnvironment.getApplication(), handler, ScanExample.APP_PKG);
        // Interface 0 of class 8, subclass 6, with IDs 0x2009 / 0x7638; the path makes its
        // descriptor "001.002".
        UsbDevice reader = ScanExample.attach("/dev/bus/usb/001/002", 0x2009, 0x7638, 8, 6, "DR-0001");

        // The first Open fails for lack of permission and leaves a request pending.
        assertFalse(scanner.Open());
        assertEquals(FpScanner.ERROR_NO_PERMISSION, scanner.getLastError());
        assertTrue(scanner.getRequestingPermission());
        ScanExample.answerPermission(reader, false);
        // After the denial, Open still fails for lack of permission.
        assertFalse(scanner.Open());
        assertEquals(FpScanner.ERROR_NO_PERMISSION, scanner.getLastError());
        ScanExample.answerPermission(reader, true);
        assertEquals(List.of(0, 1), Answers);
        assertFalse(scanner.getRequestingPermission());

        assertTrue(scanner.Open());
        File sensor = new File(System.getenv("FP_SENSOR_IMAGE"));
        Files.write(sensor.toPath(), FpScannerTest.finger(1, 0));
        assertNotNull(scanner.getCaptureRaw());
        // Open on a device that is already open sets ERROR_DEV_HAS_OPEN.
        assertFalse(scanner.Open());
        assertEquals(FpScanner.ERROR_DEV_HAS_OPEN, scanner.getLastError());

        // A second helper on the same package finds the same reader's serial, both by descriptor
        // and after its own Open.
        USBStorageHelper helper = new USBStorageHelper(RuntimeEnvironment.getApplication(), ScanExample.APP_PKG);
        assertEquals("DR-0001", helper.GetSerialNumber("001.002"));
        assertTrue(helper.Open("001.002"));
        assertEquals("DR-0001", helper.GetSerialNumber());
        assertTrue(helper.Close());
        // After the helper's Close, DisConnectUSB returns false.
        assertFalse(helper.DisConnectUSB());

        assertTrue(scanner.Close());
        // The earlier grant still holds, so the scanner reopens without a new request.
        assertTrue(scanner.Open());
        assertTrue(scanner.Close());
        sensor.delete();
    }
}
