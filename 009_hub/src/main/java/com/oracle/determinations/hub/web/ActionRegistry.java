/*
 * Turns each incoming servlet request into a newly built Action for one of five entry points:
 * external and single sign-on logins, SOAP calls chosen by the SOAPAction header, mobile JSON
 * calls, browser JSON calls and ordinary page requests. Each public lookup reads the path through
 * WebUtil and walks its segments with an ActionParser. Path values such as project names,
 * deployment names and version numbers are passed into the chosen action's constructor, and a path
 * that fits no route ends in an exception. Every lookup except the auth one checks the action's
 * required features against the ConfigPropertyService before calling init with the request,
 * response and template engine. Mobile actions that carry a logging verb are first wrapped for
 * action logging.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.NoActionFoundException;
import com.oracle.determinations.util.logging.ActionLogger;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.action.ACSLoggingWrapper;
import com.oracle.determinations.hub.web.action.Action;
import com.oracle.determinations.hub.web.action.DefaultAction;
import com.oracle.determinations.hub.web.action.DisplayBasicHealth;
import com.oracle.determinations.hub.web.action.DisplayChangeLanguageAction;
import com.oracle.determinations.hub.web.action.DisplayChangePasswordAction;
import com.oracle.determinations.hub.web.action.DisplayCollectionsAction;
import com.oracle.determinations.hub.web.action.DisplayCustomerLogsAction;
import com.oracle.determinations.hub.web.action.DisplayDeploymentAction;
import com.oracle.determinations.hub.web.action.DisplayDeploymentListAction;
import com.oracle.determinations.hub.web.action.DisplayDeploymentStatisticsChartAction;
import com.oracle.determinations.hub.web.action.DisplayListCertificatesAction;
import com.oracle.determinations.hub.web.action.DisplayListDataServiceAction;
import com.oracle.determinations.hub.web.action.DisplayListPrivateKeysAction;
import com.oracle.determinations.hub.web.action.DisplayLoginAction;
import com.oracle.determinations.hub.web.action.DisplayLogoutAction;
import com.oracle.determinations.hub.web.action.DisplayModulesAction;
import com.oracle.determinations.hub.web.action.DisplayNewsAction;
import com.oracle.determinations.hub.web.action.DisplayOPMLoginAction;
import com.oracle.determinations.hub.web.action.DisplayPageAction;
import com.oracle.determinations.hub.web.action.DisplayProjectAction;
import com.oracle.determinations.hub.web.action.DisplayProjectListAction;
import com.oracle.determinations.hub.web.action.DisplayUsersAction;
import com.oracle.determinations.hub.web.action.DisplayWSCWsdlAction;
import com.oracle.determinations.hub.web.action.DisplayWebServiceCheck;
import com.oracle.determinations.hub.web.action.DownloadDeploymentSnapshotAction;
import com.oracle.determinations.hub.web.action.DownloadInclusionsReport;
import com.oracle.determinations.hub.web.action.DownloadInterviewAction;
import com.oracle.determinations.hub.web.action.DownloadProjectVersionAction;
import com.oracle.determinations.hub.web.action.DownloadStatisticsChartDataAction;
import com.oracle.determinations.hub.web.action.IDCSAuthenticateAction;
import com.oracle.determinations.hub.web.action.JsonAction;
import com.oracle.determinations.hub.web.action.JsonActiveCollections;
import com.oracle.determinations.hub.web.action.JsonAuthAdd;
import com.oracle.determinations.hub.web.action.JsonAuthDelete;
import com.oracle.determinations.hub.web.action.JsonAuthEdit;
import com.oracle.determinations.hub.web.action.JsonAuthEnableDisable;
import com.oracle.determinations.hub.web.action.JsonAuthGet;
import com.oracle.determinations.hub.web.action.JsonCreateCollection;
import com.oracle.determinations.hub.web.action.JsonCreateDataService;
import com.oracle.determinations.hub.web.action.JsonCreateSSLPrivateKey;
import com.oracle.determinations.hub.web.action.JsonCreateX509Certificate;
import com.oracle.determinations.hub.web.action.JsonDeleteCollection;
import com.oracle.determinations.hub.web.action.JsonDeleteDataService;
import com.oracle.determinations.hub.web.action.JsonDeleteDeploymentVersion;
import com.oracle.determinations.hub.web.action.JsonDeleteSSLPrivateKey;
import com.oracle.determinations.hub.web.action.JsonDeleteX509Certificate;
import com.oracle.determinations.hub.web.action.JsonDeploymentDeactivate;
import com.oracle.determinations.hub.web.action.JsonDeploymentDelete;
import com.oracle.determinations.hub.web.action.JsonDeploymentSetActivation;
import com.oracle.determinations.hub.web.action.JsonDeploymentSetCompatibility;
import com.oracle.determinations.hub.web.action.JsonDisableEnableCollection;
import com.oracle.determinations.hub.web.action.JsonEditCollection;
import com.oracle.determinations.hub.web.action.JsonEditPasswordPolicies;
import com.oracle.determinations.hub.web.action.JsonEvalAction;
import com.oracle.determinations.hub.web.action.JsonGetCollection;
import com.oracle.determinations.hub.web.action.JsonGetCollectionAllUsers;
import com.oracle.determinations.hub.web.action.JsonGetCustomerLogTableData;
import com.oracle.determinations.hub.web.action.JsonGetDataServiceDetails;
import com.oracle.determinations.hub.web.action.JsonGetDeploymentActivationsDueToDie;
import com.oracle.determinations.hub.web.action.JsonGetDeploymentDetails;
import com.oracle.determinations.hub.web.action.JsonGetDeploymentLog;
import com.oracle.determinations.hub.web.action.JsonGetDeploymentObsoleteApiUsageStatistics;
import com.oracle.determinations.hub.web.action.JsonGetDeploymentSessionUsageTrendStatistics;
import com.oracle.determinations.hub.web.action.JsonGetHubNews;
import com.oracle.determinations.hub.web.action.JsonGetLongTermToken;
import com.oracle.determinations.hub.web.action.JsonGetMobileAssessments;
import com.oracle.determinations.hub.web.action.JsonGetMobileDeploymentVersions;
import com.oracle.determinations.hub.web.action.JsonGetNewSharedSecret;
import com.oracle.determinations.hub.web.action.JsonGetPasswordPolicies;
import com.oracle.determinations.hub.web.action.JsonGetSSLPrivateKey;
import com.oracle.determinations.hub.web.action.JsonGetStatisticsChartData;
import com.oracle.determinations.hub.web.action.JsonGetToken;
import com.oracle.determinations.hub.web.action.JsonGetVersionAction;
import com.oracle.determinations.hub.web.action.JsonGetWebServiceAPIStatus;
import com.oracle.determinations.hub.web.action.JsonGetX509Certificate;
import com.oracle.determinations.hub.web.action.JsonListCollections;
import com.oracle.determinations.hub.web.action.JsonListDeploymentVersions;
import com.oracle.determinations.hub.web.action.JsonListDeployments;
import com.oracle.determinations.hub.web.action.JsonListInclusions;
import com.oracle.determinations.hub.web.action.JsonListProjectVersions;
import com.oracle.determinations.hub.web.action.JsonListProjects;
import com.oracle.determinations.hub.web.action.JsonListSSLPrivateKeys;
import com.oracle.determinations.hub.web.action.JsonListX509Certificates;
import com.oracle.determinations.hub.web.action.JsonLoadMobileAssessments;
import com.oracle.determinations.hub.web.action.JsonLoginAction;
import com.oracle.determinations.hub.web.action.JsonLogoutAction;
import com.oracle.determinations.hub.web.action.JsonMetadataResponseDownload;
import com.oracle.determinations.hub.web.action.JsonPasswordChange;
import com.oracle.determinations.hub.web.action.JsonPasswordGenerate;
import com.oracle.determinations.hub.web.action.JsonPasswordReset;
import com.oracle.determinations.hub.web.action.JsonProjectDelete;
import com.oracle.determinations.hub.web.action.JsonProjectSetCollection;
import com.oracle.determinations.hub.web.action.JsonSaveDeploymentStatisticsChartAction;
import com.oracle.determinations.hub.web.action.JsonSaveMobileAssessment;
import com.oracle.determinations.hub.web.action.JsonTestEndpoint;
import com.oracle.determinations.hub.web.action.JsonUpdateDataService;
import com.oracle.determinations.hub.web.action.JsonUpdateInterviewCorsWhitelist;
import com.oracle.determinations.hub.web.action.JsonUpdateSSLPrivateKey;
import com.oracle.determinations.hub.web.action.JsonUpdateWebServiceAPIStatus;
import com.oracle.determinations.hub.web.action.JsonUpdateX509Certificate;
import com.oracle.determinations.hub.web.action.JsonValidateDeploymentStatisticsChartAction;
import com.oracle.determinations.hub.web.action.JsonVerifySSLPrivateKey;
import com.oracle.determinations.hub.web.action.JsonVerifyX509Certificate;
import com.oracle.determinations.hub.web.action.LoginRedirectAction;
import com.oracle.determinations.hub.web.action.MobileLandingAction;
import com.oracle.determinations.hub.web.action.SoapAuthenticateAction;
import com.oracle.determinations.hub.web.action.SoapGSEChangeAllPasswordsAction;
import com.oracle.determinations.hub.web.action.SoapGSEChangeSystemPasswordAction;
import com.oracle.determinations.hub.web.action.SoapGetDeploymentAction;
import com.oracle.determinations.hub.web.action.SoapGetEndPointMetaData;
import com.oracle.determinations.hub.web.action.SoapGetInterviewAction;
import com.oracle.determinations.hub.web.action.SoapGetProjectAction;
import com.oracle.determinations.hub.web.action.SoapHubVersionAction;
import com.oracle.determinations.hub.web.action.SoapListDataSources;
import com.oracle.determinations.hub.web.action.SoapListProjectVersions;
import com.oracle.determinations.hub.web.action.SoapListProjects;
import com.oracle.determinations.hub.web.action.SoapRevokeTokenAction;
import com.oracle.determinations.hub.web.action.SoapSaveProjectAction;
import com.oracle.determinations.hub.web.action.SoapUpdateProjectAuthoringStatusAction;
import com.oracle.determinations.hub.web.action.SubmitLogoutAction;
import com.oracle.determinations.hub.web.action.WebMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no per-request state, only the config service and the GSE flag, so one instance can serve
 * many requests. Each lookup builds a new action object, so actions are never shared between
 * calls.
 */
