/*
 * Stores modules and their numbered versions in the MODULE and MODULE_VERSION tables through JDBC.
 * Each public method opens its own SQLContext from the ConnectionFactory in try-with-resources and
 * wraps any SQLException in a HubStorageException. Module rows are mapped by moduleFromRS. Version
 * rows are mapped by versionSummaryFromRS, or by versionDetailFromRS when the definition column is
 * selected, so the column order of the SELECT strings must match those mappers. addModuleVersion
 * either rewrites a recent draft in place or inserts the next version number, and
 * deleteModuleByName removes versions before the module itself.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Module;
import com.oracle.determinations.hub.model.ModuleVersion;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.DBType;
import com.oracle.determinations.util.sql.SQLContext;
import com.oracle.determinations.util.sql.SQLUpdate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ModuleDAO {
    /**
     * Shared GMT zone used when reading create_timestamp, so the stored value is read as UTC,
     * matching the UTC_TIMESTAMP() written on insert.
     */
    private static TimeZone gmtTZ = TimeZone.getTimeZone("GMT");

    private final ConnectionFactory connectionFactory;
    private final DBType type;
    /**
     * Age limit in seconds for reusing a draft: addModuleVersion overwrites the latest version
     * only while it is a draft younger than this, that is, under one hour.
     */
    private int DRAFT_DURATION = 3600;

    public ModuleDAO(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        this.type = type;
    }

    private String SELECT_MODULE =
        "SELECT module_id, module_name " +
        "FROM MODULE";

    /**
     * Column 4 is the row's age in seconds, computed by the database from create_timestamp to
     * UTC_TIMESTAMP(); versionSummaryFromRS reads it as secondsSinceCreated.
     */
    private String SELECT_MODULE_VERSION_SUMMARY =
        "SELECT module_version_id, version_number, create_timestamp, " +
        "TIMESTAMPDIFF(second, create_timestamp, UTC_TIMESTAMP()), is_draft, rulebase_deployable " +
        "FROM MODULE_VERSION";

    /**
     * Same six columns as the summary query, plus definition as column 7, which
     * versionDetailFromRS reads after delegating the rest.
     */
    private String SELECT_MODULE_VERSION_DETAIL =
        "SELECT module_version_id, version_number, create_timestamp, " +
        "TIMESTAMPDIFF(second, create_timestamp, UTC_TIMESTAMP()), is_draft, rulebase_deployable, definition " +
        "FROM MODULE_VERSION";

    /**
     * Returns every module row in result-set order; an empty table yields an empty list, not null.
     */
    public List<Module> getModuleSummaries() throws HubStorageException {
        List<Module> list = new ArrayList<>();
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = ctx.select(SELECT_MODULE);
            while (rs.next()) {
                list.add(moduleFromRS(rs));
            }
        }
        catch ( SQLException ex ) {
            throw new HubStorageException( "SQL exception occurred: " + ex.getMessage(), ex );
        }

        return list;
    }

    /**
     * Returns null when no row has that name; if several rows share it, only the first returned is
     * mapped.
     */
    public Module findModule(String name) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = ctx.select(SELECT_MODULE + " where module_name=?", name);
            if (!rs.next()) {
                return null;
            }
            return moduleFromRS(rs);
        }
        catch ( SQLException ex ) {
            throw new HubStorageException( "SQL exception occurred: " + ex.getMessage(), ex );
        }
    }

    /**
     * Unlike findModule, a missing id is reported by throwing HubStorageException rather than by
     * returning null.
     */
    public Module getModule(int id) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = ctx.select(SELECT_MODULE + " where module_id=?", id);
            if (!rs.next()) {
                throw new HubStorageException("Could not find module");
            }
            return moduleFromRS(rs);
        }
        catch ( SQLException ex ) {
            throw new HubStorageException( "SQL exception occurred: " + ex.getMessage(), ex );
        }
    }

    private static Module moduleFromRS(ResultSet rs) throws SQLException {
        return new Module(rs.getInt(1), rs.getString(2));
    }

    /**
     * Only module.id is used for the query; the summaries carry no definition, and an unknown
     * module gives an empty list.
     */
    public List<ModuleVersion> listModuleVersions(Module module) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            List<ModuleVersion> versions = new ArrayList<>();

            ResultSet rs = ctx.select(SELECT_MODULE_VERSION_SUMMARY + " WHERE module_id=?", module.id);
            while (rs.next()) {
                versions.add(versionSummaryFromRS(module.id, rs));
            }

            return versions;  
        }
        catch ( SQLException ex ) {
            throw new HubStorageException( "SQL exception occurred: " + ex.getMessage(), ex );
        }
    }

    public void updateModule(Module module) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            SQLUpdate update = new SQLUpdate("MODULE")
                .optColumn("module_name", module.name)
                .where("module_id=?", module.id);

            // A zero row count means no module has that id, which is reported as an error rather
            // than ignored.
            int rowsUpdated = update.execute(ctx);
            if (rowsUpdated == 0) {
                throw new HubStorageException("Module cannot be found.");
            }
        }
        catch ( SQLException ex ) {
            throw new HubStorageException( "SQL exception occurred: " + ex.getMessage(), ex );
        }
    }

    public void insertModule(Module module) throws HubStorageException {
        int newId;
        String insertSql;
        // Only the MySQL type gets insert SQL; any other DBType throws a RuntimeException before a
        // connection is opened.
        if (type == DBType.MYSQL) {
            insertSql = "insert into MODULE (module_name) VALUES (?)";
        } else {
            throw new RuntimeException("Oracle not yet supported");
        }
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            // insertRow returns the generated module_id, which is written back onto the passed
            // Module so the caller holds the new id.
            newId = ctx.insertRow(insertSql, "module_id", module.name);
            module.id = newId;
        }
        catch ( SQLException ex ) {
            throw new HubStorageException( "SQL exception occurred: " + ex.getMessage(), ex );
        }
    }

    public void addModuleVersion(ModuleVersion version) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            //get the max version
            ResultSet rsMaxVersion = ctx.select(
                SELECT_MODULE_VERSION_SUMMARY + " " +
                "WHERE version_number = (SELECT MAX(version_number) FROM MODULE_VERSION WHERE module_id=?) " +
                "AND module_id = ?", 
                    version.moduleId, version.moduleId);

            ModuleVersion maxVersion = rsMaxVersion.next() ?  versionSummaryFromRS(version.moduleId, rsMaxVersion) : null;
            // Example: if the latest is version 4 and it is a draft created 1200 seconds ago, this
            // branch overwrites row 4 and the caller sees versionNumber 4; if it was created 4000
            // seconds ago or is not a draft, the else branch inserts version 5.
            if (maxVersion != null &&
                    maxVersion.isDraft &&
                    maxVersion.secondsSinceCreated < DRAFT_DURATION) {
                SQLUpdate update = new SQLUpdate("MODULE_VERSION")
                    .addColumn("is_draft", version.isDraft)
                    .addColumn("definition", version.jsonDefinition)
                    .addColumn("rulebase_deployable", version.isDeployable)
                    .where("module_version_id=?", maxVersion.id);
    
                int updateCount = update.execute(ctx);
                if (updateCount == 0) {
                    throw new HubStorageException("Module version not found.");
                }
                // The reused row keeps its number, and version.id is not assigned on this path;
                // only the insert branch sets it.
                version.versionNumber = maxVersion.versionNumber;
            } else {
                // A module with no versions yet starts at 1.
                int nextVersion = maxVersion != null ? maxVersion.versionNumber + 1 : 1;  
                String insertSql = "INSERT INTO MODULE_VERSION (module_id,version_number,create_timestamp,is_draft,definition,rulebase_deployable) VALUES (?,?,UTC_TIMESTAMP(),?,?,?)";
                version.id = ctx.insertRow(
                    insertSql,
                    "module_id",
                    version.moduleId,
                    nextVersion,
                    version.isDraft,
                    version.jsonDefinition,
                    version.isDeployable
                );
                version.versionNumber = nextVersion;
            }
        }
        catch ( SQLException ex ) {
            throw new HubStorageException( "SQL exception occurred: " + ex.getMessage(), ex );
        }
    }

    public ModuleVersion findModuleVersion(Module module, int versionNumber) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = ctx.select(
                SELECT_MODULE_VERSION_DETAIL + " WHERE module_id=? AND version_number = ?", 
                module.id, versionNumber);

            // Returns null when the module has no version with that number; otherwise the result
            // includes the definition.
            return rs.next() ?  versionDetailFromRS(module.id, rs) : null;
        }
        catch ( SQLException ex ) {
            throw new HubStorageException( "SQL exception occurred: " + ex.getMessage(), ex );
        }
    }

    /**
     * Maps the six summary columns by position: id, version number, timestamp read in GMT, age in
     * seconds, draft flag and deployable flag.
     */
    private static ModuleVersion versionSummaryFromRS(int moduleId, ResultSet rs) throws SQLException {
        Calendar cal = Calendar.getInstance(gmtTZ);
        rs.getTimestamp(3, cal);
        return new ModuleVersion(
            rs.getInt(1),
            moduleId,
            rs.getInt(2),
            rs.getTimestamp(3, Calendar.getInstance(gmtTZ)),
            rs.getInt(4),
            rs.getBoolean(5),
            rs.getBoolean(6)
        );
    }

    private static ModuleVersion versionDetailFromRS(int moduleId, ResultSet rs) throws SQLException {
        ModuleVersion vers = versionSummaryFromRS(moduleId, rs);
        vers.jsonDefinition = rs.getString(7);
        return vers;
    }

    public void deleteModuleByName(String name) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            // An unknown name throws HubStorageException before anything is deleted.
            ResultSet rs = ctx.select("SELECT module_id FROM MODULE WHERE module_name=?", name);
            if (!rs.next()) {
                throw new HubStorageException("Module not found");
            }
            int moduleId = rs.getInt(1);
            // Both deletes sit between delayCommit and commit, and the version rows go first so
            // that none are left referring to the removed module id.
            ctx.delayCommit();
            ctx.update("DELETE FROM MODULE_VERSION where module_id=?", moduleId);
            ctx.update("DELETE FROM MODULE where module_id=?", moduleId);
            ctx.commit();
        }
        catch ( SQLException ex ) {
            throw new HubStorageException( "SQL exception occurred: " + ex.getMessage(), ex );
        }
    }
}
