/*
 * Finds a HID device on Windows by vendor and product ID through the SetupAPI and HID libraries
 * loaded with JNA, keeps an open handle to it and moves reports over that handle. Callers set the
 * two IDs first, then call getHIDHandle, which enumerates the present HID interfaces, opens each,
 * compares its attributes and keeps the first match in HIDHandle along with its report lengths.
 * The feature, read and write methods all use that shared handle, and CloseHIDDevice releases it
 * and resets it to the invalid value that isOpened and the feature methods test. The nested
 * Structure classes mirror native layouts, so their field order is what the native calls read.
 */
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class UsbHidCommunication {

    /**
     * Set only by the constructor; when false, debug prints nothing, so failures inside
     * getHIDHandle and the read and write calls stay silent.
     */
    private boolean debugMode = false;
    
    //HID Device UsbHidCommunication functions return codes
    byte HID_DEVICE_SUCCESS = 0x00;
    byte HID_DEVICE_NOT_FOUND = 0x01;
    byte HID_DEVICE_NOT_OPENED = 0x02;
    byte HID_DEVICE_ALREADY_OPENED = 0x03;
    byte HID_DEVICE_TRANSFER_TIMEOUT = 0x04;
    byte HID_DEVICE_TRANSFER_FAILED = 0x05;
    byte HID_DEVICE_CANNOT_GET_HID_INFO = 0x06;
    byte HID_DEVICE_HANDLE_ERROR = 0x07;
    byte HID_DEVICE_INVALID_BUFFER_SIZE = 0x08;

    private short vendorID;
    private short productID;
    /**
     * These lengths stay zero until getHIDHandle reads the device capabilities, and keep their old
     * values if a later search fails.
     */
    private short InputReportLength;
    private short OutputReportLength;
    private short FeatureReportLength;
    /**
     * The invalid handle value marks the not-open state: getHIDHandle stores the found handle
     * here, and CloseHIDDevice puts the marker back.
     */
    private WinNT.HANDLE HIDHandle = WinBase.INVALID_HANDLE_VALUE;

    public void SetVendorID(short VendorID) {
        vendorID = VendorID;
    }

    public void SetProductID(short ProductID) {
        productID = ProductID;
    }

    public short GetInputReportLength() {
        return InputReportLength;
    }

    public short GetOutputReportLength() {
        return OutputReportLength;
    }

    public short GetFeatureReportLength() {
        return FeatureReportLength;
    }

    public static class GUID extends Structure {
        public int Data1;
        public short Data2;
        public short Data3;
        public byte[] Data4 = new byte[8];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("Data1", "Data2", "Data3", "Data4");
        }
    }

    public static class HDEVINFO extends WinNT.HANDLE {}

    public static class SP_DEVINFO_DATA extends Structure {
        public int cbSize;
        public GUID ClassGuid = new GUID();
        public int DevInst;
        public int Reserved;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("cbSize", "ClassGuid", "DevInst", "Reserved");
        }
    }
    
    /**
     * cbSize has to equal size() before SetupDiEnumDeviceInterfaces fills the structure, as
     * getHIDHandle sets it: 4 + 16 + 4 + 4 = 28 bytes in a 32-bit process.
     */
    public static class SP_DEVICE_INTERFACE_DATA extends Structure {
        public int cbSize;
        public GUID InterfaceClassGuid = new GUID();
        public int Flags;
        public Pointer Reserved; // ULONG_PTR: 8 bytes in a 64-bit process, so cbSize is 32 there

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("cbSize", "InterfaceClassGuid", "Flags", "Reserved");
        }
    }

    /**
     * SetupAPI packs its structures to 1 byte in a 32-bit process and to 8 in a 64-bit one, so
     * size() is the 4-byte cbSize plus one 2-byte char: 6 bytes in 32 bits, padded to 8 in 64.
     * cbSize must hold this fixed header size, not the size of the whole buffer.
     */
    public static class SP_DEVICE_INTERFACE_DETAIL_DATA extends Structure {
        public int cbSize;

        public SP_DEVICE_INTERFACE_DETAIL_DATA() {
            setAlignType(Native.POINTER_SIZE == 8 ? ALIGN_DEFAULT : ALIGN_NONE);
        }
        public char[] devicePath = new char[1];

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("cbSize", "devicePath");
        }

    }
    
    /**
     * Size has to hold size() before HidD_GetAttributes, which getHIDHandle sets: 10 bytes of
     * fields rounded up by default alignment to 12.
     */
    public static class HIDD_ATTRIBUTES extends Structure {
        public int Size;
        public short VendorID;
        public short ProductID;
        public short VersionNumber;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("Size", "VendorID", "ProductID", "VersionNumber");
        }
    }
    
    /**
     * Five shorts, 17 reserved shorts and ten counts make 32 shorts, so the structure is 64 bytes;
     * only the three report lengths are read after HidP_GetCaps.
     */
    public static class HIDP_CAPS extends Structure {
        public short Usage;
        public short UsagePage;
        public short InputReportByteLength;
        public short OutputReportByteLength;
        public short FeatureReportByteLength;
        public short[] Reserved = new short[17];
        public short NumberLinkConnectionNodes;
        public short NumberInputButtonCaps;
        public short NumberInputValueCaps;
        public short NumberInputDataIndices;
        public short NumberOutputButtonCaps;
        public short NumberOutputValueCaps;
        public short NumberOutputDataIndices;
        public short NumberFeatureButtonCaps;
        public short NumberFeatureValueCaps;
        public short NumberFeatureDataIndices;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("Usage", "UsagePage", "InputReportByteLength", "OutputReportByteLength",
                "FeatureReportByteLength", "Reserved", "NumberLinkConnectionNodes", "NumberInputButtonCaps", 
                "NumberInputValueCaps", "NumberInputDataIndices", "NumberOutputButtonCaps", "NumberOutputValueCaps", 
                "NumberOutputDataIndices", "NumberFeatureButtonCaps", "NumberFeatureValueCaps", "NumberFeatureDataIndices"
            );
        }
    }
    
    /**
     * The library is loaded when INSTANCE is first used; UNICODE_OPTIONS pass String arguments as
     * UTF-16 and pick wide entry points where they exist.
     */
    public interface Hid extends WinNT {
        Hid INSTANCE = Native.loadLibrary("hid", Hid.class, W32APIOptions.UNICODE_OPTIONS);

        void HidD_GetHidGuid(GUID HidGuid);
        int HidD_GetAttributes(HANDLE HidDeviceObject, HIDD_ATTRIBUTES Attributes);
        int HidD_GetPreparsedData(HANDLE HidDeviceObject, PointerByReference PreparsedData);
        int HidP_GetCaps(Pointer PreparsedData, HIDP_CAPS Capabilities);
        boolean HidD_FreePreparsedData(Pointer PreparsedData);
        boolean HidD_SetFeature(HANDLE HidDeviceObject, byte[] ReportBuffer, int ReportBufferLength);
        boolean HidD_GetFeature(HANDLE HidDeviceObject, byte[] ReportBuffer, int ReportBufferLength);
    }

    public interface Setupapi extends WinNT {
        Setupapi INSTANCE = Native.loadLibrary("setupapi", Setupapi.class, W32APIOptions.UNICODE_OPTIONS);
        int DIGCF_DEFAULT = 0x00000001;

        int DIGCF_PRESENT = 0x00000002;
        int DIGCF_ALLCLASSES = 0x00000004;
        int DIGCF_PROFILE = 0x00000008;
        int DIGCF_DEVICEINTERFACE = 0x00000010;

        HDEVINFO SetupDiGetClassDevs(GUID ClassGuid, String Enumerator, WinDef.HWND hwndParent, int Flags);
        int SetupDiEnumDeviceInterfaces(HDEVINFO DeviceInfoSet, SP_DEVINFO_DATA DeviceInfoData, GUID InterfaceClassGuid, int MemberIndex, SP_DEVICE_INTERFACE_DATA DeviceInterfaceData);
        int SetupDiGetDeviceInterfaceDetail(HDEVINFO DeviceInfoSet, SP_DEVICE_INTERFACE_DATA DeviceInterfaceData, SP_DEVICE_INTERFACE_DETAIL_DATA DeviceInterfaceDetailData, int DeviceInterfaceDetailDataSize, IntByReference RequiredSize, SP_DEVINFO_DATA DeviceInfoData);
        int SetupDiDestroyDeviceInfoList(HDEVINFO DeviceInfoSet);
    }
        

    /**
     * Output messages if debug mode is true
     *
     * @param s string
     */
    protected void debug(String s) {
        if (debugMode) {
            System.out.println(s);
        }
    }

    /**
     * Turns a Windows error code into its system message: FormatMessage allocates the buffer,
     * which is read as UTF-16 unless the system property w32.ascii is true, and is then freed with
     * LocalFree.
     */
    private String getSystemError(int i) {
        Kernel32 kernel32 = Kernel32.INSTANCE;
        PointerByReference buffer = new PointerByReference();

        // allocate buffer, ignore inserts, message from system
        kernel32.FormatMessage(WinBase.FORMAT_MESSAGE_ALLOCATE_BUFFER | WinBase.FORMAT_MESSAGE_IGNORE_INSERTS
                | WinBase.FORMAT_MESSAGE_FROM_SYSTEM,
                null, i,
                0, buffer, 0, null);

        String r;
        if (Boolean.getBoolean("w32.ascii")) {
            r = buffer.getValue().getString(0);
        } else {
            r = buffer.getValue().getWideString(0);
        }

        kernel32.LocalFree(buffer.getValue());
        return r;
    }

	/**
	 * Looks for the device with the set vendor and product ID, opens it and reads its report lengths.
	 *
	 * @return true if the device was opened and its capabilities were read
	 */
	boolean getHIDHandle() {
		WinNT.HANDLE handle = null;
        GUID HidGuid = new GUID();
        Hid.INSTANCE.HidD_GetHidGuid(HidGuid);
        
        int InterfaceIndex = 0;

        // Flags 0x2 | 0x10 = 0x12 limit the set to devices present now that expose the HID
        // interface class; the set is destroyed after the loop however it ends.
        HDEVINFO DeviceInfoSet = Setupapi.INSTANCE.SetupDiGetClassDevs(HidGuid, null, null, (Setupapi.DIGCF_PRESENT | Setupapi.DIGCF_DEVICEINTERFACE));

        while (true) {
        	// Reset on every pass so that a break from a failed enumeration or detail call leaves
        	// the invalid value and the device counts as not found; a handle from an earlier
        	// non-matching device was already closed.
        	handle = WinBase.INVALID_HANDLE_VALUE;
        	
            SP_DEVICE_INTERFACE_DATA DeviceInterfaceData = new SP_DEVICE_INTERFACE_DATA();
            DeviceInterfaceData.cbSize = DeviceInterfaceData.size();

            // Returns 0 once InterfaceIndex runs past the last interface, which ends the search
            // with no device found.
            if (Setupapi.INSTANCE.SetupDiEnumDeviceInterfaces(DeviceInfoSet, null, HidGuid, InterfaceIndex, DeviceInterfaceData) == 0) {
                break;
            }

            IntByReference pcbRequired = new IntByReference();
            // This first call passes no buffer and only reports the needed size in bytes through
            // pcbRequired, so its result is not checked.
            Setupapi.INSTANCE.SetupDiGetDeviceInterfaceDetail(DeviceInfoSet, DeviceInterfaceData, null, 0, pcbRequired, null);

            SP_DEVICE_INTERFACE_DETAIL_DATA DeviceInterfaceDetailData = new SP_DEVICE_INTERFACE_DETAIL_DATA();

            // Taken from an instance whose path still holds one char, so cbSize is the fixed 6 or
            // 8 byte header, not the size after the next line grows the array.
            DeviceInterfaceDetailData.cbSize = (new SP_DEVICE_INTERFACE_DETAIL_DATA()).size();
            // pcbRequired counts bytes and each char takes two, so the array is at least as large
            // as the size passed to the second call.
            DeviceInterfaceDetailData.devicePath = new char[pcbRequired.getValue()];

            if (Setupapi.INSTANCE.SetupDiGetDeviceInterfaceDetail(DeviceInfoSet, DeviceInterfaceData, DeviceInterfaceDetailData, pcbRequired.getValue(), pcbRequired, null) == 0) {
                debug("SetupDiGetDeviceInterfaceDetail: " + getSystemError(Kernel32.INSTANCE.GetLastError()));
                break;
            }

            // No overlapped flag is set, so readFile and writeFile block. The share flags let other
            // processes open the device too.
            handle = Kernel32.INSTANCE.CreateFile(
                    Native.toString(DeviceInterfaceDetailData.devicePath),
                    WinNT.GENERIC_READ | WinNT.GENERIC_WRITE,
                    WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE,
                    null, 
                    WinNT.OPEN_EXISTING, 0, null);

            // A failed open is only logged; the attributes query below then runs on the invalid
            // handle and its failure is logged too.
            if (handle == WinBase.INVALID_HANDLE_VALUE) {
                debug("For device with index " + Integer.toString(InterfaceIndex) + " CreateFile: " + getSystemError(Kernel32.INSTANCE.GetLastError()));
            }

            HIDD_ATTRIBUTES Attributes = new HIDD_ATTRIBUTES();
            Attributes.Size = Attributes.size();

            if (Hid.INSTANCE.HidD_GetAttributes(handle, Attributes) == 0) {
                debug("For device with index " + Integer.toString(InterfaceIndex) + " HidD_GetAttributes: " + getSystemError(Kernel32.INSTANCE.GetLastError()));
            }

            // On a match the loop ends with the handle still open, and it becomes HIDHandle;
            // otherwise it is closed before the next index is tried.
            if ((Attributes.VendorID == vendorID) && (Attributes.ProductID == productID)) {
                debug("Device is found");
                break;
            } else {
                Kernel32.INSTANCE.CloseHandle(handle);
                InterfaceIndex++;
            }
        }

        Setupapi.INSTANCE.SetupDiDestroyDeviceInfoList(DeviceInfoSet);
        HIDHandle = handle;

        if (handle.equals(WinBase.INVALID_HANDLE_VALUE)) {
            debug("Device with VID=0x" + Integer.toHexString(vendorID) + " and PID=0x" + Integer.toHexString(productID) + " not found");
            return false;
        } else {
            // The preparsed data is needed only by HidP_GetCaps, which fills Capabilities, so it
            // is freed right after that call.
            PointerByReference PreparsedData = new PointerByReference();
            Hid.INSTANCE.HidD_GetPreparsedData(handle, PreparsedData);
            HIDP_CAPS Capabilities = new HIDP_CAPS();
            int result = Hid.INSTANCE.HidP_GetCaps(PreparsedData.getValue(), Capabilities);
            
            Hid.INSTANCE.HidD_FreePreparsedData(PreparsedData.getValue());
            
            //If function fails return false
            final int HIDP_STATUS_SUCCESS = 1114112;
            // On failure false is returned yet HIDHandle already holds the open handle, so
            // isOpened reports true and CloseHIDDevice still has to release it.
            if (result != HIDP_STATUS_SUCCESS) {
                return false;
            } else {
                // Windows counts the leading report ID byte in these lengths, so buffers for the
                // feature, read and write calls are sized from them.
                InputReportLength = Capabilities.InputReportByteLength;
                OutputReportLength = Capabilities.OutputReportByteLength;
                FeatureReportLength = Capabilities.FeatureReportByteLength;
                return true;
            }
        }
    }

    public boolean isOpened() {
        if (HIDHandle != WinBase.INVALID_HANDLE_VALUE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A second call sees the invalid marker and does nothing.
     */
    public void CloseHIDDevice() {
        if (HIDHandle != WinBase.INVALID_HANDLE_VALUE) {
            Kernel32.INSTANCE.CloseHandle(HIDHandle);
            HIDHandle = WinBase.INVALID_HANDLE_VALUE;
        }
    }

    /**
     * ReportLength, not the array length, is the byte count handed on, so it must not exceed
     * FeatureReport.length; GetFeatureReportLength gives the device's size.
     */
    public byte SetFeatureReport(byte[] FeatureReport, short ReportLength) {
    	
        if (HIDHandle.equals(WinBase.INVALID_HANDLE_VALUE)) {
            return HID_DEVICE_NOT_OPENED;
        } else {
            if (!Hid.INSTANCE.HidD_SetFeature(HIDHandle, FeatureReport, ReportLength)) {
                return HID_DEVICE_TRANSFER_FAILED;
            } else {
                return HID_DEVICE_SUCCESS;
            }
        }
    }

    /**
     * The whole array is the report buffer, so its length sets how many bytes are requested.
     */
    public byte GetFeatureReport(byte[] FeatureReport) {
        if (HIDHandle.equals(WinBase.INVALID_HANDLE_VALUE)) {
            return HID_DEVICE_NOT_OPENED;
        } else {
            if (!Hid.INSTANCE.HidD_GetFeature(HIDHandle, FeatureReport, FeatureReport.length)) {
                return HID_DEVICE_TRANSFER_FAILED;
            } else {
                return HID_DEVICE_SUCCESS;
            }
        }
    }

    /**
     * bytesWritten starts at -1, so -1 comes back if the call stores no count; the debug line
     * formats the last error whether or not the write succeeded.
     */
    public int writeFile(byte[] outputBuffer) {
        IntByReference bytesWritten = new IntByReference(-1);
        Kernel32.INSTANCE.WriteFile(HIDHandle, outputBuffer, outputBuffer.length, bytesWritten, null);
        debug("writeFile:" + getSystemError(Kernel32.INSTANCE.GetLastError()));
        return bytesWritten.getValue();
    }

    /**
     * The report lands in inputBuffer through the wrapping buffer; the result is the count the
     * call stored, or -1 if it stored none.
     */
    public int readFile(byte[] inputBuffer) {
        ByteBuffer buf = ByteBuffer.wrap(inputBuffer);
        IntByReference bytesRead = new IntByReference(-1);
        Kernel32.INSTANCE.ReadFile(HIDHandle, buf, inputBuffer.length, bytesRead, null);
        debug("readFile:" + getSystemError(Kernel32.INSTANCE.GetLastError()));
        return bytesRead.getValue();
    }

    public UsbHidCommunication(boolean debugMode) {
        Kernel32.INSTANCE.GetLastError();
        this.debugMode = debugMode;
    }
}
