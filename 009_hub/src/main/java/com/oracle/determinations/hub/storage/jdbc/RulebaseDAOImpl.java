/*
 * Stores and loads deployment rulebase data through JDBC, and builds RulebaseData objects from
 * deployment rows joined to their version rows. Writes go through create, which either stores the
 * text as one row (Oracle-compatible databases) or splits it into ordered chunks sized from the
 * server's limit (other databases). Reads join it back together by chunk order. The
 * activated-rulebase queries add WHERE clauses to one shared SELECT, based on the requested
 * runtimes and the hub feature set. Every row goes through createRulebaseData, which can load and
 * Base64-decode the stored text and works out the active channels.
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
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.sql.DataSourceUtil;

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
 * Has only final fields set in the constructor, and each public method gets and closes its own
 * connection unless the caller passes one in.
 */
public final class RulebaseDAOImpl implements RulebaseDAO {
	private final ConnectionFactory connectionFactory;
	private final DbServerDAO dbServerDAO;
	private final ConfigPropertyDAOImpl configDAO;
	private final DBType type;

	/**
	 * Returns one row per deployment version. The aliases current_snapshot and activated_snapshot
	 * are the column names createRulebaseData reads, so callers must keep them when they append a
	 * WHERE clause.
	 */
	private final static String SELECT_FIELDS_REPOS =
			"SELECT d.deployment_name, d.compatibility_mode, ds.deployment_version, "
			+ "ds.deployment_version_id as current_snapshot, "
			+ "d.activated_version_id as activated_snapshot, d.activated_interview, "
			+ "d.activated_embedjs, d.activated_chatservice, d.activated_webservice, d.activated_interviewservice, "
			+ "d.activated_mobile, ds.opa_version, ds.mapping_type FROM DEPLOYMENT d JOIN DEPLOYMENT_VERSION ds ON "
			+ "d.deployment_id = ds.deployment_id";

	/**
	 * The ascending CHUNK_SEQUENCE order is what lets getStringBySnapshotId join the chunks back
	 * in the order they were written.
	 */
	private final static String SELECT_ALL_FIELDS_DRS =
			"SELECT DRS.id, DRS.deployment_version_id, DRS.chunk_sequence, DRS.chunk_slice, DRS.uploaded_date FROM DEPLOYMENT_RULEBASE_REPOS DRS WHERE deployment_version_id = ? ORDER BY CHUNK_SEQUENCE ASC";

	/**
	 * The helper DAOs share this connection factory and database type. Only type is null-checked
	 * here.
	 */
	public RulebaseDAOImpl(ConnectionFactory connectionFactory, DBType type) {
		this.connectionFactory = connectionFactory;
		this.type = Objects.requireNonNull(type);

		this.dbServerDAO = new DbServerDAOImpl(connectionFactory, type);
		this.configDAO = new ConfigPropertyDAOImpl(connectionFactory, type);
	}

	/**
	 * Owns the connection: opens it, delegates, and closes it in finally even when the write
	 * throws.
	 */
	public void create(int projectSnapshotId, char[] snapshotStr) throws HubStorageException {
		final Connection connection = this.connectionFactory.getConnection();

		try {
			create(connection, projectSnapshotId, snapshotStr);
		}
		finally {
			DataSourceUtil.close(connection);
		}
	}

	/**
	 * The caller owns the connection and must close it. The database type chooses the write path.
	 */
	public void create(Connection connection, int projectSnapshotId, char[] snapshotStr)
	throws HubStorageException {
		if (this.type.isOracleCompatible()) {
			createOracle(connection, projectSnapshotId, snapshotStr);
		}
		else {
			createMysql(connection, projectSnapshotId, snapshotStr);
		}
	}

