/*
 * Stores and reads authentication records in the AUTHENTICATION table, covering both users
 * (user_type 0) and API clients (user_type 1 or 2), with password rows kept in AUTHENTICATION_PWD
 * and role rows in AUTH_ROLE_COLL. Each public method takes a fresh connection from the factory,
 * runs one or a few prepared statements, and closes the result set, statements and connection
 * before returning. Lookups by id or name turn each row into a User or an ApiClient through
 * createAuthEntityFromResultSet, while login lookups build a UserAuth that joins in the active
 * password. The database type only decides how the insert obtains its id and how the login query
 * limits itself to one row. The instance holds no mutable state, only the factory and the database
 * type.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.ApiClient;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.model.UserAuth;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of {@link UserDAO}
 */
public final class UserDAOImpl implements UserDAO {
	/**
	 * Only the login lookup writes to this logger, at debug level.
	 */
	private static final Logger log = LogManager.getLogger(UserDAOImpl.class);
	/**
	 * Both insert forms take the same six parameters in the same order, so create binds them
	 * identically whichever form is chosen.
	 */
	private static final String INSERT_AUTH_MYSQL = "INSERT INTO AUTHENTICATION " +
			"(user_name, full_name, email, status, hub_admin, user_type) VALUES (?, ?, ?, ?, ?, ?)";
	/**
	 * Here the id comes from the sequence inside the SQL, not from a placeholder, which keeps the
	 * parameter count at six.
	 */
	private static final String INSERT_AUTH_ORACLE = "INSERT INTO AUTHENTICATION " +
			"(authentication_id, user_name, full_name, email, status, hub_admin, user_type) VALUES (authentication_seq.NEXTVAL, ?, ?, ?, ?, ?, ?)";


	/**
	 * Every method asks this factory for its own connection; no connection is kept between calls.
	 */
	private final ConnectionFactory connectionFactory;
	private final DBType type;


	/**
	 * Only the database type is null-checked here; a null factory would fail later, on the first
	 * call that asks it for a connection.
	 */
	public UserDAOImpl(ConnectionFactory connectionFactory, DBType type) {
		this.connectionFactory = connectionFactory;
		this.type = Objects.requireNonNull(type);
	}

	/**
	 * Because getAuthForLogin can fall back to a row for some other name, the result may carry
	 * realUser false; this method only filters on the row's type.
	 */
	@Override
	public UserAuth getUserForLogin(String userName) throws HubStorageException {
		UserAuth user = getAuthForLogin(userName);
		if (user != null && user.getAuthType() == AuthenticationEntity.AUTH_TYPE_USER) {
			return user;
		} else {
			return null;
		}
	}

	/**
	 * Keeps any non-user type, so both client types 1 and 2 pass; as with users, the returned
	 * object may have realUser false.
	 */
	@Override
	public UserAuth getClientForLogin(String identifier) throws HubStorageException {
		UserAuth client = getAuthForLogin(identifier);
		if (client != null && client.getAuthType() != AuthenticationEntity.AUTH_TYPE_USER) {
			return client;
		} else {
			return null;
		}
	}

