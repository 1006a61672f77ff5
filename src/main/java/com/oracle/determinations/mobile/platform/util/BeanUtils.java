/*
 * Finds or creates the interview page beans kept in the application scope by reading and writing
 * EL expressions through AdfmfJavaUtilities. Each getter reads its expression. When the value is
 * null, it creates a new page and stores it, so later calls return that same object. Both getters
 * are synchronized on the class, so two concurrent calls cannot both create a page.
 */
package com.oracle.determinations.mobile.platform.util;

import com.oracle.determinations.mobile.pages.August2016InterviewPage;
import com.oracle.determinations.mobile.pages.InterviewPage;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;

/**
 * Access to the application's managed beans and EL values. The interview page beans live in the
 * application scope; the first request for one creates it.
 */
public final class BeanUtils {
    public static final String INTERVIEW_PAGE_EL = "#{applicationScope.interviewPage}";
    public static final String AUGUST_2016_INTERVIEW_PAGE_EL = "#{applicationScope.august2016InterviewPage}";

    private BeanUtils() {
    }

    public static synchronized InterviewPage getInterviewPage() {
        // If something other than an InterviewPage was stored under this expression through
        // setVal, this cast throws ClassCastException.
        InterviewPage page = (InterviewPage) getVal(INTERVIEW_PAGE_EL);
        if (page == null) {
            page = new InterviewPage();
            setVal(INTERVIEW_PAGE_EL, page);
        }
        return page;
    }

    public static synchronized August2016InterviewPage getAugust2016InterviewPage() {
        August2016InterviewPage page = (August2016InterviewPage) getVal(AUGUST_2016_INTERVIEW_PAGE_EL);
        if (page == null) {
            page = new August2016InterviewPage();
            setVal(AUGUST_2016_INTERVIEW_PAGE_EL, page);
        }
        return page;
    }

    public static Object getVal(String expression) {
        return AdfmfJavaUtilities.getELValue(expression);
    }

    public static void setVal(String expression, Object value) {
        AdfmfJavaUtilities.setELValue(expression, value);
    }
}
