/*
 * Stores Base64 snapshot text for a deployment version as rows of DEPLOYMENT_RULEBASE_REPOS and
 * reads it back into RulebaseData records. On write, create picks a single streamed row for
 * Oracle-compatible databases and, for the others, a run of numbered chunks sized from the
 * DbServerDAO limit. On read, getStringBySnapshotId joins the chunks in sequence order, and the
 * query methods map each deployment row through createRulebaseData, which can pull and decode that
 * text when data is requested. Each read loads the hub feature set from the config DAO first and
 * opens its own connection or SQLContext from the shared ConnectionFactory.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.model.SnapshotView;
import com.oracle.determinations.hub.storage.DbServerDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SnapshotDAO;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.sql.SQLContext;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/**
 * JDBC implementation of RulebaseDAO.
 */
public final class RulebaseDAOImpl implements RulebaseDAO {
	
	/**
	 * Supplies both raw connections and SQLContext wrappers; every read method here takes its
	 * connection from it, while create uses the connection the caller passes in.
	 */
	private final ConnectionFactory connectionFactory;
	/**
	 * Consulted only by the chunked insert, to size each slice of the snapshot.
	 */
	private final DbServerDAO dbServerDAO;
	private final SnapshotDAO snapshotDAO;
	private final ConfigPropertyDAOImpl configDAO;
	/**
	 * Chooses between the Oracle and non-Oracle insert paths; required to be non-null by the
	 * constructor.
	 */
	private final DBType type;

	/**
	 * Selects the deployment and deployment version fields, including the workspace name.
	 */
	private static final String SELECT_FIELDS_REPOS = "SELECT " +
			"d.deployment_name, d.compatibility_mode, ds.deployment_version, ds.deployment_version_id as current_snapshot, d.activated_version_id as activated_snapshot, " +
			"d.activated_interview, d.activated_chatservice, d.activated_webservice, d.activated_interviewservice, d.activated_mobile, ds.opa_version, ds.mapping_type, " +
			"(select min(c.collection_name) from DEPLOYMENT_COLL dc LEFT JOIN COLLECTION c ON c.collection_id=dc.collection_id WHERE dc.deployment_id=d.deployment_id) AS workspace " +
			"FROM DEPLOYMENT d JOIN DEPLOYMENT_VERSION ds ON d.deployment_id = ds.deployment_id";


	/**
	 * Rows come back in ascending CHUNK_SEQUENCE, so appending them in order rebuilds the text
	 * that the chunked insert split apart.
	 */
	private static final String SELECT_ALL_FIELDS_DRS = "SELECT DRS.id, DRS.deployment_version_id, DRS.chunk_sequence, "+
	"DRS.chunk_slice, DRS.uploaded_date "+
	"FROM DEPLOYMENT_RULEBASE_REPOS DRS "+ 
	"WHERE deployment_version_id = ? "+
	"ORDER BY CHUNK_SEQUENCE ASC"; 
	
	/**
	 * Only the database type is null-checked here; the other collaborators are stored as given.
	 */
	public RulebaseDAOImpl(ConnectionFactory connectionFactory, DBType type, DbServerDAO dbServerDAO, 
			ConfigPropertyDAOImpl configDAO, SnapshotDAO snapshotDAO) {
		this.connectionFactory = connectionFactory;
		this.type = Objects.requireNonNull(type);
		this.dbServerDAO = dbServerDAO;
		this.configDAO = configDAO;
		this.snapshotDAO = snapshotDAO;
	}

	/**
	 * Builds the default DAOs on the same connection factory and type, so all of them talk to the
	 * same database.
	 */
	public RulebaseDAOImpl(ConnectionFactory connectionFactory, DBType type) {
		this(connectionFactory, type,  
		          new DbServerDAOImpl(connectionFactory, type),
		          new ConfigPropertyDAOImpl(connectionFactory, type),
		          new SnapshotDAOImpl(connectionFactory, type));
	}

