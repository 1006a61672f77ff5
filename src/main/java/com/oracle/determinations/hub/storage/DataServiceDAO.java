package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;

import java.util.List;

/**
 * Data access contract for data services connections
 */
public interface DataServiceDAO {

    /**
     * Creates a new data service connection into the persistent storage.
     *
     * @param dataService a data service to be created
     * @return identification of the created collection
     * @throws HubStorageException any error preventing proper execution
     */
    public int create(DataService dataService) throws HubStorageException;

    /**
     * Returns a data service by its name.
     *
     * @param name a name of the data service to search
     * @return a data service or <code>null</code> if no data service with such name exist
     * @throws HubStorageException any error preventing proper execution
     */
    public DataService getByName(String name) throws HubStorageException;

    /**
     * Returns a data service by its type.
     *
     * @param type a type of data service to search for
     * @return a data service or <code>null</code> if no data service with such type exist
     * @throws HubStorageException any error preventing proper execution
     */
    public DataService getByType(DataServiceType type) throws HubStorageException;

    /**
     * Returns a data service for the specified type.
     *
     * @param type      the service type to get
     * @param forUpdate <code>true</code> if service is retrieved to be updated
     * @return a data service for the specified type or <code>null</code>
     * @throws HubStorageException any error preventing proper execution
     */
    public DataService getByType(DataServiceType type, boolean forUpdate) throws HubStorageException;

    /**
     * Returns a data service for the specified type.
     *
     * @param type        the service type to get
     * @param forUpdate   <code>true</code> if service is retrieved to be updated
     * @param waitForConn a connection wait flag
     * @return a data service for the specified type or <code>null</code>
     * @throws HubStorageException any error preventing proper execution
     */
    public DataService getByType(DataServiceType type, boolean forUpdate, ConnectionFactory.WaitForConnection waitForConn) throws HubStorageException;

    /**
     * Returns a data service by its id.
     *
     * @param id an identification of the data service to search
     * @return a data service or <code>null</code> if no data service with such ID exist
     * @throws HubStorageException any error preventing proper execution
     */
    public DataService getById(Integer id) throws HubStorageException;

    /**
     * Returns all data services.
     *
     * @return a list of all data services
     * @throws HubStorageException any error preventing proper execution
     */
    public List<DataService> getAll() throws HubStorageException;

    /**
     * Marks the specified data service deleted.
     *
     * @param id an ID of the data service to be marked as deleted
     * @throws HubStorageException any error preventing proper execution
     */
    public void deleteService(Integer id) throws HubStorageException;

    /**
     * Returns metadata of the most recently updated service.
     *
     * @return data service metadata of the most recently updated data service
     * @throws HubStorageException any error preventing proper execution
     */
    public DataServiceMeta lastUpdate() throws HubStorageException;

    /**
     * Updates the status of the specified data service.
     *
     * @param id     an ID of the data service to be updated
     * @param status a status value. 0 means inactive, 1 means active
     * @throws HubStorageException any error preventing proper execution
     */
    public void updateStatus(Integer id, int status) throws HubStorageException;

    /**
     * Updates the service encodedUser for the specified data service.
     *
     * @param id   an ID of the data service to be updated
     * @param user an encodedUser to be stored
     * @throws HubStorageException any error preventing proper execution
     */
    public void updateServiceUser(Integer id, String user) throws HubStorageException;

    /**
     * Updates the password for the specified data service.
     *
     * @param id       an ID of the data service to be updated
     * @param password a password to be stored
     * @throws HubStorageException any error preventing proper execution
     */
    public void updatePassword(Integer id, String password) throws HubStorageException;

    /**
     * Updates the shared secret for the specified data service.
     *
     * @param id           an ID of the data service to be updated
     * @param sharedSecret an encodedUser to be stored
     * @throws HubStorageException any error preventing proper execution
     */
    public void updateSharedSecret(Integer id, String sharedSecret) throws HubStorageException;

    /**
     * Updates the RN shared secret for the specified data service.
     *
     * @param id             an ID of the data service to be updated
     * @param rnSharedSecret an encodedUser to be stored
     * @throws HubStorageException any error preventing proper execution
     */
    public void updateRNSharedSecret(Integer id, String rnSharedSecret) throws HubStorageException;

