/*
 * Maps each incoming servlet request to a concrete Action by reading the request's encoded path
 * info, or the SOAPAction header for SOAP calls. It walks the path segments with ActionParser
 * through nested if/else and switch chains. There are separate entry points for login/auth pages,
 * SOAP calls, mobile JSON calls, general JSON calls and browser page requests. Every entry point
 * except getAuthAction checks the chosen action against the hub feature set through
 * validateActionEnabled, and all of them call init with the request, response and template engine
 * before returning it. Mobile actions that carry a logging verb are wrapped in ACSLoggingWrapper.
 * Paths or headers that match nothing end in a ServletException or NoActionFoundException, and the
 * only instance state is the configuration service and the GSE flag fixed at construction.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.NoActionFoundException;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.action.ACSLoggingWrapper;
import com.oracle.determinations.hub.web.action.Action;
import com.oracle.determinations.hub.web.action.ChangeLanguageAction;
import com.oracle.determinations.hub.web.action.DefaultAction;
import com.oracle.determinations.hub.web.action.DisplayBasicHealth;
import com.oracle.determinations.hub.web.action.DisplayECLoginLandingPage;
import com.oracle.determinations.hub.web.action.DisplayECLoginPage;
import com.oracle.determinations.hub.web.action.DisplayLoginAction;
import com.oracle.determinations.hub.web.action.DisplayLogoutAction;
import com.oracle.determinations.hub.web.action.DisplayNewHubUIAction;
import com.oracle.determinations.hub.web.action.DisplayOPMLoginAction;
import com.oracle.determinations.hub.web.action.DisplayPageAction;
import com.oracle.determinations.hub.web.action.DisplayWSCWsdlAction;
import com.oracle.determinations.hub.web.action.DisplayWebServiceCheck;
import com.oracle.determinations.hub.web.action.DownloadDeploymentSnapshotAction;
import com.oracle.determinations.hub.web.action.DownloadInclusionsReport;
import com.oracle.determinations.hub.web.action.DownloadInterviewAction;
import com.oracle.determinations.hub.web.action.DownloadProjectVersionAction;
import com.oracle.determinations.hub.web.action.DownloadStatisticsChartDataAction;
import com.oracle.determinations.hub.web.action.GetJavaScriptAction;
import com.oracle.determinations.hub.web.action.IDCSAuthenticateAction;
import com.oracle.determinations.hub.web.action.JsonAction;
import com.oracle.determinations.hub.web.action.JsonActiveCollections;
import com.oracle.determinations.hub.web.action.JsonEcLoginToken;
import com.oracle.determinations.hub.web.action.JsonEditPasswordPolicies;
import com.oracle.determinations.hub.web.action.JsonGetCustomerLogTableData;
import com.oracle.determinations.hub.web.action.JsonGetDeploymentActivationsDueToDie;
import com.oracle.determinations.hub.web.action.JsonGetDeploymentDetails;
import com.oracle.determinations.hub.web.action.JsonGetDeploymentObsoleteApiUsageStatistics;
import com.oracle.determinations.hub.web.action.JsonGetDeploymentSessionUsageTrendStatistics;
import com.oracle.determinations.hub.web.action.JsonGetDeploymentStatisticsChartAction;
import com.oracle.determinations.hub.web.action.JsonGetHubNews;
import com.oracle.determinations.hub.web.action.JsonGetLongTermToken;
import com.oracle.determinations.hub.web.action.JsonGetMobileAssessments;
import com.oracle.determinations.hub.web.action.JsonGetMobileDeploymentVersions;
import com.oracle.determinations.hub.web.action.JsonGetNewSharedSecret;
import com.oracle.determinations.hub.web.action.JsonGetPasswordPolicies;
import com.oracle.determinations.hub.web.action.JsonGetStatisticsChartData;
import com.oracle.determinations.hub.web.action.JsonGetStatisticsChartOptions;
import com.oracle.determinations.hub.web.action.JsonGetToken;
import com.oracle.determinations.hub.web.action.JsonGetVersionAction;
import com.oracle.determinations.hub.web.action.JsonGetWebServiceAPIStatus;
import com.oracle.determinations.hub.web.action.JsonHubUINews;
import com.oracle.determinations.hub.web.action.JsonHubUIProjectItem;
import com.oracle.determinations.hub.web.action.JsonListInclusions;
import com.oracle.determinations.hub.web.action.JsonListProjectVersions;
import com.oracle.determinations.hub.web.action.JsonListProjects;
import com.oracle.determinations.hub.web.action.JsonListWebServiceAPIVersions;
import com.oracle.determinations.hub.web.action.JsonLoadMobileAssessments;
import com.oracle.determinations.hub.web.action.JsonLoginAction;
import com.oracle.determinations.hub.web.action.JsonLogoutAction;
import com.oracle.determinations.hub.web.action.JsonMetadataResponseDownload;
import com.oracle.determinations.hub.web.action.JsonPasswordChange;
import com.oracle.determinations.hub.web.action.JsonPasswordGenerate;
import com.oracle.determinations.hub.web.action.JsonProjectDelete;
import com.oracle.determinations.hub.web.action.JsonProjectSetCollection;
import com.oracle.determinations.hub.web.action.JsonSaveDeploymentStatisticsChartAction;
import com.oracle.determinations.hub.web.action.JsonSaveMobileAssessment;
import com.oracle.determinations.hub.web.action.JsonTestEndpoint;
import com.oracle.determinations.hub.web.action.JsonTestOperation;
import com.oracle.determinations.hub.web.action.JsonUpdateWebServiceAPIStatus;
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
import com.oracle.determinations.util.logging.ActionLogger;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateless per request apart from the two final fields, so one instance can serve every call;
 * each getXxxAction method builds a fresh parser and a fresh Action.
 */
