package com.oracle.determinations.web.platform.util;

import com.oracle.determinations.util.monitoring.Reporting;

/**
 * Defines string constants used by the Web Application.
 * 
 *
 */
public final class WebConstants
{

    /**
     * Name of template to be used when rendering a summary screen.
     */
    static final public String SUMMARY_SCREEN_TEMPLATE = "summary_screen.vm";
    
    /**
     * Name of template to be used when rendering a question screen.
     */
    static final public String QUESTION_SCREEN_TEMPLATE = "question_screen.vm";
    
    /**
     * Name of template to be used when rendering a data review screen.
     */
    static final public String DATA_REVIEW_SCREEN_TEMPLATE = "data_review_screen.vm";
    
    /**
     * Name of template for the start screen.
     */
    static final public String START_SCREEN_TEMPLATE = "start_screen.vm";
    
    /**
     * Name of template to be used when rendering the locale selection screen.
     */
    static final public String LOCALE_SELECTION_SCREEN_TEMPLATE = "locale_selection_screen.vm";
    
    /**
     * Name of template to be used when rendering an error screen.
     */
    static final public String ERROR_SCREEN_TEMPLATE = "error_screen.vm";
    
    /**
     * Name of template used for Save As Screen.
     */
    static final public String SAVE_AS_SCREEN_TEMPLATE = "save_as_screen.vm";
    
    /**
     * Name of template used for Confirm End Session Screen.
     */
    static final public String CONFRIM_END_SESSION_TEMPLATE = "confirm_end_session_screen.vm";
    
    /**
     * Template to be used to display the session in frameset format.
     */
    static final public String FRAMESET_TEMPLATE = "frameset.vm";
    
    /**
     * Template used when the user attempts to access a stale "page" URI.
     */
    static final public String STALE_PAGE_TEMPLATE = "stale_page_error.vm";
    
    /**
     * Name of the CSS style template for rendering an HTML screen.
     */
    static public String DEFAULT_STYLE_TEMPLATE = "main.vm.css";
    
    /**
     * Character encoding to be used for interpreting user data in the Web Application.
     */
    static final public String UTF8_CHARACTER_ENCODING	= "utf-8";
    
    /**
     * Name of screen object in view context.
     */
    static final public String SCREEN_OBJECT = "screen";
    
    /**
     * Name of progress object in view context.
     */
    static final public String PROGRESS_OBJECT = "progress";
    
    /**
     * Used by anything in the Web App that constructs
     * paths with contextRoots in them
     */
    static final public String CONTEXT_ROOT_KEY = "context-root-path";
    
    /**
     * Used by anything in the Web App that constructs
     * paths to resources that lie in the folder structure
     * containing screen templates (CSS, images etc.).
     */
    static final public String IMAGES_ROOT_KEY = "image-resource-request";
    
    /**
     * Used by anything in the Web App that constructs
     * paths to resources that lie in the folder structure as IMAGES_ROOT_KEY
     */
    static final public String RESOURCES_ROOT_KEY = "resource-request";
    
    /**
     * Used by anything in the Web App that constructs
     * paths that use a URL path extension
     */
    static final public String URL_PATH_EXT_KEY = "url-path-extension";
    
    /**
     * Used to supply page template with reference to
     * rulebase ID in use.
     */
    static final public String RULEBASE_KEY = "rulebase";
    
    /**
     * Used to supply page template with reference to
     * local in use.
     */
    static final public String LOCALE_KEY = "locale";
    
    /**
     * Template property key for summary screen action string.
     */
    static final public String SUMMARY_SCREEN_KEY = "summary-screen-uri";
    
    /**
     * Template property key for data review screen action string.
     */
    static final public String DATA_REVIEW_SCREEN_KEY = "data-review-screen-uri";
    
    /**
     * Template property key for load case action string.
     */
    static final public String LOAD_CASE_KEY = "load-case-uri";
    
    /**
     * Template property key for save case action string.
     */
    static final public String SAVE_CASE_KEY = "save-case-uri";
    
    /**
     * Template property key for save case as action string.
     */
    static final public String SAVE_CASE_AS_KEY = "save-case-as-uri";
    
    /**
     * Template property key for restart session action string.
     */
    static final public String RESTART_SESSION_KEY = "restart-session-uri";
    
    /**
     * Template property key for close session action string.
     */
    static final public String CLOSE_SESSION_KEY = "close-session-uri";
    
    /**
     * Template property key for text to be included in the style tag 
     */
    static final public String STYLE_TEXT_KEY = "css-text";
    
    /**
     * Template property key for form post URI.
     */
    static final public String FORM_POST_URI_KEY = "post-uri";
    
    /**
     * Template property key for URI of current screen.
     */
    static final public String CURRENT_URI_KEY = "page-uri";
    
    /**
     * Template property key for current case ID.
     */
    static final public String CASE_ID_KEY = "case-id";
    
    /**
     * Template property key for user ID.
     */
    static final public String USER_ID_KEY = "user-id";
    
    /**
     * Template property key for rulebase version.
     */
    static final public String RULEBASE_VERSION = "rulebase-version";
    
    /**
     * Template property key for rulebase build time.
     */
    static final public String RULEBASE_BUILD_TIME = "rulebase-build-time";
    
    /**
     * Template property key for OPM version.
     */
    static final public String OPM_VERSION = "opm-version";
    
    /**
     * Key for version object in both view and request contexts.
     */
    static final public String VERSION_KEY = "version";
    
