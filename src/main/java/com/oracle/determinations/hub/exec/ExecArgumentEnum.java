/*
 * Maps each command-line argument keyword to an enum constant and marks whether the keyword is a
 * bare switch or expects a value. At class initialisation a static block indexes every constant by
 * its keyword, so fromString can resolve raw argument text with one exact, case-sensitive lookup;
 * toString hands the keyword back for output.
 */
package com.oracle.determinations.hub.exec;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum ExecArgumentEnum{
	ACTION("action"),
	NAME("name"),
	DBTYPE("dbtype"),
	DBCONN("dbconn"),
	DBUSER("dbuser"),
	DBPASS("dbpass"),
	DBADMINUSER("dbadminuser"),
	DBADMINPASS("dbadminpass"),
	HUBURL("huburl"),
	HUB_USER("hubuser"),
	HUB_PASS("hubpass"),
	WL_ADMIN("wladmin"),
	WL_ADMIN_URL("wladminurl"),
	WLDOMAIN("wldomain"),
	WLST_DIR("wlstdir"),
	TARGET("target"),
	ENCRYPT_KEY("key"),
	OLD_ENCRYPT_KEY("oldkey"),
	/**
	 * Entries given a second argument of true set noValue, so their keyword stands alone, as in
	 * "createuser", with no following value.
	 */
	DBCREATE_USER_SWITCH("createuser",true),
	DB_NO_ADMIN_SWITCH("dbnoadmin",true),
	ACS_BILLING_ID("billingid"),
	ACS_INSTANCE_ID("instanceid"),
	ACS_TRACKING_HOST("trackinghost"),
	ACTIVATE_IMMEDIATELY_SWITCH("activate",true),
	CONFIRM_CREATE_SWITCH("confirmCreate",true),
	CONFIRM_REPLACE_ACTIVE_SWITCH("confirmReplaceActive",true),
	EXTERNAL_OFF_SWITCH("external-off",true),
	EXTERNAL_ADMIN("external-admin"),
	DEPLOYMENT("deployname"),
	DEPLOYMENT_ZIP("deployzip"),
	DEPLOYMENT_MESSAGE("message"),
	DEPLOYMENT_VERSION("version"),
	DEPLOYMENT_COLLECTION("collection"),
	PASSWORD_RESET("resetpass"),
	DO_RESET_PASSWORD("doresetpassword"),
	PASSWORD_RESET_USER("resetuser"),
	KEEP_DEPLOYED_WEBAPPS("keep-deployed-webapps", true),
	CUSTOMER("privatecloud"),
	FEATURE_SET_DEMO("demo",true),
	GSE_PASSWORD("gsepass"),
	HUB_TOKEN("token"),
	HMS_SITE_TYPE("hms-sitetype"),
	MYSQL_NO_SSL_SWITCH("no-ssl",true),
	INCLUDE_JS_SWITCH("include-js",true),
	EXISTING_DATABASE_SWITCH("existing-database",true),
	FORCE_ENCODING_KEY_SWITCH("force-encryption-key",true),
	NON_SECURE_COOKIE("non-secure-cookie",true),
	NO_ENCRYPTION_KEY("no-encryption-key",true),
	KEEP_SECURITY_TOKENS("t",true),
	NO_DATABASE_SWITCH("nodb",true),
	ACTUAL_DELETE_DATASERVICE("actual-delete-dataservice",true),
	PROP_NAME("propname"),
	PROP_VALUE("propval"),
	DS_SERVICE_NAME("serviceName"),
	DS_TYPE("type"),
	DS_URL("url"),
	DS_CX_SITE_NAME("cxSiteName"),
	DS_USER("dsuser"),
	DS_PASSWORD("dspass"),
	DS_SHARED_SECRET("sharedsecret"),
	DS_USE_TRUST_STORE("usetruststore"),
	DS_SSL_PRIVATE_KEY("sslprivatekey"),
	SQL_ON_FAIL("sqlonfail",true),
	OUT_DIR("out"),
	NO_ACS_SWITCH("noacs"),
	PATCH_BUILD("patch", true),
	JSON_PROPS("jsonprops"),
	DROP_DB("dropdb",true),
	XACML_TEMPLATES("xacmlTemplates"),
	DATASOURCE_SWITCH("datasource",true),
	CLEAR_MEMCAHCED_SWITCH("clearmc",true),
	SKIP_KEY_CHECK("skipkeycheck",true),
	FORCE_CHANGE_PASSWORD_CHECK("force-change-password",true),
	KEEP_DS("keepds"),
	MEMCACHED_ENABLED("memcached.enabled"),
	MEMCAHCED_SERVER_LIST("memcached.serverList"),
	MEMCACHED_SITE_ID("siteid");


	/**
	 * Filled once by the static block below and only read afterwards; keys are the exact keyword
	 * strings.
	 */
	private static final Map<String,ExecArgumentEnum> byName = new HashMap<>();

	static
	{
		// Iterates in declaration order, so if two constants shared a keyword the later one would
		// replace the earlier in the map.
		for (ExecArgumentEnum arg:ExecArgumentEnum.values())
			byName.put(arg.argName, arg);
	}

	/**
	 * Returns null for an unrecognised keyword such as "Action" (case differs) and throws
	 * NullPointerException for a null argument.
	 */
	public static ExecArgumentEnum fromString(String arg)
	{
		return byName.get(Objects.requireNonNull(arg));
	}

	public final String argName;

	/**
	 * True for switch-style arguments; derived from the constructor's second argument, false by
	 * default.
	 */
	public final boolean noValue;

	ExecArgumentEnum(String name)
	{
		this(name,false);
	}

	/**
	 * The second parameter is stored directly into noValue.
	 */
	ExecArgumentEnum(String name, boolean valueArg)
	{
		argName = name;
		noValue = valueArg;
	}

	/**
	 * Returns the keyword rather than the constant name, e.g. "dbconn" for DBCONN.
	 */
	public String toString()
	{
		return argName;
	}
}
