package com.oracle.determinations.engine;

import java.io.InputStream;

/**
 * Source of module definition streams, keyed by module ID.
 */
public interface ModuleResolver
{
    /**
     * Resolve the supplied module ID to a stream that reads its definition.
     *
     * @param moduleID The module ID to resolve
     * @return Stream for reading the module definition.
     */
    InputStream resolveModule( String moduleID );
}  //ModuleResolver
