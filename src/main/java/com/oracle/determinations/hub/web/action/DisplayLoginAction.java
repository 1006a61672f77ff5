/*
 * Renders the login page, prefilling the user name, carrying a redirect target through the form,
 * selecting the locale and showing an error message chosen by the retry code. Query parameters are
 * read and normalised first. The locale is then resolved from the request and stored for the
 * response, and finally the Velocity context is filled and the login template evaluated. No
 * authentication happens here; the page only displays the form and any message.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Display the login page.
 *
 * Optional query parameters:
 * redirect              Where to redirect after login.
 * retry                 Optional retry(null, USER_NAME_REQUIRED, PASSWORD_REQUIRED, LOGIN_FAILED etc)
 * username              The user name
 * ui                    optional ui=min
 */
public class DisplayLoginAction extends Action {

    private static final Logger log = LogManager.getLogger(DisplayLoginAction.class);
    private static final String pageTemplate = "hub/templates/login.vm";

    // UI query param name
    private static final String UI_PARAM = "ui";

    /**
     * Retry codes recognised by the switch in submit; any other value, including the default 0,
     * shows no message.
     */
    public static final int USER_NAME_REQUIRED = 1;
    public static final int PASSWORD_REQUIRED = 2;
    public static final int LOGIN_FALIED = 3;
    public static final int MAX_INCORRECT_LOGINS = 4;
    public static final int ACCOUNT_LOCKED = 5;

    @Override
    public void submit() throws ServletException, IOException {
        int retry = 0;
        HttpServletRequest request = getRequest();
        HttpServletResponse response = getResponse();
        String username = request.getParameter("username");
        String redirect = request.getParameter("redirect");
        String retryString = request.getParameter("retry");
        String ui = request.getParameter(UI_PARAM);
        // Minimal UI is requested only by the exact value min; any other ui value, or none, gives
        // the full page.
        boolean minUi = (ui != null && ui.equals("min"));
        if (retryString != null) {
            try {
                // An unparsable value is logged and leaves retry at 0, so no error message is
                // shown.
                retry = Integer.parseInt(retryString);
            } catch (NumberFormatException e) {
                log.warn("incorrect retry param '" + retryString + "'");
            }
        }
        if (username == null) {
            username = "";
        }
        // Redirect is made to start with a slash: redirect=projects becomes /projects, while a
        // missing parameter becomes an empty string.
        if (redirect == null) {
            redirect = "";
        } else if (!redirect.startsWith("/")) {
            redirect = "/" + redirect;
        }
        Locale locale = WebUtil.getInitialLocaleFromRequest(request);
        String localeString = "";
        // Builds a language tag from the locale: language en with country US gives en-US, and a
        // locale without a country gives just en. Without a locale the tag stays empty and no
        // locale is set on the response.
        if (locale != null) {
            localeString = locale.getLanguage();
            if (locale.getCountry().length() > 0) {
                localeString = localeString + '-' + locale.getCountry();
            }
            WebUtil.setLocale(request, response, locale);
        }

        VelocityContext context = getTemplateEngine().initContext(request);
        context.put("username", username);
        context.put("redirect", redirect);
        context.put("locale", localeString);
        context.put("minimal_ui", minUi);
        // A redirect of /opm_login forces the minimal UI regardless of the ui parameter.
        if (redirect != null && redirect.equals("/opm_login")) {
            context.put("minimal_ui", true);
        }

        // Each known retry code maps to one localized error message; unknown codes fall through
        // with no message.
        switch (retry) {
            case USER_NAME_REQUIRED: {
                TemplateEngine.setPageMessage(context, new WebMessage(new LocalizableMessage("User Name required."), WebMessage.ERROR));
                break;
            }
            case PASSWORD_REQUIRED: {
                TemplateEngine.setPageMessage(context, new WebMessage(new LocalizableMessage("Password required."), WebMessage.ERROR));
                break;
            }
            case LOGIN_FALIED: {
                TemplateEngine.setPageMessage(context, new WebMessage(new LocalizableMessage("Login failed."), WebMessage.ERROR));
                break;
            }
            case MAX_INCORRECT_LOGINS: {
                TemplateEngine.setPageMessage(context, new WebMessage(new LocalizableMessage("Maximum incorrect logins reached. Please contact a system administrator to reset your account."), WebMessage.ERROR));
                break;
            }
            case ACCOUNT_LOCKED: {
                TemplateEngine.setPageMessage(context, new WebMessage(new LocalizableMessage("Your account is locked. Please contact a system administrator to reset your account."), WebMessage.ERROR));
                break;
            }
        }
        WebUtil.setWebResponseOK(getResponse());
        getTemplateEngine().evaluate(pageTemplate, context,getResponse());
    }

}
