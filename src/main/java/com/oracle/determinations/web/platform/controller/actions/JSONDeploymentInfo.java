/*
 * Answers a POST naming a deployment with a JSON description of it: whether it uses the JSON
 * interview, the server context path, its policy modelling version, its locales, static CSS and JS
 * URLs and any customisation files. The deployment is loaded for the interview service from the
 * request's deployment namespace, and the results are gathered into one object returned under
 * "info". GET requests throw a 404. The overridden flags declare that no interview, session change
 * or authentication is required.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.responses.JSONResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSONDeploymentInfo extends Action
{
    public final static String NAME = "JSONDeploymentInfo";

    private static final Logger logger = LogManager.getLogger(JSONDeploymentInfo.class);

    public JSONDeploymentInfo (SessionContextCache contextCache, WebDeterminationsServletContext servletCtx, WebDeterminationsServletRequest request)
    {
        super(contextCache, servletCtx, request);
    }

    @Override
    Response doGetResource()
    {
        // GET is refused with a thrown 404 rather than a built 405 response.
        throw new FourOhFourError("This service is post only");
    }

    @Override
    Response doSubmit()
    {
        JSONObject inputJSON;

        String rbName;

        try
        {
            // A body that is not a JSON object or lacks "deploymentName" is logged and reported as
            // one generic invalid-request error.
            inputJSON = new JSONObject (request.getInputStream());
            rbName = inputJSON.getString("deploymentName");
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            throw new InvalidRequestError("Error reading request data,", "", "");
        }

        InterviewRulebase rb;

        try
        {
            // Only RulebaseNotFoundException is mapped to a 404; other load failures propagate
            // unchanged.
            rb = servletCtx.getPolicyModelManager().getPolicyModel(request.getDeploymentNamespace(), rbName, DeploymentService.INTERVIEW, true);
        }
        catch (RulebaseNotFoundException ex)
        {
            throw new FourOhFourError("No deployment available with this name");
        }

        // The "isLatestVersion" flag is taken from useJSONInterview on the loaded policy model.
        JSONObject jsonInfo = new JSONObject().put("isLatestVersion", rb.useJSONInterview());

        jsonInfo.put("server",contextCache.getContextPath ());

        jsonInfo.put ("opmVersion", rb.getPolicyModelingVersion());

        // The default locale is appended first, and the loop skips it so it is not listed twice.
        // For example, default "en-US" with locales ["fr-FR", "en-US"] gives ["en-US", "fr-FR"].
        jsonInfo.append ("locales",  rb.getDefaultLocale());

        for (String loc : rb.getLocales())
        {
            if (!rb.getDefaultLocale().equals(loc))
            {
                jsonInfo.append("locales", loc);
            }
        }

        JSONArray staticCSS = new JSONArray();


        // All three static URLs share the static resource base derived from the context path.
        staticCSS.put(URIUtils.generateStaticResourceBaseUri(contextCache.getContextPath ()) + "/interviews.css");
        staticCSS.put(URIUtils.generateStaticResourceBaseUri(contextCache.getContextPath ()) + "/fonts/fonts.css");

        JSONArray staticJS = new JSONArray();

        staticJS.put(URIUtils.generateStaticResourceBaseUri(contextCache.getContextPath()) + "/interviews.js");

        jsonInfo.put ("staticCSS", staticCSS);
        jsonInfo.put("staticJS", staticJS);


        // customisation files find
        String resourcesRoot = URIUtils.generateResourceBaseUri(contextCache.getContextPath (), rbName, rb.getDefaultLocale());
        // findCustomisationFiles fills these properties; the "extra-css-files" and
        // "extra-js-files" entries are read below, and resourcesRoot is built from the context
        // path, deployment name and default locale.
        OPAExtendedProperties props = new OPAExtendedProperties();
        JSONController.findCustomisationFiles(props, rb, resourcesRoot);

        jsonInfo.put ("customCSS", new JSONArray(props.getStringArray("extra-css-files")))
                                                         .put("customJS", new JSONArray(props.getStringArray("extra-js-files")));

        
        // The description is nested under "info" with the default status.
        return new JSONResponse (new JSONObject().put("info", jsonInfo));
    }

    /**
     * No interview session is needed to describe a deployment.
     */
    @Override
    public boolean requiresInterview ()
    {
        return false;
    }


    /**
     * Only reads deployment data, so the session is not marked as changed.
     */
    @Override
    public boolean mutatesSession ()
    {
        return false;
    }

    @Override
    public boolean isJSONAction ()
    {
        return true;
    }

    /**
     * Deployment information can be fetched without authentication.
     */
    @Override
    public boolean requiresAuthentication ()
    {
        return false;
    }
}
