/*
 * Returns news content for the hub's about page as JSON, together with a documentation address
 * built from the configured help URL. The response object is always opened, and it is closed
 * unless writing fails. The content and docoAddress keys are added only when the external content
 * service returns news. A HubRuntimeException while fetching leaves an empty object instead of
 * failing the request.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonGetHubNews extends
        JsonAction {
    public static final String URI = "/data/news";
    private static final Logger log = LogManager.getLogger(JsonGetHubNews.class);

    private final Audit audit = new Audit("", "Cannot retrieve information for about page", AuditObjectType.HUB_PAGE, AuditOperation.DISPLAY);

    public JsonGetHubNews() {

        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        log.debug("submit");
        audit.setAuthentication(getRequest());
        HttpServletResponse response = getResponse();
        // The buffer is given to getNews and then used as the second argument when the help URL
        // pattern is formatted.
        StringBuffer usedLocaleString = new StringBuffer(5);
        try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
            writer.object();
            try {
                String news = ServiceLocator.getInstance().getExternalContentService().getNews(getRequest(), usedLocaleString);
                if (news != null) {
                    String docoAddress = ServiceLocator.getInstance().getConfigPropertyService()._getOPAHelpURL();
                    // The configured URL is a MessageFormat pattern: {0} receives the literal
                    // "cloud19d" and {1} receives the buffer's text.
                    docoAddress = MessageFormat.format(docoAddress, "cloud19d", usedLocaleString);
                    writer.key("content").value(news);
                    writer.key("docoAddress").value(docoAddress);
                }
            } catch (HubRuntimeException e) {
                // Only a message is logged here, and control continues to endObject, so the caller
                // receives {} through the success writer.
                log.error("Error getting news from custhelp");
            }
            writer.endObject();
        } catch (HubPermissionException e) {

            // Failures while writing are recorded on the audit and logged; no response handler is
            // called from these catch blocks.
            audit.setFail(e);
            log.error("Error writing news from custhelp");
        } catch (Exception e) {
            audit.setFail(e);
            log.error("Error writing news from custhelp", e);
        }

    }
}
