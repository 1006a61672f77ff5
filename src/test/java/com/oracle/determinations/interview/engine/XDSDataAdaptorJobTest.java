/*
 * Saves an interview case through the XDS data adaptor and seeds a new session from it, using a
 * rulebase loaded by name from a temp directory. Each test gets its own temp folder and engine,
 * and the engine is destroyed after each test. The second test checks that an instance made
 * through getInstance writes to the same folder.
 */
package com.oracle.determinations.interview.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.plugins.data.XDSDataAdaptor;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XDS data adaptor saves a session's case to <dir>/<rulebase>/<case>.xds and loads it back.
 */
class XDSDataAdaptorJobTest
{
	/**
	 * JUnit gives each test a new, empty directory and deletes it afterwards.
	 */
	@TempDir
	Path tmp;

	private InterviewEngine engine;

	/**
	 * Runs even when a test fails; engine is null if startWithFileResolver failed before creating
	 * it.
	 */
	@AfterEach
	void destroy()
	{
		if (engine != null)
			engine.destroy();
	}

	/**
	 * Writes the model as benefits.zip into a rulebases folder, points the engine at that folder,
	 * and loads the rulebase by name, so that loading goes through the file lookup rather than an
	 * in-memory stream.
	 */
	private InterviewRulebase startWithFileResolver() throws Exception
	{
		File rbDir = tmp.resolve("rulebases").toFile();
		InterviewTestModel.writeTo(rbDir, "benefits");
		EngineConfiguration config = new EngineConfiguration(rbDir.getAbsolutePath());
		config.setPluginBaseDirectory(tmp.resolve("no-plugins").toString());
		engine = InterviewEngineFactory.createInstance(config);
		return engine.getRulebaseService().getRulebase("benefits", (byte) 114);
	}

	@Test
	void xdsDataAdaptorSavesAndLoadsACase() throws Exception
	{
		InterviewRulebase rb = startWithFileResolver();
		InterviewSession session = engine.createSession(rb, "en-US");
		InterviewEngineJobsTest.answerIncome(session, session.getDefaultGoal(), 750.0);

		File xdsDir = tmp.resolve("xds").toFile();
		XDSDataAdaptor saver = new XDSDataAdaptor(xdsDir.getAbsolutePath());
		// The case is written to the rulebase's subfolder as benefits1.xds.
		TransactionResult saved = saver.submitData(session);
		assertTrue(saved.isSuccess(), String.valueOf(saved.getErrors()));
		assertTrue(new File(xdsDir, "benefits/benefits1.xds").isFile());

		// A second, fresh session is seeded by case id from the saved file.
		InterviewSession loaded = engine.createSession(rb, "en-US");
		TransactionResult load = new XDSDataAdaptor(xdsDir.getAbsolutePath())
				.seedData(loaded, Collections.singletonMap(XDSDataAdaptor.CASE_ID_PARAM, "benefits1"));
		assertTrue(load.isSuccess(), String.valueOf(load.getErrors()));
		assertEquals(750.0, ((Number) InterviewEngineJobsTest.value(loaded, "a_income")).doubleValue());

		// An unknown case id is reported as a failed result, not an exception.
		TransactionResult unknown = new XDSDataAdaptor(xdsDir.getAbsolutePath())
				.seedData(engine.createSession(rb, "en-US"), Collections.singletonMap(XDSDataAdaptor.CASE_ID_PARAM, "nope"));
		assertFalse(unknown.isSuccess());
	}

	@Test
	void sessionAdaptorSavesInTheConfiguredFolder() throws Exception
	{
		InterviewRulebase rb = startWithFileResolver();
		InterviewSession session = engine.createSession(rb, "en-US");
		InterviewEngineJobsTest.answerIncome(session, session.getDefaultGoal(), 750.0);

		File xdsDir = tmp.resolve("xds").toFile();
		// The instance returned by getInstance writes under the folder given to the adaptor it was
		// made from.
		XDSDataAdaptor adaptor = (XDSDataAdaptor) new XDSDataAdaptor(xdsDir.getAbsolutePath()).getInstance(null);
		TransactionResult saved = adaptor.submitData(session);
		assertTrue(saved.isSuccess(), String.valueOf(saved.getErrors()));
		assertTrue(new File(xdsDir, "benefits/benefits1.xds").isFile());
	}

}
