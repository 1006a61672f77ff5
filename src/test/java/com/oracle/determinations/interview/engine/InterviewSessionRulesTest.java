/*
 * Exercises interview engine rules against the test policy model that InterviewTestModel zips,
 * with each test building its own copy of the model from literal text edits. Where a session is
 * needed, a fresh engine is made and then destroyed in a finally block so that each test starts
 * clean. Sessions are driven by submitting a screen or a block of user data, and the outcome is
 * read from TransactionResult errors, control states, checkpoint restores and document registries.
 * Helpers from InterviewEngineJobsTest answer the income screen and read attribute values back.
 * The last two tests only load a model, so they need no engine.
 */
package com.oracle.determinations.interview.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttachmentNotAllowedError;
import com.oracle.determinations.interview.engine.data.error.AttributeValueTypeError;
import com.oracle.determinations.interview.engine.data.error.CheckpointRulebaseChangeWarning;
import com.oracle.determinations.interview.engine.data.error.MissingValueError;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Rules the interview jobs rest on: attachment checks on submit, restoring a checkpoint into a
 * changed policy model, and the HTML tag whitelist of screen captions on load.
 */
class InterviewSessionRulesTest
{
	/**
	 * Builds a rulebase named "benefits" from the zipped test model with the given edits applied.
	 * If the text an edit replaces is absent, zip throws IOException, so an out-of-date edit fails
	 * the test before any engine code runs.
	 */
	private static InterviewRulebase model(Map<String, String> edits) throws Exception
	{
		return new InterviewRulebase("benefits", "benefits", new ByteArrayInputStream(InterviewTestModel.zip(edits)));
	}

	private static InterviewEngine engine() throws Exception
	{
		// The base directory is the JVM temp directory; rulebases in this class are handed
		// straight to createSession or restoreFromCheckpoint rather than looked up by name.
		EngineConfiguration config = new EngineConfiguration(System.getProperty("java.io.tmpdir"));
		// A relative directory name that is not expected to exist, which keeps plug-ins out of
		// these sessions.
		config.setPluginBaseDirectory("no-such-plugin-dir");
		return InterviewEngineFactory.createInstance(config);
	}

	@Test
	void attachmentWithAnExtensionTheGroupRefusesIsAnErrorOnItsControl() throws Exception
	{
		InterviewEngine engine = engine();
		try
		{
			InterviewSession session = engine.createSession(model(new HashMap<String, String>()), "en-US");
			// Answering income with 500 commits the first screen and returns the next goal, whose
			// screen holds the attachment control.
			InterviewGoal goal = InterviewEngineJobsTest.answerIncome(session, session.getDefaultGoal(), 500.0);
			InterviewScreen screen = goal.getScreen();
			AttachmentInterviewControl attach = null;
			// Keeps the last attachment control found on the screen.
			for (InterviewControl c : screen.getAllControls())
				if (c instanceof AttachmentInterviewControl)
					attach = (AttachmentInterviewControl) c;
			// The control is optional, so the refusal below comes from the file extension alone
			// and not from a missing attachment.
			assertFalse(attach.isMandatory());

			attach.addAttachment("virus.exe", "x".getBytes(StandardCharsets.UTF_8));
			TransactionResult refused = session.submit(screen);
			assertFalse(refused.isSuccess());
			assertTrue(refused.getErrors().get(0) instanceof AttachmentNotAllowedError);
			// The error must point at this control, so the UI can show the error next to it.
			assertTrue(refused.getErrors().get(0).isRelated(attach));

			// The refused file stays among the control's new attachments after a failed submit, so
			// it is removed by id first; otherwise the next submit would carry it again.
			attach.removeAttachment(attach.getNewAttachments().get(0).getId());
			attach.addAttachment("notes.txt", "hello".getBytes(StandardCharsets.UTF_8));
			TransactionResult accepted = session.submit(screen);
			assertTrue(accepted.isSuccess(), String.valueOf(accepted.getErrors()));
			// Only the file accepted by the second submit is queued for upload; the refused one is
			// not.
			assertEquals(1, session.generateFilesForUpload().size());
			assertEquals("notes.txt", session.generateFilesForUpload().get(0).getFileName());
		}
		finally
		{
			engine.destroy();
		}
	}

