/*
 * Runs the interview engine end to end on a small policy model written to disk for each test:
 * starting sessions, submitting screens, following the screen order to the goal, checkpoints,
 * seeding, document generation and plug-ins. Most tests go through startWithFileResolver, which
 * writes the model into the per-test temporary folder, creates the engine on it and keeps the
 * engine in a field, so that destroy() tears it down after each test. answerIncome submits the
 * first screen and asks the session for the next one. value() reads an attribute straight from the
 * global entity instance, so the assertions check the rule session's data and not the screen.
 */
package com.oracle.determinations.interview.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.MissingValueError;
import com.oracle.determinations.interview.engine.plugins.data.SeedingDataAdaptor;
import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.ClassloaderRulebaseResolverPlugin;
import com.oracle.determinations.interview.engine.screens.AttributeExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ContainmentRelationshipInterviewControl;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The interview engine's jobs on the test policy model (src/test/resources/interview/model):
 * screens Income (t_name optional, a_income), Children (entity collect, attachment) and Summary
 * (stop); goal a_benefit = 100 per child while income is below 1000, else 0.
 */
class InterviewEngineJobsTest
{
	/**
	 * A fresh temporary folder for each test; rulebases and plug-ins are written under it.
	 */
	@TempDir
	Path tmp;

	/**
	 * Set by each test that creates an engine, and destroyed after it; stays null if a test fails
	 * before creating one.
	 */
	InterviewEngine engine;

	@AfterEach
	void destroy()
	{
		if (engine != null)
			engine.destroy();
	}

	/**
	 * Writes the model as rulebase benefits, points the plug-in base at a folder that nothing
	 * creates, builds the engine and returns the rulebase.
	 */
	InterviewRulebase startWithFileResolver() throws Exception
	{
		File rbDir = tmp.resolve("rulebases").toFile();
		InterviewTestModel.writeTo(rbDir, "benefits");
		EngineConfiguration config = new EngineConfiguration(rbDir.getAbsolutePath());
		config.setPluginBaseDirectory(tmp.resolve("no-plugins").toString());
		engine = InterviewEngineFactory.createInstance(config);
		return engine.getRulebaseService().getRulebase("benefits", (byte) 114);
	}

	/**
	 * Searches all controls of the screen for the input bound to the named attribute, and fails
	 * the test with the screen id if there is none.
	 */
	private static InputInterviewControl input(InterviewScreen screen, String attr)
	{
		for (InterviewControl c : screen.getAllControls())
			if (c instanceof InputInterviewControl && ((InputInterviewControl) c).getAttribute().getName().equals(attr))
				return (InputInterviewControl) c;
		throw new AssertionError("no control for " + attr + " on " + screen.getId());
	}

	/**
	 * Reads an attribute of the global entity directly; the missing-income check relies on it
	 * giving null while no value is set.
	 */
	static Object value(InterviewSession session, String attr)
	{
		EntityInstance global = session.getRuleSession().getGlobalEntityInstance();
		Attribute a = global.getEntity().getAttribute(attr);
		return a.getValue(global);
	}

	/** Answers the income screen with the given income. */
	static InterviewGoal answerIncome(InterviewSession session, InterviewGoal goal, double income)
	{
		InterviewScreen screen = goal.getScreen();
		input(screen, "a_income").setValue(income);
		// The submit must succeed before next is called; next then works out which screen the goal
		// needs now.
		TransactionResult result = session.submit(screen);
		assertTrue(result.isSuccess(), String.valueOf(result.getErrors()));
		return session.next(goal);
	}

