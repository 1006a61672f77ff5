/*
 * Resets the stored GSE authentication password. Each constructor reads the deployment name and
 * the new password from the arguments. exec requires both values, encodes the password with the
 * standard encoder and stores only the encoded string as the gse_auth configuration property.
 * printResult prints a confirmation line on success and otherwise falls back to the base class
 * output.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.ExecArgumentEnum;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;

import java.util.Map;
import java.util.Set;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateGSEPasswordCmd extends HubExecCommand {
    
    private static final Logger log = LogManager.getLogger(UpdateGSEPasswordCmd.class);

    public static final String CMD = "reset_gse_password";
    private String deployName;
    /**
     * The encoder is obtained from EncoderFactory once per command instance, when the instance is
     * constructed.
     */
    private Encoder encoder = EncoderFactory.getStandardEncoder();
    private String gsePassword;

    public UpdateGSEPasswordCmd(Properties p, Map<String, String> argumentMap, Set<String> switchSet) {
        super(p,argumentMap, switchSet);
        init();
    }
    
    public UpdateGSEPasswordCmd(Properties p,String[] args) throws HubRuntimeException {
        super(p,args);
        // Unlike the other cloud commands, this one throws the checked-style HubRuntimeException
        // rather than a plain RuntimeException when the first argument is wrong.
        if (!CMD.equals(args[0]))
            throw new HubRuntimeException("expected "+CMD+" as first argument");
        
        init();
    }

    private void init() {
        this.deployName = getArgument(ExecArgumentEnum.NAME);
        this.gsePassword = getArgument(ExecArgumentEnum.GSE_PASSWORD);
    }

    @Override
    protected Logger getLog() {
        return log;
    }
    
    public void exec() throws HubRuntimeException {
        log.debug("exec called");
        
        try {
            if (HubExecUtil.isBlank(deployName)) {
                this.setErrorMessage("Deploy name cannot connection must be specified");
                return;
            }
           
            // A blank password is rejected before any database connection is opened.
            if (HubExecUtil.isBlank(gsePassword)) {
                this.setErrorMessage("Password cannot be null");
                return;
            }
            JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
        
            JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory); 
            ConfigPropertyDAO configDAO = strategy.getConfigPropertyDAO();
            
            String passwordEncoded = null;
            // Encoding failures get their own message and return before the insert, so the
            // existing gse_auth value is left unchanged.
            try {
                passwordEncoded = encoder.encodeToString(this.gsePassword);
            } catch (HubEncodingException e) {
               log.error("Error encoding password.",e);
               this.setErrorMessage("Error encoding password: "+e.getMessage());
               return;
            }
            // Only the encoded form is stored; the plain password is never written to the
            // database.
            configDAO.insertStringProperty("gse_auth",passwordEncoded,true);
            
            this.setSuccess(true);
        } catch (HubRuntimeException e) {
            // Storage errors are reported through the error message only, without the log entry
            // that the encoding failure above makes.
            this.setErrorMessage("Error setting gse auth password "+e.getMessage());
            return;
        }
    }
    
    public void printResult() {
        // The confirmation is printed only when exec reached setSuccess; every failure prints the
        // base class result instead.
        if (this.isSuccess()) {
            System.out.println("GSE Authoristion password updated");
        } else {
            super.printResult();
        }
    }
}
