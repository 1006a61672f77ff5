/*
 * Stand-in for the Oracle mobile application framework (MAF) host, which is not rebuilt: the device
 * container the mobile client runs in. Hands on to java.beans.
 */
package oracle.adfmf.java.beans;

public class PropertyChangeSupport extends java.beans.PropertyChangeSupport {
    public PropertyChangeSupport(Object source) {
        super(source);
    }
}
