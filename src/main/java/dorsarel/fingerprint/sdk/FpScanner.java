/*
 * Wraps a native fingerprint library, loaded when the class initializes, behind one process-wide
 * instance, and turns native integer return codes into the public ERROR_ constants kept in
 * mLastError. Callers use getInstance, then Init to create the USB helper, then Open to find a
 * reader in the helper's name=value list, open it and pass its file handle to the native open,
 * which also caches width, height and DPI. Images flow from getCaptureRaw through the native
 * raw-to-BMP conversion into a Bitmap; raw images flow through getFeature and getTemplate into
 * getVerify. Most methods overwrite the shared mLastError, so read it straight after the call it
 * describes.
 */
package dorsarel.fingerprint.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

public class FpScanner {
    private static final String TAG = "dorsarel/fingerprint/sdk/FpScanner";
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_INVALID_PARAM = 1;
    public static final int ERROR_NO_PERMISSION = 2;
    public static final int ERROR_DEV_NOT_FOUND = 3;
    public static final int ERROR_DEV_NOT_OPEN = 4;
    public static final int ERROR_DEV_HAS_OPEN = 5;
    public static final int ERROR_DEV_INVALID = 6;
    public static final int ERROR_DEV_ERROR = 7;
    public static final int ERROR_DEV_NO_FINGER = 8;
    public static final int ERROR_BMP_FORMAT_ERROR = 9;
    public static final int ERROR_IMAGE_INVALID = 10;
    public static final int ERROR_UNKNOWN = 1000;
    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static FpScanner mScanner;
    private String mDevName;
    /**
     * Holds one ERROR_ constant. Nothing resets it at the start of a call, so a method that writes
     * it only on failure leaves an older value when it succeeds.
     */
    private int mLastError;
    private Context mContext;
    private Handler mHandler;
    /**
     * Null until Init runs. Open(), Close() and getRequestingPermission dereference it, so Init
     * must come first.
     */
    private USBStorageHelper mUSBStorage = null;
    /**
     * Filled by a successful Open(String, int) or by the first getImageInfo call. Close never
     * clears it.
     */
    private FingerprintImageInfo mImageInfo;

    private FpScanner() {
    }

    public static FpScanner getInstance() {
        // Locking on the class object means two threads racing on the first call still produce a
        // single instance.
        synchronized (FpScanner.class) {
            if (mScanner == null) {
                mScanner = new FpScanner();
            }
            return mScanner;
        }
    }

