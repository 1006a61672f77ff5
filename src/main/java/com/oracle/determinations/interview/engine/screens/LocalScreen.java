package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;

/**
 * Represents a single screen instance. The screen's content now stands in InterviewScreen;
 * this name is kept for the callers that create it.
 */
public class LocalScreen extends InterviewScreen
{
	public LocalScreen(InterviewSession iSession, ScreenTemplate screenTemplate, InterviewInstanceIdentifier context, String id)
	{
		super(iSession, screenTemplate, context, id);
	}
}