	@Test
	void fileResolverStartsSessionAndScreenOrderReachesTheGoal() throws Exception
	{
		InterviewRulebase rb = startWithFileResolver();
		InterviewSession session = engine.createSession(rb, "en-US");
		InterviewGoal goal = session.getDefaultGoal();

		InterviewScreen first = goal.getScreen();
		assertEquals("s_income", first.getTemplateId());
		InputInterviewControl income = input(first, "a_income");
		// a_income must be mandatory and t_name optional.
		assertTrue(income.isMandatory());
		assertFalse(input(first, "t_name").isMandatory());

		// the mandatory income left empty is an error shown beside its control
		TransactionResult missing = session.submit(first);
		// Submitting with no income fails, the first error is a missing value tied to the income
		// control, and nothing is stored.
		assertFalse(missing.isSuccess());
		Error err = missing.getErrors().get(0);
		assertTrue(err instanceof MissingValueError);
		assertTrue(err.isRelated(income));
		assertNull(value(session, "a_income"));

		goal = answerIncome(session, goal, 500.0);
		assertEquals(500.0, ((Number) value(session, "a_income")).doubleValue());
		// Income 500 is below 1000, so the benefit still depends on the children and the goal is
		// not yet known.
		assertFalse(goal.isKnown());

		InterviewScreen children = goal.getScreen();
		assertEquals("s_children", children.getTemplateId());
		ContainmentRelationshipInterviewControl collect = null;
		for (InterviewControl c : children.getAllControls())
			if (c instanceof EntityCollectInterviewControl)
				collect = (ContainmentRelationshipInterviewControl) c;
		assertNotNull(collect);
		// Adds one child and fills each of its controls, each cast to an input: c_name gets a text
		// value and every other input gets 5.0.
		EntityInstanceInterviewControl child = collect.addNewInstance();
		for (Object o : child.getControls())
			if (((InputInterviewControl) o).getAttribute().getName().equals("c_name"))
				((InputInterviewControl) o).setValue("Ann");
			else
				((InputInterviewControl) o).setValue(5.0);
		TransactionResult result = session.submit(children);
		assertTrue(result.isSuccess(), String.valueOf(result.getErrors()));

		// One child at income 500 gives 100 × 1 = 100, so the goal is known once the summary
		// screen is reached.
		goal = session.next(goal);
		assertEquals("s_summary", goal.getScreen().getTemplateId());
		assertTrue(goal.isKnown());
		assertEquals(100.0, ((Number) value(session, "a_benefit")).doubleValue());

		// the summary explains the benefit by the rules that gave it
		ExplanationInterviewControl explanation = null;
		for (InterviewControl c : goal.getScreen().getAllControls())
			if (c instanceof ExplanationInterviewControl)
				explanation = (ExplanationInterviewControl) c;
		// The explanation's value is the benefit itself, and it has at least one child control.
		assertEquals(100.0, ((Number) explanation.getValue()).doubleValue());
		assertFalse(explanation.getControls().isEmpty());
		boolean incomeNode = false;
		// Finds the explanation node for a_income and checks that it is marked as set by the user,
		// since it was answered on the income screen.
		for (InterviewControl c : goal.getScreen().getAllControls())
			if (c instanceof AttributeExplanationNodeInterviewControl
					&& ((AttributeExplanationNodeInterviewControl) c).getAttribute().getName().equals("a_income"))
				incomeNode = ((AttributeExplanationNodeInterviewControl) c).isUserSet();
		assertTrue(incomeNode);
	}

	@Test
	void collectTakesANameWithItsPrefixButNoNumber() throws Exception
	{
		InterviewRulebase rb = startWithFileResolver();
		InterviewSession session = engine.createSession(rb, "en-US");
		InterviewGoal goal = answerIncome(session, session.getDefaultGoal(), 500.0);
		ContainmentRelationshipInterviewControl collect = null;
		for (InterviewControl c : goal.getScreen().getAllControls())
			if (c instanceof ContainmentRelationshipInterviewControl)
				collect = (ContainmentRelationshipInterviewControl) c;
		// A name made of the prefix plus a suffix is kept exactly as given; an unnamed add then
		// makes the second instance.
		String name = collect.getInstanceNamePrefix() + "_ann";
		assertEquals(name, collect.addNewInstance(name).getContext().getInstanceName());
		collect.addNewInstance();
		assertEquals(2, collect.getInstances().size());
	}

