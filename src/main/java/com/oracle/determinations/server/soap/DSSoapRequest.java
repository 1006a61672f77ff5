package com.oracle.determinations.server.soap;

import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.InvalidSecurityException;
import com.oracle.determinations.server.exceptions.InvalidSecurityTokenException;
import com.oracle.determinations.server.exceptions.InvalidTimeZoneException;
import com.oracle.determinations.server.exceptions.MessageExpiredException;
import com.oracle.determinations.server.exceptions.SoapMustUnderstandException;
import com.oracle.determinations.server.exceptions.UnsupportedAlgorithmException;
import com.oracle.determinations.server.security.WSSBinarySecurityToken;
import com.oracle.determinations.server.security.WSSUsernameToken;
import com.oracle.determinations.server.security.WSSecurity;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Object representation of an incoming <b>SOAP</b> request.
 * Contains the <b>payload</b> as well as the deserialized <b>SOAP</b> header.
 */
public final class DSSoapRequest {
	
	private String language;
	private TimeZone timeZone;
	private XMLWalker payload;
	private ServiceRequest serviceRequest;
    private WSSecurity securityHeader;
	
	/**
	 * Parsing happens in the constructor, so a request that fails envelope or header parsing
	 * throws from here.
	 */
	public DSSoapRequest(InputStream requestStream, ServiceRequest request) {
		this.serviceRequest = request;
		load(new XMLWalker(requestStream), this);
	}
	
	public String getLanguage() {
		return this.language;
	}
	
	public String getServletURL() {
		return this.serviceRequest.servletURL();
	}
	
	public ServiceRequest getServiceRequest() {
		return this.serviceRequest;
	}
	
	public TimeZone getTimeZone() {
		return this.timeZone;
	}
	
	public XMLWalker getPayload() {
		return this.payload;
	}
	
	public WSSecurity getSecurityHeader() {
	    return this.securityHeader;
	}
	
	
	/**
	 * Parses the request's <b>payload</b> and <b>header</b> from the specified
	 * reader. Will persist the header information to the specified
	 * <code>DSSoapRequest</code> object.
	 * 
	 * @param reader
	 *            source reader for loading the envelope
	 * @param dsRequest
	 *            the <code>DSSoapRequest</code> to which all encountered header
	 *            information will be written
	 * @throws InvalidRequestException
	 *             if there is anything wrong with the request
	 */
    private void load(XMLWalker reader, DSSoapRequest dsRequest) {
        try {
            reader.enterRequiredElement("Envelope");
            // The Header is optional. Whatever element comes first must be either Header or Body.
            String el = reader.enterElement();

            if (el != null && el.equals("Header")) {
                parseHeader(reader, dsRequest);
                reader.leaveElement();
                el = reader.enterElement();
            }

            // This also covers an empty Envelope, which is reported as "<null>".
            if (el == null || !el.equals("Body")) {
                throw new InvalidRequestException("Invalid request. Expected element: Body. Actual: " + (el != null ? el : "<null>"));
            }
            // The reader stays positioned inside Body, so each action starts by entering its own
            // request element.
            dsRequest.payload = reader;
        } catch (XMLWalkerException ex) {
            throw new InvalidRequestException(ex.toString(), ex);
        }
		
	}
	
