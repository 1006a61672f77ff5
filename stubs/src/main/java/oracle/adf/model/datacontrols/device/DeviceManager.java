/*
 * Stand-in for the Oracle mobile application framework (MAF) host, which is not rebuilt: the device
 * container the mobile client runs in. The device is described by the system properties
 * adfmf.device.os (default: the JVM's os.name) and adfmf.device.screenWidth (default 1024).
 */
package oracle.adf.model.datacontrols.device;

public class DeviceManager {
    public String getOs() {
        return System.getProperty("adfmf.device.os", System.getProperty("os.name"));
    }

    public int getScreenWidth() {
        return Integer.getInteger("adfmf.device.screenWidth", 1024).intValue();
    }
}
