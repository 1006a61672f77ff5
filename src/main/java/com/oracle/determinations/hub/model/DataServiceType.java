/*
 * Defines a fixed set of six data service types as constants of a class with a private
 * constructor, so outside code cannot create other instances and callers can compare types with
 * ==. Each type carries an internal name, which toString returns and fromString parses, and a
 * separate JSON name, handled by toJSONString and fromJSONString. Each type also has a localizable
 * description, canCreate and canChange flags, and a protocol. ALL_DATA_SERVICE_TYPES fixes each
 * type's numeric id through its array position, which getId and fromId both rely on.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DataServiceType
{
	private static final Logger LOGGER = LogManager.getLogger(DataServiceType.class);

	/**
	 * Internal names; these are what toString returns and what fromString accepts.
	 */
	private static final String TYPE_NAME_RIGHT_NOW = "RightNow";
	private static final String TYPE_NAME_WEB_SERVICE = "WebService";
	private static final String TYPE_NAME_METADATA_ONLY = "MetadataOnlyService";
	private static final String TYPE_NAME_GENERIC_PROVIDER = "GenericProvider";
	private static final String TYPE_NAME_INTEGRATION_CLOUD = "IntegrationCloud";
	private static final String TYPE_NAME_ENGAGEMENT_CLOUD = "EngagementCloud";

	/**
	 * JSON names; two of them differ from the internal names. For example, METADATA_ONLY_SERVICE
	 * is "MetadataOnlyService" internally but "MetadataOnly" in JSON, so the two parsers are not
	 * interchangeable.
	 */
	private static final String TYPE_JSON_RIGHT_NOW = "ServiceCloud";
	private static final String TYPE_JSON_WEB_SERVICE = "WebService";
	private static final String TYPE_JSON_METADATA_ONLY = "MetadataOnly";
	private static final String TYPE_JSON_GENERIC_PROVIDER = "GenericProvider";
	private static final String TYPE_JSON_INTEGRATION_CLOUD = "IntegrationCloud";
	private static final String TYPE_JSON_ENGAGEMENT_CLOUD = "EngagementCloud";

	private static final LocalizableMessage TYPE_DESC_RIGHT_NOW =
			new LocalizableMessage("Oracle Service Cloud");
	private static final LocalizableMessage TYPE_DESC_WEB_SERVICE =
		new LocalizableMessage("Web service (Connector framework)");
	private static final LocalizableMessage TYPE_DESC_METADATA_ONLY =
		new LocalizableMessage("Static metadata");
	private static final LocalizableMessage TYPE_DESC_GENERIC_PROVIDER =
		new LocalizableMessage("Web service (Generic provider)");
	private static final LocalizableMessage TYPE_DESC_INTEGRATION_CLOUD =
		new LocalizableMessage("Oracle Integration");
	private static final LocalizableMessage TYPE_DESC_ENGAGEMENT_CLOUD =
		new LocalizableMessage("Engagement Cloud");

	/**
	 * canCreate is false only for RIGHT_NOW, and canChange is true only for WEB_SERVICE and
	 * METADATA_ONLY_SERVICE. The protocols group the types as OSC (RIGHT_NOW), WSC (WEB_SERVICE,
	 * METADATA_ONLY_SERVICE, ENGAGEMENT_CLOUD) and Integration (GENERIC_PROVIDER,
	 * INTEGRATION_CLOUD). These constants must stay declared before ALL_DATA_SERVICE_TYPES: static
	 * fields initialise in source order, and the array would otherwise capture nulls.
	 */
	public static final DataServiceType
		RIGHT_NOW = new DataServiceType(TYPE_NAME_RIGHT_NOW, TYPE_DESC_RIGHT_NOW, false, false, DataServiceProtocol.OSC),
		WEB_SERVICE = new DataServiceType(TYPE_NAME_WEB_SERVICE, TYPE_DESC_WEB_SERVICE, true, true, DataServiceProtocol.WSC),
		METADATA_ONLY_SERVICE = new DataServiceType(TYPE_NAME_METADATA_ONLY, TYPE_DESC_METADATA_ONLY, true, true, DataServiceProtocol.WSC),
		GENERIC_PROVIDER = new DataServiceType(TYPE_NAME_GENERIC_PROVIDER, TYPE_DESC_GENERIC_PROVIDER, true, false, DataServiceProtocol.Integration),
		INTEGRATION_CLOUD = new DataServiceType(TYPE_NAME_INTEGRATION_CLOUD, TYPE_DESC_INTEGRATION_CLOUD, true, false, DataServiceProtocol.Integration),
		ENGAGEMENT_CLOUD = new DataServiceType(TYPE_NAME_ENGAGEMENT_CLOUD, TYPE_DESC_ENGAGEMENT_CLOUD, true, false, DataServiceProtocol.WSC)
	;

	/** Every type, in the order above. */
	public static final DataServiceType[] ALL_DATA_SERVICE_TYPES = {
		RIGHT_NOW, WEB_SERVICE, METADATA_ONLY_SERVICE, GENERIC_PROVIDER, INTEGRATION_CLOUD, ENGAGEMENT_CLOUD
	};

	private final String name;

	private final LocalizableMessage description;

	private final boolean canCreate;

	private final boolean canChange;

	private final DataServiceProtocol  protocol;

	/**
	 * Private, so the six constants above are the only instances.
	 */
	private DataServiceType(final String type, final LocalizableMessage description,
		final boolean canCreate, final boolean canChange, final DataServiceProtocol protocol)
	{
		this.name = type;
		this.description = description;
		this.canCreate = canCreate;
		this.canChange = canChange;
		this.protocol = protocol;
	}

	/**
	 * The number stored for the type in the statistics tables: its place in ALL_DATA_SERVICE_TYPES.
	 */
	public int getId()
	{
		// indexOf falls back on Object.equals, which means identity here, and scans the array; for
		// example, ENGAGEMENT_CLOUD gives 5. Reordering or inserting into the array changes the id
		// of every type after that point.
		return Arrays.asList(ALL_DATA_SERVICE_TYPES).indexOf(this);
	}

	public static DataServiceType fromId(int id)
	{
		// Inverse of getId: fromId(5) returns ENGAGEMENT_CLOUD, while an id below 0 or above 5
		// throws ArrayIndexOutOfBoundsException.
		return ALL_DATA_SERVICE_TYPES[id];
	}

	public LocalizableMessage getDescription()
	{
		return description;
	}

	public boolean canCreate()
	{
		return canCreate;
	}

	public boolean canChange()
	{
		return canChange;
	}

	@Override
	public String toString()
	{
		return name;
	}

	public DataServiceProtocol getProtocol() {
		return protocol;
	}

	public static boolean usesProtocol(DataServiceProtocol protocol, String typeString) {
		// fromString returns null for null and throws IllegalArgumentException for an unknown
		// name. So usesProtocol(WSC, null) is false, an unrecognised name propagates the
		// exception, and usesProtocol(WSC, "EngagementCloud") is true.
		DataServiceType type = DataServiceType.fromString(typeString);
		return type != null && type.getProtocol() == protocol;
	}

	public static List<DataServiceType> getEnabledDataServiceTypes(HubFeatureSet hubFeatureSet)
	{
		// Each call builds a new mutable list holding all six types, in a display order that
		// differs from the id order.
		List<DataServiceType> result = new ArrayList<DataServiceType>();

		result.add(DataServiceType.RIGHT_NOW);
		result.add(DataServiceType.INTEGRATION_CLOUD);
		result.add(DataServiceType.GENERIC_PROVIDER);
		result.add(DataServiceType.WEB_SERVICE);
		result.add(DataServiceType.METADATA_ONLY_SERVICE);
		result.add(DataServiceType.ENGAGEMENT_CLOUD);

		LOGGER.debug("Returning enabled data services: " + result.toString());

		return result;
	}

	/**
	 * Matches internal names only and is case-sensitive, so fromString("MetadataOnly") throws even
	 * though fromJSONString accepts that string.
	 */
	public static DataServiceType fromString(final String typeStr)
		throws IllegalArgumentException
	{
		LOGGER.debug("Parsing data service type from string: " + typeStr);
		
		if (typeStr == null) {
			return null;
		}
		else if (typeStr.equals(DataServiceType.RIGHT_NOW.name)) {
			return DataServiceType.RIGHT_NOW;
		}
		else if (typeStr.equals(DataServiceType.WEB_SERVICE.name)) {
			return DataServiceType.WEB_SERVICE;
		}
		else if (typeStr.equals(DataServiceType.METADATA_ONLY_SERVICE.name)) {
			return DataServiceType.METADATA_ONLY_SERVICE;
		}
		else if (typeStr.equals(DataServiceType.GENERIC_PROVIDER.name)) {
			return DataServiceType.GENERIC_PROVIDER;
		}
		else if (typeStr.equals(DataServiceType.INTEGRATION_CLOUD.name)) {
			return DataServiceType.INTEGRATION_CLOUD;
		}
		else if (typeStr.equals(DataServiceType.ENGAGEMENT_CLOUD.name)) {
			return DataServiceType.ENGAGEMENT_CLOUD;
		}
		else {
			throw new IllegalArgumentException("Invalid data service type: " + typeStr);
		}
	}

	public String toJSONString()
		throws IllegalArgumentException
	{
		if (name == null) {
			return null;
		}
		// Maps through the internal name: WEB_SERVICE yields "WebService", while
		// METADATA_ONLY_SERVICE yields "MetadataOnly".
		switch (name) {
		case TYPE_NAME_RIGHT_NOW :
			return TYPE_JSON_RIGHT_NOW;
		case TYPE_NAME_WEB_SERVICE :
			return TYPE_JSON_WEB_SERVICE;
		case TYPE_NAME_METADATA_ONLY :
			return TYPE_JSON_METADATA_ONLY;
		case TYPE_NAME_GENERIC_PROVIDER :
			return TYPE_JSON_GENERIC_PROVIDER;
		case TYPE_NAME_INTEGRATION_CLOUD :
			return TYPE_JSON_INTEGRATION_CLOUD;
		case TYPE_NAME_ENGAGEMENT_CLOUD :
			return TYPE_JSON_ENGAGEMENT_CLOUD;
		default :
			throw new IllegalArgumentException("Unknown data service type " + name);
		}
	}

	public static DataServiceType fromJSONString(final String dst)
		throws IllegalArgumentException
	{
		LOGGER.debug("Parsing data service type from JSON string: " + dst);

		if (dst == null) {
			return null;
		}
		// Reverses toJSONString, so fromJSONString(t.toJSONString()) returns t for each of the six
		// types.
		switch (dst) {
		case TYPE_JSON_RIGHT_NOW :
			return DataServiceType.RIGHT_NOW;
		case TYPE_JSON_WEB_SERVICE :
			return DataServiceType.WEB_SERVICE;
		case TYPE_JSON_METADATA_ONLY :
			return DataServiceType.METADATA_ONLY_SERVICE;
		case TYPE_JSON_ENGAGEMENT_CLOUD :
			return DataServiceType.ENGAGEMENT_CLOUD;
		case TYPE_JSON_GENERIC_PROVIDER :
			return DataServiceType.GENERIC_PROVIDER;
		case TYPE_JSON_INTEGRATION_CLOUD :
			return DataServiceType.INTEGRATION_CLOUD;
		default :
			throw new IllegalArgumentException("Unknown data service type " + dst);
		}
	}
}
