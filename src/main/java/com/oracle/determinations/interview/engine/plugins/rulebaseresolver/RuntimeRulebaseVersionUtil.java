package com.oracle.determinations.interview.engine.plugins.rulebaseresolver;

import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits the rulebase identifiers of the runtime resolver: "name" or "name:version", e.g.
 * "benefits:3" is version 3 of deployment "benefits".
 */
final class RuntimeRulebaseVersionUtil {

    private RuntimeRulebaseVersionUtil() {
    }

    /**
     * The deployment name: the identifier up to its last ':' (the whole identifier if it has no
     * version).
     */
    static String nameFromIdentifier(final String identifier) {
        final int idx = identifier.lastIndexOf(':');
        return (idx >= 0 && versionFromIdentifier(identifier) != -1) ? identifier.substring(0, idx) : identifier;
    }

    /**
     * The version after the last ':', or -1 when there is none or it is not a number.
     */
    static long versionFromIdentifier(final String identifier) {
        final int idx = identifier.lastIndexOf(':');
        if (idx < 0 || idx == identifier.length() - 1) {
            return -1;
        }
        try {
            final long version = Long.parseLong(identifier.substring(idx + 1));
            return version < 0 ? -1 : version;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * The rulebase info of an active deployment: identifier "name:version", the deployment name,
     * the deployment channels of the services it is activated for, and its version number.
     */
    static RulebaseInfo getInfoFromActivation(final RuntimeActiveDeployment activation) {
        final Map<String, Object> metadata = new HashMap<>();
        metadata.put(RulebaseInfo.NEW_SESSIONS, true);
        metadata.put(RulebaseInfo.VERSION, activation.getVersion());
        metadata.put(RulebaseInfo.COMPATIBILITY_MODE, false);
        return new RulebaseInfo(
            new RulebaseIdentifier(activation.getName() + ":" + activation.getVersion()),
            activation.getName(), getDeploymentChannels(activation), metadata);
    }

    /**
     * The RulebaseInfo channel bits of the services a deployment is activated for.
     */
    static byte getDeploymentChannels(final RuntimeActiveDeployment activation) {
        byte channels = 0;
        if (activation.getServices() != null) {
            for (DeploymentService service : activation.getServices()) {
                switch (service) {
                case INTERVIEW:
                    channels |= RulebaseInfo.DEPLOYED_INTERVIEW;
                    break;
                case EMBEDJS:
                    channels |= RulebaseInfo.DEPLOYED_EMBEDJS;
                    break;
                case MOBILE:
                    channels |= RulebaseInfo.DEPLOYED_MOBILE;
                    break;
                case ASSESS_SERVICES:
                    channels |= RulebaseInfo.DEPLOYED_ASSESS_SERVICES;
                    break;
                case INTERVIEW_SERVICE:
                    channels |= RulebaseInfo.DEPLOYED_INTERVIEW_SERVICE;
                    break;
                case CHATSERVICE:
                    channels |= RulebaseInfo.DEPLOYED_CHAT_SERVICE;
                    break;
                default:
                    break;
                }
            }
        }
        return channels;
    }
}
