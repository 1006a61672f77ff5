/*
 * Stores projects, their numbered versions, per-version object change lists and per-object
 * authoring locks in JDBC tables, picking MySQL or Oracle insert forms from the database type.
 * Each public method opens its own SQLContext from the connection factory, runs its statements and
 * closes the context, turning any SQLException into HubStorageException. New versions are written
 * in two steps: createVersion inserts the row with deleted_timestamp already set, so reads that
 * filter on a null deleted_timestamp skip it until commitVersion advances the project's
 * latest_version and clears the stamp. Deletions are soft: rows get a deleted_timestamp instead of
 * being removed.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.ChangeType;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.WorkSite;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.util.sql.SQLContext;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class ProjectDAOImpl implements ProjectDAO {

  /**
   * Built in the constructor with the same connection factory and database type; createVersion
   * passes it the open context so the snapshot is written on the same connection as the version
   * row.
   */
  private final SnapshotDAOImpl snapshotDAO;

  private final ConnectionFactory connectionFactory;
  private final DBType type;
  /**
   * The MySQL form omits project_id, leaving the key to the database; the Oracle form takes it
   * from project_seq. insertRow is then asked for the generated project_id.
   */
  private static final String INSERT_PROJECT_MYSQL = "INSERT INTO PROJECT (project_name, " +
    "project_description, last_updated) values (?,?,?)";
  private static final String INSERT_PROJECT_ORACLE = "INSERT INTO PROJECT (project_id, " +
    "project_name, project_description, last_updated) " +
    "values (project_seq.NEXTVAL,?,?,?)";
  /**
   * Ten placeholders in the order createVersion passes them; creation_date and deleted_timestamp
   * both receive the creation time.
   */
  private static final String INSERT_PROJECT_VERSION_MYSQL = "INSERT INTO PROJECT_VERSION (project_id, " +
    "project_version, project_snapshot_id, version_uuid, activatable," +
    " user_name, opa_version, description," +
    " creation_date, deleted_timestamp) " +
    "values (?,?,?,?,?,?,?,?" +
    ", ?, ?)";
  private static final String INSERT_PROJECT_VERSION_ORACLE = "INSERT INTO PROJECT_VERSION (project_version_id, project_id, " +
    "project_version, project_snapshot_id, version_uuid, activatable," +
    " user_name, opa_version, description," +
    " creation_date, deleted_timestamp) " +
    "values (project_version_seq.NEXTVAL,?,?,?,?,?,?,?,?" +
    ", ?, ?)";
  /**
   * Six placeholders: project, object name, lock machine, lock folder, locking user id and lock
   * time, in the order trySetObjectStatus passes them.
   */
  private static final String INSERT_PO_STATUS_MYSQL = "INSERT into PROJECT_OBJECT_STATUS (project_id, " +
    "object_name, lock_machine, lock_folder, lock_user, lock_timestamp) values (?,?,?,?,?,?)";
  private static final String INSERT_PO_STATUS_ORACLE = "INSERT into PROJECT_OBJECT_STATUS (project_object_status_id, " +
    "project_id, object_name, lock_machine, lock_folder, lock_user, lock_timestamp) values (project_object_status_seq.NEXTVAL,?,?,?,?,?,?)";

  public ProjectDAOImpl(ConnectionFactory connectionFactory, DBType type) {
    this.connectionFactory = connectionFactory;
    // Only the type is checked for null here, because every insert statement is chosen from it;
    // the connection factory is used unchecked on each call.
    this.type = Objects.requireNonNull(type);
    this.snapshotDAO = new SnapshotDAOImpl(connectionFactory, type);
  }


  @Override
  public Project findProjectByName(String name)
    throws HubStorageException {
    List<Project> projects = selectProjects(name);
    // Names are not constrained unique in this query, so when several live projects share a name
    // the first row returned wins; no match gives null.
    return projects.size() > 0 ? projects.get(0) : null;
  }

  @Override
  public List<Project> getAllProjects() throws HubStorageException {
    return selectProjects(null);
  }

  @Override
  public int getUploadsSince(Date date) throws HubStorageException {
    SQLContext ctx = new SQLContext(connectionFactory.getConnection());
    try {
      // Counts only live versions created strictly after the given date. A count query always
      // yields one row, so next() is not checked before reading column 1.
      ResultSet rs = ctx.select("SELECT count(*) from PROJECT_VERSION where creation_date > ? AND " +
        "deleted_timestamp IS NULL", date);
      rs.next();
      return rs.getInt(1);
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      ctx.close();
    }
  }

  private List<Project> selectProjects(String projectName)
    throws HubStorageException {
    SQLContext ctx = new SQLContext(connectionFactory.getConnection());
    List<Project> projects = new ArrayList<Project>();

    // The left join keeps projects that have no version yet; their v columns come back null, so
    // the v.deleted_timestamp filter still passes them. A joined row is the one whose number
    // equals the project's latest_version.
    String sql = "SELECT p.project_id, project_name, project_description, " +
      "latest_version, last_updated, v.project_version_id, v.project_version, v.description, " +
      "v.creation_date, v.user_name, v.project_snapshot_id " +
      "from PROJECT p left join PROJECT_VERSION v " +
      "on v.project_id = p.project_id and v.project_version = p.latest_version where p.deleted_timestamp is null and v.deleted_timestamp is null";
    try {
      ResultSet rs;
      // A null name lists every live project sorted by name; otherwise the name is appended as an
      // extra AND condition after the existing WHERE clause, with no ordering.
      if (projectName == null) { // get all
        sql += " order by project_name";
        rs = ctx.select(sql);
      } else {
        sql += " and project_name=?";
        rs = ctx.select(sql, projectName);
      }
      while (rs.next()) {
        Project proj = createProjectObject(rs);
        projects.add(proj);
      }
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      ctx.close();
    }
    return projects;
  }

  private Project createProjectObject(ResultSet rs) throws SQLException {
    Project proj = new Project();
    proj.setId(rs.getInt("project_id"));
    proj.setName(rs.getString("project_name"));
    proj.setDescription(rs.getString("project_description"));
    proj.setLastUpdated(rs.getTimestamp("last_updated"));
    // getInt returns 0 for SQL NULL, so wasNull tells a project with no committed version apart
    // from one whose latest is 0. In the first case the latest version fields stay unset.
    int latestVersion = rs.getInt("latest_version");
    if (!rs.wasNull()) {
      proj.setLatestVersionNumber(latestVersion);
      proj.setLatestVersion(createVersionObject(rs));
    }
    return proj;
  }

  /**
   * Reads columns by name, so it works both on the joined row from selectProjects and on the
   * select * rows from PROJECT_VERSION. The uuid, activatable and opa_version columns are not
   * mapped.
   */
  private ProjectVersion createVersionObject(ResultSet rs) throws SQLException {
    ProjectVersion version = new ProjectVersion();
    version.setVersionNumber(rs.getInt("project_version"));
    version.setId(rs.getInt("project_version_id"));
    version.setProjectId(rs.getInt("project_id"));
    version.setCreationDate(rs.getTimestamp("creation_date"));
    version.setDescription(rs.getString("description"));
    version.setCreatorUserName(rs.getString("user_name"));
    version.setSnapshotId(rs.getInt("project_snapshot_id"));
    return version;
  }

  @Override
  public Project createProject(String name, String description)
    throws HubStorageException {
    SQLContext ctx = new SQLContext(connectionFactory.getConnection());
    Project proj;
    try {
      // One timestamp serves as last_updated in the row and on the returned object, so both agree.
      Timestamp creationTimestamp = new Timestamp(new Date().getTime());
      String insertSQL = type.isOracleCompatible() ? INSERT_PROJECT_ORACLE : INSERT_PROJECT_MYSQL;
      int projectId = ctx.insertRow(insertSQL, "project_id", name, description, creationTimestamp);
      proj = new Project();
      proj.setId(projectId);
      proj.setName(name);
      proj.setDescription(description);
      proj.setLastUpdated(creationTimestamp);
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      ctx.close();
    }
    return proj;
  }

  @Override
  public void deleteProject(int projectId, String replacementName, Date deletionTimestamp) throws HubStorageException {
    // The rename and the version stamping sit between delayCommit and commit; if the project row
    // count is not exactly 1 the exception is thrown before commit is reached.
    try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
      ctx.delayCommit();
      // Soft delete: the project is renamed to replacementName and stamped, which frees its old
      // name from later lookups by project_name.
      int updatedRows = ctx.update("update PROJECT set project_name=?, deleted_timestamp=? where project_id=?",
        replacementName, deletionTimestamp, projectId);
      if (updatedRows != 1)
        throw new HubStorageException("Project was not deleted.");
      // All versions of the project get the same deletion time as the project, whatever their
      // state, including versions not yet committed.
      ctx.update("UPDATE PROJECT_VERSION set deleted_timestamp = ? WHERE project_id = ?", deletionTimestamp, projectId);
      ctx.commit();
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    }
  }

  @Override
  public List<ProjectVersion> getProjectVersions(int projectId)
    throws HubStorageException {
    SQLContext ctx = new SQLContext(connectionFactory.getConnection());
    ArrayList<ProjectVersion> versions = new ArrayList<ProjectVersion>();
    // Returns live versions in ascending version order; a project with none, or an unknown id,
    // yields an empty list.
    String sql = "select * from PROJECT_VERSION v " +
      "where v.project_id = ? AND v.deleted_timestamp IS NULL order by v.project_version";
    try {
      ResultSet rs = ctx.select(sql, projectId);
      while (rs.next()) {
        versions.add(createVersionObject(rs));
      }
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      ctx.close();
    }
    return versions;
  }

  @Override
  public ProjectVersion getProjectVersion(int projectId, int projectVersion) throws
    HubStorageException {
    SQLContext ctx = new SQLContext(connectionFactory.getConnection());
    String sql = "select * from PROJECT_VERSION v " +
      "where v.project_id = ? AND v.deleted_timestamp IS NULL and v.project_version = ?";

    try {
      ResultSet rs = ctx.select(sql, projectId, projectVersion);
      // No row means the version does not exist, is soft-deleted, or was created but not yet
      // committed; all three give null.
      if (!rs.next())
        return null;
      return createVersionObject(rs);
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      ctx.close();
    }
  }

  @Override
  public ProjectVersion createVersion(int projectId, int reconciledProjectVersion,
    ByteBuffer projectData, int activatable,
    Map<String, ChangeType> changes,
    String description, String userName,
    String opaVersion) throws HubStorageException {
    SQLContext ctx = new SQLContext(connectionFactory.getConnection());
    ProjectVersion version;
    try {
      ctx.delayCommit();
      // The snapshot is written first so its id can be stored in the version row below.
      int snapshotId = snapshotDAO.create(ctx, projectData);

      // Get new version ID
      ResultSet rs = ctx.select(
        "SELECT max(project_version) from PROJECT_VERSION v " +
          "where v.project_id = ?", projectId);
      rs.next();
      int nextVersion = rs.getInt(1) + 1;
      Timestamp creationTimestamp = new Timestamp(new Date().getTime());
      // Insert version row
      String insertSQL = type.isOracleCompatible() ? INSERT_PROJECT_VERSION_ORACLE : INSERT_PROJECT_VERSION_MYSQL;

      // deleted_timestamp is set to the creation time, which hides the new version from every
      // live-version query until commitVersion clears it.
      int versionId = ctx.insertRow(insertSQL, "project_version_id",
        projectId, nextVersion, snapshotId, UUID.randomUUID().toString(),
        activatable, userName, opaVersion, description, creationTimestamp, creationTimestamp);

      // Add changed objects
      if (changes.size() > 0) {
        List<Object[]> changeRows = new ArrayList<Object[]>();
        for (Map.Entry<String, ChangeType> projectObject : changes.entrySet()) {
          // Each row holds the new version id, the object name and the integer form of the change
          // type, which getChangedObjects turns back with ChangeType.fromValue.
          changeRows.add(new Object[]{versionId, projectObject.getKey(), projectObject.getValue().value()});
        }
        // On MySQL the whole array of rows is passed as the single parameter of one "values ?"
        // statement; the other branch inserts one row per statement, drawing each id from
        // project_change_seq.
        if (type.isMySQLCompatible()) {
          ctx.execute("INSERT INTO PROJECT_VERSION_CHANGE" +
            " (project_version_id, object_name, change_type)" +
            " values ?", new Object[]{changeRows.toArray()});
        } else {
          for (Object[] row : changeRows) {
            ctx.execute("INSERT INTO PROJECT_VERSION_CHANGE" +
              " (project_version_change_id, project_version_id, object_name, change_type)" +
              " values (project_change_seq.NEXTVAL,?,?,?)", row);
          }
        }
      }
      ctx.commit();

      // The returned object is built from the values just written rather than reread from the
      // database.
      version = new ProjectVersion();
      version.setId(versionId);
      version.setProjectId(projectId);
      version.setVersionNumber(nextVersion);
      version.setCreationDate(creationTimestamp);
      version.setDescription(description);
      version.setCreatorUserName(userName);
      version.setSnapshotId(snapshotId);
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      ctx.close();
    }
    return version;
  }

  @Override
  public void commitVersion(ProjectVersion version, int reconciledProjectVersion)
    throws HubStorageException {
    // Taken before the connection opens and written as the project's last_updated.
    Timestamp creationTimestamp = new Timestamp(new Date().getTime());
    try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
      ctx.delayCommit();
      String updateSql = "UPDATE PROJECT set last_updated=?,latest_version=? " +
        "where project_id=? ";
      int rowsUpdated;
      // Optimistic check: the project row only moves to the new version if its latest_version
      // still equals the version the caller reconciled against, with -1 meaning the project must
      // have no latest version yet. For example, with latest 5 and reconciled 5, committing
      // version 6 updates one row; if another commit already moved latest to 6, zero rows match
      // and the commit is refused.
      if (reconciledProjectVersion == -1) {
        rowsUpdated = ctx.update(updateSql + " and latest_version is null",
          creationTimestamp, version.getVersionNumber(), version.getProjectId());
      } else {
        rowsUpdated = ctx.update(updateSql + " and latest_version=?",
          creationTimestamp, version.getVersionNumber(), version.getProjectId(),
          reconciledProjectVersion);
      }
      if (rowsUpdated == 0)
        throw new HubStorageException("Project is not reconciled against latest version.");
      // Clearing the stamp set by createVersion makes the version visible to the live-version
      // queries.
      ctx.update("UPDATE PROJECT_VERSION set deleted_timestamp = null WHERE project_version_id = ? AND deleted_timestamp IS NOT NULL",
        version.getId());
      ctx.commit();
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    }
  }

  @Override
  public void deleteVersion(ProjectVersion version)
    throws HubStorageException {
    try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
      ctx.delayCommit();
      // The version is stamped with the current time rather than removed, so its number stays
      // counted by createVersion's max.
      ctx.update("UPDATE PROJECT_VERSION set deleted_timestamp = ? WHERE project_version_id = ?", new Date(), version.getId());
      // Update latest version number
      ctx.update("UPDATE PROJECT set latest_version = (" +
        "SELECT MAX(project_version) FROM PROJECT_VERSION where project_id = ? AND deleted_timestamp IS NULL" +
        ") where project_id = ?", version.getProjectId(), version.getProjectId());
      ctx.commit();
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    }
  }


  @Override
  public Map<String, ChangeType> getChangedObjects(
    int projectId, int snapshotVersionFrom, int snapshotVersionTo)
    throws HubStorageException {
    ArrayList<Object> sqlParams = new ArrayList<Object>();
    String sql = "SELECT project_version, object_name, change_type " +
      "from PROJECT_VERSION_CHANGE c " +
      "join PROJECT_VERSION v on c.project_version_id = v.project_version_id " +
      "where project_id = ? " +
      "AND v.deleted_timestamp IS NULL";
    sqlParams.add(projectId);
    // -1 leaves either end unbounded. The lower bound is exclusive and the upper inclusive, so
    // from 2 to 5 covers versions 3, 4 and 5.
    if (snapshotVersionFrom != -1) {
      sql += " and project_version > ?";
      sqlParams.add(snapshotVersionFrom);
    }
    if (snapshotVersionTo != -1) {
      sql += " and project_version <= ?";
      sqlParams.add(snapshotVersionTo);
    }
    // Ordering by version is what the folding below relies on to combine changes oldest first.
    sql += " order by v.project_version";

    Map<String, ChangeType> changes = new HashMap<String, ChangeType>();
    SQLContext context = new SQLContext(connectionFactory.getConnection());
    try {
      ResultSet rs = context.select(
        sql, sqlParams.toArray());
      while (rs.next()) {
        String objectName = rs.getString("object_name");
        ChangeType change = ChangeType.fromValue(rs.getInt("change_type"));
        // Filter out duplicates
        ChangeType existingChange = changes.get(objectName);
        // Several rows for one object are folded into a single net change. MODIFY then DELETE
        // becomes DELETE. ADD then DELETE drops the object entirely. DELETE then ADD becomes
        // MODIFY. Any other pairing keeps the change already stored, so ADD then MODIFY stays ADD.
        // The rows arrive in version order, oldest first.
        if (existingChange == null) {
          changes.put(objectName, change);
        } else if (existingChange == ChangeType.MODIFY) {
          if (change == ChangeType.DELETE)
            changes.put(objectName, change);
        } else if (existingChange == ChangeType.ADD) {
          if (change == ChangeType.DELETE)
            changes.remove(objectName);
        } else if (existingChange == ChangeType.DELETE) {
          if (change == ChangeType.ADD)
            changes.put(objectName, ChangeType.MODIFY);
        }
      }
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      context.close();
    }
    return changes;
  }

  @Override
  public boolean trySetObjectStatus(int projectId, String objectName,
    WorkSite requestSite, boolean lock, boolean force, int userId)
    throws HubStorageException {
    SQLContext context = new SQLContext(connectionFactory.getConnection());
    try {
      ResultSet rs = context.select("SELECT p.lock_machine, p.lock_folder from " +
        "PROJECT_OBJECT_STATUS p where p.project_id=? and p.object_name=?",
        projectId, objectName);
      WorkSite currentLockSite = null;
      // If several lock rows exist for the object, the last one read is used. The user name is
      // left null because only machine and folder are selected.
      while (rs.next()) {
        currentLockSite = new WorkSite(rs.getString(1), rs.getString(2), null);
      }
      // A lock held at another site blocks both locking and unlocking unless force is set.
      if (currentLockSite != null && !currentLockSite.isSameWorkSite(requestSite) && !force) {
        return false;
      }
      // Locking an object already locked by this site, or unlocking one with no lock or a lock
      // held elsewhere, changes nothing. The second case can only be reached with force, so a
      // forced unlock does not remove another site's lock.
      if ((lock && currentLockSite != null && currentLockSite.isSameWorkSite(requestSite)) ||
        (!lock && (currentLockSite == null || !currentLockSite.isSameWorkSite(requestSite)))) {
        // Nothing to do
        return true;
      }
      context.delayCommit();
      // Any existing row is removed before a new one is inserted, so a forced lock replaces
      // another site's lock and an unlock by the owning site leaves no row.
      if (currentLockSite != null) {
        // Delete previous lock
        context.execute("DELETE from PROJECT_OBJECT_STATUS where project_id=? and object_name=?",
          projectId, objectName);
      }
      if (lock) {
        // Create new lock row
        String insertSql = type.isOracleCompatible() ? INSERT_PO_STATUS_ORACLE : INSERT_PO_STATUS_MYSQL;
        context.execute(insertSql, projectId, objectName,
          requestSite.getMachine(), requestSite.getWorkFolder(), userId, new Timestamp(new Date().getTime()));
      }
      context.commit();
      return true;
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      context.close();
    }
  }

  @Override
  public Map<String, WorkSite> getAuthoringStatus(int projectId)
    throws HubStorageException {
    Map<String, WorkSite> locks = new HashMap<String, WorkSite>();
    SQLContext context = new SQLContext(connectionFactory.getConnection());
    try {
      // The inner join drops locks whose lock_user has no AUTHENTICATION row. Results are keyed by
      // object name, so a second row for the same object overwrites the first.
      ResultSet rs = context.select("SELECT l.object_name, u.user_name, l.lock_machine, l.lock_folder " +
        "FROM PROJECT_OBJECT_STATUS l join AUTHENTICATION u on l.lock_user = u.authentication_id " +
        "where l.project_id=?", projectId);
      while (rs.next()) {
        String objectName = rs.getString(1);
        String lockedBy = rs.getString(2);
        String lockMachine = rs.getString(3);
        String lockFolder = rs.getString(4);
        locks.put(objectName, new WorkSite(lockMachine, lockFolder, lockedBy));
      }
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      context.close();
    }
    return locks;
  }

  @Override
  public Map<String, WorkSite> getAuthoringStatus(String projectName)
    throws HubStorageException {
    Map<String, WorkSite> locks = new HashMap<String, WorkSite>();
    SQLContext context = new SQLContext(connectionFactory.getConnection());
    try {
      // Looks the project up by name without a deleted_timestamp filter; projects removed by
      // deleteProject have been renamed, so their old name no longer matches.
      ResultSet rs = context.select("SELECT l.object_name, u.user_name, l.lock_machine, l.lock_folder " +
          "FROM PROJECT_OBJECT_STATUS l join AUTHENTICATION u on l.lock_user = u.authentication_id join " +
          "PROJECT p on p.project_id = l.project_id " +
          "where p.project_name=?",
        projectName);
      while (rs.next()) {
        String objectName = rs.getString(1);
        String lockedBy = rs.getString(2);
        String lockMachine = rs.getString(3);
        String lockFolder = rs.getString(4);
        locks.put(objectName, new WorkSite(lockMachine, lockFolder, lockedBy));
      }
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      context.close();
    }
    return locks;
  }

  @Override
  public void releaseAllObjects(int projectId, WorkSite requestSite)
    throws HubStorageException {
    SQLContext context = new SQLContext(connectionFactory.getConnection());
    try {
      // Clears every lock the given machine and folder hold in this project in one statement,
      // without delayCommit.
      context.execute("DELETE from PROJECT_OBJECT_STATUS where project_id=? and lock_machine=? and lock_folder=?",
        projectId, requestSite.getMachine(), requestSite.getWorkFolder());
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      context.close();
    }
  }

  @Override
  public void releaseAllObjectsByUser(int userId) throws HubStorageException {
    SQLContext context = new SQLContext(connectionFactory.getConnection());
    try {
      // Removes the user's locks in every project, not just one.
      context.execute("DELETE from PROJECT_OBJECT_STATUS where lock_user=?", userId);
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      context.close();
    }
  }
}
