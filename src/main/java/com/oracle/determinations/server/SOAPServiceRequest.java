/*
 * Wraps one incoming SOAP call over HTTP. The constructor reads the SOAPAction header, reads the
 * whole body as UTF-8 text and then walks the envelope at once. A malformed envelope, or a header
 * block the code rejects, makes construction fail with an exception. Header parsing fills the
 * language, time zone and WS-Security fields. The same walker is kept as the payload, left inside
 * the Body element for whoever handles the call. The raw text can still be re-read as a fresh
 * stream, and the session helpers go through getSession.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.server.exceptions.DeterminationsServerException;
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
import com.oracle.determinations.server.util.HttpSessionUtil;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SOAPServiceRequest
    extends DSRequest
{
    /**
     * Name of the HTTP header the constructor reads the SOAP action from.
     */
    public static final String SOAP_ACTION_PARAM = "SOAPAction";


	/**
	 * The SOAPAction header value with one surrounding quote removed from each end, or null when
	 * the header is absent.
	 */
	private String soapAction;
	/**
	 * The full request body decoded as UTF-8. It is kept because the servlet input stream can only
	 * be read once.
	 */
	private String requestContents;
    /**
     * Set only from a locale element inside an international header; stays null otherwise.
     */
    private String language;
    /**
     * Set only from a tz element inside an international header; stays null otherwise.
     */
    private TimeZone timeZone;
    /**
     * The walker that parsed the header, left positioned inside Body, so the body's children have
     * not been read yet.
     */
    private XMLWalker payload;
	/**
	 * The one WS-Security block chosen for this service in parseHeader, or null if none was
	 * chosen.
	 */
	private WSSecurity securityHeader;
    private static Logger logger = LogManager.getLogger(SOAPServiceRequest.class);



	/**
	 * Parsing happens here, so an object that constructs without error has already checked its
	 * envelope, security header and timestamp expiry.
	 */
	SOAPServiceRequest(HttpServletRequest request, URI uri)
	{
	   super(uri, request, null);
		soapAction = request.getHeader(SOAP_ACTION_PARAM);
		
		if (soapAction != null)
		{
		   // At most one quote is stripped from each end. A quoted action becomes its bare text. A
		   // lone quote character becomes an empty string after the first step, so the second test
		   // no longer matches.
		   if (soapAction.startsWith("\""))
		   {
		      soapAction = soapAction.substring(1);
		   }
		   if (soapAction.endsWith("\""))
		   {
		      soapAction = soapAction.substring(0, soapAction.length() - 1);
		   }
		}
		
		try
		{
		   // Any read or decode failure is rethrown as DeterminationsServerException, keeping the
		   // cause.
		   requestContents = StreamUtils.toUTF8String(request.getInputStream());
		}
		catch (Exception ex)
		{
		    throw new DeterminationsServerException("Could not decode request: " + ex.getMessage(), ex);
		}
		
		// Parses from the stored string through a new stream, because the servlet stream has
		// already been consumed into requestContents.
		load(new  XMLWalker(getRequestContentsAsStream()));
	}
	
	public String getSoapAction()
	{
		return soapAction;
	}
	
	public String getRequestContents()
	{
		return requestContents;
	}
	
	public InputStream getRequestContentsAsStream()
	{
		try
		{
			// Builds a new stream on each call, so separate callers never share a read position.
			return StreamUtils.fromUTF8String(getRequestContents());
		}
		catch (Exception e)
		{
			throw new DeterminationsServerException(e);
		}
	}
	

    public String getSessionId()
    {
        // Uses the no-argument getSession, unlike hasSession and getSessionAttribute below.
        return getSession().getId();
    }
    
    public boolean hasSession()
    {
        // Passes false to getSession and tests for null.
        return getSession(false) != null;
    }
    
    public Object getSessionAttribute(String key)
    {
        HttpSession session = getSession(false);
    	// Returns null both when no session exists and when the key is absent.
    	return session == null ? null : session.getAttribute(key);
    }
    
    public void setSessionAttribute(String key, Object value)
    {
        getSession().setAttribute(key, value);
    }
    
    public void removeSessionAttribute(String key)
    {
        getSession().removeAttribute(key);
    }
    
    
    public void bounceSession()
    {
       // The session replacement is left entirely to HttpSessionUtil.
       HttpSessionUtil.invalidateAndCreateSession(this);
    }
	
	
    public String getLanguage()
    {
    	return language;
    }
    
    public TimeZone getTimeZone()
    {
    	return timeZone;
    }
    
    public XMLWalker getPayload()
    {
    	return payload;
    }
    
    public WSSecurity getSecurityHeader()
    {
        return securityHeader;
    }
    
	
    /**
     * The expected order is Envelope, an optional Header, then Body. The header's side effects,
     * such as securityHeader and language, are applied before Body is checked.
     */
    private void load(XMLWalker reader)
    {
        try
        {
	        // Envelope
	        reader.enterRequiredElement("Envelope");
	        
	        // Header (optional)
	        String el = reader.enterElement();
	        // When the first child is Header, the walker leaves it and enters the next sibling,
	        // which must then be Body.
	        if (el != null && el.equals("Header"))
	        {
	        	parseHeader(reader);
	            reader.leaveElement();
	            el = reader.enterElement();
	        }
	        
	        // Body
	        if (el != null && el.equals("Body"))
	        {
		        // Only the reference is stored; no child of Body is consumed here.
		        payload = reader;
	        }
	        else
	        {
	        	// Any other element, or no element at all (reported as <null>), fails the request.
	        	throw new InvalidRequestException("Invalid request. Expected element: Body. Actual: " +
	        			(el != null ? el : "<null>"));
	        }	       
        }
        catch (XMLWalkerException ex)
        {
        	// Walker errors are turned into InvalidRequestException, so callers see a single
        	// exception type for malformed XML.
        	throw new InvalidRequestException(ex.toString(), ex);
        }
    }
    
    /**
     * Visits each header block in turn. It handles international and Security blocks and enforces
     * mustUnderstand on the rest. After the loop it checks the chosen security header's expiry.
     */
    private void parseHeader(XMLWalker xr)
    {
        String el = null;
        // Actor values already seen. A Security block with no actor attribute is recorded as the
        // empty string.
        HashSet<String> securityActors = new HashSet<String>();

        while ((el = xr.enterElement()) != null)
        {
        	// Read for every child before branching, because the Security branches and the final
        	// else branch all depend on it.
        	boolean mustUnderstand = parseMustUnderstand(xr);
        	
        	if (el.equals("international"))
        	{
        		parsei18n(xr);
        	}
        	else if (el.equals("Security"))
        	{
        	    String actor = xr.getAttribute("actor", "");
        	    // A second Security block with the same actor always fails, even before
        	    // mustUnderstand is looked at.
        	    if (securityActors.contains(actor))
        	    {
        	        logger.error("request contains multiple security headers with the same actor: " + actor);
        	        throw new InvalidSecurityException();
        	    }
        	    securityActors.add(actor);
        	    
        	    // Repeated empty actors are rejected above, so a non-null securityHeader at this
        	    // point can only come from an earlier server-actor block.
        	    if (actor.length() == 0)
        	    {
                    if (securityHeader != null)
                    {
                        if (mustUnderstand)
                        {
                            logger.error("Multiple security headers targeted at service detected");
                            throw new InvalidSecurityException();
                        }
                        xr.skip();
                    }
                    else
                    {
                        securityHeader = new WSSecurity(actor, mustUnderstand);
                        parseSecurityHeader(xr, securityHeader);
                    }
        	    }
        	    // http://oracle.com/determinations/server - this is OK
        	    else if (actor.equals("http://oracle.com/determinations/server"))
        	    {
        	        // A server-actor block replaces an earlier empty-actor header unless both have
        	        // mustUnderstand set. For example, an earlier empty-actor block with
        	        // mustUnderstand 1 followed by this block with 0 leads to the replacement and
        	        // a new parse.
        	        if (securityHeader == null || !securityHeader.isMustUnderstand() || !mustUnderstand)
        	        {
        	            securityHeader = new WSSecurity(actor, mustUnderstand);
        	            parseSecurityHeader(xr, securityHeader);
        	        }
        	        else
        	        {
                        logger.error("Multiple security headers targeted at service detected");
                        throw new InvalidSecurityException();	        	            
        	        }
        	    }
        	    else
        	    {
        	        // Security blocks for any other actor are skipped whatever their
        	        // mustUnderstand value.
        	        xr.skip();
        	    }
        	}
        	else if (mustUnderstand)
        	{
        		// An unrecognised block with mustUnderstand set fails the request; without it, the
        		// block is skipped.
        		throw new SoapMustUnderstandException(el);
        	}
        	else
        	{
        		xr.skip();
        	}
        	
        	// Each child entered at the top of the loop must be left here before the next
        	// enterElement.
        	xr.leaveElement();
        }
        
        // The check runs after every block is read, so it applies to the security header finally
        // chosen.
        if (securityHeader != null &&
            securityHeader.getExpires() != null)
        {
            Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            c.setTime(new Date());
            // Allows 10000 ms of lateness. If Expires is T, a request arriving at T+9999 ms passes
            // and one at T+10001 ms throws. The GMT calendar does not affect getTimeInMillis,
            // which counts from the epoch.
            if (securityHeader.getExpires().getTime() < (c.getTimeInMillis() - 10000))
            {
                throw new MessageExpiredException();
            }                
        }
    }
    
    
    /**
     * Fills header from the children of one Security block. Any element not listed here fails the
     * request.
     */
    private static void parseSecurityHeader(XMLWalker xr, WSSecurity header)
    {
        String el;
        while ((el = xr.enterElement()) != null)
        {
            if (el.equals("Signature") ||
                el.equals("EncryptedKey") ||
                el.equals("ReferenceList"))
            {
                // Signature and encryption elements are rejected outright rather than skipped.
                throw new UnsupportedAlgorithmException();
            }
            else if (el.equals("UsernameToken"))
            {
                // Only one UsernameToken is allowed; a second throws
                // InvalidSecurityTokenException. Timestamp has no such check, so a later Timestamp
                // overwrites the values of an earlier one.
                if (header.getToken() != null)
                {
                    logger.error("multiple tokens detected in security header");
                    throw new InvalidSecurityTokenException();
                }
                header.setToken(parseUsernameToken(xr));
            }
            else if (el.equals("Timestamp"))
            {
                parseWSSETimestamp(xr, header);
            }
            else if (el.equals("BinarySecurityToken"))
            {
                // Same single-token rule as for UsernameToken, checked separately, so one token of
                // each kind may appear together.
                if (header.getBinarySecurityToken() != null)
                {
                    logger.error("multiple tokens detected in security header");
                    throw new InvalidSecurityTokenException();
                }
                header.setBinarySecurityToken(parseBinaryToken(xr));
            }
            else
            {
                logger.error("unexpected element in security header: " + el);
                throw new InvalidSecurityException();
            }
            
            xr.leaveElement();
        }
    }
    
    private static WSSBinarySecurityToken parseBinaryToken(XMLWalker xr)
    {
        // Both attributes are null when absent; only the text content is trimmed.
        String valueType = xr.getAttribute("ValueType", null);
        String encodingType = xr.getAttribute("EncodingType", null);

        String token = xr.getString().trim();
        
        return new WSSBinarySecurityToken(token, valueType, encodingType);
    }
    
    private static WSSUsernameToken parseUsernameToken(XMLWalker xr)
    {
        WSSUsernameToken token = new WSSUsernameToken();
        // Id defaults to an empty string when the attribute is absent.
        token.setId(xr.getAttribute("Id", ""));
        
        String el;
        while ((el = xr.enterElement()) != null)
        {
            if (el.equals("Username"))
            {
                token.setUsername(xr.getString());
            }
            else if (el.equals("Password"))
            {
                // A missing Type attribute gives wsse:PasswordText.
                token.setPasswordType(xr.getAttribute("Type", "wsse:PasswordText"));
                token.setPassword(xr.getString());
            }
            else if (el.equals("Nonce"))
            {
                // A missing EncodingType attribute gives wsse:Digest.
                token.setNounceEncodingType(xr.getAttribute("EncodingType", "wsse:Digest"));
                token.setNounce(xr.getString());
            }
            else if (el.equals("Created"))
            {
                // A value that fails to parse throws InvalidSecurityException from
                // parseUTCDateTime.
                token.setCreated(parseUTCDateTime(xr.getString()));
            }
            else
            {
                // Here an unknown child is only logged; the loop continues and the token is still
                // returned.
                logger.error("unexpected element in token: " + el);
            }
            
            xr.leaveElement();
        }
        
        return token;
    }
    
    private static void parseWSSETimestamp(XMLWalker xr, WSSecurity header)
    {
        // Id defaults to an empty string. Created and Expires keep their earlier values when
        // absent from this Timestamp.
        header.setTimestampId(xr.getAttribute("Id", ""));
        
        String el;
        while ((el = xr.enterElement()) != null)
        {
            if (el.equals("Created"))
            {
                header.setCreated(parseUTCDateTime(xr.getString()));
            }
            else if (el.equals("Expires"))
            {
                header.setExpires(parseUTCDateTime(xr.getString()));
            }
            else
            {
                logger.error("unexpected element in timestamp: " + el);
                // Unlike in parseUsernameToken, an unknown child here fails the request.
                throw new InvalidSecurityException();                
            }
            
            xr.leaveElement();
        }        
    }
    
    /**
     * Tries the ISO GMT parser first. On any failure it retries with a pattern that has a
     * fractional-seconds field and a literal Z. If both fail, the value is logged and
     * InvalidSecurityException is thrown.
     */
    private static Date parseUTCDateTime(String val)
    {
        try
        {
            return DateTimeFormatter.parseISOGMT(val);
        }
        catch (Exception e)
        {
            // try with fraction
            try
            {
                return DateTimeFormatter.parse("yyyy-MM-dd'T'HH:mm:ss.S'Z'", TimeZone.getTimeZone("GMT"), Locale.US, val);
            }
            catch (Exception ex)
            {
                logger.error("Invalid timestamp value: " + val, ex);
                throw new InvalidSecurityException();
            }
        }
    }
    
    /**
     * A repeated locale or tz element overwrites the earlier value. mustUnderstand is only tested
     * on children that are neither locale nor tz.
     */
    private void parsei18n(XMLWalker xr)
    {
        String el;
        while ((el = xr.enterElement()) != null)
        {
            if (el.equals("locale"))
            {
                language = xr.getString();
            }
            else if (el.equals("tz"))
            {
                // An unusable zone ID throws InvalidTimeZoneException from parseTimeZone.
                timeZone = parseTimeZone(xr.getString());
            }
            else
            {
            	boolean mustUnderstand = parseMustUnderstand(xr);
            	if (mustUnderstand)
            	{
            		throw new SoapMustUnderstandException(el);
            	}
            	else
            	{
            		xr.skip();
            	}
            }
            xr.leaveElement();
        }
    }
    
    private static TimeZone parseTimeZone(String tz)
    {
        // These aliases are mapped to Etc/GMT explicitly, because the zero-offset test below would
        // reject them.
        if (tz.equals("GMT") ||
            tz.equals("Etc/GMT") ||
            tz.equals("GMT+0000") ||
            tz.equals("GMT-0000") ||
            tz.equals("UTC") ||
            tz.equals("UT"))
        {
            return TimeZone.getTimeZone("Etc/GMT");
        }
        
        // an unknown ID resolves to GMT, so a zero offset without daylight time is treated as invalid
        TimeZone parsedZone = TimeZone.getTimeZone(tz);
        // getOffset(0) is the offset at the epoch. GMT+1000 gives 36000000 and is accepted, while
        // an unknown ID gives GMT and is rejected. So is any zone not listed above whose epoch
        // offset is zero and which has no daylight time.
        if (parsedZone.getOffset(0) != 0 ||
            parsedZone.useDaylightTime())
        {
            return parsedZone;
        }
        
        throw new InvalidTimeZoneException("The specified is neither a valid Time Zone ID nor a RFC 822 offset: " + tz);
    }
    
    private static boolean parseMustUnderstand(XMLWalker xw)
    {
    	// Only the exact strings 1 and true count. A missing attribute defaults to 0, and TRUE or
    	// yes also give false.
    	String mustUnderstandVal = xw.getAttribute("mustUnderstand", "0");
    	return "1".equals(mustUnderstandVal) 
    			|| "true".equals(mustUnderstandVal);
    }
}