	@Test
	void visibilityRuleHidesAControlAndAHiddenControlIsNotMandatory() throws Exception
	{
		// t_name becomes mandatory, shown only while b_eligible is true
		Map<String, String> edits = new HashMap<String, String>();
		// Each default mandatory="false" element in the screens file becomes mandatory="true"
		// followed by a visibility rule on b_eligible that defaults to hidden.
		edits.put("rulebase.exs", "<mandatory default=\"false\"/>=><mandatory default=\"true\"/><visibility default=\"false\" attr=\"b_eligible\"/>");
		InterviewEngine engine = engine();
		try
		{
			InterviewSession session = engine.createSession(model(edits), "en-US");
			InterviewScreen first = session.getDefaultGoal().getScreen();
			InputInterviewControl name = null;
			for (InterviewControl c : first.getAllControls())
				if (c instanceof InputInterviewControl && ((InputInterviewControl) c).getAttribute().getName().equals("t_name"))
					name = (InputInterviewControl) c;
			// Before income is answered b_eligible is not true, so the control is hidden, and
			// being hidden overrides its mandatory flag.
			assertFalse(name.isVisible());
			assertFalse(name.isMandatory());
			assertEquals(ControlState.HIDDEN, name.getControlState());

			for (InterviewControl c : first.getAllControls())
				if (c instanceof InputInterviewControl && ((InputInterviewControl) c).getAttribute().getName().equals("a_income"))
					((InputInterviewControl) c).setValue(500.0);
			// Only income is set; the submit still succeeds because the hidden t_name control is
			// not required.
			assertTrue(session.submit(first).isSuccess());

			// b_eligible is true now: the same screen shows t_name, and it must be given
			InterviewScreen again = session.getScreenService().getScreen(first.getId());
			// Submitting the unchanged screen now fails, because t_name is visible and mandatory
			// but still empty.
			TransactionResult missing = session.submit(again);
			assertFalse(missing.isSuccess());
			assertTrue(missing.getErrors().get(0) instanceof MissingValueError);
			assertEquals(ControlState.ENABLED, ((InputInterviewControl) again.findControl(name.getId())).getControlState());
		}
		finally
		{
			engine.destroy();
		}
	}

	@Test
	void valueOfTheWrongTypeIsRefusedWithItsErrorAndNothingIsSet() throws Exception
	{
		InterviewEngine engine = engine();
		try
		{
			InterviewSession session = engine.createSession(model(new HashMap<String, String>()), "en-US");
			// seed gives t_name a valid text value, so the only bad value in this submit is the
			// text given for the numeric income.
			com.oracle.determinations.interview.engine.data.model.InterviewUserData data = seed("Ann");
			data.getGlobalInstance().setAttribute("a_income", "lots");
			// The data is submitted as a whole, not through a screen, so type checking happens on
			// the raw attribute values.
			TransactionResult result = session.submit(data);
			assertFalse(result.isSuccess());
			assertTrue(result.getErrors().get(0) instanceof AttributeValueTypeError, String.valueOf(result.getErrors()));
			// the whole submit is rolled back
			assertNull(InterviewEngineJobsTest.value(session, "t_name"));
		}
		finally
		{
			engine.destroy();
		}
	}

