package com.oracle.determinations.util;

/**
 * The names under which the determinations server publishes a deployment's service endpoints.
 * A deployment name may hold characters that are not allowed in a service name or a URL path
 * segment; those are replaced so the endpoint name is one plain segment.
 */
public final class EndpointNames {

    private EndpointNames() {
    }

    /**
     * The endpoint name: letters, digits, '-', '_' and '.' are kept, every other character
     * becomes '_'. For example "Child Benefit (2019)" gives "Child_Benefit__2019_".
     */
    public static String getRulebaseEndpointNameForDS(String rulebaseName) {
        StringBuilder sb = new StringBuilder(rulebaseName.length());
        for (int i = 0; i < rulebaseName.length(); i++) {
            char c = rulebaseName.charAt(i);
            sb.append(isNameChar(c) ? c : '_');
        }
        return sb.toString();
    }

    /**
     * The endpoint name used by 11.2 and earlier servers: white space becomes '_' and other
     * characters that are not allowed are left out. For example "Child Benefit (2019)" gives
     * "Child_Benefit_2019".
     */
    public static String getRulebaseEndpointNameForDS112(String rulebaseName) {
        StringBuilder sb = new StringBuilder(rulebaseName.length());
        for (int i = 0; i < rulebaseName.length(); i++) {
            char c = rulebaseName.charAt(i);
            if (isNameChar(c)) {
                sb.append(c);
            } else if (Character.isWhitespace(c)) {
                sb.append('_');
            }
        }
        return sb.toString();
    }

    private static boolean isNameChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                || c == '.';
    }
}