    /**
     * Parses the <b>SOAP</b> header of the specified request.
     * 
     * @param xr
     *            the source reader producing the header soure
     * @param dsRequest
     *            the request for which the information will be deserialized
     */
    private static void parseHeader(XMLWalker xr, DSSoapRequest dsRequest) {
        String el = null;
        // Tracks actors already seen. A second Security header with the same actor, including two
        // with no actor, rejects the request.
        HashSet<String> securityActors = new HashSet<String>();

        while ((el = xr.enterElement()) != null) {
            boolean mustUnderstand = parseMustUnderstand(xr);
            if (el.equals("international")) {
                parsei18n(xr, dsRequest);
            } else if (el.equals("Security")) {
                String actor = xr.getAttribute("actor", "");
                if (securityActors.contains(actor)) {
                    // multiple security headers with the same actor
                    logger.error("request contains multiple security headers with the same actor: " + actor);
                    throw new InvalidSecurityException();
                } else {
                    securityActors.add(actor);
                }
                if (actor.length() == 0) {
                    // unspecified actor (implicit 'always' actor)
                    if (dsRequest.securityHeader != null) {
                        if (mustUnderstand) {
                            logger.error("Multiple security headers targeted at service detected");
                            throw new InvalidSecurityException();
                        } else {
                            xr.skip();
                        }
                    } else {
                        dsRequest.securityHeader = new WSSecurity(actor, mustUnderstand);
                        parseSecurityHeader(xr, dsRequest.securityHeader);
                    }
                } else if (actor.equals("http://oracle.com/determinations/server")) {
                    // A server-actor header replaces whatever header is stored, unless both the
                    // stored header and this one are mustUnderstand.
                    if (dsRequest.securityHeader != null && dsRequest.securityHeader.isMustUnderstand() && mustUnderstand) {
                        logger.error("Multiple security headers targeted at service detected");
                        throw new InvalidSecurityException();
                        
                    } else {
                        dsRequest.securityHeader = new WSSecurity(actor, mustUnderstand);
                        parseSecurityHeader(xr, dsRequest.securityHeader);
                    }
                } else {
                    // security header targeted at another SOAP actor
                    xr.skip();
                }
            } else { // unknown element in header
                // Unknown headers are skipped unless marked mustUnderstand. A mustUnderstand
                // header fails the request with the element name.
                if (mustUnderstand) {
                    throw new SoapMustUnderstandException(el);
                } else {
                    xr.skip();
                }
            }
            // Pairs with the enterElement at the top of the loop, including after a skip.
            xr.leaveElement();
        }
        
        // Expiry is checked after all headers are read, so it applies only to the security header
        // finally kept. A 10 second grace is allowed: Expires 12:00:00.000 is accepted at
        // 12:00:10.000 and rejected from 12:00:10.001.
        if (dsRequest.securityHeader != null && dsRequest.securityHeader.getExpires() != null) {
            // The GMT calendar only wraps the current instant. getTimeInMillis gives epoch
            // milliseconds whatever the zone.
            Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            c.setTime(new Date());
            if (dsRequest.securityHeader.getExpires().getTime() < c.getTimeInMillis() - 10000) {
                throw new MessageExpiredException();
            }
        }
    }
    
    /**
     * Parses a WS Security header
     * 
     * @param xr
     *            the source reader producing the security header
     * @param header
     *            the security header into which the information will be deserialized
     */
    private static void parseSecurityHeader(XMLWalker xr, WSSecurity header) {
        String el;

        // Unlike in a username token, any unrecognised child here rejects the whole request.
        // Signing and encryption elements get their own unsupported-algorithm error.
        while ((el = xr.enterElement()) != null) {
            if (el.equals("Signature") || el.equals("EncryptedKey") || el.equals("ReferenceList")) {
                throw new UnsupportedAlgorithmException();
            } else if (el.equals("UsernameToken")) {
                // At most one UsernameToken and one BinarySecurityToken are allowed per security
                // header.
                if (header.getToken() != null) {
                    logger.error("multiple tokens detected in security header");
                    throw new InvalidSecurityTokenException();
                }
                header.setToken(parseUsernameToken(xr));
            } else if (el.equals("Timestamp")) {
                parseWSSETimestamp(xr, header);
            } else if (el.equals("BinarySecurityToken")) {
                if (header.getBinarySecurityToken() != null) {
                    logger.error("multiple tokens detected in security header");
                    throw new InvalidSecurityTokenException();
                }
                header.setBinarySecurityToken(parseBinaryToken(xr));
            } else {
                logger.error("unexpected element in security header: " + el);
                throw new InvalidSecurityException();
            }
            xr.leaveElement();
        }
    }
    
    private static WSSBinarySecurityToken parseBinaryToken(XMLWalker xr) {
        // These attributes are null when absent. The token text is trimmed of surrounding
        // whitespace.
        String valueType = xr.getAttribute("ValueType", null);
        String encodingType = xr.getAttribute("EncodingType", null);
        String token = xr.getString().trim();
        
        WSSBinarySecurityToken wsToken = new WSSBinarySecurityToken(token, valueType, encodingType);
        
        return wsToken;
    }
    
    /**
     * Parse WS Security Username Token
     * 
     * @param xr
     *            the source reader positioned on the token element
     * @return the parsed username token
     */
    private static WSSUsernameToken parseUsernameToken(XMLWalker xr) {
        WSSUsernameToken token = new WSSUsernameToken();
        String el;
        token.setId(xr.getAttribute("Id", ""));
        // Unknown children are only logged, not rejected. A missing password Type defaults to
        // wsse:PasswordText, and a missing nonce EncodingType to wsse:Digest.
        while ((el = xr.enterElement()) != null) {
            if (el.equals("Username")) {
                token.setUsername(xr.getString());
            } else if (el.equals("Password")) {
                token.setPasswordType(xr.getAttribute("Type", "wsse:PasswordText"));
                token.setPassword(xr.getString());
            } else if (el.equals("Nonce")) {
                token.setNounceEncodingType(xr.getAttribute("EncodingType", "wsse:Digest"));
                token.setNounce(xr.getString());
            } else if (el.equals("Created")) {
                token.setCreated(parseUTCDateTime(xr.getString()));
            } else {
                logger.error("unexpected element in token: " + el);
            }
            xr.leaveElement();
        }

        return token;
    }
    
