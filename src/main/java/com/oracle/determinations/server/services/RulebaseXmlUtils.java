package com.oracle.determinations.server.services;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.Date;

/**
 * A simple class with static utility methods to serialise core Rulebase components from the Interview Engine.
 *
 */
public final class RulebaseXmlUtils {

    /**
     * Default private constructor.
     */
    private RulebaseXmlUtils() {
    }

    /**
     * Writes the rulebase version information to the XML document.
     *
     * @param rb The rulebase whose version information is written.
     * @param xw XMLStringBufferWriter to write the version information to.
     */
    public static void writeRulebaseVersionInfo(InterviewRulebase rb, XMLStringBufferWriter xw) {
        // A null rulebase writes nothing, not even an empty version-info element.
        if (rb == null) {
            // we dont write any version information for null rulebases
            return;
        }

        Rulebase rulebase = rb.getRulebase();
        Date buildDateObj = rulebase.getBuildTime();
        String rulebaseUID = rulebase.getID();
        String rulebaseVersion = rulebase.getVersion();
        String buildTime = null;

        // A missing build time leaves buildTime null, and the build-time element is then omitted.
        if (buildDateObj != null ) {
            buildTime = DateTimeFormatter.formatISOGMT(buildDateObj);
        }
        xw.openElement("version-info");

        // deployment version
        int deploymentVersion = rb.getDeploymentVersion();
        // -1 means no deployment version, so the element is left out. Every child is optional, so
        // version-info may be written empty.
        if (deploymentVersion != -1) {
            xw.writeElement("deployment-version", String.valueOf(deploymentVersion));
        }

        // version uid
        if (rulebaseUID != null) {
            xw.writeElement("version-uid", rulebaseUID);
        }

        // build time
        if (buildTime != null) {
            xw.writeElement("build-time", buildTime);
        }

        // modeling version
        if (rulebaseVersion != null) {
            xw.writeElement("policy-modeling-version", rulebaseVersion);
        }
        xw.closeElement("version-info");
    }

    /**
     * Returns true if the transaction should echo version information, otherwise false.
     */
    public static boolean parseVersionInfo(XMLWalker xr) {
        // A missing attribute defaults to false. Any value other than "true" (case ignored) also
        // gives false.
        boolean showVersion = Boolean.parseBoolean(xr.getAttribute("show-version", "false"));
        return showVersion;
    }

}