public final class ActionRegistry {

    /**
     * Verbs passed to ACSLoggingWrapper by getMobileAction; both the deployment list and the
     * deployment details routes log under the list verb.
     */
    private static final String MOBILE_LOGGING_VERB_GET_POLICY_MODEL = "get-policy-model";
    private static final String MOBILE_LOGGING_VERB_LIST_POLICY_MODELS = "list-policy-models";
    private static final String MOBILE_LOGGING_VERB_LOGOUT = "logout";
    private static final String MOBILE_LOGGING_VERB_LOGIN = "login";
    private static final String MOBILE_LOGGING_VERB_GET_ASSESSMENTS = "get-assessments";
    private static final String MOBILE_LOGGING_VERB_LOAD_ASSESSMENTS = "load-assessments";
    private static final String MOBILE_LOGGING_VERB_SAVE_ASSESSMENT = "save-assessments";

    private static final Logger log = LogManager.getLogger(ActionRegistry.class);

    /**
     * Used only by validateActionEnabled to read the hub feature set.
     */
    private final ConfigPropertyService cpService;
    /**
     * When false, SOAP calls under /gse are matched against the ordinary SOAP action list instead
     * of the GSE password operations.
     */
    private final boolean enableGSEOperations;

    public static final String ACTION_DISPLAY_LOGGEDOUT = "/logout";

