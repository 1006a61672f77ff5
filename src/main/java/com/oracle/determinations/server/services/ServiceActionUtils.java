package com.oracle.determinations.server.services;

/**
 * Provides re-useable utility methods for used by service actions.
 *
 */
public final class ServiceActionUtils {

    private ServiceActionUtils() {
    }

    public static String makeSOAPActionName(NativeService parent, String nameSuffix) {
        // For example, namespace "urn:x" and suffix "Assess" give "urn:x/Assess".
        String soapAction = parent.getTargetNamespace() + '/' + nameSuffix;
        return soapAction;
    }

}
