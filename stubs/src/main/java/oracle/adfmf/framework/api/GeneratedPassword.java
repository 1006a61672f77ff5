/*
 * Stand-in for the Oracle mobile application framework (MAF) host, which is not rebuilt: the device
 * container the mobile client runs in. Passwords are kept in a properties file in the application
 * directory, standing in for the device's secure store.
 */
package oracle.adfmf.framework.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Properties;

public final class GeneratedPassword {
    private GeneratedPassword() {
    }

    private static File store() {
        File root = AdfmfJavaUtilities.appRoot();
        root.mkdirs();
        return new File(root, "generated-passwords.properties");
    }

    private static synchronized Properties load() {
        Properties p = new Properties();
        File f = store();
        if (f.isFile()) {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return p;
    }

    /** The password stored under the key, null when there is none. */
    public static synchronized char[] getPassword(String key) {
        String pwd = load().getProperty(key);
        return pwd == null ? null : pwd.toCharArray();
    }

    /** Generates a new password (the seed may be null), stores it under the key and returns it. */
    public static synchronized char[] setPassword(String key, byte[] seed) {
        SecureRandom random = seed == null ? new SecureRandom() : new SecureRandom(seed);
        StringBuilder pwd = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 32; i++)
            pwd.append(chars.charAt(random.nextInt(chars.length())));
        Properties p = load();
        p.setProperty(key, pwd.toString());
        try (FileOutputStream out = new FileOutputStream(store())) {
            p.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return pwd.toString().toCharArray();
    }
}