	@Test
	void checkpointOfAnotherModelVersionDropsStaleDataOnlyWhenAllowed() throws Exception
	{
		InterviewEngine engine = engine();
		try
		{
			// Version 1 of the model: the session seeds t_name and then saves a checkpoint at the
			// default goal.
			InterviewRulebase v1 = model(new HashMap<String, String>());
			InterviewSession session = engine.createSession(v1, "en-US");
			assertTrue(session.submit(seed("Ann")).isSuccess());
			byte[] checkpoint = session.createCheckpoint(session.getDefaultGoal(), null);

			// version 2 has no t_name attribute
			Map<String, String> edits = new HashMap<String, String>();
			// Version 2 is built from four literal edits: the version entry, the removal of the
			// t_name attribute, a screen text reference moved to a_benefit, and the removal of the
			// t_name input control.
			edits.put("version.xml", "benefits-interview-1=>benefits-interview-2");
			edits.put("rulebase.xml", "<attribute name=\"t_name\" type=\"text\" seedable=\"true\"/>=>");
			edits.put("rulebase.stxt", "attr-id=\"t_name\"=>attr-id=\"a_benefit\"");
			String noNameControl = "<input-control type=\"Text\" attr=\"t_name\" input-type=\"Textbox\">\n        <mandatory default=\"false\"/>\n      </input-control>=>";
			edits.put("rulebase.exs", noNameControl);
			// By default the restore refuses a checkpoint that holds data for an attribute the new
			// model lacks, so it returns a single error and no session.
			RestoredSession strict = engine.restoreFromCheckpoint(model(edits), "en-US", new ByteArrayInputStream(checkpoint));
			assertNull(strict.getSession());
			assertEquals(1, strict.getErrors().size());

			// A second "|||" replacement adds the ignore-stale-checkpoint-data flag to the
			// interactive components element while still removing the control.
			edits.put("rulebase.exs", noNameControl + "|||<interactive-components xml:lang=\"en-US\">=>"
					+ "<interactive-components xml:lang=\"en-US\" ignore-stale-checkpoint-data=\"true\">");
			// With the flag set, the stale value is dropped with a CheckpointRulebaseChangeWarning
			// instead of an error, and the interview resumes at the income screen.
			RestoredSession lenient = engine.restoreFromCheckpoint(model(edits), "en-US", new ByteArrayInputStream(checkpoint));
			assertTrue(lenient.getErrors().isEmpty(), String.valueOf(lenient.getErrors()));
			assertTrue(lenient.getWarnings().get(0) instanceof CheckpointRulebaseChangeWarning);
			assertEquals("s_income", lenient.getGoal().getScreen().getTemplateId());
		}
		finally
		{
			engine.destroy();
		}
	}

	@Test
	void captionTagOffTheWhitelistStopsTheLoadInAnyCase() throws Exception
	{
		Map<String, String> edits = new HashMap<String, String>();
		// The tags are written as XML entities so the file still parses and the caption text
		// itself contains the uppercase B and FONT tags.
		edits.put("rulebase.exs", "The benefit is %a_benefit%.=>The &lt;B&gt;benefit&lt;/B&gt; is &lt;FONT&gt;%a_benefit%&lt;/FONT&gt;.");
		// Loading fails in the rulebase constructor, so no engine is needed; the cause carries the
		// message that names the refused tag.
		RulebaseLoadingException ex = assertThrows(RulebaseLoadingException.class, () -> model(edits));
		assertTrue(ex.getCause().getMessage().contains("html tag 'FONT'"), String.valueOf(ex.getCause()));
	}

	@Test
	void documentWithAnotherChildElementLoadsWithItsCustomProperties() throws Exception
	{
		Map<String, String> edits = new HashMap<String, String>();
		// Adds an unknown notes element, followed by custom properties, after the attributes
		// element of each document that has one.
		edits.put("rulebase.exs", "<attributes/>=><attributes/><notes/><custom-properties><property name=\"k\">v</property></custom-properties>");
		// Runs the load on a separate thread and fails the test if it takes more than 60 seconds,
		// so a loader stuck on the unexpected element cannot hang the build.
		InterviewRulebase rb = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> model(edits));
		// The letter document still gets its custom property, and the form document is still
		// registered.
		assertEquals("v", rb.getDocumentRegistry("en-US").getDocumentById("letter").getCustomProperties().get("k"));
		assertTrue(rb.getDocumentRegistry("en-US").hasDocument("form"));
	}

	/**
	 * New user data with only t_name set on the global instance.
	 */
	private static com.oracle.determinations.interview.engine.data.model.InterviewUserData seed(String name)
	{
		com.oracle.determinations.interview.engine.data.model.InterviewUserData data =
				new com.oracle.determinations.interview.engine.data.model.InterviewUserData();
		data.getGlobalInstance().setAttribute("t_name", name);
		return data;
	}
}
