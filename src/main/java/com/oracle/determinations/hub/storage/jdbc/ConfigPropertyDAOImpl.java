/*
 * Reads and writes rows of the CONFIG_PROPERTY table, where each named property holds either an
 * integer or a string value in separate columns, along with a type code and a public flag.
 * Full-table reads go through getAllConfigurationProperties, which caches the built
 * ConfigurationProperties on the current HubRequestContext. getPropertySet, getProperty,
 * getHubFeatureSet and getHubSchemaVersion all read from that snapshot. Every write method clears
 * the cached snapshot in its finally block, so later reads in the same request see the change. The
 * public-property reads skip the cache, query the table directly and also load the description
 * column.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.ConfigurationProperties;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.util.HubRequestContext;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigPropertyDAOImpl
	implements ConfigPropertyDAO
{
	private static final Logger log = LogManager.getLogger(ConfigPropertyDAOImpl.class);
    /**
     * Selects every row without the description column, so rows from this query are converted with
     * includeDescription false.
     */
    private static final String PROPERTY_SELECT = "SELECT config_property_name, config_property_type, config_property_int_value, config_property_str_value, config_property_public FROM CONFIG_PROPERTY";
    /**
     * Value of config_property_public that marks a property public; any other value, including SQL
     * NULL, which getInt reads as 0, makes the property non-public.
     */
    private static final int PUBLIC_PROPERTY_VALUE = 1;
    /**
     * Restricted to public rows and also selects the description, which getFromResultSet reads
     * when includeDescription is true. getPublicProperty appends an AND clause to this text, so
     * the text must keep ending in a WHERE condition.
     */
    private static final String PUBLIC_PROPERTY_SELECT = "SELECT config_property_name, config_property_type, config_property_int_value, config_property_str_value, config_property_public, config_property_description FROM CONFIG_PROPERTY WHERE config_property_public=1";

    //columns
    private static final String CONFIG_PROPERTY_DESCRIPTION_COL = "config_property_description";
    private static final String CONFIG_PROPERTY_INT_VALUE_COL = "config_property_int_value";
    private static final String CONFIG_PROPERTY_STR_VALUE_COL = "config_property_str_value";
    private static final String CONFIG_PROPERTY_NAME_COL = "config_property_name";
    private static final String CONFIG_PROPERTY_TYPE_COL = "config_property_type";

    /**
     * Property names that getHubFeatureSet reads as booleans; entry i pairs with FEATURE_FLAGS[i],
     * so the two arrays must keep the same length and order.
     */
    private static final String FEATURE_NAMES[] = new String[]
    {
        "feature_repository_enabled",
        "feature_mobile_enabled",
        "feature_deployment_stats_enabled",
        "feature_gse_operations_enabled",
        "feature_compatibility_mode_enabled",
        "feature_assess_api_enabled",
        "feature_offer_anon_assess",
        "feature_live_projects_enabled",
        "feature_web_rules_enabled",
        "feature_auto_data_maintenance",
        "feature_interaction_statistics"
    };

    // feature bit for each entry of FEATURE_NAMES, by position
    private static final int FEATURE_FLAGS[] = new int[]
    {
        2,
        8,
        16,
        32,
        64,
        128,
        256,
        1024,
        65536,
        4096,
        8192
    };

    /**
     * Name of the row holding the schema version string, read by getHubSchemaVersion and written
     * by updateHubSchemaVersionToCurrent.
     */
    private static final String SCHEMA_VERSION_PROPERTY_NAME = "schema_version";

    private final ConnectionFactory connectionFactory;
    private final DBType type;

    public ConfigPropertyDAOImpl(ConnectionFactory connectionFactory, DBType type)
    {
        this.connectionFactory = connectionFactory;
        // Only the database type is null-checked; the connection factory is stored as given.
        this.type = Objects.requireNonNull(type);
    }

    /**
     * Inserts a new integer row. If the name already exists and allowUpdateIfExists is true, it
     * rewrites the row as an integer and nulls the string column. If the name exists and the flag
     * is false, it throws HubStorageException.
     */
    @Override
    public void insertIntProperty(String name, Integer value, boolean allowUpdateIfExists) throws HubStorageException
    {
        if (name == null) {
            throw new IllegalArgumentException("property name cannot be null");
        }

        if (log.isDebugEnabled()) {
            log.debug("inserting int property name=" + name + " value= " + value + " allow update=" + allowUpdateIfExists);
        }

        // Existence is checked with mandatory false, so a missing name yields null instead of an
        // exception; the check goes through getAllConfigurationProperties and may be answered from
        // the request cache before any connection is taken.
        Property oldP = getProperty(name, false);
        // Each call takes its own connection, which the finally block closes.
        Connection conn = this.connectionFactory.getConnection();

        PreparedStatement ps = null;

        try
        {
            if (oldP == null)
            {
                ps = conn.prepareStatement("INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value) VALUES(?,?,?)");
                ps.setString(1, name);
                ps.setInt(2, Property.TYPE_INTEGER);
                ps.setInt(3, value);
                ps.executeUpdate();
            }
            else
            {
                if (!allowUpdateIfExists)
                    throw new HubStorageException("Property " + name + " already exists");
                // Nulling the string column keeps the row consistent with getFromResultSet, which
                // rejects an integer-typed row that still holds a string value.
                ps = conn.prepareStatement("UPDATE CONFIG_PROPERTY SET config_property_type=?, config_property_int_value=?, " + 
                		"config_property_str_value=NULL WHERE config_property_name=?");
                ps.setInt(1, Property.TYPE_INTEGER);
                ps.setInt(2, value);
                ps.setString(3, name);
                ps.executeUpdate();
            }
        }
        catch (SQLException e)
        {
            throw new HubStorageException("error setting property", e);
        }
        finally
        {
            // Runs on success and on failure, including the already-exists exception, so the
            // connection is released and the request cache dropped either way.
            DataSourceUtil.close(ps, conn);
            clearCache();
        }
    }

    /**
     * Same steps as insertIntProperty for string values: insert a new row, or, when updating is
     * allowed, overwrite the type and string value and null the integer column.
     */
    @Override
    public void insertStringProperty(String name, String value, boolean allowUpdateIfExists) throws HubStorageException
    {
        if (name == null) {
            throw new IllegalArgumentException("property name cannot be null");
        }
        if (log.isDebugEnabled()) {
            log.debug("inserting string property name=" + name + " value= " + value + " allow update=" + allowUpdateIfExists);
        }

        Property oldP = getProperty(name, false);
        Connection conn = this.connectionFactory.getConnection();

        PreparedStatement ps = null;

        try
        {
            if (oldP == null)
            {
                ps = conn.prepareStatement("INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value) VALUES(?,?,?)");
                ps.setString(1, name);
                ps.setInt(2, Property.TYPE_STRING);
                ps.setString(3, value);
                ps.executeUpdate();
            }
            else
            {
                if (!allowUpdateIfExists)
                    throw new HubStorageException("Property " + name + " already exists");
                // Nulling the integer column matters because getFromResultSet rejects a
                // string-typed row that has an integer value.
                ps = conn.prepareStatement("UPDATE CONFIG_PROPERTY SET config_property_type=?, config_property_str_value=?, " + 
                			"config_property_int_value=NULL WHERE config_property_name=?");
                ps.setInt(1, Property.TYPE_STRING);
                ps.setString(2, value);
                ps.setString(3, name);
                ps.executeUpdate();
            }
        }
        catch (SQLException e)
        {
            throw new HubStorageException("error setting property", e);
        }
        finally
        {
            DataSourceUtil.close(ps, conn);
            clearCache();
        }
    }

    @Override
    public void updateHubSchemaVersionToCurrent() throws HubStorageException
    {
        log.debug("Updating Hub schema version to {}", "12.2.17.343");
        // Goes through updateProperties, which only updates; if no schema_version row exists, the
        // UPDATE matches nothing and no row is created.
        updateProperties(new Property(SCHEMA_VERSION_PROPERTY_NAME, "12.2.17.343", Property.TYPE_STRING));
    }

    @Override
    public void updateProperties(Set<Property> properties) throws HubStorageException
    {
        // Copies the set into an array and delegates to the varargs overload, so both forms share
        // one batch and one commit.
        Property[] props = new Property[properties.size()];
        updateProperties(properties.toArray(props));
    }

    /**
     * Updates the value columns of existing rows, matched by name, in one JDBC batch and one
     * commit. The stored type column is left as it was, and names with no row are not created.
     */
    @Override
    public void updateProperties(Property... properties) throws HubStorageException
    {
        Connection conn = this.connectionFactory.getConnection();

        PreparedStatement ps = null;

        try
        {
            // Auto-commit is turned off so the whole batch commits at once; the caller's setting
            // is restored after the commit.
            boolean oldAuto = conn.getAutoCommit();
            conn.setAutoCommit(false);
            ps = conn.prepareStatement("UPDATE CONFIG_PROPERTY SET config_property_int_value=?, " + 
            					"config_property_str_value=?  WHERE config_property_name=?");
            for (Property property : properties) {
                log.debug("Preparing statement for "+property.getName()+" = "+property.getValue());
                // Integer properties write the integer column, or SQL NULL when the value is null,
                // and clear the string column. All other properties clear the integer column and
                // write the value cast to String.
                if (property.isInteger()) {
                    log.debug("Setting integer property="+property.getIntegerValue());
                    if (property.getIntegerValue() != null) {
                        ps.setInt(1, property.getIntegerValue());
                    } else {
                        ps.setNull(1, Types.INTEGER);
                    }
                    ps.setNull(2, Types.VARCHAR);
                } else {
                    log.debug("Setting String property="+ property.getValue());
                    ps.setNull(1, Types.NUMERIC);
                    ps.setString(2, (String) property.getValue());
                }
                ps.setString(3, property.getName());
                // All three parameters are set again for each property before addBatch, so two
                // properties become two batched updates sent by a single executeBatch.
                ps.addBatch();
            }

            ps.executeBatch();
            // The commit follows the whole batch, so an SQLException thrown earlier is wrapped and
            // rethrown before anything is committed here.
            conn.commit();
            conn.setAutoCommit(oldAuto);
        }
        catch (SQLException e)
        {
            throw new HubStorageException("error updating properties", e);
        }
        finally
        {
        	DataSourceUtil.close(ps, conn);
        	clearCache();
        }
    }

    @Override
    public Map<String, Property> getPropertySet(String... propertyNames) throws HubStorageException
    {
        // Varargs form with mandatory true, so any missing name throws HubStorageException.
        return getPropertySet(propertyNames, true);
    }

    @Override
    public ConfigurationProperties getAllConfigurationProperties()
    {
        // Returns the request's cached snapshot when there is one. Otherwise it loads every row,
        // builds ConfigurationProperties and stores the result on the current request context if
        // one exists. Outside a request context, every call queries the database.
        final HubRequestContext requestContext = HubRequestContext.getCurrentContext();

        if (requestContext != null && requestContext.getCachedConfigurationProperties() != null)
        {
            return requestContext.getCachedConfigurationProperties();
        }

        try (SQLContext context = this.connectionFactory.getSQLContext())
        {
            final ConfigurationProperties.Builder builder = ConfigurationProperties.builder();

            final ResultSet rs = context.select(PROPERTY_SELECT, new Object[0]);
            while (rs.next())
            {
                // Rows are converted without descriptions, because PROPERTY_SELECT does not select
                // that column.
                builder.add(getFromResultSet(rs, false));
            }

            final ConfigurationProperties properties = builder.build();
            if (requestContext != null)
            {
                requestContext.setCachedConfigurationProperties(properties);
            }

            return properties;
        }
        catch (SQLException e)
        {
            throw new HubStorageException("error getting properties set", e);
        }
    }

    @Override
    public Map<String, Property> getPropertySet(String[] propertyNames, boolean mandatory) throws HubStorageException
    {
        // Picks the requested names out of the full snapshot and leaves absent names out of the
        // map.
        final ConfigurationProperties configProperties = getAllConfigurationProperties();
        final Map<String, Property> properties = new HashMap<>(propertyNames.length);
        for (String name : propertyNames)
        {
            if (configProperties.has(name))
            {
                properties.put(name, configProperties.get(name));
            }
        }

        // Spots missing names by comparing counts, then appends each missing name followed by a
        // comma and a space; for example, missing x and y gives "x, y, " in the message.
        if (mandatory && properties.size() < propertyNames.length)
        {
            final StringBuffer missingNames = new StringBuffer();
            for (String name : propertyNames)
            {
                if (!properties.containsKey(name))
                {
                    missingNames.append(name).append(", ");
                }
            }

            throw new HubStorageException("Not all properties found: " + missingNames.toString());
        }

        return properties;
    }

    @Override
    public Property getProperty(String propertyName, boolean mandatory) throws HubStorageException
    {
        // Single-name lookup through getPropertySet: with mandatory false an absent name returns
        // null, and with mandatory true it throws instead.
        Map<String, Property> results = getPropertySet(new String[]
            { propertyName }, mandatory);

        if (results.size() < 1)
        {
            return null;
        }

        return results.get(propertyName);
    }

    @Override
    public Map<String, Property> getPublicProperties() throws HubStorageException
    {
        // Queries public rows directly, skipping the request cache. The TreeMap keeps the result
        // ordered by property name.
        Connection conn = this.connectionFactory.getConnection();

        PreparedStatement ps = null;
        ResultSet rs = null;

        Map<String, Property> properties = new TreeMap<>();
        try
        {
            ps = conn.prepareStatement(PUBLIC_PROPERTY_SELECT);
            rs = ps.executeQuery();
            while (rs.next())
            {
                Property p = getFromResultSet(rs, true);
                properties.put(p.getName(), p);
            }
        }
        catch (SQLException e)
        {
            throw new HubStorageException("error getting public properties", e);
        }
        finally
        {
        	DataSourceUtil.close(rs, ps, conn);
        }

        return properties;
    }

    @Override
    public Property getPublicProperty(String name) throws HubStorageException
    {
        // Looks up one public row by name, with its description. It returns null when no public
        // row has that name and reads only the first matching row.
        Connection conn = this.connectionFactory.getConnection();

        PreparedStatement ps = null;
        ResultSet rs = null;

        Property property=null;
        try
        {
            // The name is bound as a parameter; the AND clause relies on PUBLIC_PROPERTY_SELECT
            // already ending in a WHERE condition.
            ps = conn.prepareStatement(PUBLIC_PROPERTY_SELECT +  " AND " + CONFIG_PROPERTY_NAME_COL + " = ?");
            ps.setString(1, name);
            rs = ps.executeQuery();
            if (rs.next())
            {
                property = getFromResultSet(rs, true);
            }
        }
        catch (SQLException e)
        {
            throw new HubStorageException("error getting public properties", e);
        }
        finally
        {
        	DataSourceUtil.close(rs, ps, conn);
        }

        return property;
    }

    /**
     * Builds a Property from the current row and checks that only the column matching its type
     * code holds a value. A value in the other column, or a type code that is neither integer nor
     * string, throws HubStorageException. includeDescription may be true only when the query
     * selected the description column.
     */
    private static Property getFromResultSet(ResultSet rs, boolean includeDescription) throws SQLException, HubStorageException
    {
        int type=rs.getInt(CONFIG_PROPERTY_TYPE_COL);
        String name=rs.getString(CONFIG_PROPERTY_NAME_COL);
        boolean configPublic = rs.getInt("config_property_public")==PUBLIC_PROPERTY_VALUE;
        Property property;
        // type 1 is an integer property, type 0 a string property
        if (type==Property.TYPE_INTEGER)
        {
            if (rs.getObject(CONFIG_PROPERTY_STR_VALUE_COL)!=null)
            {
                throw new HubStorageException("property '"+name+"' is an integer property, but had a string value");
            }
            // The integer column is read as a generic Number, so any numeric class the driver
            // returns is accepted; the value is narrowed with intValue, and SQL NULL stays null.
            Number intValue= (Number) rs.getObject(CONFIG_PROPERTY_INT_VALUE_COL);
            property=new Property(name, intValue!=null ? Integer.valueOf(intValue.intValue()) : null, type, configPublic);
        }
        else if (type==Property.TYPE_STRING)
        {
            if (rs.getObject(CONFIG_PROPERTY_INT_VALUE_COL)!=null)
            {
                throw new HubStorageException("property '"+name+"' is an string property, but had a integer value");
            }
            String strValue = rs.getString(CONFIG_PROPERTY_STR_VALUE_COL);
            property = new Property(name, strValue, type, configPublic);
        }
        else
        {
            throw new HubStorageException("property "+name+" had an invalid type "+type);
        }
        
        if (includeDescription) {
        	property.setDescription(rs.getString(CONFIG_PROPERTY_DESCRIPTION_COL));
        }

        return property;
    }

    @Override
    public HubFeatureSet getHubFeatureSet() throws HubStorageException
    {
        // ORs together the FEATURE_FLAGS bit of each feature whose property reads true; absent
        // properties count as false. For example, if only feature_repository_enabled and
        // feature_mobile_enabled are true, the mask is 2 | 8 = 10.
        int featuresEnabled = 0;
        final ConfigurationProperties configProperties = getAllConfigurationProperties();

        for (int i = 0; i < FEATURE_NAMES.length; i++)
        {
            if (configProperties.getBooleanProperty(FEATURE_NAMES[i], false))
            {
                featuresEnabled |= FEATURE_FLAGS[i];
            }
        }

        return new HubFeatureSet(featuresEnabled);
    }

    @Override
    public String getHubSchemaVersion() throws HubStorageException
    {
        // Mandatory lookup, so a missing schema_version row throws HubStorageException instead of
        // returning null.
        return getProperty(SCHEMA_VERSION_PROPERTY_NAME, true).getStringValue();
    }

    /**
     * Drops the request's snapshot so the next getAllConfigurationProperties reloads from the
     * database; does nothing when there is no current request context.
     */
    private void clearCache()
    {
        final HubRequestContext requestContext = HubRequestContext.getCurrentContext();
        if (requestContext != null)
        {
            requestContext.setCachedConfigurationProperties(null);
        }
    }
}
