/*
 * Manages stored SSL private keys. On create or update, PEM text is parsed into a KeyStore whose
 * entry is named "private-key", and certificate metadata (fingerprints, issuer, subject, validity)
 * is derived from it. Fingerprint and alias uniqueness are then checked, and the key is saved in
 * Base64 form through the key DAO. Every create, update and delete, whether it succeeds or throws,
 * then refreshes the live connection cache, sends an async change message through memcached when
 * that is present and enabled, and pushes keystores when a runtime configuration service is set.
 * Metadata reads assert a permission and fill in a reference count taken from the data service
 * DAO, and a static check validates key names.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.CertificateAliasException;
import com.oracle.determinations.hub.exception.DuplicateCertificateException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.exception.MalformedKeyException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.runtime.livecache.LiveConnectionCacheManager;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.SSLPrivateKeyDAO;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.security.SSLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateless apart from the injected collaborators, so one instance can serve concurrent callers as
 * far as those collaborators allow.
 */
public final class SSLPrivateKeyService {
    public static final Logger log = LogManager.getLogger(SSLPrivateKeyService.class);

    private final SSLPrivateKeyDAO privateKeyDAO;
    private final DataServiceDAO dataServiceDAO;
    private final PermissionService permissions;
    /**
     * Optional collaborator: when it is null or reports itself disabled, writes skip the cluster
     * metadata-change message.
     */
    private final MemcachedDAO memcachedDAO;
    /**
     * Optional collaborator: when it is null, writes skip pushing updated keystores.
     */
    private final RuntimeConfigurationService runtimeConfigurationService;

    public SSLPrivateKeyService(SSLPrivateKeyDAO privateKeyDAO,
                                DataServiceDAO dataServiceDAO,
                                PermissionService permissions,
                                MemcachedDAO memcachedDAO,
                                RuntimeConfigurationService runtimeConfigurationService) {
        // Required collaborators fail fast here with a NullPointerException instead of at first
        // use.
        this.privateKeyDAO = Objects.requireNonNull(privateKeyDAO);
        this.dataServiceDAO = Objects.requireNonNull(dataServiceDAO);
        this.permissions = Objects.requireNonNull(permissions);
        this.memcachedDAO = memcachedDAO; // may be null
        this.runtimeConfigurationService = runtimeConfigurationService; // may be null
    }