	@Test
	void screenOrderSkipsScreensThatCollectNothingRelevant() throws Exception
	{
		InterviewRulebase rb = startWithFileResolver();
		InterviewSession session = engine.createSession(rb, "en-US");
		// with this income the benefit is 0 whatever the children, so the children screen is skipped
		InterviewGoal goal = answerIncome(session, session.getDefaultGoal(), 5000.0);
		// next goes straight from the income screen to the summary.
		assertEquals("s_summary", goal.getScreen().getTemplateId());
		assertTrue(goal.isKnown());
		assertEquals(0.0, ((Number) value(session, "a_benefit")).doubleValue());
	}

	@Test
	void classloaderResolverFindsModelOnClasspath() throws Exception
	{
		// the resolver reads a directory on the class path: the folder the test classes are in
		File classRoot = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
		InterviewTestModel.writeTo(new File(classRoot, "interview-test-rulebases"), "benefits");
		EngineConfiguration config = new EngineConfiguration("interview-test-rulebases");
		PluginRegistry registry = new PluginRegistry();
		// The registry holds only the class loader resolver, registered by hand instead of through
		// a plug-in directory.
		registry.addPlugins(ClassloaderRulebaseResolverPlugin.class);
		config.setPluginRegistry(registry);
		engine = InterviewEngineFactory.createInstance(config);
		InterviewRulebase rb = engine.getRulebaseService().getRulebase("benefits", (byte) 114);
		assertEquals("benefits", rb.getName());
		assertEquals("s_income", engine.createSession(rb, "en-US").getDefaultGoal().getScreen().getTemplateId());
	}

