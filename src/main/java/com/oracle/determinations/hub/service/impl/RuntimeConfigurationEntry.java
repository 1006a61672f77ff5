package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.util.Hex;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Simple class to hold a SHA-256 tag of some data for the purposes of tracking whether the data is different from the
 * last set of data used by a requester.
 */
class RuntimeConfigurationEntry {

    /**
     * Shared entries for empty results, so their etag is computed only once.
     */
    static final RuntimeConfigurationEntry EMPTY_OBJECT = new RuntimeConfigurationEntry(new JSONObject());
    static final RuntimeConfigurationEntry EMPTY_ARRAY  = new RuntimeConfigurationEntry(new JSONArray());

    final String etag;
    final Object data;

    public RuntimeConfigurationEntry(JSONObject obj) {
        this.data = obj;
        if (obj != null) {
            // The etag is the hex SHA-256 of the UTF-8 JSON text. Equal text gives an equal etag,
            // which lets a requester detect unchanged data.
            this.etag = getSHA256Hash(obj.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            // A null object keeps null data and gets the hash of zero bytes.
            this.etag = getSHA256Hash(new byte[0]);
        }
    }

    public RuntimeConfigurationEntry(JSONArray arr) {
        this.data = arr;
        // arr must not be null.
        this.etag = getSHA256Hash(arr.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static String getSHA256Hash(byte[] data) {
        MessageDigest hasher;
        try {
            hasher = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Missing SHA-256 algorithm");
        }
        hasher.update(data, 0, data.length);
        byte[] hash = hasher.digest();
        return Hex.bytesToHex(hash);
    }

}
