/*
 * Stand-in for the Oracle mobile application framework (MAF) host, which is not rebuilt: the device
 * container the mobile client runs in.
 */
package oracle.adf.model.datacontrols.device;

public final class DeviceManagerFactory {
    private static final DeviceManager manager = new DeviceManager();

    private DeviceManagerFactory() {
    }

    public static DeviceManager getDeviceManager() {
        return manager;
    }
}