public final class ActionRegistry {
  /**
   * Verbs handed to ACSLoggingWrapper in getMobileAction to label each mobile request; a mobile
   * route with no verb assigned is not wrapped at all.
   */
  private static final String MOBILE_LOGGING_VERB_GET_POLICY_MODEL = "get-policy-model";
  private static final String MOBILE_LOGGING_VERB_LIST_POLICY_MODELS = "list-policy-models";
  private static final String MOBILE_LOGGING_VERB_LOGOUT = "logout";
  private static final String MOBILE_LOGGING_VERB_LOGIN = "login";
  private static final String MOBILE_LOGGING_VERB_GET_ASSESSMENTS = "get-assessments";
  private static final String MOBILE_LOGGING_VERB_LOAD_ASSESSMENTS = "load-assessments";
  private static final String MOBILE_LOGGING_VERB_SAVE_ASSESSMENT = "save-assessments";
  public static final String ACTION_DISPLAY_LOGGEDOUT = "/logout";
  private static final Logger log = LogManager.getLogger(ActionRegistry.class);
  /**
   * Read only in validateActionEnabled, where its hub feature set decides whether an action's
   * required features are switched on.
   */
  private final ConfigPropertyService cpService;


  /**
   * When false, the two GSE SOAP actions can never be returned; a "/gse" path is then routed
   * through the ordinary SOAP table instead.
   */
  private final boolean enableGSEOperations;

  /**
   * Constructs a new {@link ActionRegistry} wrapping the given configuration
   * property service and with {@code enableGSEOperations} set to false.
   *
   * @param cpService
   *          the configuration property service to wrap, cannot be null
   */
  public ActionRegistry(ConfigPropertyService cpService) {
    // Delegating with false keeps the GSE password-change SOAP routes unreachable for registries
    // built this way.
    this(cpService, false);
  }

  /**
   * Constructs a new {@link ActionRegistry} wrapping the given configuration
   * property service and a flag specifying whether or not GSE operations should
   * be enabled.
   *
   * @param cpService
   *          the configuration property service to wrap, cannot be null
   * @param enableGSEOperations
   *          true if GSE should be enabled by this registry instance
   */
  public ActionRegistry(ConfigPropertyService cpService,
                        boolean enableGSEOperations) {
    this.cpService = cpService;
    this.enableGSEOperations = enableGSEOperations;
    // The warning makes a GSE-enabled registry visible in the logs, because it exposes the bulk
    // password-change operations.
    if (enableGSEOperations) {
      log.warn("ActionRegistry created with GSE Operations enabled");
    }
  }

