/*
 * Reads, replaces and bulk-removes a user's role assignments, and each method takes its own
 * SQLContext from the connection factory and closes it through try-with-resources. Reads join the
 * assignment table to the role table by role_id, while writes first turn each role name into its
 * id, so callers deal only in names. SQLException is wrapped in HubStorageException, and the one
 * write with several statements holds its commit until every step has run.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Roles are rows of ROLE (role_id, role_name); a user's roles in a collection are rows of
 * AUTH_ROLE_COLL (authentication_id, role_id, collection_id).
 */
public class RoleDAOImpl implements RoleDAO {

    private static final Logger log = LogManager.getLogger(RoleDAOImpl.class);

    /**
     * Binds the user id first and the collection id second, which is the order
     * getRoleIdsForUserCollection passes them in.
     */
    private static final String SELECT_USER_COLLECTION_ROLES = "SELECT R.role_id, R.role_name FROM AUTH_ROLE_COLL ARC "
            + "JOIN ROLE R ON ARC.role_id=R.role_id WHERE ARC.authentication_id=? AND ARC.collection_id=?";
    private static final String DELETE_USER_COLLECTION_ROLES = "DELETE FROM AUTH_ROLE_COLL WHERE authentication_id=? AND collection_id=?";
    private static final String SELECT_ROLE_ID = "SELECT role_id FROM ROLE WHERE role_name=?";
    private static final String INSERT_USER_COLLECTION_ROLE = "INSERT INTO AUTH_ROLE_COLL (authentication_id, role_id, collection_id) VALUES (?, ?, ?)";
    private static final String DELETE_ROLE_FOR_USER_TYPE = "DELETE FROM AUTH_ROLE_COLL WHERE role_id IN (SELECT role_id FROM ROLE WHERE role_name=?) "
            + "AND authentication_id IN (SELECT authentication_id FROM AUTHENTICATION WHERE user_type=?)";

    private final ConnectionFactory connectionFactory;

    public RoleDAOImpl(ConnectionFactory connectionFactory, DBType dbType) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public SortedMap<String, Role> getRoleIdsForUserCollection(int userId, int collectionId) throws HubStorageException {
        // The TreeMap keys roles by name, so iteration is in name order. When no row matches, the
        // result is an empty map, not null. If two rows share a name, only the later one is kept.
        SortedMap<String, Role> roles = new TreeMap<>();
        try (SQLContext ctx = connectionFactory.getSQLContext()) {
            ResultSet rs = ctx.select(SELECT_USER_COLLECTION_ROLES, userId, collectionId);
            while (rs.next()) {
                Role role = new Role(rs.getInt(1), rs.getString(2));
                roles.put(role.getRoleName(), role);
            }
            return roles;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void setRolesForUserCollection(int userId, int collectionId, Collection<String> roleNames) throws HubStorageException {
        log.debug("Setting roles {} for user {} in collection {}", roleNames, userId, collectionId);
        try (SQLContext ctx = connectionFactory.getSQLContext()) {
            // The old roles are replaced in one transaction, so a failure leaves them in place.
            ctx.delayCommit();
            try {
                // The delete runs before any insert, so an empty roleNames leaves the user with no
                // roles in that collection.
                ctx.update(DELETE_USER_COLLECTION_ROLES, userId, collectionId);
                for (String roleName : roleNames) {
                    // Each name is looked up with its own query, and a name given twice is
                    // inserted twice.
                    ResultSet rs = ctx.select(SELECT_ROLE_ID, roleName);
                    if (!rs.next()) {
                        throw new HubStorageException("Unknown role " + roleName);
                    }
                    // The parameters follow the INSERT column list: user id, then role id, then
                    // collection id.
                    ctx.update(INSERT_USER_COLLECTION_ROLE, userId, rs.getInt(1), collectionId);
                }
                ctx.commit();
            } catch (SQLException | RuntimeException ex) {
                ctx.rollback();
                throw ex;
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void deleteRoleForUserType(String roleName, int userType) throws HubStorageException {
        try (SQLContext ctx = connectionFactory.getSQLContext()) {
            // Removes the role in every collection for each user whose AUTHENTICATION row has this
            // user_type. The count is the number of assignment rows removed, and a count of zero
            // is not treated as an error.
            int deleted = ctx.update(DELETE_ROLE_FOR_USER_TYPE, roleName, userType);
            log.debug("Removed role {} from {} collection memberships", roleName, deleted);
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
}
