/*
 * Stores modules and their versions in the MODULE and MODULE_VERSION tables over JDBC; each
 * database method opens its own SQLContext and rethrows any SQLException as HubStorageException. A
 * version row whose version_number is NULL serves as the module's working draft. updateModuleDraft
 * creates or overwrites that draft, and addModuleVersion either promotes it to the next number or
 * inserts a new numbered row. Inserts choose Oracle sequence SQL or MySQL SQL from the DBType.
 * Every stored definition is fingerprinted with generateSHA256, and rulebase snapshots go through
 * a SnapshotDAOImpl built from the same connection factory.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.LiveModuleVersion;
import com.oracle.determinations.hub.model.Module;
import com.oracle.determinations.hub.model.ModuleVersion;
import com.oracle.determinations.hub.model.SnapshotView;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.DBType;
import com.oracle.determinations.hub.storage.jdbc.SnapshotDAOImpl;
import com.oracle.determinations.util.Hex;
import com.oracle.determinations.util.sql.SQLContext;
import com.oracle.determinations.util.sql.SQLUpdate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ModuleDAO {

    /**
     * Calendar zone used when reading create_timestamp, so stored values are read as GMT rather
     * than in the JVM's default zone.
     */
    private static TimeZone gmtTZ = TimeZone.getTimeZone("GMT");

    private final ConnectionFactory connectionFactory;
    private final DBType type;

    /**
     * Built in the constructor from the same factory and DBType, so snapshot rows are written
     * through the caller's SQLContext in addModuleVersion and read on their own in
     * getModuleVersionRulebase.
     */
    private final SnapshotDAO snapshotDAO;

    public ModuleDAO(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        this.type = type;
        this.snapshotDAO = new SnapshotDAOImpl(connectionFactory, type);
    }

    /**
     * Column order matters: moduleFromRS reads id from column 1 and name from column 2.
     */
    private String SELECT_MODULE
        = "SELECT module_id, module_name FROM MODULE";

    /**
     * Columns 1 to 5 map positionally in versionSummaryFromRS; the detail query below repeats them
     * and adds definition as column 6 for versionDetailFromRS.
     */
    private String SELECT_MODULE_VERSION_SUMMARY
        = "SELECT module_version_id, version_number, create_timestamp, rulebase_deployable, fingerprint_sha256 FROM MODULE_VERSION";
    private String SELECT_MODULE_VERSION_DETAIL
        = "SELECT module_version_id, version_number, create_timestamp, rulebase_deployable, fingerprint_sha256, definition FROM MODULE_VERSION";

    private String INSERT_MODULE_MYSQL = "insert into MODULE (module_name) VALUES (?)";
    /**
     * The Oracle variants fill the key from a sequence via NEXTVAL, while the MySQL variants omit
     * the key column and leave it to the database.
     */
    private String INSERT_MODULE_ORACLE = "insert into MODULE (module_id, module_name) VALUES (module_seq.NEXTVAL, ?)";
    private String INSERT_MODULE_VERSION_MYSQL = "INSERT INTO MODULE_VERSION (module_id,version_number,create_timestamp,definition,rulebase_deployable,fingerprint_sha256,snapshot_id) VALUES (?,?,?,?,?,?,?)";
    private String INSERT_MODULE_VERSION_ORACLE = "INSERT INTO MODULE_VERSION (module_version_id, module_id,version_number,create_timestamp,definition,rulebase_deployable,fingerprint_sha256,snapshot_id) VALUES (module_version_seq.NEXTVAL, ?,?,?,?,?,?,?)";

    /**
     * Draft variants leave out snapshot_id; updateModuleDraft passes null for version_number,
     * which is what marks the row as a draft.
     */
    private String INSERT_MODULE_DRAFT_UPDATE_MYSQL = "INSERT INTO MODULE_VERSION (module_id,version_number,create_timestamp,definition,rulebase_deployable,fingerprint_sha256) VALUES (?,?,?,?,?,?)";
    private String INSERT_MODULE_DRAFT_UPDATE_ORACLE = "INSERT INTO MODULE_VERSION (module_version_id, module_id,version_number,create_timestamp,definition,rulebase_deployable,fingerprint_sha256) VALUES (module_version_seq.NEXTVAL, ?,?,?,?,?,?)";



    /**
     * Returns every module row in query order, or an empty list if the table is empty.
     */
    public List<Module> getModuleSummaries() throws HubStorageException {
        List<Module> list = new ArrayList<>();
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = ctx.select(SELECT_MODULE);

            while (rs.next())
                list.add(moduleFromRS(rs));
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
        return list;
    }

    /**
     * Looks up by exact name and returns null when nothing matches; if several rows share the
     * name, only the first one returned is used.
     */
    public Module findModule(String name) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = ctx.select(SELECT_MODULE + " where module_name=?", name);
            if (rs.next())
                return moduleFromRS(rs);
            else
                return null;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Unlike findModule, a missing id is reported by throwing HubStorageException rather than by
     * returning null.
     */
    public Module getModule(int id) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = ctx.select(SELECT_MODULE + " where module_id=?", id);
            if (rs.next())
                return moduleFromRS(rs);
            else
                throw new HubStorageException("Could not find module");
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    private static Module moduleFromRS(ResultSet rs) throws SQLException {
        return new Module(rs.getInt(1), rs.getString(2));
    }

    public List<ModuleVersion> listModuleVersions(Module module) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            List<ModuleVersion> versions = new ArrayList<>();

            // Includes the draft row, if any; its NULL version_number comes back from getInt as 0
            // in the resulting ModuleVersion.
            ResultSet rs = ctx.select(SELECT_MODULE_VERSION_SUMMARY+" WHERE module_id=?", module.id);
            while (rs.next())
                versions.add(versionSummaryFromRS(module.id, rs));

            return versions;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    public void updateModule(Module module) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            SQLUpdate update = new SQLUpdate("MODULE")
                .optColumn("module_name", module.name)
                .where("module_id=?", module.id);

            // A count of 0 means no row had that module_id, which is reported as not found instead
            // of being ignored.
            int rowsUpdated = update.execute(ctx);
            if (rowsUpdated == 0)
                throw new HubStorageException("Module cannot be found.");
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    public void insertModule(Module module) throws HubStorageException {
        String insertSql = (type.isOracleCompatible() ?
                INSERT_MODULE_ORACLE : INSERT_MODULE_MYSQL);

        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            // insertRow returns the generated key, which is written back into the caller's Module
            // so it can be used for later lookups.
            int newId = ctx.insertRow(insertSql, "module_id", module.name.value);
            module.id = newId;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }

    }

    public void deleteModuleDraft(int moduleId) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
                // Only the NULL-numbered draft row is removed; numbered versions of the module are
                // kept.
                ctx.update("DELETE FROM MODULE_VERSION WHERE module_id=? AND version_number IS NULL;", moduleId);
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Creates the module's draft if none exists, otherwise overwrites its definition, deployable
     * flag and fingerprint; the draft keeps its original create_timestamp and its id.
     */
    public void updateModuleDraft(ModuleVersion version) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = ctx.select(SELECT_MODULE_VERSION_SUMMARY+
                    " WHERE version_number is null AND module_id = ?", version.moduleId);
            ModuleVersion currentDraft = rs.next() ? versionSummaryFromRS(version.moduleId, rs) : null;

            if (currentDraft == null) {
                // insert
                String insertSql = (type.isOracleCompatible() ?
                        INSERT_MODULE_DRAFT_UPDATE_ORACLE : INSERT_MODULE_DRAFT_UPDATE_MYSQL);

                // Passes null as the key column name, so the generated id is not stored back into
                // the version; the second null is the version_number that marks the draft.
                ctx.insertRow(insertSql, null,
                        version.moduleId,null,
                        new Timestamp(Calendar.getInstance().getTimeInMillis()),
                        version.jsonDefinition,
                        version.isDeployable,
                        generateSHA256(version.jsonDefinition)
                        );
             } else { //update
                SQLUpdate update = new SQLUpdate("MODULE_VERSION")
                     .addColumn("definition", version.jsonDefinition)
                     .addColumn("rulebase_deployable", version.isDeployable)
                     .addColumn("fingerprint_sha256", generateSHA256(version.jsonDefinition))
                     .where("module_version_id=? AND version_number IS NULL", currentDraft.id);

                 int updateCount = update.execute(ctx);
                 if (updateCount == 0)
                     throw new HubStorageException("Module version not found.");
            }
         } catch (SQLException ex) {
             throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
         }
    }

    public void addModuleVersion(ModuleVersion version) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
           int nextVersion;
           {
                // MAX ignores the draft's NULL, so this finds the highest numbered version; if the
                // module has none, MAX is NULL, the equality matches no row and numbering starts
                // at 1.
                ResultSet rs = ctx.select(SELECT_MODULE_VERSION_SUMMARY+
                        " WHERE version_number = (SELECT MAX(version_number) FROM MODULE_VERSION WHERE module_id=?) "
                    + "AND module_id = ?", version.moduleId, version.moduleId);
                ModuleVersion currentMax = rs.next() ? versionSummaryFromRS(version.moduleId, rs) : null;
                // For example, if versions 1 to 3 exist, currentMax.versionNumber is 3 and the new
                // version becomes 4.
                nextVersion = currentMax != null ? currentMax.versionNumber+1 : 1;
            }

            ResultSet rs = ctx.select(SELECT_MODULE_VERSION_SUMMARY+
                    " WHERE version_number is null AND module_id = ?", version.moduleId);
            ModuleVersion currentDraft = rs.next() ? versionSummaryFromRS(version.moduleId, rs) : null;

            Integer snapshotId = null;

            // create new snapshot here if necessary
            if (version.snapshot != null) {
                // The snapshot is created on the same SQLContext before the version row exists,
                // and its id is stored in the new or promoted row; a null snapshot leaves
                // snapshot_id NULL.
                snapshotId = snapshotDAO.create(ctx, ByteBuffer.wrap(version.snapshot));
            }

            // Without a draft, a fresh numbered row is inserted; with one, that draft row is
            // promoted in place so the module has no draft left afterwards.
            if (currentDraft == null) {
                // insert
                String insertSql = (type.isOracleCompatible() ?
                        INSERT_MODULE_VERSION_ORACLE : INSERT_MODULE_VERSION_MYSQL);
                version.id = ctx.insertRow(insertSql, "module_id",
                        version.moduleId,
                        nextVersion,
                        new Timestamp(Calendar.getInstance().getTimeInMillis()),
                        version.jsonDefinition,
                        version.isDeployable,
                        generateSHA256(version.jsonDefinition),
                        snapshotId);
            } else {
                // Promotion also resets create_timestamp to now, so the numbered version carries
                // the time it was published rather than when the draft began.
                SQLUpdate update = new SQLUpdate("MODULE_VERSION")
                    .addColumn("version_number", nextVersion)
                    .addColumn("create_timestamp", new Timestamp(Calendar.getInstance().getTimeInMillis()))
                    .addColumn("definition", version.jsonDefinition)
                    .addColumn("rulebase_deployable", version.isDeployable)
                    .addColumn("fingerprint_sha256", generateSHA256(version.jsonDefinition))
                    .addColumn("snapshot_id", snapshotId)
                    .where("module_version_id=? AND version_number IS NULL", currentDraft.id);

                int updateCount = update.execute(ctx);
                if (updateCount == 0)
                    throw new HubStorageException("Module version not found.");
                // The promoted row keeps its original id, which is reported back to the caller
                // together with the new number.
                version.id = currentDraft.id;
            }

            version.versionNumber = nextVersion;
         } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    public ModuleVersion findModuleVersion(Module module, int versionNumber) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            // A versionNumber of 0 or below selects the draft instead of a numbered version; the
            // result includes the definition, unlike listModuleVersions.
            ResultSet rs = (versionNumber > 0) ?
                    ctx.select(SELECT_MODULE_VERSION_DETAIL + " WHERE module_id=? AND version_number=?", module.id, versionNumber) :
                    ctx.select(SELECT_MODULE_VERSION_DETAIL + " WHERE module_id=? AND version_number IS NULL", module.id);

            if (rs.next())
                return versionDetailFromRS(module.id, rs);
            else
                return null;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    private static ModuleVersion versionSummaryFromRS(int moduleId, ResultSet rs) throws SQLException {
        // The GMT calendar makes the driver read the stored timestamp as GMT instead of in the
        // JVM's local zone.
        Calendar cal = Calendar.getInstance(gmtTZ);
        rs.getTimestamp(3, cal); // timestamp is GMT
        return new ModuleVersion(rs.getInt(1), moduleId,
                rs.getInt(2), rs.getTimestamp(3, Calendar.getInstance(gmtTZ)), rs.getBoolean(4), rs.getString(5));
    }

    /**
     * Only valid on rows from SELECT_MODULE_VERSION_DETAIL, since it reads column 6, which the
     * summary query does not select.
     */
    private static ModuleVersion versionDetailFromRS(int moduleId, ResultSet rs) throws SQLException {
        ModuleVersion vers = versionSummaryFromRS(moduleId, rs);
        vers.jsonDefinition = rs.getString(6);
        return vers;
    }

    public void deleteModuleByName(String name) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            // A missing name is reported by throwing HubStorageException rather than deleting
            // nothing in silence.
            ResultSet rs = ctx.select("SELECT module_id FROM MODULE WHERE module_name=?", name);
            if (!rs.next())
                throw new HubStorageException("Module not found");

            int moduleId = rs.getInt(1);
            // The version rows are deleted before the module row, and both deletes sit between
            // delayCommit() and commit() so they are committed together.
            ctx.delayCommit();
            ctx.update("DELETE FROM MODULE_VERSION where module_id=?", moduleId);
            ctx.update("DELETE FROM MODULE where module_id=?", moduleId);
            ctx.commit();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the most recent rulebase fingerprint for all modules, if any.
     * @return list of module live version informations
     * @throws HubStorageException
     */
    public List<LiveModuleVersion> getLiveModuleSnapshots() throws HubStorageException {
        ArrayList<LiveModuleVersion> result = new ArrayList<>();
        // The inner join keeps only the highest-numbered row per module, which ignores drafts; the
        // LEFT OUTER JOIN keeps modules with no numbered version, whose version columns are then
        // NULL.
        String sql = "SELECT m.module_name, versions.version_number, versions.module_version_id, versions.fingerprint_sha256, versions.snapshot_id "
                + "FROM MODULE m LEFT OUTER JOIN (SELECT v.module_id, v.version_number, v.module_version_id, v.fingerprint_sha256, v.snapshot_id "
                + "FROM MODULE_VERSION v INNER JOIN (SELECT l.module_id, MAX(l.version_number) version_number from MODULE_VERSION l group by l.module_id"
                + ") latest ON v.module_id = latest.module_id AND v.version_number = latest.version_number) versions ON versions.module_id = m.module_id";
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = ctx.select(sql);
            while (rs.next()) {
                String name = rs.getString(1);
                // For a module with no numbered version, getInt turns the NULL columns into 0 and
                // getString gives a null fingerprint.
                int versionNumber = rs.getInt(2);
                int moduleVersionId = rs.getInt(3);
                String sha256 = rs.getString(4);
                Integer snapshot = rs.getInt(5);
                // getInt returns 0 for SQL NULL, so wasNull is what tells a missing snapshot apart
                // from snapshot id 0.
                if (rs.wasNull())
                    snapshot = null;
                result.add(new LiveModuleVersion(name, versionNumber, moduleVersionId, sha256, snapshot));
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Retrieves rulebase associated with given module version.
     * Can be expensive if run on a large set of versions
     * @param moduleVersionId
     * @return the rulebase data, or null if given module version does not have a snapshot associated, or module version got deleted
     * @throws HubStorageException
     */
    public byte[] getModuleVersionRulebase(int moduleVersionId) throws HubStorageException {
        String sql = "select v.snapshot_id from MODULE_VERSION v where v.module_version_id=?";
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = ctx.select(sql, moduleVersionId);
            if (!rs.next())
                return null;
            int snapshotId = rs.getInt(1);
            // A row with a NULL snapshot_id has no stored rulebase, so null is returned just as
            // for an unknown version id.
            if (rs.wasNull())
                return null;
            byte [] snapshot = snapshotDAO.getBySnapshotId(snapshotId);
            // The stored snapshot bytes are parsed by SnapshotView, and only the compiled rulebase
            // part is returned.
            SnapshotView snapshotView = new SnapshotView(snapshot);
            return snapshotView.getCompiledRulebase();
        } catch (IOException ex) {
            throw new HubStorageException("IO exception occurred: " + ex.getMessage(), ex);
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Hashes the UTF-8 bytes of the string with SHA-256 and returns the 32-byte digest in the form
     * Hex.bytesToHex gives; a null string throws NullPointerException.
     */
    public static String generateSHA256(String str){
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(str.getBytes(StandardCharsets.UTF_8));
            return Hex.bytesToHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this path is treated as a
            // broken runtime rather than a storage error.
            throw new IllegalStateException("missing SHA-256 algorithm");
        }
    }
}