  /**
   * Builds the action for login-related entry points (OPM login, login redirect, IDCS, external
   * login, mobile landing); unlike the other dispatchers it does not call validateActionEnabled
   * before init.
   */
  public Action getAuthAction(HttpServletRequest request,
                              HttpServletResponse response,
                              TemplateEngine templateEngine) throws ServletException, IOException {
    Action ret = null;

    String uri = WebUtil.getEncodedPathInfo(request);
    log.debug("pathInfo is " + uri);

    // The parser is built from the untrimmed path, so the trailing-slash trim below only changes
    // the URI text shown in the error message.
    ActionParser parser = new ActionParser(uri);

    if (uri != null && uri.endsWith("/")) {
      uri = uri.substring(0, uri.length() - 1);
    }

    if (parser.match("opm_login")) {
      ret = new DisplayOPMLoginAction();
    } else if (parser.match("login_redir")) {
      ret = new LoginRedirectAction();
    } else if (parser.match("idcs")) {
      ret = new IDCSAuthenticateAction();
    } else if (parser.match("external_login")) {
      ret = new HubExternalLoginAction();
    } else if (parser.match("mobile")) {
      ret = new MobileLandingAction();
    } else {
      // Any first segment outside the five listed ones fails here, so callers must handle
      // ServletException for unknown auth paths.
      throw new ServletException("Could not get action for URI " + uri);
    }

    ret.init(request, response, templateEngine);
    return ret;
  }