    /**
     * Updates the specified data service. For each given NULL or single space modifier the existing data
     * service attribute will not be modified.
     *
     * @param id          an ID of the data service to be updated
     * @param name        a name to be stored or NULL, or all-space-string to not modify the original one
     * @param version     a version of the service to be set, or NULL to not modify the original one
     * @param url         a URL to be stored, or NULL, or all-space-string to not modify the original one
     * @param encodedUser an encodedUser to be stored, or NULL, or all-space-string to not modify the original one
     * @param userUpdated a flag to indicate that the encodedUser was modified
     * @param description a description to be stored, or NULL, or all-space-string to not modify the original one
     * @throws HubStorageException any error preventing proper execution
     */
    public void updateServiceDetails(Integer id, String name, WebDataServiceVersion version, String url, String encodedUser, boolean userUpdated, String description) throws HubStorageException;

    /**
     * Updates the service details specific to the particular type; all-space or null is being ignored, if not
     * modifying the attribute, empty string will delete the value.
     *
     * @param id                  an ID of the data service to be updated
     * @param type                a data service type
     * @param name                a new data service name. Pass an all-space string, or NULL to not modify the original name
     * @param version             a new data service version if type is web
     * @param url                 a new data service URL
     * @param user                a new data service user
     * @param password            a new data service password
     * @param passwordChanged     a flag indicating the password has been changed
     * @param sharedSecret        a new data service shared secret
     * @param sharedSecretChanged a flag indicating the shared secret has been changed
     * @param rnSharedSecret      a new data service RN shared secret
     * @param rnUser              a new data service RN user
     * @param rnPassword          a new data service RN password
     * @param description         a new data service description
     * @param wsSecurityUseType   a use preference of WSSecurity parameters
     * @param wsSecurityEnabled   a new data service WSSecurityEnabled
     * @param wsSecurityUser      a new data service WSSecurityUser
     * @param wsPassEnabled       a new data service WSSecurityPassEnabled
     * @param wsSecurityPassword  a new data service WSSecurityPassword
     * @throws HubStorageException any error preventing proper execution
     */
    public void updateServiceDetails(Integer id, DataServiceType type, String name, WebDataServiceVersion version,
                                     String url, String user, String password, boolean passwordChanged,
                                     String sharedSecret, boolean sharedSecretChanged, String rnSharedSecret, String rnUser,
                                     String rnPassword, String description, WSSecurityUseType wsSecurityUseType, boolean wsSecurityEnabled,
                                     String wsSecurityUser, boolean wsPassEnabled, String wsSecurityPassword) throws HubStorageException;

    /**
     * Replaces all encoded and hashed first by the first encoder, then by the second. If no first encoder
     * passed and there is no encoded data, only updates the set of currently used public and private keys.
     * <p/>
     * This method might be a quite demanding update, therefore it is recommended to execute this method on the
     * adapter (or fail over engine) that has uninterrupted line to the database of the installation.
     *
     * @param encoderFrom        a decoding encoder or <code>null</code> if no data are actually encoded yet
     * @param encoderTo          a decoding encoder
     * @param secretKeysEncoder  a keys encoder
     * @param forceReencodeKeys  should the keys be forcefully reencoded
     * @return a number of rows modified
     * @throws HubStorageException         any error preventing proper execution
     * @throws HubIncorrectKeyEncodingException when reencoding keys this exception means that provided secret used to decode
     *                                     the private keys with keyDecoder was not correct
     */
    public int updateUserKey(DecodingEncoder encoderFrom, DecodingEncoder encoderTo, DecodingEncoder secretKeysEncoder, boolean forceReencodeKeys)
            throws HubStorageException, HubIncorrectKeyEncodingException;

    /**
     * Tests the provided keys.
     *
     * @param encoderFrom        a decoding encoder
     * @param encoderTo          a decoding encoder to test
     * @param secretKeysEncoder  the keys encoder
     * @throws HubStorageException         any error preventing proper execution
     * @throws HubIncorrectKeyEncodingException when processing keys this exception means that provided secret used to decode
     *                                     the private keys with keyDecoder was not correct
     */
    public void testUserKey(DecodingEncoder encoderFrom, DecodingEncoder encoderTo, DecodingEncoder secretKeysEncoder)
            throws HubStorageException, HubIncorrectKeyEncodingException;

    /**
     * Clears <i>encoded</i> and <i>encodedBasic</i> columns for all data services.
     *
     * @throws HubStorageException any error preventing proper execution
     */
    public void clearEncoded() throws HubStorageException;

    /**
     * Updates last update timestamp of specified data service.
     *
     * @param id an id of data service to be updated
     * @throws HubStorageException any error preventing proper execution
     */
    public void updateDataServiceLastUpdate(Integer id) throws HubStorageException;

    /**
     * Returns a number of keys that are refered by existnig data services
     *
     * @param privKeyToTest the key to be tested for use
     * @throws HubStorageException any error preventing proper execution
     */
    public int privateKeyReferences(String privKeyToTest) throws HubStorageException;
}
