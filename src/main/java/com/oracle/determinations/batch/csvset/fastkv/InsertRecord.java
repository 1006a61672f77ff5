package com.oracle.determinations.batch.csvset.fastkv;

/**
 * One key/value pair waiting to be written to a data block. Records sort by key in the byte order
 * of KVWriter.compare; the sort is stable, so records with equal keys keep their insertion order.
 */
class InsertRecord implements Comparable<InsertRecord> {

    final byte[] key;
    final byte[] value;

    InsertRecord(byte[] key, byte[] value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public int compareTo(InsertRecord other) {
        return KVWriter.compare(this.key, other.key);
    }
}
