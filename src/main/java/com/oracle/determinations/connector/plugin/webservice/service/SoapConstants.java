/*
 * Defines the fixed strings for building or reading SOAP messages: namespace URIs, namespace
 * prefixes, and the element, attribute and value names. The class is final and cannot be
 * instantiated, so these values are reached only through its static fields.
 */
package com.oracle.determinations.connector.plugin.webservice.service;

/**
 * These PMD suppressions stop two rule checks from flagging this constants-only class.
 */
@SuppressWarnings({"PMD.AbstractClassWithoutAbstractMethod", "PMD.UseUtilityClass"})
public final class SoapConstants {
    public static final String XMLNS = "xmlns";
    // Concatenating the char ':' gives "xmlns:", so adding a prefix such as WSSE_PREFIX to it
    // would give "xmlns:wsse".
    public static final String XMLNSC = XMLNS + ':';
    public static final String XSD = "xsd";

    public static final String SHORT_NS = "q1";
    // This is the SOAP 1.1 envelope namespace, which is different from the SOAP 1.2 one.
    public static final String SOAPNS = "http://schemas.xmlsoap.org/soap/envelope/";

    // These are the OASIS WS-Security 1.0 namespaces: one for security extensions and one for
    // utility items such as timestamps.
    public static final String WSSENS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSUNS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";


    // XML matches these local names case-sensitively, so "Envelope" and "envelope" would not
    // match.
    public static final String ENVELOPE_PREFIX = "s";
    public static final String ENVELOPE = "Envelope";
    public static final String HEADER_PREFIX = "h";
    public static final String HEADER = "Header";
    public static final String WSSE_PREFIX = "wsse";
    public static final String WSU_PREFIX = "wsu";
    public static final String SECURITY = "Security";
    public static final String USERNAME_TOKEN = "UsernameToken";
    public static final String USERNAME = "Username";
    public static final String PASSWORD = "Password";
    public static final String TIMESTAMP = "Timestamp";
    public static final String CREATED = "Created";
    public static final String EXPIRES = "Expires";

    // This is the SOAP header attribute that makes a receiver process a header block or fault.
    public static final String MUST_UNDERSTAND = "mustUnderstand";

    public static final String BODY = "Body";

    // The payload names below are lowercase and hyphenated, unlike the capitalised SOAP envelope
    // names above.
    public static final String LOAD_REQUEST = "load-request";
    public static final String ROOT = "root";
    public static final String REGION = "region";
    public static final String LANGUAGE = "language";
    public static final String TIMEZONE = "timezone";

    public static final String REQUEST_CONTEXT = "request-context";
    public static final String REQUEST_CONTEXT_ITEM = "parameter";

    public static final String TABLES = "tables";
    public static final String TABLE = "table";
    public static final String NAME = "name";
    public static final String ATTACHMENTS = "attachments";
    public static final String ATTACHMENT = "attachment";
    public static final String SAVE_REQUEST = "save-request";
    public static final String FIELDS = "fields";
    public static final String FIELD = "field";
    public static final String ROWS = "rows";
    public static final String ROW = "row";
    public static final String ID = "id";
    public static final String ORIGINAL_ID = "orig-id";

    public static final String LINKS = "links";
    public static final String LINK = "link";
    public static final String TARGET = "target";

    public static final String REF = "ref";

    public static final String VALUE = "value";
    public static final String ACTION = "action";

    // These are the action values, as opposed to the element names above.
    public static final String UPDATE = "update";
    public static final String CREATE = "create";
    public static final String DELETE = "delete";
    public static final String LOAD = "load";

    public static final String SET_CHECKPOINT_REQUEST = "set-checkpoint-request";
    public static final String SET_CHECKPOINT_RESPONSE = "set-checkpoint-response";
    public static final String GET_CHECKPOINT_REQUEST = "get-checkpoint-request";
    public static final String GET_CHECKPOINT_RESPONSE = "get-checkpoint-response";

    public static final String FAULT = "Fault";
    // In SOAP 1.1 these fault children are lowercase, while "Fault" itself is capitalised.
    public static final String FAULT_CODE = "faultcode";
    public static final String FAULT_STRING = "faultstring";
    public static final String FAULT_ACTOR = "faultactor";
    public static final String DETAIL = "detail";
    public static final String MESSAGE = "message";

    public static final String REDIRECT = "redirect";

    // The private constructor, together with final, stops both instantiation and subclassing.
    private SoapConstants() {
    }
}