    /**
     * Parses the PEM, checks that neither its SHA-256 fingerprint nor the alias is already stored,
     * saves the key and returns the metadata with the new id set. Parse and keystore failures
     * become MalformedKeyException; a fingerprint clash becomes DuplicateCertificateException and
     * an alias clash becomes CertificateAliasException.
     */
    public SSLCertificateMetadata createPrivateKeyForPEM(String pemData, String alias,
                                                         PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException {

        try {
            // The permission check sits inside the try, so even a denied caller triggers the cache
            // refresh and notifications in the finally block.
            this.permissions.assertPermission(ctx, SecuredOperation.CREATE_PRIVATE_KEY);
            final KeyStore privateKey;

            // ISO-8859-1 turns each char below 256 into exactly one byte, so ASCII PEM text
            // reaches the parser byte for byte; try-with-resources closes the stream.
            try (ByteArrayInputStream bais = new ByteArrayInputStream(pemData.getBytes(StandardCharsets.ISO_8859_1))) {
                // The entry name must match the one metadataFromPrivateKeyStore reads, or no
                // certificate is found there.
                privateKey = EncoderFactory.loadPrivateKeyChainFromPEM(bais, "private-key");
            }
            SSLCertificateMetadata metadata = metadataFromPrivateKeyStore(privateKey);
            String privateKeyBase64 = EncoderFactory.createBase64EncodedPrivateKey(privateKey);
            // The alias is set after derivation because the metadata built from the keystore
            // starts without one.
            metadata.setAlias(alias);
            String fingerprint = metadata.getSha256Fingerprint();
            // Checked before the alias, so a PEM that clashes on both fingerprint and alias is
            // reported as a duplicate certificate.
            if (this.privateKeyDAO.getPrivateKeyMetadataBySHA256(fingerprint) != null) {
                throw new DuplicateCertificateException(fingerprint);
            }
            if (this.privateKeyDAO.getPrivateKeyMetadataByAlias(metadata.getAlias()) != null) {
                throw new CertificateAliasException(metadata.getAlias(), "DuplicateAliasError");
            }
            // The DAO returns the id it assigned; copying it into the metadata lets the caller
            // address the new key later.
            int keyId = this.privateKeyDAO.addPrivateKey(privateKeyBase64, metadata);
            metadata.setCertificateId(keyId);

            return metadata;
        } catch (HubEncodingException | KeyStoreException | NoSuchAlgorithmException | CertificateException |
                IOException e) {
            // The alias is passed as given and may be null.
            throw new MalformedKeyException(e, alias, "KeyEncodingError");
        } finally {
            // property caches may have been invalidated; force reloads
            LiveConnectionCacheManager.refreshCacheForPrivateKeyStore(
                ServiceLocator.getInstance(), alias);
            // invalidate the keystore metadata in the memcached cluster(s)
            if (this.memcachedDAO != null && this.memcachedDAO.isEnabled()) {
                this.memcachedDAO.sendSSLPrivateKeyMetaChangeMessageAsync();
            }

            // push the updated keystores
            if (this.runtimeConfigurationService != null) {
                this.runtimeConfigurationService.pushUpdatedKeystores();
            }
        }
    }

    /**
     * Two modes: with null pemData the stored key is kept and only the alias may change; otherwise
     * the PEM replaces the key and its metadata is rebuilt. In both modes the alias must not
     * belong to another id. For example, updating id 5 to alias "a" passes when "a" is free or
     * already owned by id 5, and throws when id 7 owns it.
     */
    public SSLCertificateMetadata updatePrivateKey(int keyId, String pemData, String alias,
                                                   PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException {

        try {
            this.permissions.assertPermission(ctx, SecuredOperation.UPDATE_PRIVATE_KEY);
            final SSLCertificateMetadata metadata;

            final String privateKeyBase64;

            if (pemData == null) {
                // keep the stored key, only the alias may change
                metadata = this.privateKeyDAO.getPrivateKeyMetadataById(keyId);
                privateKeyBase64 = this.privateKeyDAO.getPrivateKeyById((keyId));
                // A null alias in this mode keeps the stored alias.
                if (alias != null) {
                    metadata.setAlias(alias);
                }
            } else {
                final KeyStore privateKey;
                try (ByteArrayInputStream bais = new ByteArrayInputStream(pemData.getBytes(StandardCharsets.ISO_8859_1))) {
                    privateKey = EncoderFactory.loadPrivateKeyChainFromPEM(bais, "private-key");
                }

                privateKeyBase64 = EncoderFactory.createBase64EncodedPrivateKey(privateKey);

                metadata = metadataFromPrivateKeyStore(privateKey);
                // Unlike the null-PEM branch, the alias is applied without a null check.
                metadata.setAlias(alias);
                // The id must be set here because freshly derived metadata carries none, and the
                // DAO update receives only the metadata.
                metadata.setCertificateId(keyId);
                String fingerprint = metadata.getSha256Fingerprint();
                SSLCertificateMetadata metadataBySHA256 =
                    this.privateKeyDAO.getPrivateKeyMetadataBySHA256(fingerprint);

                // A matching fingerprint is allowed when it belongs to the key being updated, so
                // uploading the same PEM again for id 5 passes; equals compares the stored id to
                // keyId by value.
                if (metadataBySHA256 != null && !metadataBySHA256.getCertificateId().equals(keyId)) {
                    throw new DuplicateCertificateException(fingerprint);
                }
            }

            // This alias check runs for both branches, after the metadata has been settled.
            SSLCertificateMetadata metadataByAlias =
                privateKeyDAO.getPrivateKeyMetadataByAlias(metadata.getAlias());

            if (metadataByAlias != null && !metadataByAlias.getCertificateId().equals(keyId)) {
                throw new CertificateAliasException(metadata.getAlias(), "DuplicateAliasError");
            }
            // The row to update is identified through the id carried in the metadata.
            privateKeyDAO.updatePrivateKey(privateKeyBase64, metadata);

            return metadata;
        } catch (HubEncodingException | KeyStoreException | NoSuchAlgorithmException | CertificateException |
                IOException e) {
            throw new MalformedKeyException(e, alias, "KeyEncodingError");
        } finally {
            // property caches may have been invalidated; force reloads
            LiveConnectionCacheManager.refreshCacheForPrivateKeyStore(ServiceLocator.getInstance(), null);
            // invalidate the keystore metadata in the memcached cluster(s)
            if (this.memcachedDAO != null && this.memcachedDAO.isEnabled()) {
                this.memcachedDAO.sendSSLPrivateKeyMetaChangeMessageAsync();
            }

            // push the updated keystores
            if (this.runtimeConfigurationService != null) {
                this.runtimeConfigurationService.pushUpdatedKeystores();
            }
        }
    }

    /**
     * Deletes by id after the permission check; the finally block refreshes caches and notifies
     * even when the check or the delete throws.
     */
    public void deletePrivateKeyById(int keyId, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException {

        try {
            this.permissions.assertPermission(ctx, SecuredOperation.DELETE_PRIVATE_KEY);
            // What happens for an id that does not exist is left to the DAO.
            this.privateKeyDAO.deletePrivateKey(keyId);
        } finally {
            // property caches may have been invalidated; force reloads
            LiveConnectionCacheManager.refreshCacheForPrivateKeyStore(ServiceLocator.getInstance(), null);
            // invalidate the keystore metadata in the memcached cluster(s)
            if (this.memcachedDAO != null && this.memcachedDAO.isEnabled()) {
                this.memcachedDAO.sendSSLPrivateKeyMetaChangeMessageAsync();
            }

            // push the updated keystores
            if (this.runtimeConfigurationService != null) {
                this.runtimeConfigurationService.pushUpdatedKeystores();
            }
        }
    }

    /**
     * Builds a KeyStore builder for every stored key, keyed by the keys of the DAO's map. Access
     * is limited to an internal system permission context rather than going through the permission
     * service, and a null context is refused.
     */
    public Map<String, KeyStore.Builder> getAllPrivateKeyBuilders(PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException {
        if (ctx == null || !ctx.isInternalSystemPermissionContext()) {
            throw new HubPermissionException(new LocalizableMessage("You do not have permission to perform the operation."));
        }

        final Map<String, String> keyStrMap = this.privateKeyDAO.getAllPrivateKeys();
        if (keyStrMap == null || keyStrMap.isEmpty()) {
            // The empty result is immutable, unlike the HashMap built below, so callers must not
            // add to it.
            return Collections.emptyMap();
        }

        try {
            // Presized to the entry count to avoid rehashing while it fills.
            final Map<String, KeyStore.Builder> stores = new HashMap<>(keyStrMap.size());
            for (Map.Entry<String, String> entry : keyStrMap.entrySet()) {
                stores.put(entry.getKey(), EncoderFactory.builderFromPrivateKeyStore(entry.getValue()));
            }
            return stores;
        } catch (HubEncodingException e) {
            throw new HubRuntimeException("Cannot decode private keys", e);
        }
    }

    /**
     * Returns null when no key is stored under the alias; a stored key that cannot be decoded
     * raises CertificateAliasException naming that alias.
     */
    public KeyStore.Builder getPrivateKeystoreBuilderByAlias(String alias, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException {

        this.permissions.assertPermission(ctx, SecuredOperation.VIEW_PRIVATE_KEY);

        String privateKey = this.privateKeyDAO.getPrivateKeyByAlias(alias);
        if (privateKey != null) {
            try {
                KeyStore.Builder keyStoreBuilder = EncoderFactory.builderFromPrivateKeyStore(privateKey);
                return keyStoreBuilder;
            } catch (HubEncodingException e) {
                throw new CertificateAliasException(e, alias, "CertDecodingError");
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown id; otherwise the metadata carries how many references the data
     * service DAO counts for its alias.
     */
    public SSLCertificateMetadata getPrivateKeyMetadataById(int certId, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException {
        this.permissions.assertPermission(ctx, SecuredOperation.VIEW_PRIVATE_KEY);
        SSLCertificateMetadata certMetadata = this.privateKeyDAO.getPrivateKeyMetadataById(certId);
        if (certMetadata != null) {
           int referenceCount = this.dataServiceDAO.privateKeyReferences(certMetadata.getAlias());
           certMetadata.setReferenceCount(referenceCount);
        }
        return certMetadata;
    }

    /**
     * Same lookup-then-count flow as the id variant, keyed by SHA-256 fingerprint.
     */
    public SSLCertificateMetadata getPrivateKeyMetadataBySHA256(String sha256, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException {
        this.permissions.assertPermission(ctx, SecuredOperation.VIEW_PRIVATE_KEY);
        SSLCertificateMetadata certMetadata = this.privateKeyDAO.getPrivateKeyMetadataBySHA256(sha256);
        if (certMetadata != null) {
            int referenceCount = this.dataServiceDAO.privateKeyReferences(certMetadata.getAlias());
            certMetadata.setReferenceCount(referenceCount);
        }
        return certMetadata;
    }

    /**
     * Same lookup-then-count flow, keyed by alias; the count is taken for the alias stored on the
     * found record.
     */
    public SSLCertificateMetadata getPrivateKeyMetadataByAlias(String alias, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException {
        this.permissions.assertPermission(ctx, SecuredOperation.VIEW_PRIVATE_KEY);
        SSLCertificateMetadata certMetadata = this.privateKeyDAO.getPrivateKeyMetadataByAlias(alias);
        if (certMetadata != null) {
            int referenceCount = this.dataServiceDAO.privateKeyReferences(certMetadata.getAlias());
            certMetadata.setReferenceCount(referenceCount);
        }
        return certMetadata;
    }

    /**
     * Lists the metadata of every key with reference counts, ordered by id.
     */
    public List<SSLCertificateMetadata> getAllPrivateKeyMetadata(PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException {

        this.permissions.assertPermission(ctx, SecuredOperation.LIST_PRIVATE_KEY_METADATA);
        Map<Integer, SSLCertificateMetadata> certMap = this.privateKeyDAO.getAllPrivateKeyMetadata();
        // Copying the values into a new list lets the sort below reorder it without touching the
        // DAO's map.
        List<SSLCertificateMetadata> metadata = new ArrayList<>(certMap.values());
        // The list holds the same objects as the map, so counts set here appear in the returned
        // list too.
        for (SSLCertificateMetadata meta : certMap.values()) {
            String alias = meta.getAlias();
            int count = this.dataServiceDAO.privateKeyReferences(alias);
            meta.setReferenceCount(count);
        }
        // We sort by ID
        Collections.sort(metadata, SSLCertificateMetadata.COMPARE_BY_ID);
        return metadata;
    }

    /**
     * Fills fingerprints, simplified issuer and subject names and the validity window from one
     * certificate; the alias and id are left unchanged.
     */
    public static void populateMetadataFromCertificate(SSLCertificateMetadata metadata, final X509Certificate certificate)
        throws NoSuchAlgorithmException, CertificateEncodingException {
        final String sha1Fingerprint = SSLUtils.toSha1Fingerprint(certificate);
        final String sha256Fingerprint = SSLUtils.toSha256Fingerprint(certificate);
        final String issuerPrincipal = certificate.getIssuerX500Principal().getName();
        final String subjectPrincipal = certificate.getSubjectX500Principal().getName();
        metadata.setSha1Fingerprint(sha1Fingerprint);
        metadata.setSha256Fingerprint(sha256Fingerprint);
        metadata.setIssuer(SSLUtils.toSimpleDN(issuerPrincipal));
        metadata.setSubject(SSLUtils.toSimpleDN(subjectPrincipal));
        metadata.setValidFrom(certificate.getNotBefore());
        metadata.setValidTo(certificate.getNotAfter());
    }

    /**
     * Expects the keystore to hold an X.509 certificate under the "private-key" entry that the PEM
     * loading in this class writes.
     */
    private static SSLCertificateMetadata metadataFromPrivateKeyStore(KeyStore keyStore)
        throws NoSuchAlgorithmException, CertificateEncodingException, KeyStoreException {

        final X509Certificate certificate =
            (X509Certificate)keyStore.getCertificate("private-key");
        SSLCertificateMetadata metadata = new SSLCertificateMetadata();
        populateMetadataFromCertificate(metadata, certificate);

        return metadata;
    }


    //
    // Validation of private key names.
    //
    public static final int MAX_KEY_NAME_LENGTH = 80;

    /**
     * Checks, in this order: non-empty, no leading or trailing whitespace, passes the XSS text
     * check, no two whitespace chars in a row, and at most MAX_KEY_NAME_LENGTH chars. The first
     * failed rule decides the error, so a 100-char name with a double space is reported for
     * whitespace, not length.
     */
    public static void validatePrivateKeyName(String privateKeyName, String paramName)
        throws InputValidationException {

        int len = privateKeyName.length();

        if (privateKeyName.length() == 0) {
            throw new InputValidationException(
                new LocalizableMessage(
                    "Private key must have a name",
                    paramName),
                "parameter");
        } else if (privateKeyName.trim().length() != len) {
            throw new InputValidationException(
                new LocalizableMessage(
                    "Private key name cannot contain leading or trailing spaces",
                    paramName, privateKeyName), "parameter", "value");
        }

        int i;
        int consecutiveSpaces = 0;

        try {
            // A HubRuntimeException from the XSS check is reported as an illegal-characters input
            // error.
            WebUtil.checkTextForXSS(privateKeyName);
            // Assigning i inside the try keeps it definitely assigned for the loop, since the
            // catch always throws.
            i = 0;
        } catch (HubRuntimeException e) {
            throw new InputValidationException(
                new LocalizableMessage(
                    "Private key name contained illegal characters",
                    paramName, privateKeyName), "parameter", "value");
        }

        for (; i < len; ++i) {
            char c = privateKeyName.charAt(i);

            if (Character.isWhitespace(c)) {
                // The counter tracks the current run of whitespace chars of any kind; for "a \tb"
                // the space makes it 1 and the tab makes it 2, which throws.
                if (++consecutiveSpaces > 1) {
                    throw new InputValidationException(
                        new LocalizableMessage(
                            "Private key name cannot contain consecutive whitespace",
                            paramName, privateKeyName), "parameter", "value");
                }
            } else {
                // Any other char ends the run, so "a b c" passes.
                consecutiveSpaces = 0;
            }
        }

        // Measured in UTF-16 chars, so an 80-char name passes and an 81-char name fails.
        if (len > MAX_KEY_NAME_LENGTH) {
            throw new InputValidationException(
                new LocalizableMessage(
                    "Private key name cannot be longer than {1} characters",
                    paramName, MAX_KEY_NAME_LENGTH), "parameter", "length");
        }
    }

}
