/*
 * Holds the settings for one outgoing HTTP call: a required URL, whether to use the shared trust
 * store, an optional private key name and a read timeout in seconds. Instances are immutable and
 * made only through ServiceHttpBuilder, either directly, from a DataService or from a bare URL.
 * The key material is not stored; it is fetched from TrustStoreCache and PrivateKeyStoreCache each
 * time a getter is called.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.util.security.PrivateKeyStoreCache;
import com.oracle.determinations.util.security.TrustStoreCache;

import java.security.KeyStore;
import java.util.Objects;

/**
 * Structure holding necessary data for http calls
 * Only use the builder to instantiate
 */
public final class ServiceHttpParams {

    private final String url;
    private final boolean useTrustStore;
    private final String privateKeyName;
    private final int readTimeout;

    private ServiceHttpParams(String url, boolean useTrustStore, String keyname, int readTimeout) {
        // requireNonNull makes build() throw NullPointerException when no URL was set, for example
        // after fromDataService(null).
        this.url = Objects.requireNonNull(url);
        this.useTrustStore = useTrustStore;
        this.privateKeyName = keyname;
        this.readTimeout = readTimeout;
    }

    public String getURL() {
        return url;
    }

    public KeyStore getTrustStore() {
        // Returns null when useTrustStore is false; otherwise the current store from the shared
        // cache.
        return useTrustStore ? TrustStoreCache.getCache().getTrustStore() : null;
    }

    public KeyStore.Builder getPrivateKeyStore() {
        // Looked up by name in the private key store cache on each call; null when no key name was
        // given.
        return privateKeyName == null ? null : PrivateKeyStoreCache.getCache().getPrivateKeyBuilder(privateKeyName);
    }

    public int getReadTimeoutSeconds() {
        return readTimeout;
    }

    public static ServiceHttpBuilder builder() { return new ServiceHttpBuilder(); }

    public static ServiceHttpParams fromDataService(DataService ds) {
        return new ServiceHttpBuilder().fromDataService(ds).build();
    }

    /**
     * Gives a plain URL with no trust store, no private key and the default 20-second read
     * timeout.
     */
    public static ServiceHttpParams fromSimpleURL(String url) {
        return new ServiceHttpBuilder().withURL(url).build();
    }

    public static final class ServiceHttpBuilder {

        /**
         * Applied when the builder is created, and whenever a negative timeout is requested.
         */
        private static final int DEFAULT_READ_TIMEOUT_SECONDS = 20;

        private String url;
        private boolean useTrustStore;
        private String privateKey;
        private int readTimeout;

        private ServiceHttpBuilder() {
            readTimeout = DEFAULT_READ_TIMEOUT_SECONDS;
        }

        public ServiceHttpBuilder withURL(String url) {
            this.url = url;
            return this;
        }

        public ServiceHttpBuilder withTrustStore(boolean useTrustStore) {
            this.useTrustStore = useTrustStore;
            return this;
        }

        public ServiceHttpBuilder withPrivateKeyStore(String privateKey) {
            this.privateKey = privateKey;
            return this;
        }

        public ServiceHttpBuilder withReadTimeoutSeconds(int timeout) {
            // Negative values fall back to the default: -5 gives 20, while 0 is kept as 0.
            this.readTimeout = timeout >= 0 ? timeout : DEFAULT_READ_TIMEOUT_SECONDS;
            return this;
        }

        public ServiceHttpBuilder fromDataService(DataService service) {
            // A null service leaves the builder unchanged. Otherwise the URL, trust store flag and
            // key name are overwritten, while the read timeout keeps its current value.
            if (service != null) {
                this.url = service.getUrl();
                this.useTrustStore = service.useTrustStore();
                this.privateKey = service.getSSLPrivateKeyName();
            }
            return this;
        }

        public ServiceHttpParams build() {
            return new ServiceHttpParams(url, useTrustStore, privateKey, readTimeout);
        }
    }
}
