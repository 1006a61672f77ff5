/*
 * Chooses the XML handler that matches the service version in the connector properties, building a
 * new handler instance on every call.
 */
package com.oracle.determinations.connector.plugin.webservice.service;

import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.service.v12_0.ServiceXmlHandler12;
import com.oracle.determinations.connector.plugin.webservice.service.v12_1.ServiceXmlHandler121;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2.ServiceXmlHandler122;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_1.ServiceXmlHandler12_2_1;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_13.ServiceXmlHandler12213;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_17.ServiceXmlHandler12217;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_18.ServiceXmlHandler12218;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_2.ServiceXmlHandler12_2_2;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_5.ServiceXmlHandler12_2_5;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_9.ServiceXmlHandler12_2_9;

public final class XmlHandlerRegistry {
    private XmlHandlerRegistry() {

    }

    /**
     * The version string must match a case exactly, so neither "12.2.0" nor "12.2.3" is accepted.
     * A null version makes the string switch throw NullPointerException.
     */
    public static ServiceXmlHandler getHandler(AdapterContext context) {
        String serviceVersion = context.getConnectorProperties().getVersion();

        switch (serviceVersion) {
            case "12.0": // 12.0 version
                return new ServiceXmlHandler12();
            case "12.1": // 12.1 version
                return new ServiceXmlHandler121();
            case "12.2": // 12.2 version
                return new ServiceXmlHandler122();
            case "12.2.1": // 12.2.1 version
                return new ServiceXmlHandler12_2_1();
            case "12.2.2": // 12.2.2 version
                return new ServiceXmlHandler12_2_2();
            case "12.2.5": // 12.2.5 version
                return new ServiceXmlHandler12_2_5();
            case "12.2.9": // 12.2.9 version
                return new ServiceXmlHandler12_2_9();
            case "12.2.13": // 12.2.13 version
                return new ServiceXmlHandler12213();
            case "12.2.17": // 12.2.17 version
                return new ServiceXmlHandler12217();
            case "12.2.18": // 12.2.18 version
                return new ServiceXmlHandler12218();
            // A version that falls between listed ones, such as 12.2.3, ends up here rather than
            // at the nearest lower handler, and raises IllegalArgumentException naming it.
            default:
                throw new IllegalArgumentException("No xml handler for: "+ serviceVersion);
        }
    }
}
