package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.X509CertificateService;

import java.security.KeyStore;

/**
 * <p>
 * This class is a wrapper to maintain the trust store updated with the public key certification
 * added in Hub X509 services.  It will be updated whenever new public key is added in X509 services.
 * </p>
 */
public final class TrustStoreCache
{

   /**
    * Created eagerly. The constructor is private, so this is the only instance.
    */
   private static final TrustStoreCache CACHE = new TrustStoreCache();

   private TrustStoreCache()
   {
   }

   /**
    * Returns a single instance of TrustStoreCache class.
    * @return TrustStoreCache object
    */
   public static TrustStoreCache getCache()
   {

      return CACHE;
   }

   /**
    * Updates the trust store with public key certification available in Hub X509 services.
    * @param service X509CertificateService
    */
   public void updateCache(X509CertificateService service)
         throws HubRuntimeException
   {
      // This class holds no store of its own and delegates to the util-level cache, so
      // getTrustStore returns whatever was last set there. If createTrustStore throws,
      // setTrustStore is not reached and the previous store remains.
      com.oracle.determinations.util.security.TrustStoreCache.getCache().setTrustStore( service.createTrustStore() );
   }

   /**
    * Returns the KeyStore containing the public key certification
    * @return KeyStore
    */

   public KeyStore getTrustStore()
   {
      return com.oracle.determinations.util.security.TrustStoreCache.getCache().getTrustStore();
   }

}
