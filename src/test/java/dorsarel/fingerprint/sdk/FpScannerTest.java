/*
 * Tests the FpScanner singleton under Robolectric, using a file named by the FP_SENSOR_IMAGE
 * environment variable as the sensor: a test writes raw grayscale bytes there to place a finger,
 * and capture calls hand back the same bytes. setUp deletes that file and then initialises the
 * singleton with a handler on the main looper; tearDown closes the scanner and deletes the file
 * again, so no finger carries over between tests. Images come from finger(), which gives the same
 * bytes for the same seed. Most calls are checked together with getLastError, which holds the
 * result code of the last call.
 */
package dorsarel.fingerprint.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FpScannerTest {
    /**
     * Image size that the opened device reports, as openOnDescriptorAndClose asserts; raw buffers
     * are row-major, WIDTH * HEIGHT = 92160 bytes.
     */
    static final int WIDTH = 256;
    static final int HEIGHT = 360;
    /**
     * Writing this file puts a finger on the sensor, and deleting it takes the finger away.
     */
    private final File mSensor = new File(System.getenv("FP_SENSOR_IMAGE"));
    private FpScanner mScanner;

    /** A finger: coarse light and dark patches drawn from nFinger, under ridges shifted by nShift. */
    static byte[] finger(int nFinger, int nShift) {
        // Seeding with nFinger makes the patches repeat exactly for a seed, so two calls with the
        // same seed and different shifts differ only in their ridges.
        Random random = new Random(nFinger);
        int[] Patches = new int[16 * 16];
        // Each patch is 20..179, so adding a ridge of 60 tops out at 239 and never wraps past 255.
        for (int i = 0; i < Patches.length; i++) Patches[i] = 20 + random.nextInt(160);
        byte[] Raw = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Diagonal stripes four pixels wide with period 8. For example, with shift 0,
                // (0,0) gives 0 % 8 = 0, a dark stripe; (5,0) gives 5, which adds 60. A shift
                // slides the stripes without touching the patches.
                int nRidge = (x + y + nShift) % 8 < 4 ? 0 : 60;
                // The image is cut into a 16 x 16 grid of patches: (255, 359) maps to row 359 * 16
                // / 360 = 15 and column 255 * 16 / 256 = 15, which is patch 255. Values above 127
                // become negative bytes, so the tests compare them with & 0xFF.
                Raw[y * WIDTH + x] = (byte) (Patches[(y * 16 / HEIGHT) * 16 + x * 16 / WIDTH] + nRidge);
            }
        }
        return Raw;
    }

    /**
     * Reads the red channel of a pixel as its 0..255 level; tests compare it with the unsigned raw
     * byte.
     */
    static int gray(Bitmap bitmap, int x, int y) {
        return Color.red(bitmap.getPixel(x, y));
    }

    @Before
    public void setUp() {
        // Deleting the file before Init means a file left over from an earlier run cannot count as
        // a finger.
        mSensor.delete();
        mScanner = FpScanner.getInstance();
        mScanner.Init(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), "dorsarel.test");
    }

    @After
    public void tearDown() {
        mScanner.Close();
        mSensor.delete();
    }

    /**
     * Opens by a bus.device descriptor instead of by USB search, and fails the test if Open
     * returns false.
     */
    private void open() {
        assertTrue(mScanner.Open("001.002", 5));
    }

    @Test
    public void version() {
        assertTrue(mScanner.FPGetVersion().length() > 0);
    }

    @Test
    public void openOnDescriptorAndClose() {
        // Both an empty descriptor and a negative second argument are rejected with
        // ERROR_INVALID_PARAM.
        assertFalse(mScanner.Open("", 5));
        assertEquals(FpScanner.ERROR_INVALID_PARAM, mScanner.getLastError());
        assertFalse(mScanner.Open("001.002", -1));
        assertEquals(FpScanner.ERROR_INVALID_PARAM, mScanner.getLastError());

        open();
        assertEquals(FpScanner.ERROR_SUCCESS, mScanner.getLastError());
        FpScanner.FingerprintImageInfo Info = mScanner.getImageInfo();
        assertEquals(WIDTH, Info.nWidth);
        assertEquals(HEIGHT, Info.nHeight);
        assertEquals(500, Info.nDPI);

        assertTrue(mScanner.Close());
        // A second Close returns false and sets ERROR_DEV_NOT_OPEN.
        assertFalse(mScanner.Close());
        assertEquals(FpScanner.ERROR_DEV_NOT_OPEN, mScanner.getLastError());
    }

    @Test
    public void captureRaw() throws Exception {
        open();
        // With no sensor file there is no finger.
        assertNull(mScanner.getCaptureRaw());
        assertEquals(FpScanner.ERROR_DEV_NO_FINGER, mScanner.getLastError());
        // A file of 100 bytes, not WIDTH * HEIGHT, is reported as a device error, not as a missing
        // finger.
        Files.write(mSensor.toPath(), new byte[100]);
        assertNull(mScanner.getCaptureRaw());
        assertEquals(FpScanner.ERROR_DEV_ERROR, mScanner.getLastError());

        byte[] Raw = finger(1, 0);
        Files.write(mSensor.toPath(), Raw);
        assertArrayEquals(Raw, mScanner.getCaptureRaw());
        assertEquals(FpScanner.ERROR_SUCCESS, mScanner.getLastError());
        // With true, rows come back reversed: row y of the result is row HEIGHT - 1 - y of the raw
        // image.
        byte[] Flipped = mScanner.getCaptureRaw(true);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                assertEquals(Raw[(HEIGHT - 1 - y) * WIDTH + x], Flipped[y * WIDTH + x]);
            }
        }

        mScanner.Close();
        // Once the scanner is closed, capture fails with ERROR_DEV_NOT_OPEN even though the sensor
        // file is still there.
        assertNull(mScanner.getCaptureRaw());
        assertEquals(FpScanner.ERROR_DEV_NOT_OPEN, mScanner.getLastError());
    }

    @Test
    public void captureBitmap() throws Exception {
        open();
        byte[] Raw = finger(2, 0);
        Files.write(mSensor.toPath(), Raw);
        byte[] Bmp = mScanner.getCaptureBitmapBuf(false);
        // The buffer starts with the BMP signature "BM".
        assertEquals('B', Bmp[0]);
        assertEquals('M', Bmp[1]);

        Bitmap bitmap = mScanner.getCaptureBitmap(true);
        assertEquals(FpScanner.ERROR_SUCCESS, mScanner.getLastError());
        assertEquals(WIDTH, bitmap.getWidth());
        assertEquals(HEIGHT, bitmap.getHeight());
        // With flipping on, the bitmap's top row is the raw image's last row, so pixel (10, 0)
        // equals raw byte (HEIGHT - 1) * WIDTH + 10.
        assertEquals(Raw[(HEIGHT - 1) * WIDTH + 10] & 0xFF, gray(bitmap, 10, 0));
    }

    @Test
    public void convertRaw() {
        open();
        byte[] Raw = finger(3, 0);
        // Round trip from raw bytes to a BMP buffer to a Bitmap, without flipping, so row y of the
        // bitmap is row y of the raw image.
        Bitmap bitmap = mScanner.toBitmapFromBuf(mScanner.toBitmapBuf(Raw, false));
        assertEquals(HEIGHT, bitmap.getHeight());
        // Samples every 37th row at x = y / 2: for example, y = 37 is read at x = 18, and the
        // last, y = 333, at x = 166, which stays inside WIDTH.
        for (int y = 0; y < HEIGHT; y += 37) {
            assertEquals(Raw[y * WIDTH + y / 2] & 0xFF, gray(bitmap, y / 2, y));
        }
        Bitmap flipped = mScanner.toBitmapFromRaw(Raw, true);
        assertEquals(Raw[(HEIGHT - 1) * WIDTH + 3] & 0xFF, gray(flipped, 3, 0));

        // A 10-byte buffer is not a full image and gives ERROR_BMP_FORMAT_ERROR.
        assertNull(mScanner.toBitmapBuf(new byte[10], false));
        assertEquals(FpScanner.ERROR_BMP_FORMAT_ERROR, mScanner.getLastError());
    }

    @Test
    public void flipVerticalRawImage() {
        byte[] Two = {1, 2, 3, 4};
        // Called without Open, with width then height: a 2 x 2 image swaps its two rows, and a 1 x
        // 4 column is fully reversed.
        assertTrue(mScanner.FlipVerticalRawImage(Two, 2, 2));
        assertArrayEquals(new byte[] {3, 4, 1, 2}, Two);
        byte[] Column = {1, 2, 3, 4};
        assertTrue(mScanner.FlipVerticalRawImage(Column, 1, 4));
        assertArrayEquals(new byte[] {4, 3, 2, 1}, Column);
        byte[] Odd = {1, 2, 3};
        // Three bytes are fewer than 2 * 2, so the call returns false.
        assertFalse(mScanner.FlipVerticalRawImage(Odd, 2, 2));
    }

    @Test
    public void feature() throws Exception {
        // a new scanner, never opened: the zero sizes fall back to the device's, which it can't give
        Field Instance = FpScanner.class.getDeclaredField("mScanner");
        Instance.setAccessible(true);
        // Clears the private static singleton through reflection so that setUp's getInstance
        // builds a fresh instance.
        Instance.set(null, null);
        setUp();
        assertNull(mScanner.getFeature(finger(4, 0)));
        assertEquals(FpScanner.ERROR_IMAGE_INVALID, mScanner.getLastError());

        open();
        byte[] Raw = finger(4, 0);
        byte[] Feature = mScanner.getFeature(Raw);
        assertNotNull(Feature);
        // Passing 0, or the explicit 256 x 360 at 500 DPI, gives the same feature as the device's
        // own sizes.
        assertArrayEquals(Feature, mScanner.getFeature(Raw, 0));
        assertArrayEquals(Feature, mScanner.getFeature(Raw, WIDTH, HEIGHT, 500));

        // A blank image has no ridges and gives ERROR_IMAGE_INVALID.
        assertNull(mScanner.getFeature(new byte[WIDTH * HEIGHT]));
        assertEquals(FpScanner.ERROR_IMAGE_INVALID, mScanner.getLastError());
        assertNull(mScanner.getFeature(new byte[100], 500));
    }

    @Test
    public void featureFromCID() {
        open();
        byte[] Feature = mScanner.getFeature(finger(5, 0));
        // A feature passed in comes back unchanged, while an all-zero buffer of the same length is
        // refused.
        assertArrayEquals(Feature, mScanner.getFeatureFromCID(Feature));
        assertNull(mScanner.getFeatureFromCID(new byte[Feature.length]));
        assertEquals(FpScanner.ERROR_IMAGE_INVALID, mScanner.getLastError());
    }

    @Test
    public void featureInfoAndQuality() {
        open();
        byte[] Raw = finger(6, 0);
        FpScanner.FingerprintFeatureInfo Info = mScanner.getFeatureInfo(mScanner.getFeature(Raw));
        assertEquals(FpScanner.ERROR_SUCCESS, mScanner.getLastError());
        // nMC lies between 1 and 255, and getQuality on the raw image returns that same value.
        assertTrue(Info.nMC > 0 && Info.nMC < 256);
        assertTrue(Info.nSPC > 0);
        assertEquals(Info.nMC, mScanner.getQuality(Raw));

        // A 3-byte feature gives ERROR_INVALID_PARAM, and a blank image has quality 0.
        assertNull(mScanner.getFeatureInfo(new byte[] {1, 2, 3}));
        assertEquals(FpScanner.ERROR_INVALID_PARAM, mScanner.getLastError());
        assertEquals(0, mScanner.getQuality(new byte[WIDTH * HEIGHT]));
    }

    @Test
    public void templateAndVerify() {
        open();
        // Three captures of finger 7 with ridge shifts 0, 2 and 5 are merged into one template.
        byte[] Template = mScanner.getTemplate(mScanner.getFeature(finger(7, 0)),
                mScanner.getFeature(finger(7, 2)), mScanner.getFeature(finger(7, 5)));
        assertNotNull(Template);
        // Shift 3 is not among the enrolled shifts, while seed 8 is a different finger with the
        // same shift.
        byte[] Same = mScanner.getFeature(finger(7, 3));
        byte[] Other = mScanner.getFeature(finger(8, 3));
        // The same finger scores above 80 and the other finger below 40.
        assertTrue(mScanner.getVerify(Same, Template) > 80);
        assertTrue(mScanner.getVerify(Other, Template) < 40);
        // The extra arguments 1, 50 and 1 give the same score as the short form.
        assertEquals(mScanner.getVerify(Same, Template), mScanner.getVerify(Same, Template, 1, 50, 1));

        // A blank third feature makes the template fail, and a 3-byte feature scores 0.
        assertNull(mScanner.getTemplate(Same, Same, new byte[Same.length]));
        assertEquals(0, mScanner.getVerify(new byte[3], Template));
    }
}
