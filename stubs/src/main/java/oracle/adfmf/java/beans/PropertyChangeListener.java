/*
 * Stand-in for the Oracle mobile application framework (MAF) host, which is not rebuilt: the device
 * container the mobile client runs in.
 */
package oracle.adfmf.java.beans;

public interface PropertyChangeListener extends java.beans.PropertyChangeListener {
}
