/*
 * Runs compileModule on one valid JSON project and two invalid ones. The valid result is read back
 * through FilesContainerWithZip, and the invalid ones are checked for their error message and
 * location.
 */
package com.oracle.determinations.compile;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.determinations.engine.FilesContainerWithZip;

import org.junit.jupiter.api.Test;

/**
 * RulebaseCompiler.compileModule through GraalVM JavaScript with the compiler bundle of this build.
 */
public class RulebaseCompilerTest
{
    @Test
    public void packagesTheGivenModelFilesIntoAZip() throws Exception
    {
        // A nested JSON object under files becomes a folder in the zip, so the scripts object
        // below yields the entry scripts/a.js.
        CompileResult result = RulebaseCompiler.compileModule(
            "{\"files\": {\"rulebase.xml\": \"<rulebase/>\", \"scripts\": {\"a.js\": \"function f() {}\"}}}");
        assertTrue(result.errors.isEmpty(), String.valueOf(result.errors));
        FilesContainerWithZip zip = new FilesContainerWithZip(result.rulebase);
        assertEquals("<rulebase/>", new String(zip.getFile("rulebase.xml", false), "UTF-8"));
        assertEquals("function f() {}", new String(zip.getFile("scripts/a.js", false), "UTF-8"));
    }

    @Test
    public void reportsErrorsWithTheirLocation() throws Exception
    {
        CompileResult bad = RulebaseCompiler.compileModule("{not json");
        assertNull(bad.rulebase);
        assertEquals(1, bad.errors.size());
        assertTrue(bad.errors.get(0).message.startsWith("Invalid project JSON"), bad.errors.get(0).message);

        CompileResult noCore = RulebaseCompiler.compileModule("{\"files\": {\"version.xml\": \"<version/>\"}}");
        assertNull(noCore.rulebase);
        // The location is the path of keys into the project JSON where the error sits. Here it
        // points at the rulebase.xml entry under files, which this project leaves out.
        assertArrayEquals(new Object[] {"files", "rulebase.xml"}, noCore.errors.get(0).location);
    }
}