    /**
     * Builds a registry with the GSE SOAP operations turned off.
     */
    public ActionRegistry(ConfigPropertyService cpService) {
        this(cpService, false);
    }

    public ActionRegistry(ConfigPropertyService cpService, boolean enableGSEOperations) {
        super();
        this.cpService = cpService;
        this.enableGSEOperations = enableGSEOperations;
        // Logs a warning whenever the GSE password operations are switched on, so that state shows
        // up in the logs.
        if (enableGSEOperations) {
            log.warn("ActionRegistry created with GSE Operations enabled");
        }
    }

    /**
     * Resolves the login-related entry points. Unlike the other lookups, it runs no feature check
     * before init, so these actions are reachable whatever the hub feature set holds.
     */
    public Action getAuthAction(HttpServletRequest request, HttpServletResponse response, TemplateEngine templateEngine)
            throws ServletException, IOException {
        String uri = WebUtil.getEncodedPathInfo(request);
        log.debug("pathInfo is " + uri);
        // The parser is built from the path as read, before the trailing slash below is removed.
        ActionParser parser = new ActionParser(uri);
        Action action;

        //Remove the trailing slash
        if (uri!=null && uri.endsWith("/")) {
            uri = uri.substring(0, uri.length()-1);
        }

        // Branches are tried in order and the first one that matches picks the action; any other
        // path is rejected.
        if (parser.match("opm_login")) {
            action = new DisplayOPMLoginAction();
        } else if (parser.match("login_redir")) {
            action = new LoginRedirectAction();
        } else if (parser.match("idcs")) {
            action = new IDCSAuthenticateAction();
        } else if (parser.match("external_login")) {
            action = new HubExternalLoginAction();
        } else if (parser.match("mobile")) {
            action = new MobileLandingAction();
        } else {
            // The message shows the uri with its trailing slash already removed.
            throw new ServletException("Could not get action for URI " + uri);
        }

        //Common code for all actions
        action.init(request, response, templateEngine);
        // init is called only after an action was chosen, so a rejected path never reaches it.
        return action;
    }