	/**
	 * Returns null only when AUTHENTICATION_PWD has no row with status 1 at all; otherwise some
	 * row always comes back.
	 */
	@Override
	public UserAuth getAuthForLogin(String identifier) throws HubStorageException {
		log.debug("getUserForLogin identifier=" + identifier);
		// The connection is taken before the try, so the finally block closes it along with the
		// statement and result set.
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql;
		// The following query selects one row from the authentication table ordered by real_user descending. This
		// means the row which matched the user_name is selected if there is one; otherwise some other row is
		// returned with real_user=0.
		if (type.isOracleCompatible()) {
			sql = "SELECT * FROM ( SELECT a.*, p.password, p.created_date, (CASE when user_name=? THEN 1 ELSE 0 END) AS real_user " +
					"FROM AUTHENTICATION_PWD p LEFT JOIN AUTHENTICATION a ON a.authentication_id = p.authentication_id " +
					"WHERE p.status=1 ORDER BY real_user DESC) " +
					"WHERE ROWNUM <= 1";
		} else {
			sql = "SELECT a.*, p.password, p.created_date, (CASE when user_name=? THEN 1 ELSE 0 END) AS real_user " +
					"FROM AUTHENTICATION_PWD p LEFT JOIN AUTHENTICATION a ON a.authentication_id = p.authentication_id " +
					"WHERE p.status=1 ORDER BY real_user DESC LIMIT 1";
		}
		try {
			ps = connection.prepareStatement(sql);
			// The same identifier binds the CASE test, so the row with that exact user_name sorts
			// first with real_user 1.
			ps.setString(1, identifier);
			rs = ps.executeQuery();
			UserAuth user = null;
			boolean realUser = false;
			if (rs.next()) {
				int userId = rs.getInt("authentication_id");
				int status = rs.getInt("status");
				// Login rows accept status 0 to 3; any other value aborts the lookup instead of
				// building a UserAuth.
				if (status < 0 || status > 3) {
					throw new HubStorageException("Invalid value for user status " + status);
				}
				int changePwd = rs.getInt("change_password");
				// This allows 0 to 3, while createAuthEntityFromResultSet accepts only 0 or 1 for
				// the same column.
				if (changePwd < 0 || changePwd > 3) {
					throw new HubStorageException("Invalid value for user change_password " + changePwd);
				}
				int invalidLogins = rs.getInt("invalid_logins");
				Timestamp ts = rs.getTimestamp("last_login_timestamp");
				// getTimestamp returns null for SQL NULL, so wasNull is checked before calling
				// getTime on it.
				Date lastLogin = rs.wasNull() ? null : new Date(ts.getTime());
				Timestamp lastLockedTimestamp = rs.getTimestamp("last_locked_timestamp");
				Date lastLocked = rs.wasNull() ? null : new Date(lastLockedTimestamp.getTime());
				String password = rs.getString("password");
				Date passwordCreated = rs.getDate("created_date");
				realUser = rs.getInt("real_user") == 1;
				int authType = rs.getInt("user_type");
				// The UserAuth carries the caller's identifier, not the row's user_name, so a
				// fallback row still reports the name that was asked for.
				user = new UserAuth(realUser, identifier, userId, authType, password, status, invalidLogins, lastLogin,
						lastLocked, passwordCreated);
			}
			return user;
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(rs, ps, connection);
		}
	}

	/**
	 * Returns the new authentication_id; a new record always starts with STATUS_ENABLED and
	 * user_type taken from the entity.
	 */
	@Override
	public int create(AuthenticationEntity auth) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement createUserPS = null;
		ResultSet rs = null;
		try {
			// Full name and email exist only on User, so API clients are stored with both columns
			// NULL.
			String fullName = auth.isUser() ? ((User)auth).getFullName() : null;
			String email = auth.isUser() ? ((User) auth).getEmail() : null;

			// Oracle takes the id from a sequence; otherwise the id column is left out of the insert.
			String insertSQL = type.isOracleCompatible()  ? INSERT_AUTH_ORACLE : INSERT_AUTH_MYSQL;
			// The column index array asks the driver to report column 1 as the generated key,
			// which getGeneratedKeys reads back after the insert.
			createUserPS = connection.prepareStatement(insertSQL, new int[]{1});
			createUserPS.setString(1, auth.getIdentifier());
			createUserPS.setString(2, fullName);
			createUserPS.setString(3, email);
			createUserPS.setInt(4, AuthenticationEntity.STATUS_ENABLED);
			// The admin flag is stored as 1 or 0, matching the 0..1 range that
			// createAuthEntityFromResultSet checks when reading it back.
			createUserPS.setInt(5, auth.isHubAdmin() ? 1 : 0);
			createUserPS.setInt(6, auth.getType());
			createUserPS.execute();

			// Find out what the new id is
			rs =  createUserPS.getGeneratedKeys();
			if (rs.next()) {
				int result = rs.getInt(1);
				return result;
			} else {
				// An insert that ran but reported no key is treated as a failure, so callers never
				// receive a made-up id.
				throw new HubStorageException("Generated keys not returned");
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL error occurred: "  + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(rs, createUserPS, connection);
		}
	}

