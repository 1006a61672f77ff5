package com.oracle.determinations.interview.engine.plugins.listprovider;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.ListOption;

import java.util.List;

/**
 * The role of a ListProviderPlugin is to, given a string corresponding to the
 * name of a source of options, to supply a list of options ("the choices") to
 * choose from. The object which receives the list item choices after user
 * interaction may then perform some other task, such as querying the underlying
 * InterviewSession. Such choices depend on the underlying implementation of
 * ListProviderPlugin.
 */

public interface ListProviderPlugin extends InterviewSessionPlugin
{
    /**
     * From the interview session and the interview control, retrieve the list of possible choices.
     */
    List<ListOption> getListOptions(
        InputInterviewControl question,  InterviewSession  session
        );

}
