package com.oracle.determinations.server.services.assess.v11_0.xml;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.Map;

public final class AssessXmlUtils11 {

    /**
     * Package-private constructor; every member of this class is static.
     */
    AssessXmlUtils11() {

    }

    /**
     * Returns the string representation of the specified Bytecode type.
     *
     * <p>
     * The following types are supported:
     * <ul>
     *   <li>boolean</li>
     *   <li>text</li>
     *   <li>number</li>
     *   <li>currency</li>
     *   <li>number or currency</li>
     *   <li>date</li>
     *   <li>datetime</li>
     *   <li>timeofday</li>
     * </ul>
     *
     * @param type The Bytecode type to get the string representation for.
     * @return The string representation of the type.
     * @throws IllegalArgumentException If the type is an unexpected Byte Code type or doesn't represent a single type.
     */
    public static String getTypeString(byte type) {
        // Each case is a single bit, except 12, which is 4 and 8 combined. Any other combination,
        // and 32, falls to the default and throws.
        switch (type) {
            case AttributeType.BOOLEAN:
                return "boolean";
            case AttributeType.TEXT:
                return "text";
            case AttributeType.NUMBER:
                return "number";
            case AttributeType.CURRENCY:
                return "currency";
            case AttributeType.NUMBER_OR_CURRENCY:
                return "number or currency";
            case AttributeType.DATE:
                return "date";
            case AttributeType.DATETIME:
                return "datetime";
            case AttributeType.TIME_OF_DAY:
                return "timeofday";
            default:
                throw new IllegalArgumentException("invalid type: " + type);
        }
    }

    /**
     * Writes a property set to the specified writer.
     *
     * <p>
     * <pre>
     * &lt;properties&gt;
     *   &lt;property key="THE_KEY"&gt;THE_VALUE&lt;/property&gt;
     * &lt;/properties&gt;
     * </pre>
     *
     * @param properties The properties to write.
     * @param xw The writer to write the properties with.
     */
    public static void writeProperties(Map<String,String> properties, XMLStringBufferWriter xw) {

        // A null or empty map writes nothing, not even an empty properties element.
        if ((properties != null) && (properties.size() > 0)) {
            xw.openElement("properties");

            for (Map.Entry<String,String> entry : properties.entrySet()) {
                // One property element per entry, in the map's iteration order.
                xw.writeElement("property", new String[]{"key"}, new String[]{entry.getKey()}, entry.getValue());
            }

            xw.closeElement("properties");
        }

    }
}