    /**
     * Expires parsed here drives the expiry check in parseHeader. Any child other than Created or
     * Expires rejects the request.
     */
    private static void parseWSSETimestamp(XMLWalker xr, WSSecurity header) {
        String el;
        
        header.setTimestampId(xr.getAttribute("Id", ""));
        while ((el = xr.enterElement()) != null) {
            if (el.equals("Created")) {
                header.setCreated(parseUTCDateTime(xr.getString()));
            } else if (el.equals("Expires")) {
                header.setExpires(parseUTCDateTime(xr.getString()));
            } else {
                logger.error("unexpected element in timestamp: " + el);
                throw new InvalidSecurityException();
            }
            xr.leaveElement();
        }
        
    }
    
    /**
     * Tries the ISO GMT form first, then a pattern with fractional seconds. A value neither form
     * accepts rejects the whole request as a security failure; the timestamp is not just ignored.
     */
    private static Date parseUTCDateTime(String val) {
        try {
            return DateTimeFormatter.parseISOGMT(val);
        } catch (Exception e) {
            try {
                // 2005-11-23T17:59:11.36227089Z
                return DateTimeFormatter.parse("yyyy-MM-dd'T'HH:mm:ss.S'Z'",
                                               TimeZone.getTimeZone("GMT"),
                                               Locale.US,
                                               val);
            } catch (Exception ex) {
                logger.error("Invalid timestamp value: " + val, ex);
                throw new InvalidSecurityException();
            }
        }

    }
	
	/**
	 * Deserializes the <b>SOAP</b> header information
	 * <b>internationalization</b> header.
	 * 
	 * @param xr
	 *            the reader to use for retrieving data
	 * @param dsRequest
	 *            the <code>DSSoapRequest</code> into which the header will be
	 *            serialized
	 */
    private static void parsei18n(XMLWalker xr, DSSoapRequest dsRequest) {
        String el;
        // If locale or tz is repeated, the last value wins. Unknown children are skipped unless
        // mustUnderstand.
        while ((el = xr.enterElement()) != null) {
            if (el.equals("locale")) {
                dsRequest.language = xr.getString();
            } else if (el.equals("tz")) {
                dsRequest.timeZone = parseTimeZone(xr.getString());
            } else { // not expected language or timezone element
                boolean mustUnderstand = parseMustUnderstand(xr);
                if (mustUnderstand) {
                    throw new SoapMustUnderstandException(el);
                }
                xr.skip();
            }
            xr.leaveElement();
        }
	}
    
	/**
	 * Returns a valid <code>TimeZone</code> instance for the specified time zone
	 * String, which represents either a valid <b>Olson ID</b> or a
	 * <b>RFC822</b> time zone offset.
	 * 
	 * @param tz
	 *            a valid <b>Olson ID</b> or a <b>RFC822</b> offset
	 * @return a valid <code>TimeZone</code> instance
	 * @throws InvalidTimeZoneException
	 *             if the specified string cannot be used to derive a valid
	 *             <code>TimeZone</code>
	 */
	private static TimeZone parseTimeZone(String tz) {
		// Zero-offset aliases are accepted by name here, because the check below rejects any zone
		// with zero offset and no daylight saving.
		if(tz.equals("GMT")
				|| tz.equals("Etc/GMT")
				|| tz.equals("GMT+0000")
				|| tz.equals("GMT-0000")
				|| tz.equals("UT")
				|| tz.equals("UTC")) {
			return TimeZone.getTimeZone("Etc/GMT");
		} else {
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a zero offset
			// at time 0 with no daylight saving is taken to mean the string was invalid. A
			// recognised zone that matches this profile is rejected the same way.
			TimeZone parsedZone = TimeZone.getTimeZone(tz);
			if(parsedZone.getOffset(0) == 0 && !parsedZone.useDaylightTime()) {
				throw new InvalidTimeZoneException("The specified is neither a valid Time Zone ID nor a RFC 822 offset: " + tz);
			}
			return parsedZone;
		}
	}
	 

	
	/**
	 * Parses the specified reader for a <code>mustUnderstand</code> attribute,
	 * examining it for a boolean value ("1" or "true").
	 * 
	 * @param xw
	 *            the reader from which the information is retrieved
	 * @return the boolean representation of <i>true</i> or <i>false</i>, as
	 *         represented in the <code>mustUnderstand</code> attribute of the
	 *         specified reader
	 */
	private static boolean parseMustUnderstand(XMLWalker xw) {
		// Only the exact strings "1" and "true" count. An absent attribute, "0", "false" or "TRUE"
		// all give false.
		String mustUnderstandVal = xw.getAttribute("mustUnderstand", "0");
		return ("1".equals(mustUnderstandVal) || "true".equals(mustUnderstandVal));
	}

	private static Logger logger = LogManager.getLogger(DSSoapRequest.class);
}