	/**
	 * Writes the whole text as a single row whose ID comes from the database sequence.
	 */
	private void createOracle(Connection connection, int projectSnapshotId, char[] snapshotStr)
	throws HubStorageException {
		PreparedStatement createStatement = null;
		ResultSet rs = null;

		try {
			String createSQL = "INSERT INTO DEPLOYMENT_RULEBASE_REPOS "
					+ "(ID, DEPLOYMENT_VERSION_ID, CHUNK_SEQUENCE, UPLOADED_DATE, CHUNK_SLICE) "
					+ "VALUES (deployment_rulebase_repos_seq.NEXTVAL, ?, ?, ?, ?)";

			// Asks the driver to return the generated value of the first column. That key is only
			// checked for presence and is never read.
			createStatement = connection.prepareStatement(createSQL, new int[] {1 /* id */});
			// Null or empty input writes no row and does not fail.
			if (snapshotStr != null && snapshotStr.length > 0) {

				Timestamp timestamp = new Timestamp(System.currentTimeMillis());

				createStatement.setInt(1, projectSnapshotId);
				// Always sequence 1, because the Oracle path never splits the text.
				createStatement.setInt(2, 1);
				createStatement.setTimestamp(3, timestamp);
				// Streams the characters with an explicit length instead of building a String from
				// them.
				createStatement.setCharacterStream(4, new CharArrayReader(snapshotStr), snapshotStr.length);
				createStatement.executeUpdate();
				rs = createStatement.getGeneratedKeys();
				if (!rs.next()) {
					throw new HubStorageException("Generated keys not returned");
				}
			}
		}
		catch (SQLException ex) {
			throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
		}
		finally {
			DataSourceUtil.close(rs, createStatement);
		}
	}

	/**
	 * Splits the text into rows of at most maxAllowedPacket characters, numbered from 1. For
	 * example, with a limit of 100 and a 250-character input, the loop inserts rows of 100, 100
	 * and 50 characters with sequences 1, 2 and 3.
	 */
	public void createMysql(Connection connection, int projectSnapshotId, char[] snapshotStr)
	throws HubStorageException {
		int sizeInserted = 0, sequence = 0, remaining;
		// The chunk limit is the server's maximum chunk size minus 100000.
		int maxAllowedPacket = this.dbServerDAO.getMaxChunkSize() - 100000;

		PreparedStatement createStatement = null;

		try {
			String createSQL = "INSERT INTO DEPLOYMENT_RULEBASE_REPOS "
					+ "(DEPLOYMENT_VERSION_ID, CHUNK_SEQUENCE, CHUNK_SLICE, UPLOADED_DATE) "
					+ "VALUES (?, ?, ?, ?)";

			createStatement = connection.prepareStatement(createSQL, new int[] {1 /* id */});

			String chunkStr;
			// A null input becomes the empty string, so the loop body never runs and snapshotStr
			// is never dereferenced.
			if (snapshotStr == null) {
				chunkStr = "";
			}
			else if (snapshotStr.length > maxAllowedPacket) {
				chunkStr = new String(snapshotStr, 0, maxAllowedPacket);
			}
			else {
				chunkStr = new String(snapshotStr);
			}

			// Each pass inserts the current chunk, then takes the next slice from the offset
			// sizeInserted. The loop ends when remaining reaches 0 and the chunk is set to empty.
			while (chunkStr.length() > 0) {
				Timestamp timestamp = new Timestamp(System.currentTimeMillis());

				createStatement.setInt(1, projectSnapshotId);
				// Pre-increment makes the first chunk sequence 1, matching the Oracle path.
				createStatement.setInt(2, ++sequence);
				createStatement.setString(3, chunkStr);
				createStatement.setTimestamp(4, timestamp);
				createStatement.executeUpdate();

				ResultSet rs = createStatement.getGeneratedKeys();
				if (!rs.next()) {
					throw new HubStorageException("Generated keys not returned");
				}
				sizeInserted = sizeInserted + chunkStr.length();
				// remaining is the count of characters still to write. It picks either a full-size
				// slice or the final shorter one.
				remaining = snapshotStr.length - sizeInserted;

				if (remaining == 0) {
					chunkStr = "";
				}
				else if (remaining > maxAllowedPacket) {
					chunkStr = new String(snapshotStr, sizeInserted, maxAllowedPacket);
				}
				else {
					chunkStr = new String(snapshotStr, sizeInserted, remaining);
				}
			}
		}
		catch (SQLException ex) {
			throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
		}
		finally {
			DataSourceUtil.close(createStatement);
		}
	}

	/**
	 * Joins all chunks for one version in sequence order. If there are no rows, it returns an
	 * empty string.
	 */
	public String getStringBySnapshotId(int projectSnapshotId) throws HubStorageException {
		Connection connection = this.connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer snapshotSb = new StringBuffer(8192);

		try {
			ps = connection.prepareStatement(SELECT_ALL_FIELDS_DRS);
			ps.setInt(1, projectSnapshotId);
			rs = ps.executeQuery();
			while (rs.next()) {
				// the actual table content
				String data = rs.getString("chunk_slice");
				snapshotSb.append(data);
			}

			return snapshotSb.toString();
		}
		catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally {
			DataSourceUtil.close(rs, ps, connection);
		}
	}

