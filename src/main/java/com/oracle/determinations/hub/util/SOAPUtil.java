/*
 * Static helpers for SOAP 1.1 over servlets: GMT timestamp formatting and parsing, reading
 * WS-Security credentials out of a request header, writing envelope, header and body elements,
 * setting HTTP response headers, and emitting SOAP fault documents. The public fault overloads
 * only choose the fault string, the HTTP status and the response settings. They all end in the
 * private PrintWriter overload, which builds the envelope with openSoapBody, writes the Fault
 * element and its optional detail, and closes with closeSoapBody. openSoapBody and closeSoapBody
 * must be called as a pair around the body content. Every element write first sets the writer's
 * current prefix, because the helpers switch prefixes between SOAP-ENV, i18n, hub and none. The
 * one shared state is a date formatter template that each date method clones before use.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriter;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SOAPUtil
{
	/**
	 * Error type codes that the fault writer's switch maps to faultcode values; any other byte
	 * value produces a fault with no faultcode element.
	 */
	public static final byte SOAP_ERROR_SERVER = 1;
	public static final byte SOAP_ERROR_CLIENT = 2;
	public static final byte SOAP_ERROR_VERSION_MISMATCH = 3;
	public static final byte SOAP_ERROR_MUST_UNDERSTAND = 4;

	public static final String SOAP_ENVELOPE_ELEMENT = "Envelope";
	public static final String SOAP_HEADER_ELEMENT = "Header";
	public static final String SOAP_BODY_ELEMENT = "Body";
	public static final String SOAP_FAULT_ELEMENT = "Fault";

	public static final String FAULT_CODE_ELEMENT = "faultcode";
	public static final String FAULT_STRING_ELEMENT = "faultstring";
	public static final String FAULT_DETAIL_ELEMENT = "detail";

	public static final String FAULT_CLIENT_VAL = "Client";
	public static final String FAULT_SERVER_VAL = "Server";
	public static final String FAULT_VERSION_MISMATCH_VAL = "VersionMismatch";
	public static final String FAULT_MUST_UNDERSTAND_VAL = "MustUnderstand";

	public static final String SOAP_ENV_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String SOAP_ENV_PREFIX = "SOAP-ENV";

	public static final String I18N_INTERNATIONAL_ELEMENT = "international";
	public static final String I18N_LOCALE_ELEMENT = "locale";
	public static final String I18N_TIMEZONE_ELEMENT = "tz";
	public static final String I18N_NAMESPACE = "http://www.w3.org/2005/09/ws-i18n";
	public static final String I18N_PREFIX = "i18n";

	// SOAP Security Elements
	public static final String SOAP_WSSE_SECURITY_ELEMENT = "Security";
	// Soap fault strings
	public static final String SOAP_FAULTSTRING_LOGINFAILED = "LoginFailed";
	public static final String SOAP_FAULTSTRING_ACCOUNTLOCKED = "AccountLocked";
	public static final String SOAP_FAULTSTRING_CHANGEPASSWORD = "PasswordChangeRequired";
	public static final String SOAP_FAULTSTRING_ACCESS_DENIED ="FeatureNotEnabled";

	private static final Logger log = LogManager.getLogger( SOAPUtil.class );

	/**
	 * Used only as a template and never called directly: SimpleDateFormat keeps mutable parse and
	 * format state, so each caller works on its own clone.
	 */
	private static final SimpleDateFormat GMT_FORMATTER = getFormatter();

	//-----------------------------------------------------------------------

	// prevent creation of a SOAPUtil
	private SOAPUtil()
	{
	}

	//-----------------------------------------------------------------------

	private static SimpleDateFormat getFormatter()
	{
		// The zone is set to GMT, which makes the literal 'Z' suffix truthful; output has
		// whole-second precision with no milliseconds or offset.
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
		formatter.setTimeZone( TimeZone.getTimeZone( "GMT" ) );

		return formatter;
	}

	public static String getCurrentDateTime()
	{
		SimpleDateFormat formatter = ( SimpleDateFormat )GMT_FORMATTER.clone();
		return formatter.format( new Date() );
	}

	public static String getDateTime( Date d )
	{
		if( d == null )
			return "";

		SimpleDateFormat formatter = ( SimpleDateFormat )GMT_FORMATTER.clone();
		return formatter.format( d );

	}

	/**
	 * Returns null for null, empty or unparseable input; SimpleDateFormat.parse(String) stops at
	 * the end of the pattern, so trailing text after the seconds and Z is ignored.
	 */
	public static Date parseDateTime( String date )
	{
		if( date == null || date.length() == 0 )
			return null;

		SimpleDateFormat formatter = ( SimpleDateFormat )GMT_FORMATTER.clone();
		try
		{
			return formatter.parse( date );
		}
		catch( ParseException e )
		{
			return null;
		}
	}

	//-----------------------------------------------------------------------

	public static SOAPHeader getSOAPHeader( XMLWalker reader )
	throws XMLStreamException, HubRuntimeException
	{
		log.debug( "Parsing soap header" );

		String el;

		// Skips elements until Header is entered; running out of elements (a null name) before
		// that throws.
		while( !SOAP_HEADER_ELEMENT.equals( el = reader.enterElement() ) )
			if( el == null )
				throw new HubRuntimeException( "Expected SOAP Header" );

		// Searches within the header for Security; if none is found it leaves the header and
		// returns a SOAPHeader with no credentials.
		while( !SOAP_WSSE_SECURITY_ELEMENT.equals( el = reader.enterElement() ) )
			if( el == null )
			{
				reader.leaveElement();
				return new SOAPHeader();
			}

		el = reader.enterElement();

		SOAPHeader header;
		// The first child of Security selects the credential kind: UsernameToken gives a trimmed
		// user and password, both required to be non-blank; SecurityTokenReference gives its
		// KeyIdentifier with flag false; BinarySecurityToken gives its own text with flag true;
		// any other child gives an empty header.
		if( "UsernameToken".equals( el ) )
		{
			reader.enterRequiredElement( "Username" );
			String userName = reader.getString();
			if( userName == null || userName.trim().length() <= 0 )
				throw new HubRuntimeException( "username cannot be empty" );
			reader.leaveElement();
			reader.enterRequiredElement( "Password" );
			String password = reader.getString();
			if( password == null || password.trim().length() <= 0 )
				throw new HubRuntimeException( "password cannot be empty" );
			reader.leaveElement();

			// Leaves UsernameToken after its Username and Password children have each been left.
			reader.leaveElement();
			header = new SOAPHeader( userName.trim(), password.trim() );
		}
		else if( "SecurityTokenReference".equals( el ) )
		{
			reader.enterRequiredElement( "KeyIdentifier" );
			String keyId = reader.getString();
			if( keyId == null || keyId.trim().length() <= 0 )
				throw new HubRuntimeException( "KeyIdentifier cannot be empty" );
			reader.leaveElement();

			reader.leaveElement();
			header = new SOAPHeader( keyId.trim(), false );
		}
		else if( "BinarySecurityToken".equals( el ) )
		{
			String securityToken = reader.getString();
			if( securityToken == null || securityToken.trim().length() <= 0 )
				throw new HubRuntimeException( "BinarySecurityToken cannot be empty" );
			// The token's text is its own content, so only the token element itself is left here,
			// with no inner element to exit.
			reader.leaveElement();

			header = new SOAPHeader( securityToken.trim(), true );
		}
		else
		{
			if( el != null )
				reader.leaveElement();
			header = new SOAPHeader();
		}

		// Leaves Security and then Header, which balances the two elements entered before the
		// credential branch.
		reader.leaveElement();

		reader.leaveElement();

		return header;
	}

	public static void openSoapBody( String language, TimeZone timezone, String nsPrefix, String ns, XMLWriter writer )
	throws IOException
	{
		// Parallel arrays: vals[i] is the namespace URI bound by attrs[i], so for the fault writer
		// xmlns:hub is bound to its hub namespace on the envelope.
		String[] attrs = new String[] {
			"xmlns:" + SOAP_ENV_PREFIX,
			"xmlns:" + I18N_PREFIX,
			"xmlns:" + nsPrefix
		};

		String[] vals = new String[] {
			SOAP_ENV_NAMESPACE,
			I18N_NAMESPACE,
			ns
		};

		writer.setCurrentPrefix( SOAP_ENV_PREFIX );
		writer.openElement( SOAP_ENVELOPE_ELEMENT, attrs, vals );

		writeSoapHeader( language, timezone, writer );

		// writeSoapHeader leaves the writer on the SOAP-ENV prefix, but the prefix is set again so
		// Body never depends on that.
		writer.setCurrentPrefix( SOAP_ENV_PREFIX );
		writer.openElement( SOAP_BODY_ELEMENT );
	}

	public static void closeSoapBody( XMLWriter writer )
	throws IOException
	{
		writer.setCurrentPrefix( SOAP_ENV_PREFIX );
		// Closes Body and then Envelope, matching the order openSoapBody opened them.
		writer.closeElement( SOAP_BODY_ELEMENT );
		writer.closeElement( SOAP_ENVELOPE_ELEMENT );
	}

	public static void writeSoapHeader( String locale, TimeZone timezone, XMLWriter writer )
	throws IOException
	{
		writer.setCurrentPrefix( SOAP_ENV_PREFIX );
		writer.openElement( SOAP_HEADER_ELEMENT );

		// With a null locale the Header is written empty; hyphens become underscores, so en-US is
		// written as en_US.
		if( locale != null )
		{
			writer.setCurrentPrefix( I18N_PREFIX );
			writer.openElement( I18N_INTERNATIONAL_ELEMENT );
			writer.writeElement( I18N_LOCALE_ELEMENT, locale.replace( '-', '_' ) );
			writer.closeElement( I18N_INTERNATIONAL_ELEMENT );
		}

		writer.setCurrentPrefix( SOAP_ENV_PREFIX );
		writer.closeElement( SOAP_HEADER_ELEMENT );
	}

	//-----------------------------------------------------------------------

	public static void setSoapResponseOK( HttpServletResponse response )
	{
		setSoapResponse( response, HttpServletResponse.SC_OK );
	}

	public static void setSoapResponse( HttpServletResponse response, int httpResponseStatus )
	{
		response.setContentType( "text/xml" );
		response.setStatus( httpResponseStatus );
		response.setCharacterEncoding( "UTF-8" );
	}

	public static void setWsdlResponseOK( HttpServletResponse response, String rawFileName )
	{
		setResponseOK( response, rawFileName, "application/wsdl+xml" );
	}

	public static void setResponseOK( HttpServletResponse response, String rawFileName, String mime )
	{
		response.setContentType( mime );
		response.setStatus( HttpServletResponse.SC_OK );
		response.setCharacterEncoding( "UTF-8" );

		final String fileNameUTF8 = WebUtil.urlPathEncode( rawFileName );
		final String fileNameLegacy = WebUtil.urlFilenameEncode( rawFileName );
		// If the legacy encoding kept the raw length, only a plain quoted filename is sent;
		// otherwise the RFC 5987 filename* parameter carrying the UTF-8 percent-encoded name is
		// added as well.
		if( fileNameLegacy.length() == rawFileName.length() )
		{
			// legacy filename is equivalent to the original one (ie: quite likely ASCII only)
			response.setHeader( "Content-Disposition", "attachment; filename=\"" + fileNameLegacy + "\"" );
		}
		else
		{
			response.setHeader( "Content-Disposition",
			                    "attachment; filename=\"" + fileNameLegacy + "\"" + "; filename*=UTF-8''" + fileNameUTF8 );
		}
		response.setHeader( "Cache-Control", "must-revalidate" );
	}

	//-----------------------------------------------------------------------

	public static void writeSoapFault( HttpServletResponse response, Exception e )
	throws IOException
	{
		// Logs the full exception with its stack before a server fault with HTTP 500 is sent.
		log.error( "writing SOAP Fault for exception", e );
		writeSoapFault( response, e, SOAPUtil.SOAP_ERROR_SERVER );
	}

	/**
	 * Unlike the other fault writers, this one answers with HTTP 200 and an application/xml
	 * download, so the fault arrives as a file attachment.
	 */
	public static void writeSoapFaultAttachment( HttpServletResponse response, Exception e, String rawFileName )
	throws IOException
	{
		String faultString = e.getMessage();
		if( e.getMessage() == null )
			faultString = "an error occurred on the server";
		writeSoapFaultAttachment( response,
		                          faultString,
		                          e,
		                          SOAPUtil.SOAP_ERROR_SERVER,
		                          rawFileName );
	}

	private static void writeSoapFaultAttachment( HttpServletResponse response, String faultString, Object src, byte errorType, String rawFileName )
	throws IOException
	{
		final int code = HttpServletResponse.SC_OK;

		setResponseOK( response, rawFileName, "application/xml" );
		writeSoapFault( response.getWriter(), faultString, src, errorType, code );
		response.flushBuffer();
	}

	public static void writeSoapFault( HttpServletResponse response, Exception src, byte errorType )
	throws IOException
	{
		// Exceptions with no message still get a non-empty faultstring.
		String faultString = src.getMessage();
		if( faultString == null )
			faultString = "an error occurred on the server";
		writeSoapFault( response, faultString, src, errorType, HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
	}

	public static void writeSoapFault( HttpServletResponse response, String faultString, byte errorType )
	throws IOException
	{
		writeSoapFault( response, faultString, null, errorType, HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
	}

	/**
	 * Closing the PrintWriter also closes the supplied stream, so the caller cannot write to it
	 * afterwards.
	 */
	public static void writeSoapFault( OutputStream output, String faultString, byte errorType )
	throws IOException
	{
		PrintWriter printWriter = null;
		try
		{
			printWriter = new PrintWriter( output );

			writeSoapFault(
					printWriter,
					faultString,
					null,
					errorType,
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
		}
		finally
		{
			if( printWriter != null )
				printWriter.close();
		}
	}

	public static void writeSoapFault( HttpServletResponse response, String faultString, Object src, byte errorType, int statusCode )
	throws IOException
	{
		// Status and content type are set before getWriter, and flushBuffer then commits the
		// response.
		setSoapResponse( response, statusCode );
		writeSoapFault( response.getWriter(), faultString, src, errorType, statusCode );
		response.flushBuffer();
	}

	private static void writeSoapFault( PrintWriter printWriter, String faultString, Object src, byte errorType, int statusCode )
	throws IOException
	{
		final XMLWriterWriter writer = new XMLWriterWriter( printWriter );

		writer.writeProlog();
		// Declares the hub prefix on the envelope so the HubError detail element can use it;
		// passing null locale gives an empty SOAP Header.
		openSoapBody( null, null, "hub", "http://oracle.com/determinations/opahub/", writer );

		writer.setCurrentPrefix( SOAPUtil.SOAP_ENV_PREFIX );
		writer.openElement( SOAPUtil.SOAP_FAULT_ELEMENT );
		// faultcode and faultstring are written unqualified, and the faultcode value itself
		// carries the prefix, e.g. SOAP-ENV:Server.
		writer.setCurrentPrefix( null );
		switch( errorType )
		{
		case SOAPUtil.SOAP_ERROR_SERVER:
			writer.writeElement( SOAPUtil.FAULT_CODE_ELEMENT, SOAPUtil.SOAP_ENV_PREFIX + ":" + SOAPUtil.FAULT_SERVER_VAL );
			break;
		case SOAPUtil.SOAP_ERROR_CLIENT:
			writer.writeElement( SOAPUtil.FAULT_CODE_ELEMENT, SOAPUtil.SOAP_ENV_PREFIX + ":" + SOAPUtil.FAULT_CLIENT_VAL );
			break;
		case SOAPUtil.SOAP_ERROR_VERSION_MISMATCH:
			writer.writeElement( SOAPUtil.FAULT_CODE_ELEMENT, SOAPUtil.SOAP_ENV_PREFIX + ":" + SOAPUtil.FAULT_VERSION_MISMATCH_VAL );
			break;
		case SOAPUtil.SOAP_ERROR_MUST_UNDERSTAND:
			writer.writeElement( SOAPUtil.FAULT_CODE_ELEMENT, SOAPUtil.SOAP_ENV_PREFIX + ":" + SOAPUtil.FAULT_MUST_UNDERSTAND_VAL );
			break;
		default:
			break;
		}

		writer.writeElement( SOAPUtil.FAULT_STRING_ELEMENT, faultString );
		if( src != null )
			writeFaultDetail( writer, src );

		writer.setCurrentPrefix( SOAPUtil.SOAP_ENV_PREFIX );
		writer.closeElement( SOAPUtil.SOAP_FAULT_ELEMENT );
		closeSoapBody( writer );
		writer.flush();
	}

	private static void writeFaultDetail( XMLWriter writer, Object src )
	throws IOException
	{
		if( src == null )
			return;

		// CodedMessage sources supply their own code; any other object, including a plain
		// exception, is reported as UnexpectedError with no argument elements.
		String messageCode = ( ( src instanceof CodedMessage ) ? ( ( CodedMessage )src ).getMessageCode() : "UnexpectedError" );
		writer.openElement( SOAPUtil.FAULT_DETAIL_ELEMENT );
		writer.setCurrentPrefix( "hub" );
		writer.openElement( "HubError", new String[] { "messageCode" }, new String[] { messageCode } );
		if( src instanceof CodedMessage )
		{
			String[] names = ( ( CodedMessage )src ).getArgumentNames();
			Object[] values = ( ( CodedMessage )src ).getMessageArgs();
			// Each non-null argument name becomes a child element holding String.valueOf of the
			// value at the same index, so a null value is written as "null"; the values array must
			// be at least as long as the names array.
			if( names != null )
				for( int i = 0 ; i < names.length ; i++ )
					if( names[ i ] != null )
						writer.writeElement( names[ i ], String.valueOf( values[ i ] ) );
		}
		writer.closeElement( "HubError" );
		// The prefix is cleared before closing detail because detail was opened unqualified.
		writer.setCurrentPrefix( null );
		writer.closeElement( SOAPUtil.FAULT_DETAIL_ELEMENT );
	}
}
