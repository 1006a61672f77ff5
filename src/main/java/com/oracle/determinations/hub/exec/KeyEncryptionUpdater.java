package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.storage.KeyDAO;

import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyEncryptionUpdater {

	private static final Logger log = LogManager.getLogger( KeyEncryptionUpdater.class );

	private final KeyDAO keyDAO;


	private final DecodingEncoder oldEncoder;
	private final DecodingEncoder currentEncoder;

	/**
	 * Create a new updater
	 * 
	 * @param keyDAO The key access object
	 * @param currentEncoder The encoder to re-encode with.
	 * @param oldEncoder The previous encoder, may be null
	 */
	public KeyEncryptionUpdater(KeyDAO keyDAO, DecodingEncoder currentEncoder, DecodingEncoder oldEncoder) 
	{
		// oldEncoder is the only optional argument. When it is null, that fallback is skipped.
		Objects.requireNonNull( keyDAO );
		Objects.requireNonNull( currentEncoder );
		this.keyDAO = keyDAO;
		this.oldEncoder = oldEncoder;
		this.currentEncoder = currentEncoder;
	}

	/**
	 * Attempts to decrypt all the private keys with the current encoder and if this fails try to decrypt with oldEncoder,
	 * then with the default encoder. Keys that needed another encoder are re-encoded with the current encoder and updated.
	 * If no active key remains a new key pair is created.
	 * 
	 * @param force If true keys that cannot be decoded are deleted, otherwise the exception is rethrown
	 * @throws HubEncodingException If there was an error updating the encryption
	 */
	public void updateEncryptionKey( boolean force) throws HubEncodingException, HubIncorrectKeyEncodingException {
		testAndUpdateEncryptionKey( true, force);
	}

	/**
	 * Attempts to decrypt all the private keys with the current encoder and if this fails try to decrypt with oldEncoder,
	 * then with the default encoder. If none can decode a key the exception is thrown.
	 * 
	 * @throws HubEncodingException if the encoder could not decrypt the keys
	 */
	public void testEncryptionKey( ) throws HubEncodingException, HubIncorrectKeyEncodingException {
		testAndUpdateEncryptionKey( false, false);
	}

	/**
	 * Fallback order is currentEncoder, then oldEncoder, then the default decoder. Keys that
	 * currentEncoder already decodes are never rewritten. When update is false, nothing is written
	 * or deleted.
	 */
	private void testAndUpdateEncryptionKey( boolean update, boolean forceUpdate ) throws HubEncodingException, HubIncorrectKeyEncodingException  {

		Map<String, String> keys = keyDAO.getAllKeys();
		for( Map.Entry<String, String> k : keys.entrySet() ) {
			try {
				try {
					// Try and decrypt with current algorithm
					currentEncoder.decode( k.getValue() );
					// The key is fine and we are done
				} 
				catch ( HubIncorrectKeyEncodingException | HubEncodingException e ){
					// decoded stays null until a fallback succeeds. If it is still null after
					// oldEncoder, the default decoder is tried.
					String decoded = null;

					// Now try decrypting with the old algorithm
					if ( oldEncoder != null ) {
						try {
							decoded =  oldEncoder.decode( k.getValue() );
						} 
						catch ( HubEncodingException | HubIncorrectKeyEncodingException e1 ) {
							// Ignore this as the key may have been encoded with
							// the default decoder
						}
					}

					// So that that has failed we now try the default Decoder
					if ( decoded == null ){
						try {
							decoded = EncoderFactory.getDefaultDecodingEncoder().decode( k.getValue() );
						}
						catch ( HubEncodingException | HubIncorrectKeyEncodingException e1 ) {
							// When forcing an update the key is deleted, otherwise we rethrow
							if ( !update || !forceUpdate ){
								log.debug( "Could not decode Private key and 'forceUpdate' set to false" );	
								throw e1;
							}
							// A key is deleted only when both update and forceUpdate are set.
							// continue skips re-encoding the key that was just removed.
							keyDAO.deleteKey( k.getKey() );
							continue;
						}
					}

					// If we are just testing then we are done
					if (! update  )
						continue;

					// Re-encode and update
					keyDAO.updateKey( k.getKey() , currentEncoder.encodeToString( decoded ) );
				}
			} catch (HubEncodingException e) {
				// The two exception types are unrelated, as the multi-catch requires. So a
				// HubEncodingException from any step, including a rethrown decode failure,
				// surfaces as HubRuntimeException. Only HubIncorrectKeyEncodingException escapes
				// as a checked exception.
				throw new HubRuntimeException("Error re-encoding the private key", e);
			}
		}
		
		// Make sure that there is an active key
		if ( update && ! keyDAO.hasActiveKey() ) {
			HubKeyPairInitializer init = new HubKeyPairInitializer( keyDAO, currentEncoder);
			init.initialize();
		}
	}
}