    /**
     * Used to supply page template with reference to goal state of current variable.
     */
    static final public String GOAL_STATE_KEY = "goal-state";
    
    
    /**
     * Used to supply page template with reference to flag to show progress bar in page.
     */
    static final public String SHOW_PROGRESS_BAR_KEY = "show-progress-bar";

    
    /**
     * Used to supply page template with reference to a flag to show progress stages in page.
     */
    static final public String SHOW_PROGRESS_STAGES_KEY = "show-progress-stages";
    
    
    /**
     * Target name for a frame above the current frame.
     */
    static final public String FRAME = "framed";
    
    /**
     * Velocity parameter object that gives velocity templates access to methods that can rewrite URLs.
     */
    static final public String URL_REWRITER_OBJECT = "urlRewriter";
    
    /**
     * Value indicating that frameset mode should be used for interface navigation.
     */
    static final public String FRAMESET = "frameset";

    /**
     * Constant defining a disabled property value.
     */
    static public final String NONE = "none";
    
    /**
     * Value indicating popup display.
     */
    static public final String POPUP ="popup";
    
    /**
     * Value indicating that rendering is done in an IFRAME.
     */
    static public final String IFRAME ="iframe";
    
    /**
     * Interactive watch group name for monitoring.
     */
    static public final String INTERACTIVE_WATCHGROUP ="interactive";
    
    /**
     * Applications interactive session event name.
     */
    static public final String INTERACTIVE_SESSION_EVENT ="interactive session";
    
    /**
     * HTML page content type.
     */
    static public final String HTML_CONTENT_TYPE ="text/html";
    
    
    /**
     * File extension of properties files.
     */
    static public final String PROPERTIES_EXTENSION =".properties";
    
    /**
     * String constant for the url-parameter key value "unknown".
     */
    static public final String UNKNOWN = "unknown";
    
    /**
     * String constant for the url-parameter key value "uncertain".
     */
    static public final String UNCERTAIN = "uncertain";
    
    /**
     * String constant for the url-parameter key value "true".
     */
    static public final String TRUE = "true";
    
    /**
     * String constant for the url-parameter key value "false".
     */
    static public final String FALSE = "false";
    
    /**
     * The deployments guest user.
     */
    static public final String GUEST_USER = "guest";
    
    /**
     * Parameter name for a new case ID.
     */
    static public final String NEW_CASEID_PARAM = "newCaseID";
    
    /**
     * The PROPERTY_ENTITY_DISPLAY_STYLE_KEY constant defines the entity property key for the display style property.
     */
    public static final String PROPERTY_ENTITY_DISPLAY_STYLE_KEY = "__display-style";
    
    /**
     * The PROPERTY_ENTITY_DISPLAY_STYLE_LANDSCAPE constant defines a legal value for the to be used with __display-style above.
     */
    public static final String PROPERTY_ENTITY_DISPLAY_STYLE_LANDSCAPE = "landscape";
    
    /**
     * The PROPERTY_ENTITY_DISPLAY_STYLE_PORTRAIT constant defines a legal value for the to be used with __display-style above.
     */
    public static final String PROPERTY_ENTITY_DISPLAY_STYLE_PORTRAIT = "portrait";
    
    /**
     * The PROPERTY_ENTITY_DISPLAY_STYLE_TABULAR constant defines a legal value for the to be used with __display-style above.
     */
    public static final String PROPERTY_ENTITY_DISPLAY_STYLE_TABULAR = "tabular";
    
    /**
     * The PROPERTY_ENTITY_CREATE_DEFAULT_KEY constant defines the entity properties key for the want default entity property.
     */
    public static final String PROPERTY_ENTITY_CREATE_DEFAULT_KEY = "__want-default-entity";
    
    
    /**
     * Used to build unique identifiers.
     */
    public static final String ID_SEPARATOR = "_";
    
    /**
     * Option value that means uncertain.
     */
    static public final String UNCERTAIN_OPTION = "";
    
    /**
     * Request parameter naming the action to process.
     */
    static public final String ACTION_TYPE = "processAction";
    
    /**
     * View action type.
     */
    static public final String DOVIEW_TYPE = "doView";
    
    /**
     * Post action type.
     */
    static public final String DO_POST = "doPost";
    
    /**
 	 *  Render parameter carrying the URI.
 	 */
    static public final String RENDER_URI = "render_uri";
    
    /**
 	 * Prefix of request parameters holding additional URI parameters.
 	 */
    static public final String ADDITIONAL = "additional_";
    
    /**
     * Request parameter holding the redirect URI.
     */
    static public final String REDIRECT = "redirectUri";
    
    /**
     * Prefix of request parameters holding query parameters.
     */
    static public final String QUERY_PARAM = "queryParam_";
    
    /*
     * Declares the interactive session monitoring event.
     */
    static 
    {
    	
    	// This text is recorded as the event's description when the event is declared.
    	final String desc ="An Oracle Policy Automation Interactive web-service session";
    	
    	// This runs once, when the class is initialised. The String constants above are
    	// compile-time constants that javac copies into the code using them, so reading them does
    	// not trigger it. Reading the non-final DEFAULT_STYLE_TEMPLATE does. If declareEvent
    	// throws an unchecked exception, class initialisation fails with
    	// ExceptionInInitializerError, and later uses of the class throw NoClassDefFoundError.
    	Reporting.INSTANCE.declareEvent(INTERACTIVE_WATCHGROUP, INTERACTIVE_SESSION_EVENT, desc );
	
    }
}
