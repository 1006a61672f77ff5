/*
 * Stand-in for the Oracle mobile application framework (MAF) host, which is not rebuilt: the device
 * container the mobile client runs in. One feature runs, named by the system property
 * adfmf.feature.id (default "opa").
 */
package oracle.adfmf.framework;

public class FeatureContext {
    public static String getCurrentFeatureId() {
        return System.getProperty("adfmf.feature.id", "opa");
    }
}
