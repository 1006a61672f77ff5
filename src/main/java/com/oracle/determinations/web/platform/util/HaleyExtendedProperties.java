package com.oracle.determinations.web.platform.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ExtendedProperties;

/**
 * This class extends the ExtendedProperties class to allow the wrapping of the entity properties into a java.util.Map.
 * <br/> <br/>
 * To use the full functionality of this class, you will need to use the following.
 * <ul>
 * <li>HaleyExtendedProperties.add( collectionName, key, value )</li> <br/>
 * <p>Adds a key/value pair to a named collection of pairs.
 * </p>
 * <li>HaleyExtendedProperties.UmodifiableProperties( properties ) </li> <br/>
 * <p>This method returns the underlying map as a map object that is unmodifiable. <br/>
 *  Call this function to only pass an unmodifiable map to a page's velocity context, thus preventing any changes.
 *  </p>
 * </ul>
 * 
 *
 */
public class HaleyExtendedProperties extends ExtendedProperties {

    public HaleyExtendedProperties( ) 
    {
        super();
    }
    
    public HaleyExtendedProperties( String file ) throws IOException
    {
        super( file );
    }
    
    public HaleyExtendedProperties( String file, String defaultPath ) throws IOException
    {
        super( file, defaultPath );
    }
    
    /**
     * Add a key/value pair to the named collection in the properties, creating the collection as a List if it does not exist yet.
     * 
     * @param collectionName The collection name
     * @param key The Element Key
     * @param value The Element Value
     */
    public void add( String collectionName, String key, String value  )
    {
        // Each pair gets its own properties object holding exactly a "key" and a "value" entry, so
        // every list element can be read the same way.
        HaleyExtendedProperties kvp = new HaleyExtendedProperties();
        
        kvp.addProperty( "key", key );
        kvp.addProperty( "value", value );
        
        // Whatever is already stored under the name must be a List. Any other value there makes
        // the cast throw ClassCastException.
        if( super.getProperty( collectionName ) != null )
        {
            List inProperties = (List)super.getProperty( collectionName );
            // The stored list is appended in place, so pairs keep the order in which add was
            // called.
            inProperties.add( kvp );
        }
        else
        {
            // The list is created only by the first pair added under a name.
            List valueList = new ArrayList();
            valueList.add( kvp );
            addProperty( collectionName, valueList );
        }
    }
    
    /**
     * Return the underlying map as an unmodifiable map object; modifying calls will throw exceptions.
     * 
     * @param properties The ExtendedProperties object.
     * 
     * @return Map unmodifiable map object.
     * 
     */
    static public Map UmodifiableProperties( HaleyExtendedProperties properties ) 
    {
        // The result is a read-only view over these live properties, not a copy, so later add
        // calls still show through it.
        return Collections.unmodifiableMap( properties );
    }
}
