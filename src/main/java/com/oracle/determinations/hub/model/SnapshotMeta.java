/*
 * Holds scan-related meta data for one snapshot: an id fixed at construction, plus an upload date,
 * scan status, scan message and SHA-256 fingerprint filled in later through setters. Upload date
 * and scan status reject null, while message and fingerprint accept it.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;
import java.util.Objects;

/**
 * Container of scan-related meta data about a snapshot.
 *
 */
public final class SnapshotMeta {

    private final int snapshotId;

    private Date uploadDate;

    /**
     * Starts as UNKNOWN so getScanStatus never returns null, since setScanStatus rejects null as
     * well.
     */
    private VirusScanStatus scanStatus = VirusScanStatus.UNKNOWN;

    private String scanMessage;

    private String sha256Fingerprint;

    public SnapshotMeta(final int snapshotId) {
        this.snapshotId = snapshotId;
    }

    public int getSnapshotId() {
        return snapshotId;
    }

    /**
     * Returns null until setUploadDate has been called.
     */
    public Date getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(final Date uploadDate) {
        // Throws NullPointerException with this message on null, so once set the date cannot be
        // cleared again.
        this.uploadDate = Objects.requireNonNull(uploadDate, "Upload date must be given");
    }

    public VirusScanStatus getScanStatus() {
        return scanStatus;
    }

    public void setScanStatus(final VirusScanStatus scanStatus) {
        this.scanStatus = Objects.requireNonNull(scanStatus, "Scan status must be given");
    }

    public String getScanMessage() {
        return scanMessage;
    }

    public void setScanMessage(final String scanMessage) {
        this.scanMessage = scanMessage;
    }

    public String getSha256Fingerprint() {
        return sha256Fingerprint;
    }

    public void setSha256Fingerprint(final String sha256Fingerprint) {
        this.sha256Fingerprint = sha256Fingerprint;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SnapshotMeta { ");
        sb.append("snapshotId = ").append(snapshotId);
        sb.append(", uploadDate = ").append(uploadDate);
        sb.append(", scanStatus = ").append(scanStatus);
        // Message and fingerprint are wrapped in single quotes, so a null value prints as 'null'.
        sb.append(", scanMessage = '").append(scanMessage);
        sb.append("', sha256Fingerprint = '").append(sha256Fingerprint);
        sb.append("' }");
        return sb.toString();
    }
}
