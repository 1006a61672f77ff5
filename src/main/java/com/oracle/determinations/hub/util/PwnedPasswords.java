package com.oracle.determinations.hub.util;

import com.oracle.determinations.util.text.StringUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Utility class for accessing the locally downloaded
 * <a href="https://haveibeenpwned.com/passwords">Pwned Passwords</a> repository.
 */
public final class PwnedPasswords {

    private PwnedPasswords() {
    }
    
    /**
     * Test to see if a password matches an entry in the repository.  Warning:
     * like similar utilities, this does not protect against passing the hash
     * of the password.  Therefore care must be taken when using the input,
     * and that includes this input stream.
     * @param pw The password to test.
     * @param pwnStream The Pwned repository.
     * @return The count recorded for the matching entry,
     * or 0 if there were no matches.
     * @throws IOException If there was a problem reading the input.
     */
    public static int passwordMatch(String pw, InputStream pwnStream)
        throws IOException
    {
        // Hash the password
        MessageDigest hasher;
        try {
            hasher = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Missing SHA-1 algorithm");
        }
        
        byte[] pwd = pw.getBytes(StandardCharsets.UTF_8);
        hasher.update(pwd, 0, pwd.length);

        byte[] hash = hasher.digest();
        // Clears only the byte copy. The String argument itself cannot be cleared.
        Arrays.fill(pwd, (byte)0); // minimise exposure of the password
        String pwHash = StringUtils.toHexString(hash);
        int len = pwHash.length();
        
        // Scan the Pwned repository.
        String line;
        // Closing the reader also closes the caller's stream. Hex digits and counts are ASCII, so
        // the platform default charset reads them correctly.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(pwnStream))) {
            while ((line = br.readLine()) != null) {
                int idx = line.indexOf(':');
                // Expects "HEXHASH:COUNT" lines, where a SHA-1 hash gives 40 hex characters before
                // the colon. Matching is case-sensitive, so the repository's hex case must match
                // StringUtils.toHexString output.
                if (idx != len || !line.startsWith(pwHash)) continue;

                String count = line.substring(idx+1);
                // Returns the first matching line. A non-numeric count throws
                // NumberFormatException.
                return Integer.parseInt(count);
            }
        }
        
        // If we get here, no match.
        return 0;
    }
    
    public static void main(String[] args)
        throws Exception
    {
        String password = "Passw0rd!";

        long startTime = System.currentTimeMillis();

        String file = args.length > 0 ? args[0] : "D:\\temp\\Pwned\\pwned-passwords-sha1-ordered-by-count-min-1000.txt";
        try (FileInputStream fis = new FileInputStream(file)) {
            System.out.println("Matches: " + passwordMatch(password, fis));
        }

        System.out.println("Finished in " + (System.currentTimeMillis() - startTime) + "ms");
    }
}
