/*
 * Lists every public configuration property as JSON on standard output. exec loads the public
 * properties through the JDBC ConfigPropertyDAO and builds one JSON object per property, holding
 * its value and, when one exists, its description. These objects are keyed by property name and
 * printed as a single "properties": fragment. printResult stays silent on success, so the printed
 * JSON is the whole output.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.ExecArgumentEnum;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.util.json.JSONObject;

import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListPublicConfigPropertiesCommand extends HubExecCommand {
    
    private static final Logger log = LogManager.getLogger(ListPublicConfigPropertiesCommand.class);

    public static final String CMD = "list_properties";
    
    private String connectionURL;

    public ListPublicConfigPropertiesCommand(Properties p,String[] args) throws HubRuntimeException {
        super(p,args);
        // Raises an unchecked RuntimeException when the first argument is not list_properties.
        if (!CMD.equals(args[0]))
            throw new RuntimeException("expected "+CMD+" as first argument");
        
        this.connectionURL = getArgument(ExecArgumentEnum.DBCONN); 
    }

    @Override
    protected Logger getLog() {
        return log;
    }
    
    public void exec() {
        // This checks only that the dbconn argument exists; the connection itself comes from
        // HubExecUtil.getConnectionFactory(this).
        if (this.connectionURL == null) {
            this.setErrorMessage("Database connection must be specified");
            return;
        }
        
        try {
            JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this); 
        
            JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory); 
            ConfigPropertyDAO configDao = strategy.getConfigPropertyDAO();

            Map<String,Property> properties = configDao.getPublicProperties();

            JSONObject publicProps = new JSONObject();
            
            for(Object obj : properties.values()) {
                Property p = (Property)obj;
                
                JSONObject jsonProp = new JSONObject();
                
                if (p.isInteger()) {
                    // A null value is written as the string "NULL" rather than as JSON null; for
                    // example, an integer property with no value becomes {"value":"NULL"}.
                    // set_properties reads that same string back as null.
                    Object val = p.isValueNull()? "NULL" : p.getIntegerValue();
                    jsonProp.put("value",val);
                } else {
                    String val = p.isValueNull()? "NULL" : p.getStringValue();
                    jsonProp.put("value",val);                    
                }
                
                // The description key appears only for properties that have a description.
                if (p.hasDescription()) jsonProp.put("description", p.getDescription());
                
                publicProps.put(p.getName(),jsonProp);
            }
            
            // The output is a key and an object with no enclosing braces, for example
            // "properties":{"x":{"value":3}}.
            System.out.println("\"properties\":"+publicProps.toString());
                        
            this.setSuccess(true);
        } catch (HubRuntimeException e) {
            log.error("Errot list configuration properties ",e);
            this.setErrorMessage("Failed to list configuration properties: " + e.getMessage());
        }
    }
    
    /**
     * Prints nothing on success, so the JSON written by exec is the only output of this command.
     */
    public void printResult() {
        if (!isSuccess()) {
            super.printResult();
        }
    }
}
