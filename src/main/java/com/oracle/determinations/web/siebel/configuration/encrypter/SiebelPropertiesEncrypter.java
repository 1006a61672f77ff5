package com.oracle.determinations.web.siebel.configuration.encrypter;

import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.web.siebel.SiebelProperties;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class used to encrypt the username and password values in a properties file.
 */
public final class SiebelPropertiesEncrypter {
    private String propertiesFilePath = null;
    private File propertiesFile = null;

    /**
     * String used to salt each encrypted String.
     */
    private static final String saltPrefix = "SALT_PREFIX_PLACEHOLDER";

    /**
     * Algorithm used to encrypt/decrypt.
     */
    private static final String ALGORITHM = "AES";

    /**
     * Bytes used to encrypt/decrypt.
     */
    private static final byte[] keyBytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                          0x00, 0x00 };
  
    /**
     * Encrypt username and password values in the provided properties file. Values already encrypted are not re-encrypted.
     * @param args a single argument: the path of the configuration file.
     */
    public static void main(String[] args) {
        // Exactly one argument is accepted; anything else exits with status 1 before any file is
        // touched.
        if(args.length != 1) {
            System.err.println("Expected path of siebel data adapter configuration file.");
            System.exit(1);
        }
            
        SiebelPropertiesEncrypter encrypter = new SiebelPropertiesEncrypter(args[0]);
        try {
            encrypter.replacePropertiesFile();
        } catch(Exception e) {
            // Any failure is reduced to its message and exit status 1, and the success line is
            // skipped.
            System.err.println(e.getMessage());
            System.exit(1);
        }
        
        System.out.println("Successfully encrypted values and overwrote configuration file '" + args[0] + "'.");
        System.exit(0);
    }
    
    /**
     * Create a new encrypter, for the given property file (neither the username or password values inside that file are required to be encrypted,
     * but they must exist and they cannot be empty)
     * @param path the path to the properties file for the Siebel data adapter.
     */
    public SiebelPropertiesEncrypter(String path) {
        this.propertiesFilePath = path;
        propertiesFile = new File(this.propertiesFilePath);
        if(!propertiesFile.exists()) {
            throw new IllegalArgumentException("Provided file '" + this.propertiesFilePath + "' does not exist.");
        }
    }
    
    /**
     * Replace the currently supplied properties file with a version that has the username and password values
     * encrypted. This method will not perform encryption if either value is already encrypted.
     * @throws IOException if unable to re-write the new properties file into the existing file.
     * @throws IllegalBlockSizeException
     */
    public void replacePropertiesFile() throws IOException, IllegalBlockSizeException {
        OPAExtendedProperties properties = SiebelProperties.loadProperties(this.propertiesFilePath, false);
        // The empty default makes a missing key and an empty value the same case, and both are
        // rejected below.
        String usernameProperty = properties.getString("username", "");
        String passwordProperty = properties.getString("password", "");
        
        if(usernameProperty.equals("")) {
            throw new IllegalArgumentException("Configuration file '" + this.propertiesFilePath + "' does not contain '" + "username" + "' property");
        }
        if(passwordProperty.equals("")) {
            throw new IllegalArgumentException("Configuration file '" + this.propertiesFilePath + "' does not contain '" + "password" + "' property");
        }
        
        boolean usernameEncrypted = SiebelPropertiesEncrypter.isEncrypted(usernameProperty);
        boolean passwordEncrypted = SiebelPropertiesEncrypter.isEncrypted(passwordProperty);
        
        // Both values must be in the same state, so a file never ends up with only one of them
        // encrypted.
        if(usernameEncrypted && !passwordEncrypted || (!usernameEncrypted && passwordEncrypted)) {
            throw new RuntimeException("Either username is encrypted and password is not encrypted or vice versa. Erase and replace both values in configuration file.");
        }
        
        // When both are already encrypted, nothing is written and the file is left as it was.
        if(!usernameEncrypted && !passwordEncrypted) {
            rewritePropertiesFile(properties);
        }
    }
    
    /**
     * Generates the AES key from the fixed key bytes.
     * @return the key.
     */
    private static Key generateKey() {
        // Sixteen key bytes give an AES-128 key; changing the length or bytes makes values
        // encrypted earlier undecodable.
        Key key = new SecretKeySpec(keyBytes, ALGORITHM);
        return key;
    }

    /**
     * Attempts to decrypt the supplied String. The leading characters, assumed to be the salt string used to encrypt
     * the string in the first place, are removed from the result.
     * @param encryptedString the string you want to decrypt.
     * @return the decrypted String, with the salt string removed.
     * @throws IllegalBlockSizeException
     * @throws InvalidBase64DataException
     */
    public static String decrypt(String encryptedString) throws IllegalBlockSizeException, InvalidBase64DataException {
        return decrypt(encryptedString, true);
    }
    
    /**
     * Attempts to decrypt the supplied string.
     * @param encryptedString the string to decrypt.
     * @param removeSalt true to remove as many leading characters as the salt string used to encrypt the string
     *        in the first place has.
     * @return the decrypted string, or the decrypted string with salt removed.
     * @throws IllegalBlockSizeException
     * @throws InvalidBase64DataException
     */
    private static String decrypt(String encryptedString, boolean removeSalt) throws IllegalBlockSizeException, InvalidBase64DataException {
        // A null decode result is reported as IllegalArgumentException, which isEncrypted reads as
        // "not encrypted".
        byte[] decodedBytes = Base64.decode(encryptedString.toCharArray());            
        if(decodedBytes == null) {
            throw new IllegalArgumentException("String '" + encryptedString + "' is not an encrypted string.");
        }
        
        try {
            Key key = SiebelPropertiesEncrypter.generateKey();
            // "AES" alone takes the provider's default mode and padding; encrypt must ask for the
            // same name so the two stay compatible.
            Cipher checkCipher = Cipher.getInstance(SiebelPropertiesEncrypter.ALGORITHM);
            checkCipher.init(Cipher.DECRYPT_MODE, key);
            byte[] encrypted = Base64.decode(encryptedString.toCharArray());
            // A ciphertext whose length is not a whole number of blocks throws
            // IllegalBlockSizeException here.
            byte[] decrypted = checkCipher.doFinal(encrypted);
            
            String decryptedString = new String(decrypted, "utf-8");
            if(!removeSalt) { return decryptedString; }
            // The salt is stripped by length only, without checking that it matches; a result
            // shorter than the salt throws StringIndexOutOfBoundsException.
            return decryptedString.substring(saltPrefix.length());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not initialise cipher to decrypt string.", e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException("Could not initialise cipher to decrypt string.", e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Could not initialise cipher to decrypt string.", e);
        } catch (BadPaddingException e) {
            // Wrapped as RuntimeException, so isEncrypted does not catch this one and it
            // propagates instead of returning false.
            throw new RuntimeException("Could not initialise cipher to decrypt string.", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Could not convert decrypted bytes into UTF-8 string.", e);
        }
    }
    
    /**
     * Encrypts the given the string. Care is taken to salt the value, to make sure that decrypting the result
     * will always yield the input.
     * @param toEncrypt The String to encrypt.
     * @return the encrypted string.
     * @throws IllegalBlockSizeException 
     */
    public static String encrypt(String toEncrypt) throws IllegalBlockSizeException {
        try {
            Key key = SiebelPropertiesEncrypter.generateKey();
            Cipher checkCipher = Cipher.getInstance(SiebelPropertiesEncrypter.ALGORITHM);
            checkCipher.init(Cipher.ENCRYPT_MODE, key);
            // The prefix is prepended before encrypting so isEncrypted can recognise the value by
            // finding it again after decryption.
            toEncrypt = saltPrefix + toEncrypt;
            byte[] encrypted = checkCipher.doFinal(toEncrypt.getBytes("utf-8"));             
            char[] encodedChars = Base64.encode(encrypted);
            return new String(encodedChars);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not initialise cipher to encrypt string.", e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException("Could not initialise cipher to encrypt string.", e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Could not initialise cipher to encrypt string.", e);
        } catch (BadPaddingException e) {
            throw new RuntimeException("Could not initialise cipher to encrypt string.", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Could not convert string into UTF-8 bytes to encrypt.", e);
        }     
    }
    
    /**
     * Get this system's line break.
     * @return this system's line break.
     */
    private String getLineBreak() {
        // Line endings follow the platform running the tool, not the file's original style.
        return System.getProperty("line.separator");
    }
    
    /**
     * Writes the given properties file into the current properties file.
     * @param properties the properties to write.
     * @throws IOException
     * @throws IllegalBlockSizeException 
     */
    private void rewritePropertiesFile(OPAExtendedProperties properties) throws IOException, IllegalBlockSizeException {
        String fileString = "";
        String propertyString = "";
        // The file is rebuilt only from loaded key/value pairs, in iterator order, so comments,
        // blank lines and the original layout are not kept.
        Iterator keys = properties.getKeys();
        
        while(keys.hasNext()) {
            Object key = keys.next();
            String keyString = (String)key;
            propertyString = "";
            
            if(keyString.equals("username")) {
                propertyString = "username=" + SiebelPropertiesEncrypter.encrypt(properties.getString("username", "")) + getLineBreak();
            } else if(keyString.equals("password")) {
                propertyString = "password=" + SiebelPropertiesEncrypter.encrypt(properties.getString("password", "")) + getLineBreak();
            } else {
                // Other values are written back exactly as getString returns them, without any
                // escaping.
                propertyString =  keyString + "=" + properties.getString(keyString, "") + getLineBreak();
            }
            
            fileString += propertyString;
        }
        
        // Checked before truncation so that an unwritable file is reported rather than emptied.
        if(!propertiesFile.exists() || !propertiesFile.canWrite()) {
            throw new RuntimeException("Cannot write to file '" + this.propertiesFilePath + "'");
        } else {
            // Opening this stream truncates the file to zero length before the new content is
            // written.
            FileOutputStream clearFile = new FileOutputStream(propertiesFile.getAbsolutePath());
            clearFile.write(new byte[0]);
            clearFile.close();
            
            // FileWriter uses the platform default charset; the encrypted values are Base64 text,
            // but other values depend on that charset.
            FileWriter writer = new FileWriter(propertiesFile);
            writer.write(fileString);
            writer.flush();
            writer.close();
        }
    }
    
    /**
     * Checks if the given String is encrypted. 
     * @param possiblyEncrypted the String to check.
     * @return true if the String is likely to be encrypted (i.e. if it has been decrypted, the salt string exists at 
     *         the beginning of the result). This method cannot give absolute certainty that the result of decrypted(input) will
     *         definitely start with the salt String, it needs to do this as it cannot tell if the input is actually just an encrypted version
     *         of itself (which would be an input that cannot be decrypted)
     */
    public static boolean isEncrypted(String possiblyEncrypted) {
        String possiblyDecrypted;
        
        try {
            // The salt is kept here so the prefix itself can be tested below.
            possiblyDecrypted = decrypt(possiblyEncrypted, false);
        } catch (IllegalBlockSizeException e) {
            // Values that are not Base64 or are not a whole number of cipher blocks count as plain
            // text.
            return false;
        } catch(IllegalArgumentException iae) {
            return false;
        } catch(InvalidBase64DataException ib64de) {
            return false;
        }
        
        if(possiblyDecrypted.startsWith(saltPrefix)) {
            return true;
        } else {
            return false;
        }
    } 
}
