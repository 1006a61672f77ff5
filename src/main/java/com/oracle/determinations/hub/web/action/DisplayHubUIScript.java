package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.OPAHubUI;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves Hub UI script and style resources from the classpath.
 */
public class DisplayHubUIScript extends Action {


    /**
     * Resource access name.
     */
    public static final String URI = "/hubui";

    /**
     * the resource name
     */
    private final String resource;

    /**
     * @param resource
     *            resource to return
     */
    public DisplayHubUIScript(final String resource) {
        this.resource = resource;
    }

    /**
     * Servlet action.
     *
     * @throws ServletException
     *             will be thrown if any servlet error occurs.
     * @throws IOException
     *             will be thrown if any IO error occurs.
     */
    @Override
    public void submit() throws ServletException, IOException {
        HttpServletResponse response = getResponse();

        // The path is absolute under /hubui/ on the classpath. An absent resource gives a null
        // stream, which try-with-resources skips when closing.
        try (InputStream ui = OPAHubUI.class.getResourceAsStream("/hubui/" + this.resource)) {
            if (ui == null) {
                // A missing resource answers 404 with no body.
                WebUtil.setWebResponse(response, HttpServletResponse.SC_NOT_FOUND);

            } else {

                // The content type comes from the extension alone. Anything other than .js or .css
                // is served as text/plain.
                if (this.resource.endsWith(".js")) {
                    response.setContentType("text/javascript");
                } else if (this.resource.endsWith(".css")) {
                    response.setContentType("text/css");
                } else {
                    response.setContentType("text/plain");
                }

                response.setCharacterEncoding("UTF-8");
                // Clients may cache the resource for one hour (3600 seconds).
                response.setHeader("Cache-Control", "max-age=3600");

                StreamUtils.copyStream(ui, response.getOutputStream());
            }

        }


    }

}