  /**
   * Chooses a SOAP action from the SOAPAction header rather than the path; the path matters only
   * for the "/gse" prefix and for error reporting.
   */
  public Action getSoapAction(HttpServletRequest request,
                              HttpServletResponse response,
                              TemplateEngine templateEngine)
                              throws HubPermissionException, NoActionFoundException, ServletException, IOException {
    Action ret = null;
    String soapAction = getSOAPActionHeader(request);
    String uri = WebUtil.getEncodedPathInfo(request);
    // A request with no SOAPAction header is rejected before any lookup, with the URI and a null
    // action passed to the exception.
    if (soapAction == null) {
      throw new NoActionFoundException(uri, soapAction);
    }

    // Both conditions must hold: with the flag off, a "/gse" request falls through to the ordinary
    // table below and is matched against its header values.
    if (enableGSEOperations && uri.startsWith("/gse")) {
      // Comparison is exact and includes the surrounding double quotes, because the header value
      // is returned as sent; an unquoted or differently cased value matches nothing and ends in
      // NoActionFoundException.
      if (soapAction.equals("\"http://oracle.com/determinations/opahub/gse/update_user_passwords\"")) {
        ret = new SoapGSEChangeAllPasswordsAction();
      } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/gse/update_system_user_password\"")) {
        ret = new SoapGSEChangeSystemPasswordAction();
      } else {
        throw new NoActionFoundException(uri, soapAction);
      }
    } else {
      if (soapAction.equals("\"http://oracle.com/determinations/opahub/version\"")) {
        ret = new SoapHubVersionAction();
      } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/saveproject\"")) {
        ret = new SoapSaveProjectAction();
      } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/getproject\"")) {
        ret = new SoapGetProjectAction();
      } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/getinterview\"")) {
        ret = new SoapGetInterviewAction();
      } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/authenticate\"")) {
        ret = new SoapAuthenticateAction();
      } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/revoke\"")) {
        ret = new SoapRevokeTokenAction();
      } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/listprojects\"")) {
        ret = new SoapListProjects();
      } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/listprojectversions\"")) {
        ret = new SoapListProjectVersions();
      } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/listdatasources\"")) {
        ret = new SoapListDataSources();
      } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/getendpointmetadata\"")) {
        ret = new SoapGetEndPointMetaData();
      } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/updateauthoringstatus\"")) {
        ret = new SoapUpdateProjectAuthoringStatusAction();
      } else if (soapAction.equals("\"http://oracle.com/determinations/opahub/getdeployment\"")) {
        ret = new SoapGetDeploymentAction();
      } else {
        throw new NoActionFoundException(uri, soapAction);
      }
    }

    // The feature check runs before init, so an action for a disabled feature is rejected before
    // it touches the request or response.
    validateActionEnabled(ret);
    ret.init(request, response, templateEngine);
    return ret;
  }

  /**
   * Returns the path info with one trailing slash removed, e.g. "/login/" becomes "/login" and
   * "/a//" becomes "/a/"; a null path is rejected so the JSON dispatchers never build a parser
   * from null.
   */
  public final String getCleanJsonURI(HttpServletRequest request) throws ServletException {
    String uri = WebUtil.getEncodedPathInfo(request);
    log.debug("pathInfo is " + uri);

    if (uri == null) {
      throw new ServletException("No action found for NULL uri");
    }
    if (uri.endsWith("/")) {
      uri = uri.substring(0, uri.length() - 1);
    }

    return uri;
  }

  /**
   * Routes mobile JSON requests; the routes that have a logging verb are wrapped so that the
   * supplied ActionLogger records them under that verb.
   */
  public Action getMobileAction(HttpServletRequest request,
                                final HttpServletResponse response,
                                final TemplateEngine templateEngine,
                                final ActionLogger acsLogger)
                                throws HubPermissionException, ServletException, IOException {

    String uri = getCleanJsonURI(request);
    Action ret = null;
    String loggingVerb = null;

    ActionParser parser = new ActionParser(uri);

    if (parser.match("login")) {
      ret = new JsonLoginAction();
      loggingVerb = MOBILE_LOGGING_VERB_LOGIN;
    } else if (parser.match("logout")) {
      ret = new JsonLogoutAction();
      loggingVerb = MOBILE_LOGGING_VERB_LOGOUT;
    } else if (parser.match("assessments")) {
      ret = new JsonGetMobileAssessments();
      loggingVerb = MOBILE_LOGGING_VERB_GET_ASSESSMENTS;
    } else if (parser.match("load")) {
      ret = new JsonLoadMobileAssessments();
      loggingVerb = MOBILE_LOGGING_VERB_LOAD_ASSESSMENTS;
    } else if (parser.match("save")) {
      ret = new JsonSaveMobileAssessment();
      loggingVerb = MOBILE_LOGGING_VERB_SAVE_ASSESSMENT;
    } else if (parser.match("deployments")) {
      // "/deployments/details/12" gives JsonGetDeploymentDetails("mobile", "12"),
      // "/deployments/details" passes a null version, and a bare "/deployments" lists mobile
      // deployment versions; all three log as list-policy-models.
      if (parser.hasNext()) {
        // Only "details" is accepted as the second segment; require turns anything else into a
        // failed lookup.
        parser.require("details");

        String maxRuntimeVersion = null;
        if (parser.hasNext()) {
          maxRuntimeVersion = parser.next();
        }

        ret = new JsonGetDeploymentDetails("mobile", maxRuntimeVersion);
        loggingVerb = MOBILE_LOGGING_VERB_LIST_POLICY_MODELS;
      } else {
        ret = new JsonGetMobileDeploymentVersions();
        loggingVerb = MOBILE_LOGGING_VERB_LIST_POLICY_MODELS;
      }
    } else if (parser.match("interview")) {
      // Expects "/interview/{project}/download/{version}", e.g. "/interview/Benefits/download/4";
      // the version must parse as an int, and false is passed where the browser download route in
      // getAction passes true.
      String projectName = parser.next();
      parser.require("download");
      int versionNo = parser.nextInt();
      ret = new DownloadInterviewAction(projectName, versionNo, false);
      loggingVerb = MOBILE_LOGGING_VERB_GET_POLICY_MODEL;
    } else if (parser.match("version")) {
      // The version and token routes set no logging verb, so they are returned unwrapped even when
      // a logger is supplied.
      ret = new JsonGetVersionAction();
    } else if (parser.match("token")) {
      ret = new JsonGetLongTermToken();
    }

    if (ret == null) {
      throw new ServletException("No action found for Mobile Action: " + uri);
    }

    // Wrapping happens only when a logger was passed and the route set a verb; with a null logger
    // every mobile action is returned bare.
    if (acsLogger != null && loggingVerb != null) {
      try {
        // An MD5 encoder is obtained on every wrapped request; if it cannot be created, the
        // request fails as a ServletException instead of running unlogged.
        final Encoder encoder = EncoderFactory.getMDEncoder("MD5");
        ret = new ACSLoggingWrapper(ret, acsLogger, encoder, loggingVerb);
      } catch (HubEncodingException ex) {
        throw new ServletException("Could not get logging encoder required for Mobile Action: " + uri);
      }
    }

    // The mobile flag is set on the final object, which is the wrapper when wrapping happened,
    // before validation and init.
    ret.setMobileContext(true);
    validateActionEnabled(ret);
    ret.init(request, response, templateEngine);
    return ret;
  }

  /**
   * Routes general JSON requests; nested groups and helper parsers return null for an unknown
   * sub-segment, and the single null check below turns every such miss into one ServletException.
   */
  public JsonAction getJsonAction(HttpServletRequest request,
                                  HttpServletResponse response,
                                  TemplateEngine templateEngine)
                                  throws HubPermissionException, ServletException, IOException {
    String uri = getCleanJsonURI(request);
    JsonAction jsonAction = null;

    ActionParser parser = new ActionParser(uri);

    if (parser.match("login")) {
      jsonAction = new JsonLoginAction();
    } else if (parser.match("logout")) {
      jsonAction = new JsonLogoutAction();
    } else if (parser.match("token")) {
      jsonAction = new JsonGetToken();
    } else if (parser.match("auth")) {
      // Both "/auth/passwordgenerate" and "/users/passwordgenerate" lead to JsonPasswordGenerate.
      jsonAction = parseJsonAuthAction(parser);
    } else if (parser.match("users")) {
      jsonAction = parseJsonUsersAction(parser);
    } else if (parser.match("pwd_policies")) {
      // Only "get" and "submit" are recognised; "/pwd_policies" alone or with another segment
      // leaves the result null.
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
    } else if (parser.match("statistics")) {
      // The full URI is passed here, not the parser, so parseJsonStatisticsAction builds its own
      // parser and consumes "statistics" again.
      jsonAction = parseJsonStatisticsAction(uri);
    } else if (parser.match("dashboard")) {
      jsonAction = new JsonHubUINews();
    } else if (parser.match("ec-login-token")) {
      jsonAction = new JsonEcLoginToken();
    } else if (parser.match("webServiceApiVersions")) {
      jsonAction = new JsonListWebServiceAPIVersions();
    }

    if (jsonAction == null) {
      throw new ServletException("No action found for JSON Action: " + uri);
    }

    validateActionEnabled(jsonAction);
    jsonAction.init(request, response, templateEngine);
    return jsonAction;
  }

  /**
   * Handles "/dataservice/{action}"; a missing or unknown action segment yields null and therefore
   * a ServletException in getJsonAction.
   */
  private static JsonAction parseJsonConnectionAction(ActionParser parser) throws ServletException {
    if (parser.hasNext()) {
      String action = parser.next();

      switch (action) {
        case "newsharedsecret":
          return new JsonGetNewSharedSecret();
        case "metadatadl":
          return new JsonMetadataResponseDownload();
        case "collections":
          // The collections listing is created for the CREATE_DATASERVICE operation, the one
          // dataservice action here given a SecuredOperation.
          return new JsonActiveCollections(SecuredOperation.CREATE_DATASERVICE);
        case "certificate":
          return parseJsonConnectionCertificate(parser);
        case "privatekey":
          return parseJsonConnectionPrivateKey(parser);
        default:
          return null;
      }
    }

    return null;
  }

  /**
   * Only "/dataservice/certificate/verify" produces an action; segments after "verify" are not
   * checked.
   */
  private static JsonAction parseJsonConnectionCertificate(ActionParser parser) throws ServletException {
    if (parser.hasNext()) {
      String action = parser.next();
      switch (action) {
        case "verify":
          return new JsonVerifyX509Certificate();
        default:
          return null;
      }
    }
    return null;
  }

  /**
   * Mirrors the certificate parser: only "verify" is accepted, and any other or missing segment
   * returns null.
   */
  private static JsonAction parseJsonConnectionPrivateKey(ActionParser parser) throws ServletException {
    if (parser.hasNext()) {
      String action = parser.next();
      switch (action) {
        case "verify":
          return new JsonVerifySSLPrivateKey();
        default:
          return null;
      }
    }
    return null;
  }

  /**
   * The empty default branch falls through to the final return, so unknown user actions produce
   * null.
   */
  private static JsonAction parseJsonUsersAction(ActionParser parser) throws ServletException {
    if (parser.hasNext()) {
      String action = parser.next();
      switch (action) {
        case "passwordgenerate":
          return new JsonPasswordGenerate();
        case "passwordchange":
          return new JsonPasswordChange();
        default:
      }
    }
    return null;
  }

  /**
   * Accepts only "passwordgenerate"; every other segment, or none, falls through to null.
   */
  private static JsonAction parseJsonAuthAction(ActionParser parser) throws ServletException {
    if (parser.hasNext()) {
      String action = parser.next();
      switch (action) {
        case "passwordgenerate":
          return new JsonPasswordGenerate();
        default:
      }
    }
    return null;
  }

  /**
   * Expects "/project/{name}/{ui|versions|set-collections}"; a missing name, missing action or
   * unknown action all return null.
   */
  private static JsonAction getJsonProjectAction(ActionParser parser) throws ServletException {
    if (parser.hasNext()) {
      String projectName = parser.next();
      if (parser.hasNext()) {
        String action = parser.next();
        switch (action) {
          case "ui":
            return new JsonHubUIProjectItem(projectName);
          case "versions":
            return new JsonListProjectVersions(projectName);
          case "set-collections":
            return new JsonProjectSetCollection(projectName);
          default:
        }
      }
    }
    return null;
  }


  /**
   * Routes browser page requests. Most management paths return DisplayNewHubUIAction, and only
   * downloads, logout, health checks, WSDL, language change and the EC login pages get dedicated
   * actions.
   */
  public Action getAction(HttpServletRequest request,
                          HttpServletResponse response,
                          TemplateEngine templateEngine) throws HubPermissionException, ServletException, IOException {
    Action ret;

    String uri = WebUtil.getEncodedPathInfo(request);
    log.debug("pathInfo is " + uri);

    // Here the trailing slash is trimmed before the parser is built, unlike getAuthAction, so
    // "/projects/" routes the same as "/projects".
    if (uri != null && uri.endsWith("/")) {
      uri = uri.substring(0, uri.length() - 1);
    }

    // A null or whitespace-only path, including "/" after trimming to "", goes to DefaultAction
    // without any parsing.
    if (uri == null || uri.trim().length() < 1) {
      ret = new DefaultAction();
    } else if (WebUtil.isLoginURI(uri)) {
      ret = new DisplayLoginAction();
    } else {

      ret = null;

      ActionParser parser = new ActionParser(uri);

      // "/logout/submit" submits the logout, "/logout" displays the logged-out page, and
      // "/logout/other" is rejected by requireEnd.
      if (parser.match("logout")) {
        if (parser.match("submit")) {
          ret = new SubmitLogoutAction();
        } else {
          parser.requireEnd();
          ret = new DisplayLogoutAction();
        }
      } else if (parser.match("oraclejet.js")) {
        ret = new GetJavaScriptAction("hub/templates/oraclejet.js.vm");
      } else if (parser.match("changepassword")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("warn-expire-password")) {
        ret = new DisplayPageAction("hub/templates/expire-password-warning.vm");
      } else if (parser.match("deployment")) {
        // "/deployment/Foo/download/3" downloads snapshot version 3 of Foo; "/deployment/Foo" with
        // anything other than "download" after it opens the UI page.
        String deploymentName = parser.next();
        if (parser.match("download")) {
          int versionNo = parser.nextInt();
          ret = new DownloadDeploymentSnapshotAction(deploymentName, versionNo);
        } else {
          ret = new DisplayNewHubUIAction();
        }
      } else if (parser.match("access")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("deployments")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("environment") || parser.match("environments")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("workspace") || parser.match("workspaces")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("project")) {
        ret = parseProjectAction(parser);
      } else if (parser.match("projects")) {
        // Only the exact "/projects" opens the UI page; "/projects/other" leaves the result null
        // and ends in the ServletException below.
        if (parser.match("download_inclusions_report")) {
          ret = new DownloadInclusionsReport();
        } else if (!parser.hasNext()) {
          ret = new DisplayNewHubUIAction();
        }
      } else if (parser.match("idp")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("module")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("user")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("users")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("client")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("idcsclient")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("clients")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("connection")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("connections")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("passwordpolicies")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("data_service")) {
        // "/data_service/list" opens the UI, while "/data_service/wsdl/{id}" returns that WSDL;
        // any other shape or trailing segment is rejected.
        if (parser.match("list")) {
          parser.requireEnd();
          ret = new DisplayNewHubUIAction();
        } else {
          parser.require("wsdl");
          String id = parser.next();
          parser.requireEnd();
          ret = new DisplayWSCWsdlAction(id);

        }
      } else if (parser.match("logs")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("news")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("alive")) {
        ret = parseHealthCheckAction(parser, response);
      } else if (parser.match("interview")) {
        // "/interview/P/download/2" downloads version 2, while "/interview/P/download" uses the
        // constructor without a version.
        String projectName = parser.next();
        parser.require("download");
        if (parser.hasNext()) {
          int versionNo = parser.nextInt();
          ret = new DownloadInterviewAction(projectName, versionNo, true);
        } else {
          ret = new DownloadInterviewAction(projectName, true);
        }
      } else if (parser.match("statistics")) {
        // Only the exact "/statistics/download" is accepted.
        parser.require("download");
        parser.requireEnd();
        ret = new DownloadStatisticsChartDataAction();
      } else if (parser.match("opm_login")) {
        ret = new DisplayOPMLoginAction();
      } else if (parser.match("certificate")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("certificates")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("privatekey")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("privatekeys")) {
        ret = new DisplayNewHubUIAction();
      } else if (parser.match("lang")) {

        // The locale comes from the request itself, not from the path; when none is found the
        // language route falls back to the UI page.
        Locale requestLocale = WebUtil.getInitialLocaleFromRequest(request, true);
        if (requestLocale != null) {
          ret = new ChangeLanguageAction(requestLocale);
        } else {
          ret = new DisplayNewHubUIAction();
        }

      } else if (parser.match("ec-login-landing")) {
        ret = new DisplayECLoginLandingPage();
      } else if (parser.match("ec-login")) {
        // The segment after "ec-login" is handed to the page as a token.
        String token = parser.next();
        ret = new DisplayECLoginPage(token);
      }

      // Reached when a recognised prefix had an unrecognised tail, or when no prefix matched at
      // all.
      if (ret == null) {
        throw new ServletException("Could not get action for URI " + uri);
      }

    }

    // Runs for every action returned here, including DefaultAction and DisplayLoginAction.
    validateActionEnabled(ret);
    ret.init(request, response, templateEngine);
    return ret;

  }

  /**
   * "/alive/basic" returns the basic health page and "/alive/webservice/3" checks web service 3.
   * Any other webservice shape writes a 400 response with the message in a "Message" header and in
   * the body, flushes it, then throws.
   */
  private static Action parseHealthCheckAction(ActionParser parser, HttpServletResponse response) throws ServletException {
    if (parser.match("basic")) {
      return new DisplayBasicHealth();
    } else {
      // A segment other than "basic" or "webservice" fails inside require and propagates without
      // the 400 response being written.
      parser.require("webservice");
      if (parser.hasNext()) {
        // A non-integer ID makes nextInt throw; that exception is swallowed so the request reaches
        // the 400 response below instead.
        try {
          int serviceID = parser.nextInt();
          if (!parser.hasNext()) {
            return new DisplayWebServiceCheck(serviceID); // '/alive/webservice/{id}'
          }
        } catch (ServletException e) {
          //Ignore
        }
      }

      // Provided with something that is not a valid integer (or too many arguments) for '/alive/webservice/{id}'
      String failMessage = new WebMessage(
        new LocalizableMessage("Web service ID expected, i.e. '{0}'", new Object[]{"/alive/webservice/3"}),
        WebMessage.ERROR
      ).getMessage();

      // The response is flushed before the exception is thrown, so a caller handling the
      // ServletException finds the response already committed; write failures are ignored so the
      // exception is still raised.
      try {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setHeader("Message", failMessage);
        response.getWriter().append(failMessage);
        response.flushBuffer();
      } catch (IOException e) {
        // Ignore
      }

      throw new ServletException(failMessage);
    }
  }

  /**
   * "/project/P/download/2" returns version 2 of project P for download, "/project/P" opens the UI
   * page, and any other tail is rejected by requireEnd.
   */
  private static Action parseProjectAction(ActionParser parser) throws ServletException {
    String projectName = parser.next();
    if (parser.match("download")) {
      int version = parser.nextInt();
      return new DownloadProjectVersionAction(projectName, version);
    } else {
      parser.requireEnd();
      return new DisplayNewHubUIAction();
    }
  }

  /**
   * Parses "/statistics/..." paths and returns null for any unknown shape, which getJsonAction
   * reports as a ServletException.
   */
  private static JsonAction parseJsonStatisticsAction(final String uri) throws ServletException {
    final ActionParser parser = new ActionParser(uri);
    parser.require("statistics");

    JsonAction result = null;

    if (parser.match("deployments")) {
      if (parser.match("usage_trend")) {

        result = new JsonGetDeploymentSessionUsageTrendStatistics();

      } else if (parser.match("obsolete_api_usage")) {

        parser.requireEnd();
        result = new JsonGetDeploymentObsoleteApiUsageStatistics();

      } else if (parser.match("activation_due_to_die")) {

        // "/statistics/deployments/activation_due_to_die/Foo" reports on deployment Foo, and
        // nothing may follow the name.
        final String deploymentName = parser.next();
        parser.requireEnd();

        result = new JsonGetDeploymentActivationsDueToDie(deploymentName);

      } else if (parser.match("chart")) {

        // "/statistics/deployments/chart/2" loads chart 2 across all deployments; the chart number
        // must parse as an int.
        final int chartNumber = parser.nextInt();
        parser.requireEnd();

        result = new JsonGetDeploymentStatisticsChartAction(chartNumber);

      } else if (parser.match("save_chart")) {

        final int chartNumber = parser.nextInt();
        parser.requireEnd();

        result = new JsonSaveDeploymentStatisticsChartAction(chartNumber);
      }
    } else if (parser.match("deployment")) {

      // The deployment-scoped form is "/statistics/deployment/Foo/chart/2" or ".../save_chart/2",
      // using the constructors that also take the deployment name.
      final String deploymentName = parser.next();

      if (parser.match("chart")) {

        final int chartNumber = parser.nextInt();
        parser.requireEnd();

        result = new JsonGetDeploymentStatisticsChartAction(deploymentName, chartNumber);
      } else if (parser.match("save_chart")) {

        final int chartNumber = parser.nextInt();
        parser.requireEnd();

        result = new JsonSaveDeploymentStatisticsChartAction(deploymentName, chartNumber);
      }
    } else if (parser.match("validate_chart")) {
      parser.requireEnd();

      result = new JsonValidateDeploymentStatisticsChartAction();
    } else if (parser.match("chart_data")) {
      parser.requireEnd();

      result = new JsonGetStatisticsChartData();
    } else if (parser.match("chart_options")) {
      parser.requireEnd();

      result = new JsonGetStatisticsChartOptions();
    }

    return result;
  }

  /**
   * "/deployments" gives all deployment details, "/deployments/webservice" filters by one of the
   * four listed kinds, and any other kind returns null.
   */
  private static JsonAction parseJsonGetDeploymentDetailsAction(final ActionParser parser) throws ServletException {
    if (parser.hasNext()) {
      final String token = parser.next();
      switch (token) {
        case "mobile":
        case "interview":
        case "webservice":
        case "statistics":
          return new JsonGetDeploymentDetails(token);
        default:
          return null;
      }
    } else {
      return new JsonGetDeploymentDetails();
    }


  }

  /**
   * Accepts "/data/testendpoint" with an optional service ID after it, plus "testoperation",
   * "news" and "logs"; any other or missing segment returns null.
   */
  private static JsonAction getJsonDataAction(final ActionParser parser) throws ServletException {
    if (parser.hasNext()) {
      final String action = parser.next();
      switch (action) {
        case "testendpoint":
          if (parser.hasNext()) {
            final String serviceId = parser.next();
            return new JsonTestEndpoint(serviceId);
          }
          return new JsonTestEndpoint();
        case "testoperation":
          return new JsonTestOperation();
        case "news":
          return new JsonGetHubNews();
        case "logs":
          return new JsonGetCustomerLogTableData();
        default:
      }
    }
    return null;
  }

  /**
   * Rejects an action whose required features are not enabled in the hub feature set, recording
   * the failure on the action's current audit when one exists.
   */
  private void validateActionEnabled(Action action) throws HubPermissionException, ServletException {
    // The audit is fetched before the check and may be null, in which case a rejection is thrown
    // without any audit record.
    Audit audit = Action.getCurrentAudit(action);

    try {
      // A requiresFeatures value of zero or less means no feature is needed, so the feature set is
      // not consulted.
      if (action.requiresFeatures() <= 0) {
        return; // always enabled
      }
      boolean enabled = cpService._getHubFeatureSet().isEnabled(action.requiresFeatures());

      if (!enabled) {
        // The audit is marked failed and committed before the throw, so the rejection is recorded
        // even though init never runs.
        if (audit != null) {
          audit.setFail("Requires feature which is not enabled");
          Action.commitAudit(action);
        }
        // The exception carries the same text as the audit entry, and false is passed as its
        // second argument.
        throw new HubPermissionException(new LocalizableMessage("Requires feature which is not enabled"), false);
      }
    } catch (HubRuntimeException ex) {
      // Failures raised while reading the feature set are rethrown as ServletException with the
      // original as the cause.
      throw new ServletException("Error checking request against enabled features", ex);
    }
  }

  /**
   * Convenience method for getting SOAPAction HTTP header
   * 
   * @param request
   *          The servlet request
   * @return The SOAPAction header
   */
  public static String getSOAPActionHeader(HttpServletRequest request) {
    // Returns the header exactly as sent, quotes included, or null when it is absent;
    // getSoapAction relies on both.
    return request.getHeader("SOAPAction");
  }

}
