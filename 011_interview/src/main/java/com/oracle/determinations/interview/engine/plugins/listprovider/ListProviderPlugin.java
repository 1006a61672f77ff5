package com.oracle.determinations.interview.engine.plugins.listprovider;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;

import java.util.List;

/**
 * Interface for a plugin which can produce a list of {@link ListOption options} for a
 * given {@link InputInterviewControl}.
 *
 */
public interface ListProviderPlugin extends InterviewSessionPlugin {
		
	/**
	 * Get a list of {@link ListOption options} for the {@link InputInterviewControl} instance within
	 * the specified {@link InterviewSession session}. The implementation is responsible for obtaining any
	 * information which is required such as the current session locale.
	 * @param controlInstance the instance of the {@link InputInterviewControl} for which the list
	 * 		  should be provided.
	 * @param session the currently active {@link InterviewSession session} instance.
	 * @return a list of {@link ListOption options} for the given {@link InputInterviewControl},
	 * 		  or null if the implementation provides no list for it.
	 */
	public abstract List getListOptions(InputInterviewControl controlInstance, InterviewSession session);

}
