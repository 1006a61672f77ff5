/*
 * Marker interface joining the interview-session plugin contract, including getInstance, with the
 * instrumentation plugin contract; it adds no members.
 */
package com.oracle.determinations.interview.engine.plugins.instrumentation;

import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationPlugin;

public interface InterviewSessionInstrumentationPlugin
	extends InterviewSessionPlugin, InstrumentationPlugin
{

}
