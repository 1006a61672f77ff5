package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.DisplayableMessageException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Updates the interview CORS whitelist, which is a string of semi-colon
 * separated server addresses of the form protocol://domain (possibly containing port)
 */
public final class JsonUpdateInterviewCorsWhitelist extends JsonAction
{
    private static final Logger log = LogManager.getLogger(JsonUpdateInterviewCorsWhitelist.class);

    /**
     * Wildcard, semicolon, comma, space and tab. The semicolon is also the join character, so it
     * can never appear inside a stored address.
     */
    private static final String INVALIDS = "*;, \t";
    private static final Pattern PROTOCOL_PTN = Pattern.compile("^\\w+://");

    /**
     * One audit record per action instance; submit fills in its user, the address set and the
     * outcome.
     */
    private final Audit audit = new Audit("Updated CORS whitelist",
                                          "Cannot update CORS whitelist",
                                          AuditObjectType.CORS_WHITELIST,
                                          AuditOperation.UPDATE,
                                          log);

    public JsonUpdateInterviewCorsWhitelist()
    {
        setAudit(this.audit);
    }

    @Override
    public void submit() throws ServletException, IOException
    {
        WebMessage pageMessage = null;
        try
        {
            // Service
            ConfigPropertyService service = ServiceLocator.getInstance().getConfigPropertyService();

            // User inputs from JSON
            JSONObject request = getRequestData();
            // The token is used for both the audit user and, later, the admin check.
            AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
            this.audit.setAuthentication(auth);
            try
            {
                JSONArray servers = request.getJSONArray("servers");
                String whitelist = "";
                List<String> invalid = new ArrayList<String>();
                HashSet<String> seen = new HashSet<String>();
                // Scanned for each address that has a protocol; an address lacking one is already
                // invalid and is not scanned.
                char[] delimiterChars = INVALIDS.toCharArray();
                boolean hasDupes = false;

                // An empty array gives an empty whitelist, which is stored if the caller is an
                // admin.
                for (int i =0; i < servers.length(); i++) {
                    String addr = servers.getString(i).trim();
                    if (addr.endsWith("/"))
                    {
                        addr = addr.substring(0, addr.length() - 1);
                    }
                    if (addr.length() == 0 || !PROTOCOL_PTN.matcher(addr).find())
                    {
                        invalid.add(addr);
                    }
                    else
                    {
                        for (char c : delimiterChars)
                        {
                            if (addr.indexOf(c) >= 0)
                            {
                                invalid.add(addr);
                            // Stops at the first bad character, so each address is listed as
                            // invalid at most once.
                            break;
                            }
                        }
                    }

                    if (seen.contains(addr))
                    {
                        hasDupes = true;
                    }
                    else
                    {
                        seen.add(addr);
                        if (whitelist.length() > 0)
                        {
                            whitelist += ';';
                        }
                        whitelist += addr;
                    }
                }

                // The audit gets every distinct address, including invalid ones.
                this.audit.addDetail("interview", seen);

                // Invalid addresses are reported before duplicates, and only one of the two
                // messages is sent.
                if (invalid.size() > 0)
                {
                    // Some char in string is invalid if '*;, ' or tab
                    // or the protocol is either missing completely or not on the front
                    LocalizableMessage msg;
                    if (invalid.size() > 1) {
                        String list = "";
                        // Every entry except the last is quoted and joined with commas, and the
                        // last is passed on its own. For example, [a, b, c] gives "'a', 'b'" and
                        // "c", read as "'a', 'b' and 'c'".
                        for (int i = 0; i < (invalid.size() - 1); i++) {
                            if (i > 0)
                            {
                                list += ", ";
                            }
                                list += '\'' + invalid.get(i) + '\'';
                        }
                        msg = new LocalizableMessage("Invalid server addresses {0} and '{1}'. A valid server address can not contain wild cards and must be of the form [protocol]://[domain]:[port], eg https://myserver.com:443.", list, invalid.get(invalid.size() - 1));
                    }
                    else
                    {
                        msg = new LocalizableMessage("Invalid server address '{0}'. A valid server address can not contain wild cards and must be of the form [protocol]://[domain]:[port], eg https://myserver.com:443.", invalid.get(0));
                    }
                    pageMessage = new WebMessage(msg, WebMessage.ERROR);
                }
                else if (hasDupes)
                {
                    pageMessage = new WebMessage(new LocalizableMessage("The server list contains duplicate entries"), WebMessage.ERROR);
                }
                else
                {
                    // The admin check comes after validation, so a non-admin with bad input gets
                    // the validation error, not a permission error.
                    if (!auth.isAdmin()) {
                        throw new HubPermissionException(new LocalizableMessage("No permission to edit embedded server list."));
                    }

                    PermissionContext ctx = new PermissionContext(auth, auth.getUserName());
                    service.updateCORSWhitelistProperties(
                        Collections.singletonMap(ConfigPropertyService.INTERVIEW_CORS_WHITELIST, whitelist), ctx);
                    this.audit.setSuccess();
                    pageMessage = new WebMessage(new LocalizableMessage("The embedded server list has been updated successfully."));
                }
            }
            catch (HubPermissionException e)
            {
                this.audit.setFail(e);
                handlePermissionsException(e);
                // Returns without writing the JSON reply below, leaving the response to
                // handlePermissionsException.
                return;
            }
            catch (Exception e)
            {
                log.error("Failed to update interview CORS whitelist", e);
                // An exception that carries a displayable message is shown to the user as-is; any
                // other gets a generic error message.
                if (e instanceof DisplayableMessageException)
                {
                    DisplayableMessageException displayE = (DisplayableMessageException) e;
                    pageMessage = new WebMessage(displayE.getDisplayableMessage(), WebMessage.ERROR);
                }
                else
                {
                    pageMessage = new WebMessage(new LocalizableMessage("Failed to update Determinations API details."), WebMessage.ERROR);
                    e.printStackTrace();
                }
            }

            // Validation errors, caught failures and success are all sent through the success
            // writer; only the message level tells them apart.
            HttpServletResponse response = getResponse();

              // Send the result message back through json
            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
            {
                writer.object();
                JSONUtil.writeJsonMessage(writer, pageMessage, getLocalizer());
                writer.endObject();
            }
        }
        catch (Exception ex)
        {
            // Catches failures outside the inner block, such as reading the request data, finding
            // the service or writing the reply.
            handleException(ex);
        }
    }
}
