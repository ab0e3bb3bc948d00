// Stand-in for the nanoj_common library's CLDevicesInfo, which no registry serves.
// Written from its callers in syvelin; only the members they call.
package nanoj_common.java.aparapi;

import com.aparapi.device.Device;
import com.aparapi.device.OpenCLDevice;

public class CLDevicesInfo {

    /**
     * Global memory in bytes of the device Aparapi runs on: the OpenCL device's, or the Java heap
     * limit where the kernels run in Aparapi's Java thread pool.
     */
    public static long getGlobalMemSize() {
        Device device = Device.best();
        if (device instanceof OpenCLDevice) {
            return ((OpenCLDevice) device).getGlobalMemSize();
        }
        return Runtime.getRuntime().maxMemory();
    }
}
