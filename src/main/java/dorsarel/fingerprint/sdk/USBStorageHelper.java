/*
 * Wraps Android's UsbManager to list USB devices under a "bus.device" name taken from their device
 * path, ask the user for access, and open a connection whose file descriptor becomes FileHandle.
 * The constructor runs Create, which builds a PendingIntent and registers the inner receiver for
 * the same package-specific permission action; Destroy closes the connection and unregisters it.
 * Open goes through ConnectUSB and RequestPermission. When permission is missing, a request is
 * started and Open fails at once. The answer arrives later in the receiver, which sets the
 * permission flags and notifies PermissionHandler, so the caller has to call Open again after a
 * grant.
 */
package dorsarel.fingerprint.sdk;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class USBStorageHelper {
	private static final String TAG = "dorsarel/fingerprint/sdk/USBStorageHelper";
	// Appended to mAppPkgName for both the PendingIntent action and the IntentFilter, so the
	// receiver matches only the replies to this helper's own requests.
	public static final String ACTION_USB_PERMISSION = ".USB_PERMISSION";
	// The message's what field. Its arg1 is 1 when access was granted and 0 when denied.
	public static final int MSG_USB_PERMISSION = 1234;
	public Handler PermissionHandler;
	// Return codes of GetUSBType. A result of 0 means none of them applies.
	private static final int USB_MASS_STORAGE = 1;
	private static final int USB_HID = 2;
	private static final int USB_PRINTER = 3;
	private static final int USB_HUB = 4;
	// Interface subclass values accepted by GetUSBType.
	private static final int USB_SC_RBC = 1;
	private static final int USB_SC_SCSI = 6;

	private String mAppPkgName;
	private Context FContext;
	public UsbManager FUsbManager;
	private PendingIntent mPermissionIntent;
	public String FReceiveActionName;
	// Becomes true once a permission reply has been received. FGrantedPermission then holds the
	// answer, and FRequestingPermission stays true from the request until the reply.
	public boolean FReceivePermission;
	public boolean FGrantedPermission;
	public boolean FRequestingPermission;
	public boolean FoundDev;
	private IntentFilter FFilter;
	private USBBroadcastReceiver FReceiver;
	public UsbDeviceConnection FUsbDeviceConnection;
	// The connection's file descriptor, or -1 while nothing is open. Open only connects when it is
	// -1.
	public int FileHandle;
	public String Name;
	private Intent usbIntent;

	public class USBBroadcastReceiver extends BroadcastReceiver
	{
		public USBStorageHelper FUSB;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "....................BroadcastReceiver onReceive  action == " + action);
			// Every action is recorded, but only the permission action below changes the flags.
			FReceiveActionName = action;
			if ((mAppPkgName + ACTION_USB_PERMISSION).equals(action))
			{
					synchronized (this)
					{
						FUSB.FRequestingPermission = false;
						boolean bGranted = false;
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
							bGranted = true;

						FUSB.FReceivePermission = true;
						FUSB.FGrantedPermission = bGranted;

						// Posting runs PostPermissionMsg on the handler's thread rather than
						// inside onReceive.
						if (PermissionHandler != null)
						{
							PermissionHandler.post(PostPermissionMsg);
						}
					}
			 }
		}
		Runnable PostPermissionMsg = new Runnable() {
			@Override
			public void run() {
				try {
					// Sleeps 100 ms on the handler's thread before sending, which blocks that
					// thread for the same time.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = PermissionHandler.obtainMessage(MSG_USB_PERMISSION, null);
				if (FUSB.FGrantedPermission)
					msg.arg1 = 1;
				else msg.arg1 = 0;
				PermissionHandler.sendMessage(msg);
			}
		};
	}

	// Create runs here, so the receiver is registered as soon as the object exists.
	public USBStorageHelper(Context ctx, String sAppPkg)
	{
		FContext = ctx;
		mAppPkgName = sAppPkg;
		Create();
	}

    protected void finalize()
    {
    	Destroy();
    }

	// Returns -1 if a connection is already held, if permission is not yet granted, if the name
	// matches no device, if openDevice fails, or if the descriptor is 0. Otherwise it returns the
	// descriptor. Callers should read -1 after a first call as "try again after the permission
	// reply".
	public int ConnectUSB(String sName) throws InterruptedException
	{
    	int nResult = -1;
    	UsbDeviceConnection uDevConnection = null;
    	UsbDevice uDev = null;
		if (FUsbDeviceConnection != null) return nResult;

		boolean bHasPermission = RequestPermission(sName);

		if (!bHasPermission)
			return nResult;

		uDev = FindDevice(sName);

		if (uDev == null)
			return nResult;


		uDevConnection = FUsbManager.openDevice(uDev);

		if (uDevConnection != null)
		{
			nResult = uDevConnection.getFileDescriptor();
			// A descriptor of 0 counts as failure. The connection is then closed so that no
			// unusable connection gets stored.
			if (nResult == 0) nResult = -1;

			if (nResult == -1)
			{
				uDevConnection.close();
				uDevConnection = null;
			}
		}

		FUsbDeviceConnection = uDevConnection;
	    return nResult;
	}

	// Resets the state. It stops early without a receiver when the context or UsbManager is
	// missing, and FindDevice and GetList then return nothing because FUsbManager is null.
	public void Create()
	{
		FReceiveActionName = "";
		FileHandle = -1;
		FUsbDeviceConnection = null;
		if (FContext == null) return ;
		FUsbManager = (UsbManager) FContext.getSystemService(Context.USB_SERVICE);
		if (FUsbManager == null) return ;

		FReceiver = new USBBroadcastReceiver();
		if (FReceiver == null) return ;

		FReceiver.FUSB = this;

		usbIntent = new Intent();
		usbIntent.setAction(mAppPkgName + ACTION_USB_PERMISSION);
		usbIntent.setPackage(FContext.getPackageName());
		int nIntentFlags = 0;
		// From Android 12 a PendingIntent must state its mutability. It is mutable here so the
		// system can add EXTRA_PERMISSION_GRANTED to the broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			nIntentFlags = PendingIntent.FLAG_MUTABLE;
		mPermissionIntent = PendingIntent.getBroadcast(FContext, 0, usbIntent, nIntentFlags);
		FFilter = new IntentFilter(mAppPkgName + ACTION_USB_PERMISSION);
		if (FFilter == null)  return ;

		// From Android 13 a runtime receiver must say whether it is exported. Not exported keeps
		// other apps from sending it this action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			FContext.registerReceiver(FReceiver, FFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			FContext.registerReceiver(FReceiver, FFilter);
	}
	
	public void Destroy()
	{
		Close();
		// FReceiver is null if Create returned early, so no unregister is tried in that case. It
		// is nulled afterwards so a second Destroy, such as the one from finalize, skips it.
		if (FReceiver != null)
			FContext.unregisterReceiver(FReceiver);
		FReceiver = null;
	}

	// Resets FileHandle and Name only when a connection was actually closed, and returns false
	// otherwise.
	public boolean Close()
	{
		boolean bResult = false;
		if (DisConnectUSB())
		{
			FileHandle = -1;
			Name = "";
			bResult = true;
		}
		return bResult;
	}

	public boolean DisConnectUSB()
	{
		boolean bResult = false;
		if (FUsbDeviceConnection == null) return bResult;
		FUsbDeviceConnection.close();
		FUsbDeviceConnection = null;
		bResult = true;
		return bResult;
	}

	public UsbDevice FindDevice(String sName)
	{
		UsbDevice uResult = null;
		if (sName == null) return uResult;
		if (FUsbManager == null) return uResult;
		HashMap<String, UsbDevice> sList = FUsbManager.getDeviceList();

		if (sList.size() == 0) return uResult;

		Iterator<UsbDevice> deviceIterator = sList.values().iterator();
		while (deviceIterator.hasNext())
		{
			UsbDevice uDev = deviceIterator.next();
			if (uDev == null) continue;

			// "/dev/bus/usb/001/002" becomes "001.002"
			String sTmp = uDev.getDeviceName();
			sTmp = sTmp.replaceAll("/dev/bus/usb/", "");
			sTmp = sTmp.replaceAll("/", ".");

			// The comparison ignores case and the first match wins.
			if (sTmp.compareToIgnoreCase(sName) == 0)
			{
				uResult = uDev;
				break;
			}
		}
		return uResult;
	}

	// Lists only mass-storage devices. The key is the bus name and the value is the hex VID.PID,
	// for example vendor 0x1a2b with product 0xc3 gives "1A2B.00C3".
	public StringList GetList()
	{
		StringList sResult = new StringList();
		if (FUsbManager == null) return sResult;
		HashMap<String, UsbDevice> sList = FUsbManager.getDeviceList();

		if (sList.size() == 0) return sResult;

		Iterator<UsbDevice> deviceIterator = sList.values().iterator();
		while (deviceIterator.hasNext())
		{
			UsbDevice uDev = deviceIterator.next();
			if (uDev == null) continue;

			if (!IsMassStorage(uDev)) continue;
			
			int nVID = uDev.getVendorId();
			int nPID = uDev.getProductId();
			String sTmp = uDev.getDeviceName();
			sTmp = sTmp.replaceAll("/dev/bus/usb/", "");
			sTmp = sTmp.replaceAll("/", ".");
			
			String sInfo = String.format("%04x.%04x", nVID, nPID);
			sInfo = sInfo.toUpperCase();

			sResult.SetValue(sTmp, sInfo);
		}
		return sResult;
	}

	// Opens a temporary connection just to read the serial and closes it again. Returns "" if the
	// device is not found or cannot be opened, and works without using Open.
	public String GetSerialNumber(String sName)
	{
		String sResult = "";
		UsbDevice uDev = FindDevice(sName);
		if (uDev == null) return sResult;

		if (FUsbManager == null) return sResult;

		UsbDeviceConnection uConnection = FUsbManager.openDevice(uDev);

		if (uConnection != null)
		{
			sResult = uConnection.getSerial();
			uConnection.close();
		}

		return sResult;
	}

	public String GetSerialNumber()
	{
		// Needs an open connection from Open or ConnectUSB.
		return FUsbDeviceConnection.getSerial();
	}

	public int GetUSBType(UsbDevice uDev)
	{
		int nResult = 0;
		if (uDev == null) return nResult;
		if (uDev.getInterfaceCount() == 0) return nResult;

		UsbInterface intf = uDev.getInterface(0);

		if (intf == null) return nResult;

		int bDeviceClass = intf.getInterfaceClass();
		int bDeviceSubClass = intf.getInterfaceSubclass();

		// Only interface 0 is inspected. The subclass must be SCSI or RBC, otherwise the type is 0.
		if ((bDeviceSubClass == USB_SC_SCSI) || (bDeviceSubClass == USB_SC_RBC))
		{
			if (bDeviceClass == UsbConstants.USB_CLASS_MASS_STORAGE)
			{
				return USB_MASS_STORAGE;
			}
			else if (bDeviceClass == UsbConstants.USB_CLASS_HID)
			{
				return USB_HID;
			}
			else if (bDeviceClass == UsbConstants.USB_CLASS_PRINTER)
			{
				return USB_PRINTER;
			}
			else if (bDeviceClass == UsbConstants.USB_CLASS_HUB)
			{
				return USB_HUB;
			}
		}

		return nResult;
	}

	// Matches names in the same way as FindDevice and returns 0 when none matches.
	public int GetUSBType(String sName)
	{
		int nResult = 0;
		if (FUsbManager == null) return nResult;
		HashMap<String, UsbDevice> sList = FUsbManager.getDeviceList();

		if (sList.size() == 0) return nResult;

		Iterator<UsbDevice> deviceIterator = sList.values().iterator();
		while (deviceIterator.hasNext())
		{
			UsbDevice uDev = deviceIterator.next();
			String sTmp = uDev.getDeviceName();
			sTmp = sTmp.replaceAll("/dev/bus/usb/", "");
			sTmp = sTmp.replaceAll("/", ".");
			if (sTmp.compareToIgnoreCase(sName) == 0)
			{
				nResult = GetUSBType(uDev);
				break;
			}
		}
		return nResult;
	}

	public boolean IsMassStorage(UsbDevice uDev)
	{
		return GetUSBType(uDev) == USB_MASS_STORAGE;
	}

	public boolean IsMassStorage(String sName)
	{
		return GetUSBType(sName) == USB_MASS_STORAGE;
	}

	// Returns false both on failure and when a device is already open; it never replaces an
	// existing connection.
	public boolean Open(String sName) throws InterruptedException
	{
		boolean bResult = false;
		if ((FUsbDeviceConnection == null)
				&&
			(FileHandle == -1))
		{
			FileHandle = ConnectUSB(sName);
			if (FileHandle == -1)
				return bResult;
			Name = sName;
			bResult = true;
		}
		return bResult;
	}

	public boolean getRequestingPermission()
	{
		return FRequestingPermission;
	}

	// Issues requestPermission on its own thread. RequestPermission joins it, so the request has
	// been handed to the system before returning, while the user's answer still comes later
	// through the receiver.
	private class UDevRequestPermissionThread extends Thread{
		UsbDevice FDev = null;
		public UDevRequestPermissionThread(UsbDevice uDev)
		{
			super();
			FDev = uDev;
		}

		@Override
		public void run() {
			synchronized(this)
			{
				FUsbManager.requestPermission(FDev, mPermissionIntent);
			}
		}
	}

	// Returns true only when access is already granted. Otherwise it clears the reply flags, sets
	// FRequestingPermission, starts the request and returns false. FoundDev tells the caller
	// whether the name matched any device.
	public boolean RequestPermission(String sName) throws InterruptedException
	{
		boolean bResult = false;
		FRequestingPermission = false;
		FoundDev = false;
		UsbDevice uDev = FindDevice(sName);

		if (uDev == null)
		{
			return bResult;
		}
		FoundDev = true;

		bResult = FUsbManager.hasPermission(uDev);

		if (!bResult)
		{
			FReceiveActionName = "";
			FReceivePermission = false;
			FRequestingPermission = true;
			UDevRequestPermissionThread UDevThread = new UDevRequestPermissionThread(uDev);
			UDevThread.start();
			UDevThread.join();
		}
		return bResult;
	}

}