	/**
	 * Rewrites only name, full name, email and the admin flag; status, user_type, change_password
	 * and login counters stay as they were.
	 */
	@Override
	public void update(AuthenticationEntity authEntity) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement("UPDATE AUTHENTICATION SET user_name = ?, full_name = ?, email = ?, hub_admin = ? WHERE authentication_id = ?");
			ps.setString(1, authEntity.getIdentifier());
			// For a client this sets full_name and email to NULL, the same as create does.
			ps.setString(2, authEntity.isUser() ? ((User) authEntity).getFullName() : null);
			ps.setString(3, authEntity.isUser() ? ((User) authEntity).getEmail() : null);
			ps.setInt(4, authEntity.isHubAdmin() ? 1 : 0);
			// The row is chosen by the entity's id, so an entity whose id matches no row updates
			// nothing and raises no error.
			ps.setInt(5, authEntity.getId());
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(ps, connection);
		}
	}

	/**
	 * Rows come back ordered by user_name, each built as a User or an ApiClient by its user_type.
	 */
	@Override
	public List<AuthenticationEntity> getAuthEntityAll(boolean includeDisabled, boolean includeUsers, boolean includeClients) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<AuthenticationEntity> auths = new ArrayList<>();
		try {
			boolean whereAdded = false;
			// The query will attempt to return the matching DataService for each row returned
			StringBuffer sql = new StringBuffer(SELECT_USER);
			// Both flags true adds no type filter, and so does both false, because neither branch
			// below matches; in each case all types are returned.
			if (!includeUsers || !includeClients) {
				if (includeClients) {
					// Clients are types 1 and 2, so "greater than 0" takes both of them.
					sql.append(" WHERE user_type > ").append(0);
					whereAdded = true;
				} else if (includeUsers) {
					sql.append(" WHERE user_type = ").append(0);
					whereAdded = true;
				}
			}
			// Example: (false, true, false) builds SELECT_USER + " WHERE user_type = 0 AND status
			// <> 1 ORDER BY user_name".
			if (!includeDisabled) {
				if (whereAdded) {
					sql.append(" AND");
				} else {
					sql.append(" WHERE");
				}
				// Excludes rows with status 1; only constants are appended to this SQL, so the
				// statement has no parameters.
				sql.append(" status <> ").append(1);
			}
			sql.append(" ORDER BY user_name");
			ps = connection.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			while (rs.next()) {
				auths.add(createAuthEntityFromResultSet(rs));
			}
			return auths;
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(rs, ps, connection);
		}
	}

	// The query will attempt to return the matching DataService for each row returned
	private static final String SELECT_USER = "SELECT authentication_id, user_name, full_name, email, status, " +
			"invalid_logins, change_password, hub_admin, user_type, last_login_timestamp, last_locked_timestamp, " +
			"(SELECT service_name FROM DATA_SERVICE ds WHERE ds.assoc_client_id = authentication_id) assoc_data_service " +
			"FROM AUTHENTICATION";

	/**
	 * Returns null when no row has this id, and throws when the row is a user rather than a
	 * client.
	 */
	@Override
	public ApiClient getClientById(int id) throws HubStorageException {
		AuthenticationEntity auth = getAuthEntityById(id);
		if (auth != null && !(auth instanceof ApiClient)) {
			throw new HubStorageException("Authentication Entity with id " + id + " is not an ApiClient");
		}
		return (ApiClient) auth;
	}

	/**
	 * Returns null when no row has this id, and throws when the row is a client rather than a
	 * user.
	 */
	@Override
	public User getUserById(int userId) throws HubStorageException {
		AuthenticationEntity auth = getAuthEntityById(userId);
		if (auth != null && !(auth instanceof User)) {
			throw new HubStorageException("Authentication Entity with id " + userId + " is not a User");
		}
		return (User) auth;
	}

	/**
	 * authentication_id is matched exactly, so at most the first returned row is used.
	 */
	@Override
	public AuthenticationEntity getAuthEntityById(int userId) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(SELECT_USER + " WHERE authentication_id = ?");
			ps.setInt(1, userId);
			rs = ps.executeQuery();
			AuthenticationEntity auth = null;
			if (rs.next()) {
				auth = createAuthEntityFromResultSet(rs);
			}
			return auth;
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(rs, ps, connection);
		}
	}


	/**
	 * Looks the name up across all types and then rejects a client match, instead of filtering in
	 * SQL as getClientByIdentifier does.
	 */
	@Override
	public User getUserByName(String userName) throws HubStorageException {
		AuthenticationEntity auth = getAuthEntityByIdentifier(userName);
		if (auth != null && !(auth instanceof User)) {
			throw new HubStorageException("Authentication Entity with identifier " + userName + " is not a User");
		}
		return (User) auth;
	}


	/**
	 * The users (user_type 0) with the hub administrator flag set, in name order.
	 */
	@Override
	public List<User> getAdminUsers() throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(SELECT_USER + " WHERE hub_admin = 1 AND user_type = 0 ORDER BY user_name");
			rs = ps.executeQuery();
			List<User> admins = new ArrayList<User>();
			while (rs.next()) {
				// The SQL keeps only user_type 0, for which createAuthEntityFromResultSet always
				// builds a User, so this cast holds.
				admins.add((User) createAuthEntityFromResultSet(rs));
			}
			return admins;
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(rs, ps, connection);
		}
	}

	/**
	 * Returns null when the name is unknown, and throws when the name belongs to a user.
	 */
	@Override
	public ApiClient getApiClientByIdentifier(String identifir) throws HubStorageException {
		AuthenticationEntity auth = getAuthEntityByIdentifier(identifir);
		if (auth != null && !(auth instanceof ApiClient)) {
			throw new HubStorageException("Authentication Entity with identifier " + identifir + " is not an ApiClient");
		}
		return (ApiClient) auth;
	}

	/**
	 * If several rows share the name, only the first row the database returns is mapped.
	 */
	@Override
	public AuthenticationEntity getAuthEntityByIdentifier(String userName) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(SELECT_USER + " WHERE USER_NAME = ?");
			ps.setString(1, userName);
			rs = ps.executeQuery();
			AuthenticationEntity user = null;
			if (rs.next()) {
				user = createAuthEntityFromResultSet(rs);
			}
			return user;
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(rs, ps, connection);
		}
	}

	/**
	 * Unlike getApiClientByIdentifier, a user with this name yields null here rather than an
	 * exception, because the SQL filter drops it.
	 */
	@Override
	public ApiClient getClientByIdentifier(String identifier) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(SELECT_USER + " WHERE user_name = ? AND user_type > 0");
			ps.setString(1, identifier);
			rs = ps.executeQuery();
			ApiClient client = null;
			if (rs.next()) {
				// user_type > 0 means only types 1 and 2 reach this point, and both are built as
				// ApiClient.
				client = (ApiClient) createAuthEntityFromResultSet(rs);
			}
			return client;
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(rs, ps, connection);
		}

	}

	/**
	 * The value is stored as given with no range check, yet createAuthEntityFromResultSet rejects
	 * anything but 0 or 1 on a user row.
	 */
	@Override
	public void setChangePassword(int id, int changePassword) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement("UPDATE AUTHENTICATION SET change_password = ? WHERE authentication_id = ?");
			ps.setInt(1, changePassword);
			ps.setInt(2, id);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(ps, connection);
		}
	}

	/**
	 * With no WHERE clause this sets the flag on every row, clients included.
	 */
	@Override
	public void setChangePasswordAllUsers(int changePassword) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement("UPDATE AUTHENTICATION SET change_password = ?");
			ps.setInt(1, changePassword);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(ps, connection);
		}
	}

	/**
	 * The status is written unchecked; readers reject values outside 0 to 3 when the row is loaded
	 * again.
	 */
	@Override
	public void changeUserStatus(int id, int status) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement("UPDATE AUTHENTICATION SET status = ? WHERE authentication_id = ?");
			ps.setInt(1, status);
			ps.setInt(2, id);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(ps, connection);
		}
	}

	/**
	 * The time comes from this JVM's clock, not the database's, so it is compared with values
	 * written the same way.
	 */
	@Override
	public void updateLoginTimestamp(int id) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement("UPDATE AUTHENTICATION SET last_login_timestamp = ? WHERE authentication_id = ?");
			Timestamp now = new Timestamp(System.currentTimeMillis());
			ps.setTimestamp(1, now);
			ps.setInt(2, id);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(ps, connection);
		}
	}

	/**
	 * Counts rows whose last login is strictly after the given date; rows with a NULL last login
	 * never count.
	 */
	@Override
	public int getLoginsSince(Date date) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement("SELECT COUNT(*) from AUTHENTICATION where last_login_timestamp > ?");
			// A null date throws NullPointerException here, before any SQL runs.
			Timestamp ts = new Timestamp(date.getTime());
			ps.setTimestamp(1, ts);
			rs = ps.executeQuery();
			int count = 0;
			// COUNT(*) always returns one row, so the zero default is kept only if that row is
			// missing.
			if (rs.next()) {
				count = rs.getInt(1);
			}
			return count;
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(rs, ps, connection);
		}
	}

	/**
	 * Both statements share one connection, which the outer finally closes; each statement is
	 * closed in its own inner finally.
	 */
	@Override
	public void incrementInvalidLogin(int id, boolean lockUser, boolean fakeUpdate) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		try {
			PreparedStatement psUpdate = null;
			try {
				// This WHERE clause matches no row, so the statement runs but changes nothing, and
				// the id argument is ignored.
				if (fakeUpdate) {
					psUpdate = connection.prepareStatement("UPDATE AUTHENTICATION SET invalid_logins = " +
							"(invalid_logins +1) WHERE authentication_id = -1 AND authentication_id <> -1");
				} else {
					psUpdate = connection
							.prepareStatement("UPDATE AUTHENTICATION SET invalid_logins = (invalid_logins +1) WHERE authentication_id = ?");
					psUpdate.setInt(1, id);
				}
				// The increment runs first; if it throws, the lock step is skipped and the
				// exception is rethrown as HubStorageException.
				psUpdate.executeUpdate();
			} finally {
				DataSourceUtil.close(psUpdate);
			}
			// Locking writes status 3 and the lock time in addition to the increment; status 3 is
			// the top of the range the readers accept.
			if (lockUser) {
				// lock a user out.
				PreparedStatement psLock = null;
				try {
					Timestamp now = new Timestamp(System.currentTimeMillis());
					// As with the increment, this form matches no row and binds only the
					// timestamp, never the id.
					if (fakeUpdate) {
						psLock = connection
								.prepareStatement("UPDATE AUTHENTICATION SET status = 3, last_locked_timestamp=? " +
										"WHERE authentication_id=-1 AND authentication_id <> -1");
						psLock.setTimestamp(1, now);
					} else {
						psLock = connection
								.prepareStatement("UPDATE AUTHENTICATION SET status = 3, last_locked_timestamp=? WHERE authentication_id=?");
						psLock.setTimestamp(1, now);
						psLock.setInt(2, id);
					}
					psLock.executeUpdate();
				} finally {
					DataSourceUtil.close(psLock);
				}
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(connection);
		}
	}

	/**
	 * Overwrites the counter with the given value rather than adding to it.
	 */
	@Override
	public void setInvalidLogin(int id, int value) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement("UPDATE AUTHENTICATION SET invalid_logins =? WHERE authentication_id = ?");
			ps.setInt(1, value);
			ps.setInt(2, id);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(ps, connection);
		}
	}

	/**
	 * With no WHERE clause, every row's email becomes NULL.
	 */
	@Override
	public void clearAllUserEmail() throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement("UPDATE AUTHENTICATION SET email=null");
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(ps, connection);
		}
	}

	/**
	 * Maps the current row without moving the cursor: type 0 becomes a User with its user-only
	 * fields, and types 1 or 2 become an ApiClient with its data service name.
	 */
	private static AuthenticationEntity createAuthEntityFromResultSet(ResultSet rs) throws SQLException, HubStorageException {
		AuthenticationEntity entity;
		int type = rs.getInt("user_type");
		// Checking the type range first means an unknown type never reaches the User/ApiClient
		// choice below.
		if (type < 0 || type > 2) {
			throw new HubStorageException("Invalid value for user user_type " + type);
		}
		if (type == 0) {
			User user = new User();
			entity = user;
			user.setFullName(rs.getString("full_name"));
			int changePwd = rs.getInt("change_password");
			// A user row must hold 0 or 1 here; the 2 or 3 that the login lookup accepts would
			// throw on this path.
			if (changePwd < 0 || changePwd > 1) {
				throw new HubStorageException("Invalid value for user change_password " + changePwd);
			}
			user.setResetPassword(changePwd == 1);
			user.setEmail(rs.getString("email"));
			user.setInvalidLogins(rs.getInt("invalid_logins"));
		} else {
			ApiClient apiClient = new ApiClient();
			entity = apiClient;
			// The subquery in SELECT_USER may find no data service, in which case this name is
			// null.
			apiClient.setAssociatedDataServiceName(rs.getString("assoc_data_service"));
		}

		// user_type is read a second time here; it is the same value as the type checked above.
		entity.setType(rs.getInt("user_type"));
		entity.setId(rs.getInt("authentication_id"));
		entity.setIdentifier(rs.getString("user_name"));
		int status = rs.getInt("status");
		if (status < 0 || status > 3) {
			throw new HubStorageException("Invalid value for user status " + status);
		}
		entity.setStatus(status);

		int hubAdmin = rs.getInt("hub_admin");
		if (hubAdmin < 0 || hubAdmin > 1) {
			throw new HubStorageException("Invalid value for hub admin " + hubAdmin);
		}
		entity.setHubAdmin(hubAdmin == 1);

		Timestamp lastLoginTimestamp = rs.getTimestamp("last_login_timestamp");
		// wasNull refers to the last column read, so it must come straight after each getTimestamp
		// call.
		Date lastLoginDate = rs.wasNull() ? null : new Date(lastLoginTimestamp.getTime());
		entity.setLastLogin(lastLoginDate);

		Timestamp lastLockTimestamp = rs.getTimestamp("last_locked_timestamp");
		Date lastLockDate = rs.wasNull() ? null : new Date(lastLockTimestamp.getTime());
		entity.setLastLocked(lastLockDate);
		return entity;
	}



	/**
	 * Only types 0 to 2 are accepted, the same range that createAuthEntityFromResultSet allows on
	 * read.
	 */
	@Override
	public void changeUserType(Integer id, int userType) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		if (userType < 0 || userType > 2) {
			throw new HubStorageException("Invalid value for user user_type " + userType);
		}
		try {
			ps = connection.prepareStatement("UPDATE AUTHENTICATION set user_type =? where authentication_id = ?");
			ps.setInt(1, userType);
			// Unboxing a null id throws NullPointerException here, and that exception is not
			// wrapped as HubStorageException.
			ps.setInt(2, id);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(ps, connection);
		}

	}

	/**
	 * All ids go into one batch with the same status; a null element in the array throws
	 * NullPointerException while unboxing.
	 */
	@Override
	public void changeUserStatus(Integer[] userIds, int status) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement("UPDATE AUTHENTICATION set status =? where authentication_id = ?");
			for (int id : userIds) {
				ps.setInt(1, status);
				ps.setInt(2, id);
				ps.addBatch();
			}
			ps.executeBatch();
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(ps, connection);
		}
	}

	/**
	 * For each id the role and password rows are queued along with the AUTHENTICATION row, and
	 * each table's batch runs in that order.
	 */
	@Override
	public void deleteUsers(Integer[] userIds) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement deleteRolesPs = null;
		PreparedStatement deletePwdPs = null;
		PreparedStatement deleteUserPs = null;
		try {
			deleteRolesPs = connection.prepareStatement("DELETE FROM AUTH_ROLE_COLL where authentication_id = ?");
			deletePwdPs = connection.prepareStatement("DELETE FROM AUTHENTICATION_PWD where authentication_id = ?");
			deleteUserPs = connection.prepareStatement("DELETE FROM AUTHENTICATION where authentication_id = ?");
			for (int id : userIds) {
				deleteRolesPs.setInt(1, id);
				deleteRolesPs.addBatch();

				deletePwdPs.setInt(1, id);
				deletePwdPs.addBatch();

				deleteUserPs.setInt(1, id);
				deleteUserPs.addBatch();
			}
			// Role rows and password rows are removed before the AUTHENTICATION rows they refer to
			// by authentication_id.
			deleteRolesPs.executeBatch();
			deletePwdPs.executeBatch();
			deleteUserPs.executeBatch();
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(deleteRolesPs, deletePwdPs, deleteUserPs, connection);
		}

	}

	/**
	 * Returns the number of rows updated; excludeUser, when given, keeps that one id out of the
	 * change.
	 */
	@Override
	public int changeAllUserStatus(int status, int userType, Integer excludeUser) throws HubStorageException {
		String sql;
		if (excludeUser != null) {
			 sql = "UPDATE AUTHENTICATION SET status = ? where user_type=? AND authentication_id != ?";
		} else {
			 sql = "UPDATE AUTHENTICATION SET status = ? where user_type=?";
		}

		// Try-with-resources closes the statement and then the connection, even when the update
		// throws.
		try (Connection conn = connectionFactory.getConnection();
			 PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, status);
			ps.setInt(2, userType);
			// The third placeholder exists only in the excluding form of the SQL, so it is bound
			// only in that case.
			if (excludeUser != null) {
				ps.setInt(3, excludeUser);
			}
			int updated = ps.executeUpdate();
			return updated;
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
	}
}
