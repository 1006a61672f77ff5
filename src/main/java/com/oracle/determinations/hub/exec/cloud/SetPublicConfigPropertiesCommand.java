/*
 * Updates public configuration properties from the JSON object passed in the jsonprops argument.
 * exec reads the current rows for every key in a single lookup and rejects the whole request if
 * any key is unknown or not public. It then builds typed Property values and writes them all in
 * one updateProperties call. When memcached is enabled, it sends a property-change message to
 * runtime engines and waits for the send to finish. Finally it prints how many properties were
 * updated.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.ExecArgumentEnum;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SetPublicConfigPropertiesCommand extends HubExecCommand {
    
    private static final Logger log = LogManager.getLogger(SetPublicConfigPropertiesCommand.class);

    public static final String CMD = "set_properties";
   
    private String connectionURL;
    private String propertiesArg;

    public SetPublicConfigPropertiesCommand(Properties p,String[] args) throws HubRuntimeException {
        super(p,args);
        if (!CMD.equals(args[0]))
            throw new RuntimeException("expected "+CMD+" as first argument");
        
        init();
    }
    
    private void init() {
        this.connectionURL = getArgument(ExecArgumentEnum.DBCONN); 
        this.propertiesArg = getArgument(ExecArgumentEnum.JSON_PROPS); 
    }

    @Override
    protected Logger getLog() {
        return log;
    }
    
    public void exec() {        
        log.debug("set_properties called");
        if (this.connectionURL == null) {
            this.setErrorMessage("Database connection must be specified");
            return;
        }
        // The JSON is parsed before the try block, so any exception raised while parsing is not
        // handled by the HubRuntimeException catch below.
        JSONObject propertiesJson = new JSONObject(new JSONTokener(propertiesArg));

        try {
            JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this); 

            JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory); 
            ConfigPropertyDAO configDao = strategy.getConfigPropertyDAO();
                        
            // Create a MemcachedDAO to notify runtime engines if any properties are updated
            MemcachedDAO memcachedDAO = HubExecUtil.getMemcached(configDao);

            // First get the current values for the specified properties
            String[] propKeys = new String[propertiesJson.length()];
            // The keys are copied into an array sized to match the object's length, so the DAO
            // receives exactly one name per key.
            propKeys = propertiesJson.keySet().toArray(propKeys);
            
            Map<String,Property> existing = configDao.getPropertySet(propKeys);
            
            
            HashSet<Property> updates = new HashSet<Property>(propKeys.length);
            
            // For existing properties work out whether they can be updated and the appropriate value type
            for(String propertyName : propKeys) {
                Property property = existing.get(propertyName);
                                
                // Nothing has been written while this loop runs, so one bad key rejects the whole
                // request; for example, in {"a":1,"b":2} an unknown "b" leaves "a" unchanged.
                // memcached is shut down before each early return.
                if (property == null) {
                    this.setErrorMessage("Property '"+propertyName+"' does not exist");
                    memcachedDAO.shutdown();
                    return;
                }
                
                if (!property.isPublic()) {
                    this.setErrorMessage("Property '"+propertyName+"' cannot be set from an external call.");
                    memcachedDAO.shutdown();
                    return;
                }
                
                // type 1 is integer, type 0 is string
                if (property.isInteger()) { 
                    // A property's stored type, not the JSON value, decides how the value is read;
                    // {"p":"NULL"} gives a null Integer, while {"p":5} gives 5.
                    Integer intValue = isNullValue(propertiesJson, propertyName)? null : propertiesJson.getInt(propertyName);
                    
                    Property prop = new Property(propertyName,intValue,Property.TYPE_INTEGER,true);                   
                    updates.add(prop);
                } else {
                    String strValue = isNullValue(propertiesJson, propertyName)? null : propertiesJson.getString(propertyName);
                    Property prop = new Property(propertyName,strValue,Property.TYPE_STRING,true);
                    updates.add(prop);
                }
            }
            
            // An empty JSON object skips both the update and the notification, and the command
            // still succeeds with a count of 0.
            if (!updates.isEmpty()) {
                configDao.updateProperties(updates);
                if (memcachedDAO.isEnabled()){
                    //notify other engines
                    Future<Boolean> future = memcachedDAO.sendRuntimePropertyChangeMessageAsync();
                    try{
                        // Blocks until the asynchronous notification completes; a failure is only
                        // logged, because the database update has already been made and the
                        // command still reports success.
                        future.get();
                    }catch (Exception e) {
                        log.error("Unable to notify clients of property updates using memcached",e);
                    } 
                }
            } 
            memcachedDAO.shutdown();
            System.out.println("Number of properties updated: "+updates.size());
            this.setSuccess(true);
        
        } catch (HubRuntimeException e) {
            log.error("Error seting properties",e);
            this.setErrorMessage("Error seting properties: "+e.getMessage());
        } 
    }
    
    /**
     * Returns true when the value is the string "NULL", which is what list_properties prints for a
     * null value, or when the key is present but maps to null.
     */
    private static boolean isNullValue(JSONObject propertiesJson, String propertyName) {
        return "NULL".equals(propertiesJson.get(propertyName)) || (propertiesJson.has(propertyName) && propertiesJson.get(propertyName) == null);
    }
    
    public static void printHelp() {
        System.out.println("Set Public Config Properties:");
        System.out.println(CMD+" -name=<deployment name> -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<dbuser> -dbpass=<dbpass> -jsonprops=<properties as json string>");   
    }
}