    static {
        // The library must be loaded before any native method runs. If loading fails, the process
        // exits instead of throwing to the caller.
        try {
            System.loadLibrary("jniFp_Sdk");
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "Can't load jniFp_Sdk library: " + ule);
            System.exit(1);
        } catch (SecurityException se) {
            Log.e(TAG, "Encountered a security issue when loading jniFp_Sdk library: " + se);
            System.exit(1);
        }
    }

    public native String FPGetVersion();

    public int getLastError() {
        return this.mLastError;
    }

    /**
     * Only the first call creates the helper. Later calls update mContext and mHandler, but the
     * helper keeps the context, package name and handler it was built with.
     */
    public void Init(Context context, Handler handler, String sAppPkgName) {
        this.mContext = context;
        this.mHandler = handler;
        if (mUSBStorage == null) {
            mUSBStorage = new USBStorageHelper(this.mContext, sAppPkgName);
            mUSBStorage.PermissionHandler = this.mHandler;
        }
    }

    /**
     * Descriptors 0 and -1 are rejected before the native call. A successful open caches the
     * image info that getFeature falls back on.
     */
    public boolean Open(String sName, int nFd) {
        if (sName == null || sName.equals("") || nFd == 0 || nFd == -1) {
            this.mLastError = ERROR_INVALID_PARAM;
        } else {
            int nRet = FPDevOpen(sName, nFd);
            // Native code 0 maps to success, 1 to DEV_NOT_OPEN and 2 to DEV_INVALID. Any other
            // code maps to UNKNOWN.
            if (nRet == 0) {
                this.mLastError = ERROR_SUCCESS;
                // FPDevGetImageInfo rewrites mLastError. If that query fails, the method returns
                // false even though the native open succeeded.
                mImageInfo = FPDevGetImageInfo();
            } else if (nRet == 1) {
                this.mLastError = ERROR_DEV_NOT_OPEN;
            } else if (nRet == 2) {
                this.mLastError = ERROR_DEV_INVALID;
            } else {
                this.mLastError = ERROR_UNKNOWN;
            }
        }

        return this.mLastError == ERROR_SUCCESS;
    }

    public boolean Open() {
        int nIndex = 0;

        // Reset so that a name found on an earlier call does not count as found now.
        mDevName = "";

        // Entries are "name=value"; the value identifies the reader by its prefix
        StringList sList = mUSBStorage.GetList();
        int nCount = sList.getCount();
        String sName;
        String sValue;
        // With an empty list the loop is skipped, mDevName stays empty, and the method reports
        // DEV_NOT_FOUND.
        if (nCount > 0) {
            for (nIndex = 0; nIndex < nCount; nIndex++) {
                sName = sList.GetName(nIndex);
                sValue = sList.GetValue(nIndex);
                if (sValue.startsWith("22BC") || sValue.startsWith("2009")) {
                    mDevName = sName;
                    break;
                }
            }
        }
        if (mDevName.equals("")) {
            this.mLastError = ERROR_DEV_NOT_FOUND;
            return false;
        }

        try {
            if (!mUSBStorage.Open(mDevName)) {
                // The order of checks matters: a pending permission request is reported before a
                // handle that is already set (anything other than -1).
                if (mUSBStorage.getRequestingPermission()) {
                    this.mLastError = ERROR_NO_PERMISSION;
                } else if (mUSBStorage.FileHandle != -1) {
                    this.mLastError = ERROR_DEV_HAS_OPEN;
                } else {
                    this.mLastError = ERROR_UNKNOWN;
                }

                return false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            this.mLastError = ERROR_UNKNOWN;
            return false;
        }

        // The overload rejects a handle of 0 or -1 as an invalid parameter.
        return Open(mDevName, mUSBStorage.FileHandle);
    }

    /**
     * The USB helper is closed whatever the native result, but the return value reflects only the
     * native close (0 means success, 2 means not open).
     */
    public boolean Close() {
        int nRet = FPDevClose();
        if (nRet == 0) {
            this.mLastError = ERROR_SUCCESS;
        } else if (nRet == 2) {
            this.mLastError = ERROR_DEV_NOT_OPEN;
        } else {
            this.mLastError = ERROR_UNKNOWN;
        }
        mUSBStorage.Close();

        return this.mLastError == ERROR_SUCCESS;
    }

    public boolean getRequestingPermission() {
        return mUSBStorage.getRequestingPermission();
    }

    /**
     * Flips in place. The array must hold exactly nWidth*nHeight bytes. Example: 6 bytes at width
     * 2 start with px1=0 and px2=4, so rows 0 and 2 swap; then both pointers reach 2 and the
     * middle row stays put.
     */
    public boolean FlipVerticalRawImage(byte[] RawImage, int nWidth, int nHeight) {
        // A null array or a size mismatch returns false and leaves the data untouched.
        if (RawImage == null || nWidth * nHeight != RawImage.length) return false;

        int px1 = 0;
        int px2 = nWidth * nHeight - nWidth;
        byte[] xDat1 = new byte[nWidth];
        byte[] xDat2 = new byte[nWidth];

        // swap rows from the top and bottom towards the middle
        while (px2 - px1 > 0) {
            System.arraycopy(RawImage, px1, xDat1, 0, nWidth);
            System.arraycopy(RawImage, px2, xDat2, 0, nWidth);
            System.arraycopy(xDat1, 0, RawImage, px2, nWidth);
            System.arraycopy(xDat2, 0, RawImage, px1, nWidth);
            px1 += nWidth;
            px2 -= nWidth;
        }

        return true;
    }

    public FingerprintImageInfo getImageInfo() {
        // If the native query fails, the zero-filled object is cached, and later calls return it
        // without asking the device again.
        if (mImageInfo == null) {
            mImageInfo = FPDevGetImageInfo();
        }
        return mImageInfo;
    }

    public byte[] getCaptureRaw(boolean bFlipVertical)    //capture FP raw
    {
        byte[] Result = null;
        // Native codes -1 and 2 mean not open, 3 means device error and 4 means no finger.
        int nRet = FPDevGetImage();
        if (nRet == 0) {
            this.mLastError = ERROR_SUCCESS;
            // A failed buffer read sets mLastError to UNKNOWN but still returns the allocated
            // array.
            Result = FPDevGetImageBuffer();
            if (Result != null && Result.length > 0 && bFlipVertical) {
                FingerprintImageInfo aImageInfo = getImageInfo();
                // The result of the flip is ignored. If the cached sizes do not match the buffer
                // length, the image comes back unflipped.
                FlipVerticalRawImage(Result, aImageInfo.nWidth, aImageInfo.nHeight);
            }
        } else if (nRet == -1 || nRet == 2) {
            this.mLastError = ERROR_DEV_NOT_OPEN;
        } else if (nRet == 3) {
            this.mLastError = ERROR_DEV_ERROR;
        } else if (nRet == 4) {
            this.mLastError = ERROR_DEV_NO_FINGER;
        } else {
            this.mLastError = ERROR_UNKNOWN;
        }
        return Result;
    }

    public byte[] getCaptureRaw() {
        return getCaptureRaw(false);
    }

    public Bitmap getCaptureBitmap(boolean bFlipVertical)    //capture FP Image
    {
        Bitmap Result = null;
        // When the buffer is null or empty, mLastError keeps whatever the capture or conversion
        // wrote.
        byte[] BmpBuf = getCaptureBitmapBuf(bFlipVertical);
        if (BmpBuf != null && BmpBuf.length > 0) {
            Result = toBitmapFromBuf(BmpBuf);
            if (Result != null) {
                this.mLastError = ERROR_SUCCESS;
            } else {
                this.mLastError = ERROR_BMP_FORMAT_ERROR;
            }
        }
        return Result;
    }

    public byte[] getCaptureBitmapBuf(boolean bFlipVertical)    //capture FP Image Buffer
    {
        byte[] Result = null;
        // The raw image is captured unflipped and the flip is left to the BMP conversion, so it is
        // not applied twice.
        byte[] RawImage = getCaptureRaw();
        if (RawImage != null && RawImage.length > 0) {
            Result = toBitmapBuf(RawImage, bFlipVertical);
        }
        return Result;
    }

    public byte[] toBitmapBuf(byte[] fpRaw, boolean bFlipVertical) {
        byte[] Result = null;
        // Image info is queried again here rather than taken from the cache, so the conversion
        // needs an open device. Zero sizes return null, with mLastError set by the query.
        FingerprintImageInfo ImgInfo = FPDevGetImageInfo();
        if (ImgInfo.nWidth > 0 && ImgInfo.nHeight > 0) {
            Result = FPDevRawToBmp2(ImgInfo.nWidth, ImgInfo.nHeight, fpRaw, 0, bFlipVertical);
            if (Result != null && Result.length != 0) {
                this.mLastError = ERROR_SUCCESS;
            } else {
                this.mLastError = ERROR_BMP_FORMAT_ERROR;
            }
        }
        return Result;
    }

    public Bitmap toBitmapFromRaw(byte[] fpRaw, boolean bFlipVertical) {
        Bitmap Result = null;
        byte[] BitmapBuf = toBitmapBuf(fpRaw, bFlipVertical);
        if (BitmapBuf != null && BitmapBuf.length > 0) {
            Result = toBitmapFromBuf(BitmapBuf);
        }
        return Result;
    }

    public Bitmap toBitmapFromBuf(byte[] BmpBuf) {
        // Returns null when the bytes do not decode as an image. A null buffer throws
        // NullPointerException when its length is read.
        return BitmapFactory.decodeByteArray(BmpBuf, 0, BmpBuf.length);
    }

    public byte[] getFeature(byte[] fpRaw, int nWidth, int nHeight, int DPI)    //get FP feature; zero sizes or DPI fall back to the device image info
    {
        // getImageInfo queries the device when no Open has cached its info. mLastError is written
        // only on failure, so on success it keeps its previous value.
        if (DPI == 0) DPI = getImageInfo().nDPI;
        // If either size is zero, both width and height are replaced.
        if (nWidth == 0 || nHeight == 0) {
            nWidth = getImageInfo().nWidth;
            nHeight = getImageInfo().nHeight;
        }

        byte[] Result = FPExtract("02", nWidth, nHeight, DPI, fpRaw, 0);
        if (Result == null || Result.length == 0) {
            this.mLastError = ERROR_IMAGE_INVALID;
        }
        return Result;
    }

    public byte[] getFeature(byte[] fpRaw, int DPI) {
        return getFeature(fpRaw, 0, 0, DPI);
    }

    public byte[] getFeature(byte[] fpRaw)    //get FP feature
    {
        // DPI 1 is non-zero, so the device-DPI fallback in the full overload is not used.
        return getFeature(fpRaw, 0, 0, 1);
    }

    public byte[] getFeatureFromCID(byte[] fpCID)    //get CID FEATURE info
    {
        // Like getFeature, this writes mLastError only when the result is null or empty.
        byte[] Result = FPExtractFromCID(fpCID, 0);
        if (Result == null || Result.length == 0) {
            this.mLastError = ERROR_IMAGE_INVALID;
        }
        return Result;
    }

    public byte[] getTemplate(byte[] Feature1, byte[] Feature2, byte[] Feature3) {
        // Passes the three features straight to the native call and leaves mLastError untouched.
        return FPGeneralize(Feature1, Feature2, Feature3);
    }

    /**
     * Returns the nMC field of the feature info, or 0 when extraction or the info query fails. The
     * feature is extracted at DPI 1 through the one-argument overload.
     */
    public int getQuality(byte[] fpRaw) {
        int Result = 0;
        byte[] Feature = getFeature(fpRaw);
        if (Feature != null && Feature.length != 0) {
            FingerprintFeatureInfo FeatureInfo = getFeatureInfo(Feature);
            if (FeatureInfo != null) {
                Result = FeatureInfo.nMC;
            }
        }
        return Result;
    }

    /**
     * An inner class, so each instance is tied to an FpScanner.
     */
    public class FingerprintFeatureInfo {
        public int nSPC = 0;
        public int nMC = 0;
    }

    public FingerprintFeatureInfo getFeatureInfo(byte[] Feature)    //get FP feature INFO
    {
        FingerprintFeatureInfo Result = null;
        int[] Infos = new int[2];
        int nRet = FPFeatureInfo(Feature, Infos);
        if (nRet == 0) {
            Result = new FingerprintFeatureInfo();
            // The native array puts nMC at index 0 and nSPC at index 1, the reverse of the field
            // order.
            Result.nMC = Infos[0];
            Result.nSPC = Infos[1];
            this.mLastError = ERROR_SUCCESS;
        } else if (nRet == 3) {
            this.mLastError = ERROR_INVALID_PARAM;
        } else {
            this.mLastError = ERROR_UNKNOWN;
        }
        return Result;
    }

    public int getVerify(byte[] Feature, byte[] Template) {
        // Passes zero for angle, threshold and speed.
        return getVerify(Feature, Template, 0, 0, 0);
    }

    public int getVerify(byte[] Feature, byte[] Template, int matchAngle, int threshold, int speed) {
        // Returns the native result as is. No mapping is done and mLastError is not written.
        return FPVerify(matchAngle, threshold, speed, Feature, 0, Template, 0);
    }

    private native int FPDevOpen(String sName, int nFd);

    private native int FPDevClose();

    private native int FPDevGetRandomCode(byte[] randomCode, int nLength);

    private native int FPDevGetImage();

    public class FingerprintImageInfo {
        public int nWidth = 0;
        public int nHeight = 0;
        public int nDPI = 0;
    }

    //Get width and height and resolution of image//
    private FingerprintImageInfo FPDevGetImageInfo() {
        FingerprintImageInfo Result = new FingerprintImageInfo();
        int[] Infos = new int[3];
        int nRet = FPDevGetImageInfo(Infos);
        if (nRet == 0) {
            this.mLastError = ERROR_SUCCESS;
            Result.nWidth = Infos[0];
            Result.nHeight = Infos[1];
            Result.nDPI = Infos[2];
        } else if (nRet == 2) {
            this.mLastError = ERROR_DEV_NOT_OPEN;
        } else {
            this.mLastError = ERROR_UNKNOWN;
        }
        return Result;
    }

    private native int FPDevGetImageInfo(int[] infos);

    private native int FPDevGetImageBuffer(byte[] buffer, int nOffset);

    private byte[] FPDevGetImageBuffer() {
        byte[] Result = null;
        FingerprintImageInfo ImgInfo = FPDevGetImageInfo();
        if (ImgInfo.nWidth > 0 && ImgInfo.nHeight > 0) {
            // The buffer holds one byte per pixel; for example, width 4 and height 3 allocate 12
            // bytes. Zero sizes skip allocation and return null.
            Result = new byte[ImgInfo.nWidth * ImgInfo.nHeight];
            int nRet = FPDevGetImageBuffer(Result, 0);
            if (nRet == 0) {
                this.mLastError = ERROR_SUCCESS;
            } else {
                this.mLastError = ERROR_UNKNOWN;
            }
        }
        return Result;
    }

    private native int FPDevRawToBmp1(int nWidth, int nHeight, byte[] fpRaw, int nRawOffset, byte[] bmpBuf, int nBmpOffset, int[] bmpInfos, boolean bFlipVertical);

    private native byte[] FPDevRawToBmp2(int nWidth, int nHeight, byte[] fpRaw, int nRawOffset, boolean bFlipVertical);

    private native int FPVerify(int matchAngle, int threshold, int speed, byte[] feature, int nFeatureOffset, byte[] template, int nTemplateOffset);

    private native byte[] FPExtract(String type, int nWidth, int nHeight, int nDPI, byte[] fpRaw, int nOffset);

    private native byte[] FPExtractFromCID(byte[] fpCID, int nOffset);

    private native byte[] FPGeneralize(byte[] feature1, byte[] feature2, byte[] feature3);

    private native int FPFeatureInfo(byte[] feature, int[] infos);
}
