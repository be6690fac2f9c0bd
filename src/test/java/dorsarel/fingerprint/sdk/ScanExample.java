/*
 * Serves as the shared host side for the other tests (attach, answerPermission) and as a runnable
 * walk through the library. scan opens the reader, answering the permission request if Open
 * started one. It then captures and extracts a feature from each given file in turn, writes the
 * last capture as a BMP, builds a template from the first three features, scores every feature
 * against it, prints the device info, and closes. Outcomes are printed through report rather than
 * asserted, so a bad image is reported and skipped without stopping the run.
 */
package dorsarel.fingerprint.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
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

/**
 * The library's example, run by Robolectric:
 * mvn -B test -Dtest=ScanExample -Dfingers=a.raw,b.raw,c.raw,d.raw
 * It plays the host's part (a reader on USB, the answer to the permission request), then uses the
 * library as an app would, on raw 256 x 360 images placed on the sensor one after another.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    /**
     * Prefixes the permission broadcast action, so the helper and answerPermission must use the
     * same package.
     */
    static final String APP_PKG = "dorsarel.example";

    /** Attaches a USB device whose interface 0 has the given class and subclass. */
    static UsbDevice attach(String sDevName, int nVID, int nPID, int nClass, int nSubclass, final String sSerial) {
        // A configuration holding the single interface whose class and subclass the reader is
        // recognised by.
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "interface", nClass, nSubclass, 80)});
        // Answers sSerial to every caller, whatever package asks.
        IUsbSerialReader.Stub serialReader = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return sSerial;
            }
        };
        UsbDevice device = new UsbDevice.Builder(sDevName, nVID, nPID, 0, 0, 0, "dorsarel", "reader", "1.0",
                new UsbConfiguration[] {config}, sSerial, false, false, false, false, false).build(serialReader);
        // Registers the device with the shadow UsbManager, so device lists include it.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** The system's answer to the permission request. */
    static void answerPermission(UsbDevice device, boolean bGranted) {
        Context context = RuntimeEnvironment.getApplication();
        // Permission is granted only on true, so a denial leaves UsbManager without permission for
        // the device.
        if (bGranted) usbManager().grantPermission(device);
        // The action is APP_PKG + ACTION_USB_PERMISSION, and setPackage keeps the broadcast within
        // this app.
        Intent intent = new Intent(APP_PKG + USBStorageHelper.ACTION_USB_PERMISSION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, bGranted);
        context.sendBroadcast(intent);
        // Running the main looper until idle delivers the broadcast and the handler's message
        // before returning; without it, callers would check state before any answer arrived.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static UsbManager usbManager() {
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    /**
     * Prints "call: done", or "call: failed, error N" with the last error code.
     */
    static void report(String sCall, boolean bDone, FpScanner scanner) {
        System.out.println(sCall + (bDone ? ": done" : ": failed, error " + scanner.getLastError()));
    }

    @Test
    public void scan() throws Exception {
        // The image paths come from the fingers system property; the assertion stops the test with
        // a usage hint if it is missing.
        String sFingers = System.getProperty("fingers");
        assertNotNull("give the raw images as -Dfingers=a.raw,b.raw,c.raw,d.raw", sFingers);
        File sensor = new File(System.getenv("FP_SENSOR_IMAGE"));

        // the host's part: a reader on USB
        UsbDevice reader = attach("/dev/bus/usb/001/002", 0x2009, 0x7638, 8, 6, "DR-0001");

        final FpScanner scanner = FpScanner.getInstance();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Reopens only on a grant (arg1 == 1); a denial is ignored here.
                if (msg.what == USBStorageHelper.MSG_USB_PERMISSION && msg.arg1 == 1) {
                    report("Open after permission", scanner.Open(), scanner);
                }
            }
        };
        scanner.Init(RuntimeEnvironment.getApplication(), handler, APP_PKG);
        boolean bOpen = scanner.Open();
        report("Open", bOpen, scanner);
        // The grant is given only when the failed Open left a request pending; answerPermission
        // idles the looper, so the handler's reopen has already run when it returns.
        if (!bOpen && scanner.getRequestingPermission()) {
            answerPermission(reader, true);
        }

        List<byte[]> Features = new ArrayList<byte[]>();
        for (String sFile : sFingers.split(",")) {
            // Each file overwrites the sensor file, replacing the previous finger.
            Files.write(sensor.toPath(), Files.readAllBytes(new File(sFile).toPath()));
            byte[] Raw = scanner.getCaptureRaw();
            if (Raw == null) {
                report("Capture " + sFile, false, scanner);
                continue;
            }
            byte[] Feature = scanner.getFeature(Raw);
            if (Feature == null) {
                report("Feature " + sFile, false, scanner);
                continue;
            }
            Features.add(Feature);
            // Info may be null, in which case the error code is printed instead of nMC and nSPC.
            FpScanner.FingerprintFeatureInfo Info = scanner.getFeatureInfo(Feature);
            System.out.println(sFile + ": quality " + scanner.getQuality(Raw)
                    + (Info == null ? ", info error " + scanner.getLastError() : ", nMC " + Info.nMC + ", nSPC " + Info.nSPC));
        }
        // the last finger is still on the sensor
        byte[] Bmp = scanner.getCaptureBitmapBuf(false);
        if (Bmp == null) {
            report("Bitmap", false, scanner);
        } else {
            Files.write(new File("target/finger.bmp").toPath(), Bmp);
            System.out.println("last capture written to target/finger.bmp");
        }
        // Deleting the file takes the last finger off the sensor.
        sensor.delete();

        // A template needs three features, so it uses the first three; every feature, including
        // those three, is then scored against it.
        if (Features.size() >= 3) {
            byte[] Template = scanner.getTemplate(Features.get(0), Features.get(1), Features.get(2));
            if (Template == null) {
                report("Template", false, scanner);
            } else {
                for (int i = 0; i < Features.size(); i++) {
                    System.out.println("feature " + (i + 1) + " against the template: " + scanner.getVerify(Features.get(i), Template));
                }
            }
        }

        FpScanner.FingerprintImageInfo ImageInfo = scanner.getImageInfo();
        System.out.println("version " + scanner.FPGetVersion() + ", image " + ImageInfo.nWidth + " x "
                + ImageInfo.nHeight + " at " + ImageInfo.nDPI + " DPI, serial "
                + new USBStorageHelper(RuntimeEnvironment.getApplication(), APP_PKG).GetSerialNumber("001.002"));
        report("Close", scanner.Close(), scanner);
    }
}