	/**
	 * Returns the activated version of each deployment that is enabled on at least one requested
	 * runtime, ordered by deployment name. The feature set decides whether the embedded-JS and
	 * chat-service flags count as well.
	 */
	public List<RulebaseData> getActivatedRulebases(boolean includeWebservice, boolean includeInterview,
			boolean includeData)
	throws HubStorageException {
		final HubFeatureSet featureSet = this.configDAO.getHubFeatureSet();
		Connection connection = this.connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = SELECT_FIELDS_REPOS + " WHERE ds.deployment_version_id = d.activated_version_id";

		// The optional clauses stay empty when the feature is off, so those flags are ignored in
		// the filter.
		String embedJSCheck = "";
		String chatServiceCheck = "";
		if (featureSet.isEnabledEmbedJS()) {
			embedJSCheck = " OR d.activated_embedjs = 1";
		}
		if (featureSet.isEnabledChatService()) {
			chatServiceCheck = " OR d.activated_chatservice = 1";
		}

		// Requesting both runtimes tests every channel flag. Requesting one runtime tests only
		// that runtime's flags, with embedded JS counted under web services and chat service under
		// interviews.
		if (includeWebservice && includeInterview) {
			sql = sql + " AND (d.activated_webservice = 1 OR d.activated_interviewservice = 1 OR d.activated_interview "
					+ "= 1 OR d.activated_mobile = 1" + embedJSCheck + chatServiceCheck + ")";
		}
		else if (includeWebservice) {
			sql = sql + " AND (d.activated_webservice = 1 OR d.activated_interviewservice = 1" + embedJSCheck + ")";
		}
		else if (includeInterview) {
			sql = sql + " AND (d.activated_interview = 1 OR d.activated_mobile = 1" + chatServiceCheck + ")";
		}
		else {
			// The connection is already open at this point but is outside the try, so it has to be
			// closed here before throwing.
			DataSourceUtil.close(connection);
			throw new HubStorageException("No runtimes requested");
		}

		List<RulebaseData> snapshots = new ArrayList<>();
		sql = sql + " ORDER BY d.deployment_name";

		try {
			ps = connection.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				snapshots.add(createRulebaseData(rs, featureSet, includeData));
			}
			return snapshots;
		}
		catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally {
			DataSourceUtil.close(rs, ps, connection);
		}
	}

	/**
	 * Returns null when the deployment does not exist or has no activated version.
	 */
	public RulebaseData getActivatedRulebaseByDeploymentName(String projectName, boolean includeData)
	throws HubStorageException {
		final HubFeatureSet featureSet = this.configDAO.getHubFeatureSet();
		Connection connection = this.connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = SELECT_FIELDS_REPOS + " WHERE d.deployment_name = ? AND ds.deployment_version_id = "
				+ "d.activated_version_id";
		try {
			RulebaseData projectSnapshot = null;
			ps = connection.prepareStatement(sql);
			ps.setString(1, projectName);
			rs = ps.executeQuery();
			// Only the first matching row is used.
			if (rs.next()) {
				projectSnapshot = createRulebaseData(rs, featureSet, includeData);
			}
			return projectSnapshot;
		}
		catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally {
			DataSourceUtil.close(rs, ps, connection);
		}
	}

	/**
	 * Looks up a given version number only when it is marked activatable, whether or not it is the
	 * active one, and always loads its decoded data.
	 */
	public RulebaseData getRulebaseVersionIfActivatable(String projectName, int projectVersion)
	throws HubStorageException {
		final HubFeatureSet featureSet = this.configDAO.getHubFeatureSet();
		Connection connection = this.connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(SELECT_FIELDS_REPOS
					+ " WHERE d.deployment_name = ? AND ds.deployment_version = ? AND ds.activatable = 1");
			ps.setString(1, projectName);
			ps.setInt(2, projectVersion);
			rs = ps.executeQuery();
			RulebaseData projectSnapshot = null;
			if (rs.next()) {
				projectSnapshot = createRulebaseData(rs, featureSet, true);
			}

			return projectSnapshot;
		}
		catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally {
			DataSourceUtil.close(rs, ps, connection);
		}
	}

	/**
	 * Builds a RulebaseData from the current row of rs without moving the cursor. The channels are
	 * filled only when this row is the activated version, so a non-activated version comes back
	 * with an empty channel set.
	 */
	private RulebaseData createRulebaseData(ResultSet rs, HubFeatureSet featureSet, boolean includeData)
	throws HubStorageException {
		try {
			final String projectName = rs.getString("deployment_name");
			final int currentSnapshot = rs.getInt("current_snapshot");
			boolean compatibilityMode = rs.getInt("compatibility_mode") == 1;
			boolean currentDeployment = false;

			// Rulebases built for the current version never run in compatibility mode.
			if (RulebaseData.isRulebaseForCurrentVersion(rs.getString("opa_version"))) {
				compatibilityMode = false;
			}

			// mapping_type is passed through as a string and is not checked here.
			final String mappingType = rs.getString("mapping_type");

			// activated_snapshot can be NULL when nothing is activated. getInt then returns 0, so
			// wasNull is checked so that 0 is not taken as a version id.
			int deployedSnapshot = rs.getInt("activated_snapshot");
			if (!rs.wasNull()) {
				currentDeployment = currentSnapshot == deployedSnapshot;
			}

			final int projectVersion = rs.getInt("deployment_version");

			byte[] content = null;

			// Loads the chunks on a second connection while the caller's result set is still open,
			// then Base64-decodes the joined text.
			if (includeData) {
				content = getDecodedData(getStringBySnapshotId(currentSnapshot));
			}

			EnumSet<DeploymentChannel> channels = EnumSet.noneOf(DeploymentChannel.class);

			if (currentDeployment) {
				if (rs.getInt("activated_interview") == 1) {
					channels.add(DeploymentChannel.INTERVIEW);
				}
				// A feature that is turned off hides its channel even when its flag is set in the
				// row.
				if (featureSet.isEnabledEmbedJS() && rs.getInt("activated_embedjs") == 1) {
					channels.add(DeploymentChannel.EMBEDJS);
				}
				if (featureSet.isEnabledChatService() && rs.getInt("activated_chatservice") == 1) {
					channels.add(DeploymentChannel.CHATSERVICE);
				}
				if (rs.getInt("activated_webservice") == 1) {
					channels.add(DeploymentChannel.ASSESS_SERVICES);
				}
				if (rs.getInt("activated_interviewservice") == 1) {
					channels.add(DeploymentChannel.INTERVIEW_SERVICE);
				}
				if (rs.getInt("activated_mobile") == 1) {
					channels.add(DeploymentChannel.MOBILE);
				}
			}

			RulebaseData data =
					new RulebaseData(projectName, projectVersion, content, channels, compatibilityMode, mappingType);
			return data;
		}
		catch (SQLException ex) {
			throw new HubStorageException("Error creating rulebasedata from ResultSet", ex);
		}
	}

	/**
	 * Turns a Base64 decoding failure into a HubStorageException. Any other result from decode is
	 * returned as is.
	 */
	private static byte[] getDecodedData(String projectData) throws HubStorageException {
		byte[] fileBytes = null;

		try {
			fileBytes = Base64.decode(projectData);
		}
		catch (InvalidBase64DataException e) {
			throw new HubStorageException("Error decoding snapshot data", e);
		}

		return fileBytes;
	}

	/**
	 * Reads the project bytes as a snapshot, takes the compiled rulebase, and parses it once to
	 * reject invalid content. The bytes returned are the same array that the snapshot gave.
	 */
	public static byte[] getInterviewFromProjectData(byte[] projectData) throws HubStorageException {
		final SnapshotView snapshotView;
		try {
			snapshotView = new SnapshotView(projectData);
		}
		catch (IOException e) {
			throw new HubStorageException("error loading the project as a zip stream", e);
		}

		final byte[] compiledRulebase = snapshotView.getCompiledRulebase();
		if (compiledRulebase == null) {
			throw new HubStorageException("No interview found in project");
		}

		// Parse the rulebase to check that it is valid.
		try {
			// The parsed Rulebase is thrown away. Any exception during parsing is reported as an
			// invalid interview.
			Rulebase.getRulebase(new ByteArrayInputStream(compiledRulebase));
		}
		catch (Exception e) {
			throw new HubStorageException("Error loading interview. The interview does not seem to be valid", e);
		}

		return compiledRulebase;
	}

}
