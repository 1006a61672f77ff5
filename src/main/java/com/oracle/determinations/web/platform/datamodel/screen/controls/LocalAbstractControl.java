/*
 * Base for screen controls: it copies an engine control's visibility, id, text, style, CSS
 * overrides and properties into fields, then serves them in raw or encoded form. getId URL-encodes
 * the raw id, getEncodedID encodes it for an element id, and getText HTML-encodes the text unless
 * it is flagged as HTML. Commentary support rests on getRawCommentaryTarget, which returns null
 * here, so hasCommentary is false and getCommentaryURL is null until a subclass supplies a target.
 * Error and warning messages build up through the add methods and are read back as unmodifiable
 * views.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.CommentaryService;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.actions.CommentaryAction;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.util.HTMLEncodingUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Partial implementation of {@link Control}.
 */
public abstract class LocalAbstractControl implements Control {

	/**
	 * Callers append through addErrorMessage and read through getErrorMessages, which returns an
	 * unmodifiable view of this list.
	 */
	protected ArrayList errors = new ArrayList();

	protected ArrayList warnings = new ArrayList();

	protected boolean visible = true;

	protected String rawId;

	protected String rawText;
	
	protected boolean isTextHTML = false;

	protected String textStyle;
	
	protected String cssStyle = "";

	protected String cssClass = "";
	
	protected Map properties;

	/**
	 * One shared empty map stands in for a null properties argument, so properties is never null
	 * and getProperty and hasProperty need no null check; Collections.unmodifiableMap makes any
	 * put on it throw UnsupportedOperationException.
	 */
	private static final Map noProperties = Collections.unmodifiableMap(new HashMap());
	
	protected ControlContainer parent;

	protected NativeScreen screen;
	

	protected LocalAbstractControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
		// Delegates to the full constructor, reading every value from the engine control at
		// construction time; later changes to ctrl are not seen.
		this(ctrl.isVisible(), ctrl.getId(), ctrl.getText(), ctrl.getTextStyle(), ctrl.isHTML(), ctrl.getCSSStyle(), ctrl.getCSSClass(), ctrl.getProperties(), parent, screen);
	}


	protected LocalAbstractControl(boolean visible, String rawId, String rawText, String textStyle, boolean isHtml, String cssStyle, String cssClass, Map properties, ControlContainer parent, NativeScreen screen) {
		this.visible = visible;
		this.rawId = rawId;
		this.textStyle = textStyle;
		this.properties = ((properties == null) ? noProperties : properties);
		this.parent = parent;
		this.screen = screen;
		this.isTextHTML = isHtml;
		this.cssClass = cssClass;
		this.cssStyle = cssStyle;
		this.rawText = rawText;
	}
	
	/**
	 * Trims whitespace, then strips one pair of surrounding double quotes; for example the text
	 * (space, quote, abc, quote, space) gives abc, while a lone quote character has length 1 and
	 * is returned unchanged.
	 */
	public static String trimQuotes(String input) {
		if (input == null) {
			return input;
		}
		
		input = input.trim();
		if(input.length() > 1 && input.startsWith("\"") && input.endsWith("\"")) {
			return input.substring(1, input.length()-1);
		} else {
			return input;
		}
	}

	public String getId() {
		return URLUTF8Encoder.encode(rawId);
		
	}

	public String getRawId() {
		return rawId;
	}

	public String getEncodedID() {
		return HTMLEncodingUtils.encodeForElementID(rawId);
	}

	public String getText() {
		// Text flagged as HTML goes out as is; any other text is HTML-encoded so that markup
		// characters in a label display literally.
		return (isTextHTML() ? rawText : WebDeterminationsServletContext.encodeHTML(rawText));
	}

	public String getRawText() {
		return rawText;
	}

	public boolean isTextHTML() {
		return isTextHTML;
	}

	public String getProperty(String key, String defaultValue) {
		// Uses containsKey rather than a null check, so a key present with a null value returns
		// null, not defaultValue.
		return (properties.containsKey(key) ? (String) properties.get(key) : defaultValue);
	}

	public Map getProperties() {
		return properties;
	}

	public ControlContainer getParent() {
		return parent;
	}

    public NativeScreen getScreen() {
        return screen;
    }

	public boolean isVisible() {
		return visible;
	}

    public List getErrorMessages() {
		return Collections.unmodifiableList(errors);
	}

	public List getWarningMessages() {
		return Collections.unmodifiableList(warnings);
	}

	public String getTextStyle() {
		return textStyle;
	}

	public void addErrorMessage(String error) {
		errors.add(error);
	}

	public void addWarningMessage(String warning) {
		warnings.add(warning);
	}
	
	public String getControlType() {
		// Yields the runtime subclass name, for example NumberInputControl, and getIdentifier
		// returns the same string.
		return getClass().getSimpleName();
	}
	
	public boolean hasCommentary() {
		// The base returns null here, so this stays false unless a subclass overrides
		// getRawCommentaryTarget.
		String target = getRawCommentaryTarget();
		if(target == null) {
			return false;
		} else {
            InterviewSession iSession = getScreen().getSessionContext().getInterviewSession();

            // With no interview session there is no commentary service to ask, so the answer is
            // false.
            if(iSession == null) {
                return false;
            } else {
                return iSession.getCommentaryService().hasCommentary(target);
            }

        }
	}
	
	public String getCommentaryTarget() {
		return WebDeterminationsServletContext.encodeHTML(getRawCommentaryTarget());
	}
	
	public String getRawCommentaryTarget() {
		return null;
	}

	public String getCommentaryURL() {
		String target = getRawCommentaryTarget();

		if(target == null) {
			return null;
		} else {
			SessionContext ctx = screen.getSessionContext();
			CommentaryService commentaryService = ctx.getInterviewSession().getCommentaryService();

			// A target the service marks as a redirect gets the service's own URL; otherwise the
			// URL is built from the commentary action's URI and passed through the session's URL
			// rewriter.
			if(commentaryService != null && commentaryService.isCommentaryRedirect(target)) {
				return commentaryService.getCommentaryURL(target);
			} else {
				return ctx.getURLRewriter().getResourceURL(CommentaryAction.getCommentaryURI(ctx, target).getEncodedURIPath());
			}
		}
	}
	
	public String getIdentifier() {
		return getControlType();
	}
	
	public String getStyleOverride() {
		return this.cssStyle;
	}
	
	public boolean hasStyleOverride() {
		// An empty string is the value meaning no override, and the group control constructor
		// passes exactly that.
		return (!this.cssStyle.equals(""));
	}
	
	public String getClassOverride() {
		return this.cssClass;
	}
	
	public boolean hasClassOverride() {
		return (!this.cssClass.equals(""));
	}
	
	public boolean hasProperty(String id) {
		return getProperties().containsKey(id);
	}
	
}