	@Test
	void classloaderResolverListsRulebasesWithoutLeavingFilesOpen() throws Exception
	{
		// Reuses the previous test to build an engine on the class path model.
		classloaderResolverFindsModelOnClasspath();
		// The cast only works on a Unix-like system that provides the com.sun.management bean.
		com.sun.management.UnixOperatingSystemMXBean os = (com.sun.management.UnixOperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
		long before = os.getOpenFileDescriptorCount();
		// Fifty listings must each find the single rulebase, and fewer than 25 descriptors may
		// stay open afterwards, so a listing that leaves one file open per call fails.
		for (int i = 0; i < 50; i++)
			assertEquals(1, engine.getRulebaseService().getRulebaseInfos((byte) 114).length);
		assertTrue(os.getOpenFileDescriptorCount() - before < 25, (os.getOpenFileDescriptorCount() - before) + " more files open");
	}

	@Test
	void checkpointRestoresDataAndGoal() throws Exception
	{
		InterviewRulebase rb = startWithFileResolver();
		InterviewSession session = engine.createSession(rb, "en-US");
		InterviewGoal goal = answerIncome(session, session.getDefaultGoal(), 500.0);
		// The checkpoint carries the session data, the goal and the app data JSON.
		byte[] checkpoint = session.createCheckpoint(goal, new JSONObject().put("visited-screens", "s_income"));

		// Restoring on the same rulebase and locale must give no errors or warnings, the same
		// income, the same goal state and the stored visited-screens value.
		RestoredSession restored = engine.restoreFromCheckpoint(rb, "en-US", new ByteArrayInputStream(checkpoint));
		assertTrue(restored.getErrors().isEmpty(), String.valueOf(restored.getErrors()));
		assertTrue(restored.getWarnings().isEmpty());
		assertEquals(500.0, ((Number) value(restored.getSession(), "a_income")).doubleValue());
		assertEquals(goal.getGoalState(), restored.getGoal().getGoalState());
		assertEquals("s_income", restored.getAppData().getString("visited-screens"));
	}

	@Test
	void corruptCheckpointIsAnErrorNotAnException() throws Exception
	{
		InterviewRulebase rb = startWithFileResolver();
		// Bytes that are not a zip must give a result with no session and exactly one error,
		// instead of an exception.
		RestoredSession restored = engine.restoreFromCheckpoint(rb, "en-US", new ByteArrayInputStream("not a zip".getBytes(StandardCharsets.UTF_8)));
		assertNull(restored.getSession());
		assertEquals(1, restored.getErrors().size());
	}

	@Test
	void seedingDataAdaptorSeedsFromItsQueryParameter() throws Exception
	{
		InterviewRulebase rb = startWithFileResolver();
		InterviewSession session = engine.createSession(rb, "en-US");
		Map<String, String> params = new HashMap<String, String>();
		// The seed parameter is JSON keyed by attribute name; the number 200 reads back as 200.0.
		params.put(SeedingDataAdaptor.QUERY_PARAM_SEED_DATA, "{\"t_name\":\"Bob\",\"a_income\":200}");
		TransactionResult result = new SeedingDataAdaptor().seedData(session, params);
		assertTrue(result.isSuccess(), String.valueOf(result.getErrors()));
		assertEquals("Bob", value(session, "t_name"));
		assertEquals(200.0, ((Number) value(session, "a_income")).doubleValue());

		// b_eligible is not seedable
		TransactionResult refused = SeedingDataAdaptor.setData(session, "b_eligible=true");
		// setData takes name=value text; the refused attribute gives a failed result.
		assertFalse(refused.isSuccess());
	}

	@Test
	void documentIsGeneratedFromTemplateAndSessionData() throws Exception
	{
		InterviewRulebase rb = startWithFileResolver();
		InterviewSession session = engine.createSession(rb, "en-US");
		// Seeds t_name so that the letter template can greet by that name.
		SeedingDataAdaptor.setData(session, "t_name=Carol");
		BufferedResource html = session.generateDocument("letter", "HTML", null);
		String text = new String(StreamUtils.readAll(html.getContent()), StandardCharsets.UTF_8);
		assertTrue(text.contains("Dear Carol,"), text);
		BufferedResource pdf = session.generateDocument("letter", "PDF", null);
		// ISO-8859-1 maps each byte to one char, which lets the %PDF- header be checked on binary
		// output.
		assertTrue(new String(StreamUtils.readAll(pdf.getContent()), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));

		// a PDF form template gets its fields filled from the same data
		BufferedResource form = session.generateDocument("form", "PDF", null);
		String filled = new String(StreamUtils.readAll(form.getContent()), StandardCharsets.ISO_8859_1);
		// The filled form field shows up in the PDF bytes as name: value text.
		assertTrue(filled.startsWith("%PDF-") && filled.contains("t_name_value: Carol"), filled);
	}

	@Test
	void pluginsFromThePluginDirectoryReceiveSessionEvents() throws Exception
	{
		// the plug-in's class file is copied into a plug-in directory, as a deployed plug-in would be
		Path pluginDir = tmp.resolve("plugins");
		// Turns the class name into its class file path, e.g. a.b.C becomes a/b/C.class, and
		// copies the file into the plug-in folder under that path.
		String classFile = RecordingSessionPlugin.class.getName().replace('.', '/') + ".class";
		Path target = pluginDir.resolve(classFile);
		Files.createDirectories(target.getParent());
		try (java.io.InputStream in = getClass().getClassLoader().getResourceAsStream(classFile))
		{
			Files.copy(in, target);
		}
		File rbDir = tmp.resolve("rulebases").toFile();
		InterviewTestModel.writeTo(rbDir, "benefits");
		EngineConfiguration config = new EngineConfiguration(rbDir.getAbsolutePath());
		// Unlike startWithFileResolver, this engine reads plug-ins from the folder the class was
		// copied into.
		config.setPluginBaseDirectory(pluginDir.toString());
		engine = InterviewEngineFactory.createInstance(config);
		InterviewRulebase rb = engine.getRulebaseService().getRulebase("benefits", (byte) 114);

		// The plug-in records its events in a system property; clearing it first drops events left
		// over from earlier runs.
		System.clearProperty(RecordingSessionPlugin.EVENTS);
		InterviewSession session = engine.createSession(rb, "en-US");
		answerIncome(session, session.getDefaultGoal(), 500.0);
		session.destroy();
		// Creation, the one committed submit and destruction must be recorded in that order.
		assertEquals("created,commit,destroyed", System.getProperty(RecordingSessionPlugin.EVENTS));
	}
}
