package com.oracle.determinations.web.platform.util;

/**
 * Defines string	property keys for locating localised interlocution messages used by the Web Application.
 * 
 *
 */
public final class MessagePropertyKeys
{

    /**
     * Text displayed on delete "button" on the various screens.
     */
    static final public String	DEL_CB_TXT	= "delete-check-box-text";
    
    /**
     * Text displayed on remove instance "button" when user is modifying a repeating attribute.
     */
    static final public String	REMOVE_INST_BTN_TXT	= "delete-button-text";
    
    /**
     * Text displayed on add instance "button" when user is extending a repeating attribute.
     */
    static final public String	ADD_INST_BTN_TXT	= "add-button-text";
    
    /**
     * Text displayed on the submit button on question screens
     */
    static final public String	SUBMIT_BTN_TEXT	= "submit-button-text";
    
    /**
     * Text displayed on the "End Session" button on the summary screen
     */
    static final public String	END_SESSION_BUTTON_TEXT	= "end-session-button-text";
    
    /**
     * Text displayed on the "Cancel" button on the summary screen
     */
    static final public String	CANCEL_BTN_TEXT	= "cancel-button-text";
    
    /**
     * Text displayed on the "Continue" button on the summary screen
     */
    static final public String	CONTINUE_BTN_TEXT	= "continue-button-text";
    
    /**
     * Text displayed on "Save" button on Save As screen
     */
    static final public String	SAVE_BTN_TEXT	= "save-button-text";
    
    /**
     * Label on Saved Case Name Field
     */
    static final public String	SAVE_CASE_LABEL	= "save-case-label";
    
    /**
     * Title displayed on Save Failed screen
     */
    static final public String	SAVE_FAILED_LABEL	= "save-failed-label";
    
    /**
     * Title displayed on Save As screen
     */
    static final public String	SAVE_AS_TITLE	= "save-as-text";
    
    /**
     * Caption displayed above list of cases available for user
     */
    static final public String	CASE_LIST_CAPTION	= "SavedCasesAvailableForUserInfoMessage";
    
    /**
     * Text displayed when no cases are available to load
     */
    static final public String	NO_CASES_CAPTION	= "NoSavedCasesAvailableForUserInfoMessage";
    
    /**
     * Title displayed on Load Case screen
     */
    static final public String	LOAD_CASES_TITLE	= "load-case-title";
    
    /**
     * Title displayed on Case Saved screen
     */
    static final public String	CASE_SAVED_TITLE	= "case-saved-title";
    
    /**
     * Text to display on Case Saved screen
     */
    static final public String	CASE_SAVED_LABEL	= "case-saved-label";
    
    /**
     * Title displayed on Load Case screen
     */
    static final public String	LOAD_CASE_TITLE	= "load-case-title";
    
    /**
     * Title displayed on Load Failed screen
     */
    static final public String	LOAD_FAILED_TITLE	= "load-failed-title";
    
    /**
     * Title displayed on Auto Screen
     */
    static final public String	AUTO_SCREEN_TITLE	= "auto-screen-title";
    
    /**
     * String to separate timeSince units on expanded test details for temporal variable. 
     */
    static final public String OUTPUT_TEMPORAL_SEPARATOR = "output-temporal-separator";
    
    /**
     * String to separate timeSince units on expanded test details for temporal variable. 
     */
    static final public String OUTPUT_TEMPORAL_SEPERATOR = "output-temporal-seperator";
    
    /**
     * Key for the property that maps to the bit of text that appears underneath 
     * the "Why?" selector to denote that the user is looking at a page describing 
     * the reason for the decision made by the determination engine.
     */
    static final public String DECISION_REPORT_WHY = "decision-report-why-text";
    
    /**
     * Key for the property associated with the title for a screen that explains 
     * what decision has been made by determination engine regarding one or more 
     * goal/attributes. 
     */
    static final public String DECISION_REPORT_SCREEN_TITLE = "decision-report-screen-title";
    
   
    /**
     * Key for the property associated with the text to show in the confirm end 
     * session popup box when the user clicks the "End Session" button.
     */
    static final public String CONFIRM_END_TEXT_KEY = "confirm-end-session-text";
    
    
    /**
     * Key for the property associated with the text to show in the title of the 
     * default summary screen.
     */
    static final public String DEFAULT_SUMMARY_SCREEN_TITLE = "default-summary-screen-title";
    
    /**
     * Key for the property controlling whether the session is shown in a frameset.
     */
    static final public String USE_SESSION_FRAMESET_KEY = "use-session-frameset";
    
    /**
     * Key for the property holding the URL of the investigation frame.
     */
    static final public String INVESTIGATION_FRAME_URL = "investigation-frame-url";
    
    /**
     * Key for the property holding the URL of the commentary frame.
     */
    static final public String COMMENTARY_FRAME_URL = "commentary-frame-url";
    
    /**
     * Key for the property controlling what type of commentary page is opened.
     */
    static final public String COMMENTARY_TYPE = "opa-commentary-type";
    
    /**
     * Key for the property that maps onto a bit of text that used to describe the 
     * fact that an attribute is "true".
     */
    static final public String TRUE_TEXT = "boolean-true";
    
    /**
     * Key for the property that maps onto a bit of text that used to describe the 
     * fact that an attribute is "false".
     */
    static final public String FALSE_TEXT = "boolean-false";
    
    
    /**
     * Key for the property that maps onto a bit of text that used to describe the 
     * fact that an attribute value is not known.
     */
    static final public String UNKNOWN_TEXT = "boolean-unknown";
    
    
    /**
     * Key for the property that maps onto a bit of text that used to describe the 
     * fact that an attribute value is not known which value is true.
     */
    static final public String UNCERTAIN_TEXT = "boolean-uncertain";
    

}