    /**
     * Chooses a SOAP action from the SOAPAction header rather than from the path; the path only
     * decides whether the GSE list is consulted.
     */
    public Action getSoapAction(HttpServletRequest request,
            HttpServletResponse response, TemplateEngine templateEngine)
            throws HubPermissionException, NoActionFoundException, ServletException, IOException {
        String soapAction = getSOAPActionHeader(request);
        String uri = WebUtil.getEncodedPathInfo(request);
        // A request without the header cannot be routed, and the exception carries both the path
        // and the null header.
        if (soapAction == null) {
            throw new NoActionFoundException(uri, soapAction);
        }
        Action action = null;
        // Both conditions are needed. With the flag off, a /gse request carrying the
        // update_user_passwords header falls to the ordinary list below, matches nothing there,
        // and ends in NoActionFoundException.
        if (enableGSEOperations && uri.startsWith("/gse")) {
            // Overrides soapAction
            if (soapAction.equals("\"http://oracle.com/determinations/opahub/gse/update_user_passwords\"")) {
                // Header values are compared with their surrounding double quotes included, so an
                // unquoted value of the same URI does not match.
                action = new SoapGSEChangeAllPasswordsAction();
            } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/gse/update_system_user_password\"")) {
                action = new SoapGSEChangeSystemPasswordAction();
            } else {
                throw new NoActionFoundException(uri, soapAction);
            }
        } else {
            // Exact, case-sensitive string comparison against the quoted header; the first equal
            // value wins.
            if (soapAction.equals("\"http://oracle.com/determinations/opahub/version\"")) {
                action = new SoapHubVersionAction();
            } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/saveproject\"")) {
                action = new SoapSaveProjectAction();
            } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/getproject\"")) {
                action = new SoapGetProjectAction();
            } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/getinterview\"")) { 
                action = new SoapGetInterviewAction();
            } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/authenticate\"")) {
                action = new SoapAuthenticateAction();
            } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/revoke\"")) {
                action = new SoapRevokeTokenAction();
            } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/listprojects\"")) {
                action = new SoapListProjects();
            } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/listprojectversions\"")) {
                action = new SoapListProjectVersions();
            } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/listdatasources\"")) {
                action = new SoapListDataSources();
            } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/getendpointmetadata\"")) {
                action = new SoapGetEndPointMetaData();
            } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/updateauthoringstatus\"")) {
                action = new SoapUpdateProjectAuthoringStatusAction();
            } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/getdeployment\"")) {
                action = new SoapGetDeploymentAction();
            } else {
                // Any header outside the known set, including the GSE values when the GSE branch
                // was not taken, ends here.
                throw new NoActionFoundException(uri, soapAction);
            }
        }

        // The feature check comes before init so a disabled action is never initialised.
        validateActionEnabled(action);

        // Common code for all actions
        action.init(request, response, templateEngine);

        return action;
    }

    /**
     * Shared by the mobile and JSON lookups. It rejects a missing path outright and strips one
     * trailing slash, so "/login/" becomes "/login", while "/a//" only becomes "/a/".
     */
    public final String getCleanJsonURI(HttpServletRequest request) throws ServletException {
        String uri = WebUtil.getEncodedPathInfo(request);
        log.debug("pathInfo is " + uri);
        if (uri==null) {
            throw new ServletException("No action found for NULL uri");
        }

        //Remove the trailing slash
        if (uri.endsWith("/")) {
            uri = uri.substring(0, uri.length()-1);
        }

        return uri;

    }

    /**
     * Routes mobile client calls. The resulting action is marked as mobile context and, for most
     * routes, wrapped for action logging.
     */
    public Action getMobileAction(HttpServletRequest request, HttpServletResponse response, TemplateEngine templateEngine, ActionLogger acsLogger)
            throws HubPermissionException, ServletException, IOException {
        String uri = getCleanJsonURI(request);
        Action action = null;
        // Stays null for the version and token routes, and those two actions are then not wrapped
        // for logging.
        String loggingVerb = null;
        ActionParser parser = new ActionParser(uri);
        if (parser.match("login")) {
            action = new JsonLoginAction();
            loggingVerb = MOBILE_LOGGING_VERB_LOGIN;
        } else if (parser.match("logout")) {
            action = new JsonLogoutAction();
            loggingVerb = MOBILE_LOGGING_VERB_LOGOUT;
        } else if (parser.match("assessments")) {
            action = new JsonGetMobileAssessments();
            loggingVerb = MOBILE_LOGGING_VERB_GET_ASSESSMENTS;
        } else if (parser.match("load")) {
            action = new JsonLoadMobileAssessments();
            loggingVerb = MOBILE_LOGGING_VERB_LOAD_ASSESSMENTS;
        } else if (parser.match("save")) {
            action = new JsonSaveMobileAssessment();
            loggingVerb = MOBILE_LOGGING_VERB_SAVE_ASSESSMENT;
        } else if (parser.match("deployments")) {
            // A deployments path with further segments must continue with details, optionally
            // followed by a maximum runtime version. For example, deployments/details/12.2 passes
            // "12.2", and deployments alone lists the mobile deployment versions.
            if (parser.hasNext()) {
               parser.require("details");
               String maxRuntimeVersion = null;
               if (parser.hasNext()) {
                   maxRuntimeVersion = parser.next();
               }
               action = new JsonGetDeploymentDetails("mobile", maxRuntimeVersion);
               loggingVerb = MOBILE_LOGGING_VERB_LIST_POLICY_MODELS;
            } else {
               action = new JsonGetMobileDeploymentVersions();
               loggingVerb = MOBILE_LOGGING_VERB_LIST_POLICY_MODELS;
            }
        } else if (parser.match("interview")) {
            // The project name comes first, then the literal download, then a numeric version. The
            // false flag passed here is true on the page route for the same path.
            String projectName = parser.next();
            parser.require("download");
            int versionNo = parser.nextInt();
            action = new DownloadInterviewAction(projectName, versionNo, false);
            loggingVerb = MOBILE_LOGGING_VERB_GET_POLICY_MODEL;
        } else if (parser.match("version")) {
            action = new JsonGetVersionAction();
        } else if (parser.match("token")) {
            action = new JsonGetLongTermToken();
        }

        // A path whose first segment matches none of the branches leaves action null.
        if (action==null) {
            throw new ServletException("No action found for Mobile Action: " + uri);
        }

        // ACTION LOGGING
        if (acsLogger!=null && loggingVerb!=null) {
            // Wrapping happens before setMobileContext, the feature check and init, so those calls
            // go to the wrapper rather than to the inner action. An encoder lookup failure turns
            // into a ServletException, and the request is not served.
            try {
                Encoder encoder = EncoderFactory.getMDEncoder("MD5");
                action = new ACSLoggingWrapper(action, acsLogger, encoder, loggingVerb);
            } catch (HubEncodingException ex) {
                throw new ServletException("Could not get logging encoder required for Mobile Action: " + uri);
            }
        }

        //Common code for all actions
        action.setMobileContext(true);
        validateActionEnabled(action);
        action.init(request, response, templateEngine);
        return action;
    }

    public JsonAction getJsonAction(HttpServletRequest request, HttpServletResponse response, TemplateEngine templateEngine)
            throws HubPermissionException, ServletException, IOException {
        // Uses the cleaned path, so a missing path fails here before any parsing.
        String uri = getCleanJsonURI(request);
        JsonAction jsonAction = null;
        ActionParser parser = new ActionParser(uri);

        // Sub-parsers and inner branches return null for unknown trailing segments, so they all
        // end in the single "No action found" check below.
        if (parser.match("login")) {
            jsonAction = new JsonLoginAction();
        } else if (parser.match("logout")) {
            jsonAction = new JsonLogoutAction();
        } else if (parser.match("token")) {
            jsonAction = new JsonGetToken();
        } else if (parser.match("auth")) { // /json/auth/* URIs
            // The auth and users routes share the three password actions. For example,
            // auth/passwordreset and users/passwordreset both build JsonPasswordReset.
            jsonAction = parseJsonAuthAction(parser);
        } else if (parser.match("users")) { // /json/users/* URIs
            jsonAction = parseJsonUsersAction(parser);
        } else if (parser.match("pwd_policies")) {
            // pwd_policies with any segment other than get or submit, or with none, leaves the
            // action null.
            if (parser.match("get")) {
                jsonAction = new JsonGetPasswordPolicies();
            } else if (parser.match("submit")) {
                jsonAction = new JsonEditPasswordPolicies();
            }
        } else if (parser.match("project")) {
            jsonAction = getJsonProjectAction(parser);
        } else if (parser.match("projects")) {
            if (parser.match("delete")) {
                jsonAction = new JsonProjectDelete();
            } else if (parser.match("list")) {
                jsonAction = new JsonListProjects();
            } else if (parser.match("inclusions")) {
                jsonAction = new JsonListInclusions();
            }
        } else if (parser.match("deployment")) {
            jsonAction = getJsonDeploymentAction(parser);
        } else if (parser.match("deployments")) {
            jsonAction = parseJsonGetDeploymentDetailsAction(parser);
        } else if (parser.match("dataservice")) {
            jsonAction = parseJsonConnectionAction(parser);
        } else if (parser.match("data")) {
            jsonAction = getJsonDataAction(parser);
        } else if (parser.match("web_service")) {
            if (parser.match("status")) {
                jsonAction = new JsonGetWebServiceAPIStatus();
            } else if (parser.match("submit")) {
                jsonAction = new JsonUpdateWebServiceAPIStatus();
            }
        } else if (parser.match("interview_cors")) {
            if (parser.match("set")) {
                jsonAction = new JsonUpdateInterviewCorsWhitelist();
            }
        } else if (parser.match("collections")) {
            jsonAction = getJsonCollectionAction(parser);
        } else if (parser.match("statistics")) {
            // Receives the whole uri rather than the parser, because that helper builds its own
            // parser from the start of the path.
            jsonAction = parseJsonStatisticsAction(uri);
        } else if (parser.match("eval")) {
            jsonAction = new JsonEvalAction();
        }

        // Reached for an unknown first segment and for any sub-route that produced null.
        if (jsonAction==null) {
            throw new ServletException("No action found for JSON Action: " + uri);
        }

        //Common code for all actions
        validateActionEnabled(jsonAction);
        // The feature check on the line above must run first, so a disabled action is never
        // initialised.
        jsonAction.init(request, response, templateEngine);
        return jsonAction;
    }

    /**
     * With no further segment the path is a bare details request. Certificate and private key
     * paths go one level deeper, and an unknown verb yields null.
     */
    private static JsonAction parseJsonConnectionAction(ActionParser parser)
            throws ServletException {
        if (parser.hasNext()) {
            String action = parser.next();
            switch(action) {
                case "create":
                    return new JsonCreateDataService();
                case "delete":
                    return new JsonDeleteDataService();
                case "edit":
                    return new JsonUpdateDataService();
                case "newsharedsecret":
                    return new JsonGetNewSharedSecret();
                case "metadatadl":
                    return new JsonMetadataResponseDownload();
                case "collections":
                    // The operation passed here is the same for every path that ends in
                    // collections.
                    return new JsonActiveCollections(SecuredOperation.CREATE_DATASERVICE);
                case "certificate":
                    return parseJsonConnectionCertificate(parser);
                case "privatekey":
                    return parseJsonConnectionPrivateKey(parser);
                default:
                    return null;
            }
        } else {
            return new JsonGetDataServiceDetails();
        }
    }

    /**
     * Needs exactly one more verb segment. A bare certificate path, or an unknown verb, yields
     * null and is then rejected by getJsonAction.
     */
    private static JsonAction parseJsonConnectionCertificate(ActionParser parser) throws ServletException {
        if (parser.hasNext()) {
            String action = parser.next();
            switch(action) {
                case "create":
                    return new JsonCreateX509Certificate();
                case "verify":
                    return new JsonVerifyX509Certificate();
                case "get":
                    return new JsonGetX509Certificate();
                case "list":
                    return new JsonListX509Certificates();
                case "update":
                    return new JsonUpdateX509Certificate();
                case "delete":
                    return new JsonDeleteX509Certificate();
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Follows the same verb set and null rules as the certificate parser, but builds SSL private
     * key actions.
     */
    private static JsonAction parseJsonConnectionPrivateKey(ActionParser parser) throws ServletException {
        if (parser.hasNext()) {
            String action = parser.next();
            switch(action) {
                case "create":
                    return new JsonCreateSSLPrivateKey();
                case "verify":
                    return new JsonVerifySSLPrivateKey();
                case "get":
                    return new JsonGetSSLPrivateKey();
                case "list":
                    return new JsonListSSLPrivateKeys();
                case "update":
                    return new JsonUpdateSSLPrivateKey();
                case "delete":
                    return new JsonDeleteSSLPrivateKey();
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Accepts only the three password verbs; any other verb or a missing verb yields null.
     */
    private static JsonAction parseJsonUsersAction(ActionParser parser) throws ServletException {
        if (parser.hasNext()) {
            String action = parser.next();
            switch (action) {
            case "passwordgenerate" : return new JsonPasswordGenerate();
            case "passwordreset"    : return new JsonPasswordReset();
            case "passwordchange"   : return new JsonPasswordChange();
            default: return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The three password verbs lead to the same actions as under the users route; the rest are
     * auth-specific.
     */
    private static JsonAction parseJsonAuthAction(ActionParser parser) throws ServletException {
        if (parser.hasNext()) {
            String action = parser.next();
            switch (action) {
            case "get"              : return new JsonAuthGet();
            case "edit"             : return new JsonAuthEdit();
            case "enabledisable"    : return new JsonAuthEnableDisable();
            case "delete"           : return new JsonAuthDelete();
            case "add"              : return new JsonAuthAdd();
            case "passwordgenerate" : return new JsonPasswordGenerate();
            case "passwordreset"    : return new JsonPasswordReset();
            case "passwordchange"   : return new JsonPasswordChange();
            default: return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Expects project/<name>/<verb>. For example, project/Benefits/versions builds
     * JsonListProjectVersions("Benefits"). A missing name, a missing verb or an unknown verb falls
     * through to null.
     */
    private static JsonAction getJsonProjectAction(ActionParser parser) throws ServletException {
        if (parser.hasNext()) {
            String projectName = parser.next();
            if (parser.hasNext()) {
                String action = parser.next();

                switch (action) {
                case "versions":
                    return new JsonListProjectVersions(projectName);
                case "set-collections":
                    return new JsonProjectSetCollection(projectName);
                }
            }
        }

        return null;
    }

    /**
     * Expects deployment/<name>/<verb>, with the name passed into every action. Any shape other
     * than a name followed by a known verb returns null.
     */
    private static JsonAction getJsonDeploymentAction(ActionParser parser) throws ServletException {
        if (parser.hasNext()) {
            String deploymentName = parser.next();
            if (parser.hasNext()) {
                String action = parser.next();

                switch (action) {
                case "log":
                    return new JsonGetDeploymentLog(deploymentName);
                case "deactivate":
                    return new JsonDeploymentDeactivate(deploymentName);
                case "delete":
                    return new JsonDeploymentDelete(deploymentName);
                case "delete-version":
                    return new JsonDeleteDeploymentVersion(deploymentName);
                case "set-activation":
                    return new JsonDeploymentSetActivation(deploymentName);
                case "versions":
                    return new JsonListDeploymentVersions(deploymentName);
                case "set-compatibility":
                    return new JsonDeploymentSetCompatibility(deploymentName);
                }
            }
        }

        return null;
    }

    /**
     * The verb is read directly after collections, so no collection name is taken from the path
     * here.
     */
    private static JsonAction getJsonCollectionAction(ActionParser parser) throws ServletException {
        if (parser.hasNext()) {
            String action = parser.next();

            switch (action) {
                case "list":
                    return new JsonListCollections();
                case "get":
                    return new JsonGetCollection();
                case "getallusers" :
                    return new JsonGetCollectionAllUsers();
                case "enabledisable" :
                    return new JsonDisableEnableCollection();
                case "edit" :
                    return new JsonEditCollection();
                case "add" :
                    return new JsonCreateCollection();
                case "delete" :
                    return new JsonDeleteCollection();
            }
        }

        return null;
    }

    /**
     * Resolves ordinary page requests. It is the only lookup that serves an empty path, via
     * DefaultAction, and it consults WebUtil's login check before any parsing.
     */
    public Action getAction(HttpServletRequest request, HttpServletResponse response, TemplateEngine templateEngine)
            throws HubPermissionException, ServletException, IOException {
        String uri = WebUtil.getEncodedPathInfo(request);
        log.debug("pathInfo is " + uri);
        Action action;

        //Remove the trailing slash
        if (uri!=null && uri.endsWith("/")) {
            // Stripping the slash lets a bare "/" become "" and reach the empty-path branch below.
            uri = uri.substring(0, uri.length()-1);
        }

        // Whitespace-only paths count as empty.
        if (uri == null || uri.trim().length() < 1) {
            action = new DefaultAction();
        } else if (WebUtil.isLoginURI(uri)) {
            action = new DisplayLoginAction();
        } else {
            // Each branch below may leave action null on an unexpected shape, and the null is
            // rejected after the chain.
            action = null;

            ActionParser parser = new ActionParser(uri);
            if (parser.match("logout")) {
                // logout/submit ends the session. A bare logout must have no further segments, so
                // logout/other fails at requireEnd.
                if (parser.match("submit")) {
                    action = new SubmitLogoutAction();
                } else {
                    parser.requireEnd();
                    action = new DisplayLogoutAction();
                }
            } else if (parser.match("changepassword")) {
                action = new DisplayChangePasswordAction();
            } else if (parser.match("warn-expire-password")) {
                // Served as a fixed template without a dedicated action class.
                action = new DisplayPageAction("hub/templates/expire-password-warning.vm");
            } else if (parser.match("deployment")) {
                // The deployment name is always read. After it, download and statistics_chart each
                // take a number, no further segment shows the deployment, and any other trailing
                // segment leaves action null.
                String deploymentName = parser.next();
                if (parser.match("download")) {
                    int versionNo = parser.nextInt();
                    action = new DownloadDeploymentSnapshotAction(deploymentName, versionNo);
                } else if (parser.match("statistics_chart")) {
                    int chartNumber = parser.nextInt();
                    action = new DisplayDeploymentStatisticsChartAction(deploymentName, chartNumber);
                } else if (!parser.hasNext()) {
                    // display the deployment
                    action = new DisplayDeploymentAction(deploymentName);
                }
            } else if (parser.match("deployments")) {
                // Both shapes must end after their segments. For example,
                // deployments/statistics_chart/2 builds the chart action for chart 2 without
                // naming a deployment.
                if (parser.match("statistics_chart")) {
                    int chartNumber = parser.nextInt();
                    parser.requireEnd();
                    action = new DisplayDeploymentStatisticsChartAction(chartNumber);
                } else {
                    // display the list of deployments
                    parser.requireEnd();
                    action = new DisplayDeploymentListAction();
                }
            } else if (parser.match("project")) {
                action = parseProjectAction(parser);
            } else if (parser.match("projects")) {
                // projects/download_inclusions_report gives the report, projects alone gives the
                // list, and anything else is rejected.
                if (parser.match("download_inclusions_report")) {
                    action = new DownloadInclusionsReport();
                } else if (!parser.hasNext()) {
                    action = new DisplayProjectListAction();
                }
            } else if (parser.match("modules")) {
                action = new DisplayModulesAction();
            } else if (parser.match("users")) {
                action = new DisplayUsersAction();
            } else if (parser.match("clients")) {
                // Reuses the users page with its API clients switch set, so clients and users
                // differ only in that flag.
                action = new DisplayUsersAction();
                ((DisplayUsersAction) action).setDisplayApiClients(true);
            } else if (parser.match("data_service")) {
                // Anything other than list must be wsdl followed by a numeric id and nothing more.
                // For example, data_service/wsdl/7 builds DisplayWSCWsdlAction(7).
                if (parser.match("list")) {
                    parser.requireEnd();
                    action = new DisplayListDataServiceAction();
                } else {
                    parser.require("wsdl");
                    int id = parser.nextInt();
                    parser.requireEnd();
                    action = new DisplayWSCWsdlAction(id);
                }
            } else if (parser.match("logs")) {
                action = new DisplayCustomerLogsAction();
            }else if(parser.match("news")){
                action = new DisplayNewsAction();
            } else if (parser.match("alive")) {
                // The response is passed in because a malformed health path is answered with a 400
                // body by the helper itself.
                action = parseHealthCheckAction(parser, response);
            } else if (parser.match("interview")) {
                String projectName = parser.next();
                parser.require("download");
                // The version is optional here. Without one, the two-argument constructor is used,
                // and no version number is parsed.
                if (parser.hasNext()) {
                    int versionNo = parser.nextInt();
                    action = new DownloadInterviewAction(projectName, versionNo, true);
                } else {
                    action = new DownloadInterviewAction(projectName, true);
                }
            } else if (parser.match("collections")) {
                parser.requireEnd();
                action = new DisplayCollectionsAction();
            } else if (parser.match("statistics")) {
                // Only statistics/download with nothing after it is accepted.
                parser.require("download");
                parser.requireEnd();
                action = new DownloadStatisticsChartDataAction();
            } else if (parser.match("opm_login")) {
                action = new DisplayOPMLoginAction();
            } else if (parser.match("certificates")) {
                parser.require("list");
                parser.requireEnd();
                action = new DisplayListCertificatesAction();
            } else if (parser.match("privatekeys")) {
                parser.require("list");
                parser.requireEnd();
                action = new DisplayListPrivateKeysAction();
            } else if (parser.match("lang")) {
                action = new DisplayChangeLanguageAction();
            }

            // Also catches shapes that passed the first segment but not the nested checks, such as
            // deployment/x/unknown.
            if (action==null) {
                throw new ServletException("Could not get action for URI " + uri);
            }
        }

        // The empty-path and login branches go through the same feature check as parsed routes.
        validateActionEnabled(action);

        //Common code for all actions
        action.init(request, response, templateEngine);

        return action;
    }

    /**
     * Accepts alive/basic, or alive/webservice/<id> with nothing after the id. For example,
     * alive/webservice/3 gives DisplayWebServiceCheck(3), while alive/webservice/abc or
     * alive/webservice/3/x fall through to the 400 reply.
     */
    private static Action parseHealthCheckAction(ActionParser parser, HttpServletResponse response) throws ServletException {
        if (parser.match("basic")) {
            return new DisplayBasicHealth();
        } else {
            // This call sits outside the try below, so a failure here is not caught by that
            // handler and does not write the 400 body.
            parser.require("webservice");
            if (parser.hasNext()) {
                try {
                    // A failed number parse is caught below, so the request falls through to the
                    // bad-request reply instead of propagating the parser's error.
                    int serviceID = parser.nextInt();
                    // A trailing segment after a valid id is treated the same as a missing id.
                    if (!parser.hasNext()) {
                        return new DisplayWebServiceCheck(serviceID);
                    }
                } catch (ServletException e) {
                    // an invalid ID is reported below
                }
            }
        }

        // Missing, invalid or trailing service ID: answer with a bad request
        String failMessage = new WebMessage(new LocalizableMessage("Web service ID expected, i.e. '{0}'", new Object[]{"/alive/webservice/3"}), 2).getMessage();
        // The status, a Message header and the body are all written and flushed before throwing,
        // so the client sees the explanation even though a ServletException still follows. The
        // ServletException thrown inside this try is not caught by the IOException handler and
        // propagates as is.
        try {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setHeader("Message", failMessage);
            response.getWriter().append(failMessage);
            response.flushBuffer();
            throw new ServletException(failMessage);
        } catch (IOException ioe) {
            // A write failure still ends in a ServletException carrying the same message.
            throw new ServletException(failMessage);
        }
    }

    /**
     * Expects project/<name> alone, or project/<name>/download/<version>. For example,
     * project/Benefits/download/4 builds DownloadProjectVersionAction("Benefits", 4).
     */
    private static Action parseProjectAction(ActionParser parser) throws ServletException {
        String projectName = parser.next();
        if (parser.match("download")) {
            int version = parser.nextInt();
            return new DownloadProjectVersionAction(projectName, version);
        } else {
            // Any segment after the name other than download is rejected here.
            parser.requireEnd();
            return new DisplayProjectAction(projectName);
        }
    }

    /**
     * Builds its own parser from the full uri, so it must consume the leading statistics segment
     * again before matching the rest. Unknown shapes return null.
     */
    private static JsonAction parseJsonStatisticsAction(String uri) throws ServletException {
        ActionParser parser = new ActionParser(uri);
        parser.require("statistics");
        JsonAction result = null;
        if (parser.match("deployments")) {
            // usage_trend is the only branch here without a requireEnd, so trailing segments after
            // it are not checked.
            if (parser.match("usage_trend")) {
                result = new JsonGetDeploymentSessionUsageTrendStatistics();
            } else if (parser.match("obsolete_api_usage")) {
                parser.requireEnd();
                result = new JsonGetDeploymentObsoleteApiUsageStatistics();
            } else if (parser.match("activation_due_to_die")) {
                int deploymentId = parser.nextInt();
                parser.requireEnd();
                result = new JsonGetDeploymentActivationsDueToDie(deploymentId);
            } else if (parser.match("save_chart")) {
                int chartNumber = parser.nextInt();
                parser.requireEnd();
                result = new JsonSaveDeploymentStatisticsChartAction(chartNumber);
            }
        } else if (parser.match("deployment")) {
            // For a single deployment only save_chart is known. For example,
            // statistics/deployment/Benefits/save_chart/1 saves chart 1 for that deployment.
            String deploymentName = parser.next();
            if (parser.match("save_chart")) {
                int chartNumber = parser.nextInt();
                parser.requireEnd();
                result = new JsonSaveDeploymentStatisticsChartAction(deploymentName, chartNumber);
            }
        } else if (parser.match("validate_chart")) {
            parser.requireEnd();
            result = new JsonValidateDeploymentStatisticsChartAction();
        } else if (parser.match("chart_data")) {
            parser.requireEnd();
            result = new JsonGetStatisticsChartData();
        }

        return result;
    }

    /**
     * With no segment after deployments it builds the unfiltered details action. The four listed
     * tokens pass themselves through as the details kind, list gives the deployment list, and any
     * other token returns null.
     */
    private static JsonAction parseJsonGetDeploymentDetailsAction(ActionParser parser) throws ServletException {
        if (parser.hasNext()) {
            String token = parser.next();
            switch (token) {
            case "mobile":
            case "interview":
            case "webservice":
            case "statistics": return new JsonGetDeploymentDetails(token);
            case "list": return new JsonListDeployments();
            default: return null;
            }
        } else {
            return new JsonGetDeploymentDetails();
        }
    }

    /**
     * Handles data/testendpoint with an optional service id kept as a string, data/news and
     * data/logs. Everything else returns null.
     */
    private static JsonAction getJsonDataAction(ActionParser parser) throws ServletException {
        if (parser.hasNext()) {
            String action = parser.next();

            switch (action) {
                case "testendpoint":
                    // Without a trailing id the no-argument constructor is used.
                    if (parser.hasNext()) {
                        String serviceId = parser.next();
                        return new JsonTestEndpoint(serviceId);
                    } else{
                        return new JsonTestEndpoint();
                    }
                case "news":
                    return new JsonGetHubNews();
                case "logs" :
                    return new JsonGetCustomerLogTableData();
            }
        }

        return null;
    }

    /**
     * Rejects an action whose required features are not all enabled in the hub feature set. If the
     * audit is not null it is marked failed first and committed, then the permission exception is
     * thrown.
     */
    private void validateActionEnabled(Action action)
            throws HubPermissionException, ServletException {
        // May return null. In that case the rejection below is thrown without recording an audit.
        Audit audit = Action.getCurrentAudit(action);
        try {
            // A requirement of zero or less skips the lookup entirely, so such actions pass
            // without touching the config service.
            if (action.requiresFeatures() > 0) {
                boolean enabled = cpService._getHubFeatureSet().isEnabled(
                        action.requiresFeatures());
                if (!enabled) {
                    if (audit != null) {
                        audit.setFail("Requires feature which is not enabled");
                        //This check happens before the action is initialised,
                        //so the audit is committed here
                        Action.commitAudit(action);
                    }
                    // The message is the same text that is recorded in the audit.
                    throw new HubPermissionException(new LocalizableMessage("Requires feature which is not enabled"), false);
                }
            }
        } catch (HubRuntimeException e) {
            // A failure while reading the feature set is reported as a ServletException, with the
            // cause kept.
            throw new ServletException(
                    "Error checking request against enabled features", e);
        }
    }

    /**
     * Returns the raw header as sent, quotes included, or null when the header is absent, which
     * getSoapAction turns into NoActionFoundException.
     */
    public static String getSOAPActionHeader(HttpServletRequest request) {
        return request.getHeader("SOAPAction");
    }
}