	@Override
	public void create(Connection connection, int projectSnapshotId, char[] snapshotStr)
		throws HubStorageException {
		// Oracle-compatible databases get one streamed row; every other type gets the text split
		// into sized chunks.
		if (type.isOracleCompatible())
			createOracle(connection, projectSnapshotId, snapshotStr);
		else
			createMysql(connection, projectSnapshotId, snapshotStr);
	}

	
	/**
	 * Creates a deployment rulebase snapshot in the database for 
	 * deployment version.
	 * @param connection The connection
	 * @param projectSnapshotId DeploymentVersion ID to refer to on DeploymentRulbaseRepository.
	 * @param snapshotStr The Base64 encoded string of the snapshot zip to persist to the database.
	 * @throws HubStorageException If the data could not be inserted.
	 */
	private void createOracle(final Connection connection,
					final int projectSnapshotId, final char[] snapshotStr)
					throws HubStorageException {
		PreparedStatement createStatement = null;
        ResultSet rs = null;
		String query = "INSERT INTO DEPLOYMENT_RULEBASE_REPOS "
					+ "(ID, DEPLOYMENT_VERSION_ID, CHUNK_SEQUENCE, UPLOADED_DATE, CHUNK_SLICE) "
					+ "VALUES (deployment_rulebase_repos_seq.NEXTVAL, ?, ?, ?, ?)";
		try {
			// Asks for the first column as the generated key, so the key produced by the ID
			// sequence can be read back after the insert.
			createStatement = connection.prepareStatement(query, new int[]{1});
			/**
			 * The whole snapshot is passed to the driver as a single chunk, 
			 * read through a CharArrayReader over the char[] input.
			 */
			if (snapshotStr != null && snapshotStr.length > 0) {
				// A null or empty snapshot skips this block, so no row is inserted and no error is
				// raised.
				Timestamp timestamp = new Timestamp(System.currentTimeMillis());	
				createStatement.setInt(1, projectSnapshotId);
				// Sequence 1 keeps this single row in the order the chunk reader expects.
				createStatement.setInt(2, 1); //Single chunk
				createStatement.setTimestamp(3, timestamp);
				// The chars are streamed with an explicit length instead of being bound as one
				// String.
				createStatement.setCharacterStream(4, new CharArrayReader(snapshotStr), snapshotStr.length);
				//insert
				createStatement.executeUpdate();
		        rs = createStatement.getGeneratedKeys();
		        // A row without a generated key is treated as a failed insert.
		        if (!rs.next())
		            throw new HubStorageException("Generated keys not returned");
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
		} finally{
		    // The statement is closed here but not the connection, which stays owned by the
		    // caller.
		    DataSourceUtil.close(rs, createStatement);//Cleaning up
		}
	}

	private void createMysql(final Connection connection,
					final int projectSnapshotId, final char[] snapshotStr)
					throws HubStorageException {
		int sizeInserted = 0;
		int index = 0;
		// Each chunk is kept 100000 characters below the size the server reports; for example, a
		// reported size of 1,100,000 gives slices of at most 1,000,000 characters.
		int maxAllowedPacket = dbServerDAO.getMaxChunkSize() - 100000;
		String chunkStr = "";
		PreparedStatement createStatement = null;
		String query = "INSERT INTO DEPLOYMENT_RULEBASE_REPOS "
					+ "(DEPLOYMENT_VERSION_ID, CHUNK_SEQUENCE, CHUNK_SLICE, UPLOADED_DATE) "
					+ "VALUES (?, ?, ?, ?)";
		try {
			createStatement = connection.prepareStatement(query, new int[]{1});
			// The first slice is chosen up front; a null snapshot gives an empty slice, so the
			// loop below never runs and nothing is inserted.
			if( snapshotStr == null )
				chunkStr = "";
			else if( snapshotStr.length > maxAllowedPacket )
				chunkStr = new String(snapshotStr, 0, maxAllowedPacket);
			else
				chunkStr = new String(snapshotStr);
			// Loops until the whole array has been written; with a 1,000,000 limit, 2,500,000
			// characters go out as three rows of 1,000,000, 1,000,000 and 500,000 with sequences
			// 1, 2 and 3.
			while(chunkStr.length() > 0) {
				Timestamp timestamp = new Timestamp(System.currentTimeMillis());	
				createStatement.setInt(1, projectSnapshotId);
				// Sequence numbers start at 1 and go up by one per row, matching the ascending
				// ORDER BY used when reading.
				createStatement.setInt(2, ++index);
				createStatement.setString(3, chunkStr);
				createStatement.setTimestamp(4, timestamp);
				//insert
				createStatement.executeUpdate();
			    try (ResultSet rs = createStatement.getGeneratedKeys()){ //ResultSet must be closed
				    if (!rs.next())
				        throw new HubStorageException("Generated keys not returned");
				    sizeInserted += chunkStr.length();
					// The next slice starts at the running total already written; a remainder of
					// zero ends the loop.
					int remainder = snapshotStr.length - sizeInserted;
					if( remainder == 0 )
						chunkStr = "";
					else if( remainder > maxAllowedPacket )
						chunkStr = new String(snapshotStr, sizeInserted, maxAllowedPacket);
					else
						chunkStr = new String(snapshotStr, sizeInserted, remainder);
			    }
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
		} finally{
			// Only the statement is closed; the caller's connection stays open for the caller to
			// commit or release.
			DataSourceUtil.close(createStatement);//Cleaning up
		}
	}
	
    /**
     * @see com.oracle.determinations.hub.storage.RulebaseDAO#getStringBySnapshotId(int)
     */
    @Override
    public String getStringBySnapshotId(int projectSnapshotId) 
    	throws HubStorageException {
    	
    	//For building the snapshot out of chunks
    	StringBuffer snapshotSb = new StringBuffer(8192);
    	
    	try (SQLContext ctx = connectionFactory.getSQLContext() ){
	    	
			// No matching rows leave the buffer empty, so an unknown version id yields an empty
			// string rather than an exception.
			ResultSet rs = ctx.select(SELECT_ALL_FIELDS_DRS, projectSnapshotId);
			while( rs.next() ){
				String data = rs.getString("chunk_slice");
				snapshotSb.append(data);
			}
				
    	} catch (SQLException ex) {
    	    throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    	}
		
    	return snapshotSb.toString();
    }
    
    /**
     * @see com.oracle.determinations.hub.storage.RulebaseDAO#getActivatedRulebases(boolean, boolean, boolean)
     */
	@Override
	public List<RulebaseData> getActivatedRulebases(
			boolean includeWebservice,
			boolean includeInterview,
			boolean includeData) throws HubStorageException {
		// The feature set is loaded before any connection is opened, and is handed to each created
		// record.
		HubFeatureSet featureSet = configDAO.getHubFeatureSet(); 
		
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
        
        String sql = SELECT_FIELDS_REPOS + 
        		" WHERE ds.deployment_version_id = d.activated_version_id";
        // The chat-service clause is always appended whenever interview channels are part of the
        // filter.
        String chatServiceCheck = "";
		chatServiceCheck = " OR d.activated_chatservice = 1";
	
		// Both flags widen the match to any of the five channel columns; webservice alone matches
		// the webservice and interview-service columns; interview alone matches interview, mobile
		// and chat service.
		if(includeWebservice && includeInterview) {
        	sql += " AND (d.activated_webservice = 1 OR d.activated_interviewservice = 1 OR d.activated_interview = 1 OR d.activated_mobile = 1"+ chatServiceCheck + ")";
        } else if(includeWebservice) {
        	sql += " AND (d.activated_webservice = 1 OR d.activated_interviewservice = 1)";
        } else if(includeInterview) {
            sql += " AND (d.activated_interview = 1 OR d.activated_mobile = 1" + chatServiceCheck + ")";
        } else {
        	// With neither flag set there is no channel to filter on, so the call fails before
        	// touching the database.
        	throw new HubStorageException("No runtimes requested");
        }
        List<RulebaseData> snapshots = new ArrayList<>();
        // The ORDER BY goes after the channel filter so results are listed by deployment name.
        sql += " ORDER BY d.deployment_name";
        try{
            ps = connection.prepareStatement(sql);
            
            rs = ps.executeQuery();         
            
            while (rs.next())
                snapshots.add(createRulebaseData(rs, featureSet, includeData));

        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally{
        	// Result set, statement and connection are all closed here, including when an
        	// exception is thrown.
        	DataSourceUtil.close(rs, ps, connection);
        }
        return snapshots;
	}   
	
    /**
     * @param projectName Deployment name.
     * @param includeData If false, data field is not populated
     * @return the activated rulebase of the deployment, or null if there is none
     * @throws HubStorageException in case there was SQLException or feature set could not be loaded from db.
     * @see com.oracle.determinations.hub.storage.RulebaseDAO#getActivatedRulebaseByDeploymentName(String, boolean)
     */
    @Override
    public RulebaseData getActivatedRulebaseByDeploymentName(final String projectName,
		boolean includeData) throws HubStorageException {
        HubFeatureSet featureSet = configDAO.getHubFeatureSet();
        
        try (SQLContext ctx = connectionFactory.getSQLContext()){
            // Only the row whose version id matches the deployment's activated version is
            // selected, so at most the first match is used and none gives null.
            ResultSet rs = ctx.select(SELECT_FIELDS_REPOS +
            		" WHERE d.deployment_name = ? AND ds.deployment_version_id = d.activated_version_id",
                projectName);
            RulebaseData projectSnapshot = null;
            if(rs.next())                
                projectSnapshot = createRulebaseData(rs, featureSet, includeData);
            return projectSnapshot;

        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
    
    
    /**
     * @see com.oracle.determinations.hub.storage.RulebaseDAO#getRulebaseVersionIfActivatable(java.lang.String,int)
     */
    @Override
    public RulebaseData getRulebaseVersionIfActivatable(String projectName, int projectVersion) throws HubStorageException {
        HubFeatureSet featureSet = configDAO.getHubFeatureSet();
        
        try (SQLContext ctx = connectionFactory.getSQLContext()){
            // Matches by deployment name and version number, and only versions flagged
            // activatable; data is always loaded for the result.
            ResultSet rs = ctx.select(SELECT_FIELDS_REPOS +
            		" WHERE d.deployment_name = ? AND ds.deployment_version = ? AND ds.activatable = 1",
                projectName, projectVersion);
            RulebaseData projectSnapshot = null;
            if(rs.next())                
                projectSnapshot = createRulebaseData(rs, featureSet, true);
            return projectSnapshot;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
    
    @Override
    public RulebaseData getRulebaseDeploymentVersionIfActivatable(int deploymentVersionId) throws HubStorageException {
        HubFeatureSet featureSet = configDAO.getHubFeatureSet();
        
        try (SQLContext ctx = connectionFactory.getSQLContext()){
            // Looks up a single version by its id, limited to activatable versions; returns null
            // when no such version exists.
            ResultSet rs = ctx.select(SELECT_FIELDS_REPOS +
            		" WHERE ds.deployment_version_id = ? AND ds.activatable = 1",
            		deploymentVersionId);
            RulebaseData projectSnapshot = null;
            if(rs.next())                
                projectSnapshot = createRulebaseData(rs, featureSet, true);
            return projectSnapshot;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
    
    
    /**
     * Helper method for creating the RulebaseData
     * 
     * @param rs
     * @param featureSet The hub feature set
     * @param includeData If false, data field is not populated
     * @return
     * @throws HubStorageException
     */
	private RulebaseData createRulebaseData(ResultSet rs, HubFeatureSet featureSet, boolean includeData) throws HubStorageException {
		try {
			String projectName = rs.getString("deployment_name");
			int currentSnapshot = rs.getInt("current_snapshot");
	        boolean compatibilityMode = (rs.getInt("compatibility_mode") == 1);
	        boolean currentDeployment = false; //Is this deployment version active version right now
			
			int projectVersion = rs.getInt("deployment_version");
			
			boolean supportsInterview = true;
			
			// Builds an id such as "Claims:3:dv:42" from the name, version number and version id.
			String identifier = projectName + ":" + projectVersion + ":dv:" + currentSnapshot;
			// A snapshot built for the current version always turns compatibility mode off,
			// whatever the deployment column says.
			if (RulebaseData.isRulebaseForCurrentVersion(rs.getString("opa_version"))) {
			    compatibilityMode = false;
			}
			String mappingType = rs.getString("mapping_type");
			
			//This is the snapshot, not the DV, this specific DV might not be the active version
            int deployedSnapshot = rs.getInt("activated_snapshot");
            // A null activated version leaves currentDeployment false, so the record gets no
            // channels.
            if (!rs.wasNull()) //A version is activated
                currentDeployment = (currentSnapshot == deployedSnapshot); //This is the activated DV
            
            byte[] content = null;    
            // The text is fetched by version id and Base64-decoded to zip bytes; without
            // includeData the content stays null.
            if(includeData)
            	content = getDecodedData(getStringBySnapshotId(currentSnapshot));
            
			EnumSet<DeploymentChannel> channels = EnumSet.noneOf(DeploymentChannel.class);
			// Channels are only filled in for the version that is currently activated; other
			// versions get an empty set.
			if (currentDeployment) { //This is the activated DV
    			if (supportsInterview && rs.getInt("activated_interview") == 1) {
    				channels.add(DeploymentChannel.INTERVIEW);
    			}
    			if (supportsInterview && rs.getInt("activated_chatservice") == 1) {
    				channels.add(DeploymentChannel.CHATSERVICE);
    			}
    			if (rs.getInt("activated_webservice") == 1) {
    				// The webservice column maps to ASSESS_SERVICES.
    				channels.add(DeploymentChannel.ASSESS_SERVICES);
    			}
    			if (supportsInterview && rs.getInt("activated_interviewservice") == 1) {
    				channels.add(DeploymentChannel.INTERVIEW_SERVICE);
    			}
                if (supportsInterview && rs.getInt("activated_mobile") == 1) {
                    channels.add(DeploymentChannel.MOBILE);
                }
			
			}
			
			// The workspace is the alphabetically smallest collection name linked to the
			// deployment, or null when it has none.
			String workspace = rs.getString("workspace");
				
			RulebaseData data = new RulebaseData(projectName, projectVersion,
				identifier, content, channels, compatibilityMode,
				mappingType, workspace);
			
			return data;
		} catch (SQLException ex) {
			throw new HubStorageException("Error creating rulebasedata from ResultSet", ex);
		} 
	  }
	
	private static byte[] getDecodedData(final String projectData)
                                throws HubStorageException {
    	try {
			// Invalid Base64 is rethrown as a storage exception so callers deal with one exception
			// type.
			final byte[] fileBytes = Base64.decode(projectData);
			return fileBytes;
		} catch (InvalidBase64DataException e) {
			throw new HubStorageException("Error decoding snapshot data", e);
		}
    }
	
    /**
     * @see RulebaseDAO#getInterviewFromProjectData(byte[])
     */
	@Override
	public byte[] getInterviewFromProjectData(byte[] projectData)
		throws HubStorageException {
		
        SnapshotView snapshotView=null;
    	try {
            // The bytes are read as a zip; a read failure means the payload is not a usable
            // project archive.
            snapshotView = new SnapshotView(projectData);
        } catch (IOException e) {
            throw new HubStorageException("error loading the project as a zip stream",e);
        }
        
        byte[] compiledRulebase = snapshotView.getCompiledRulebase();
        
        if(compiledRulebase == null) {
            throw new HubStorageException("No interview found in project");
        }
        
        try {
            // The rulebase is loaded only as a check and the result is discarded; any exception it
            // throws is wrapped as an invalid interview.
            Rulebase.getRulebase(new ByteArrayInputStream(compiledRulebase));
        } catch (Exception e) {
            throw new HubStorageException("Error loading interview. The interview does not seem to be valid", e);
        }
				
		// The compiled bytes are returned unchanged once they load.
		return compiledRulebase;
	}
}
