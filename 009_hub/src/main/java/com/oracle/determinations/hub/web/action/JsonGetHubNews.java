/*
 * Writes a JSON object holding the hub news content and a documentation address built from the
 * configured help URL pattern. The object stays empty when no news is returned or fetching it
 * fails with HubRuntimeException. Failures outside the inner fetch are logged and recorded on the
 * audit rather than passed to an error handler.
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

/**
 * Retrieves the hub news.
 */
public class JsonGetHubNews extends JsonAction {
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
        // Passed to getNews and then used as the second MessageFormat argument. The documentation
        // address therefore reflects whatever getNews left in this buffer; the size 5 is only an
        // initial capacity.
        StringBuffer usedLocaleString = new StringBuffer(5);

        try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
            writer.object();
            try {
                String news = ServiceLocator.getInstance().getExternalContentService().getNews(getRequest(), usedLocaleString);
                // Both keys are written only when news exists, so a null result yields an empty
                // object.
                if (news != null) {
                    String docoAddress = ServiceLocator.getInstance().getConfigPropertyService()._getOPAHelpURL();
                    // Placeholder {0} in the help URL pattern is filled with a fixed string and
                    // {1} with the locale buffer.
                    docoAddress = MessageFormat.format(docoAddress,
                                                       "cloud19a",
                                                       usedLocaleString);
                    writer.key("content").value(news);
                    writer.key("docoAddress").value(docoAddress);
                }
            } catch (HubRuntimeException e) {
                log.error("Error getting news from custhelp");
            }
            writer.endObject();
        } catch (HubPermissionException e) {
            audit.setFail(e);
            log.error("Error writing news from custhelp");
        }
        catch (Exception e) {
            audit.setFail(e);
            log.error("Error writing news from custhelp", e);
        }
    }
}
