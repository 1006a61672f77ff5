/*
 * Compiles the test model's rulebase.xml to JavaScript, evaluates the result in a GraalVM polyglot
 * context and calls the generated run function on plain JavaScript objects. The returned object
 * must carry the same conclusions the engine infers. A second test edits the model to use an
 * element the compiler rejects, and expects an exception that names it.
 */
package com.oracle.determinations.engine.clientjs;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.determinations.engine.EngineTestModel;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.RulebaseLoader;

import java.io.ByteArrayInputStream;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;
import org.junit.jupiter.api.Test;

/**
 * The test policy model compiled to client JavaScript and run in GraalVM JavaScript.
 */
public class JSRuleCompilerTest
{
    @Test
    public void compiledModelInfersLikeTheEngine() throws Exception
    {
        RulebaseLoader.loadRulebase(EngineTestModel.zip()); // the same model loads in the engine
        FilesContainerWithZip model = new FilesContainerWithZip(EngineTestModel.zip());
        // The run function name is derived from the model name; here 'Test model-1' becomes
        // opm_run_Test_model_1, with the space and the hyphen turned into underscores.
        String run = JSRuleCompiler.getRunFunctionName("Test model-1");
        assertEquals("opm_run_Test_model_1", run);

        String js = new JSRuleCompiler().compile(model.getFileStream("rulebase.xml"), run);

        // try-with-resources closes the context, so every Value taken from it must be read inside
        // this block.
        try (Context context = Context.create("js"))
        {
            context.eval("js", js);
            // The parentheses make the eval return the run function's result. With income 1500, a
            // birth date before 2000 and children aged 12 and 20, the count is 2, the age total is
            // 32, and only Ann is a minor.
            Value data = context.eval("js", "(" + run + "({a_income: 1500, d_birth: '1990-05-01',"
                + " children: [{c_name: 'Ann', c_age: 12}, {c_name: 'Bob', c_age: 20}]}))");
            assertTrue(data.getMember("b_eligible").asBoolean());
            assertTrue(data.getMember("b_born_before_2000").asBoolean());
            assertEquals(2, data.getMember("a_child_count").asInt());
            assertEquals(32, data.getMember("a_child_age_total").asInt());
            assertTrue(data.getMember("children").getArrayElement(0).getMember("b_minor").asBoolean());
            assertFalse(data.getMember("children").getArrayElement(1).getMember("b_minor").asBoolean());

            // An empty input leaves income unknown, and eligibility must come back as JavaScript
            // null rather than false.
            Value unknown = context.eval("js", "(" + run + "({}))");
            assertTrue(unknown.getMember("b_eligible").isNull(), "unknown income leaves eligibility unknown");
        }
    }

    @Test
    public void aRuleItCanNotCompileIsNamed() throws Exception
    {
        // Replaces instance-count with instance-count-if plus a true-value condition. Compiling
        // must then fail with a message that names that element.
        String xml = EngineTestModel.read("rulebase.xml").replace("<instance-count>", "<instance-count-if>").replace("</instance-count>", "<true-value/></instance-count-if>");
        UnsupportedForJavaScriptSessionsException ex = assertThrows(UnsupportedForJavaScriptSessionsException.class,
            () -> new JSRuleCompiler().compile(new ByteArrayInputStream(xml.getBytes("UTF-8")), "run"));
        assertTrue(ex.getMessage().contains("instance-count-if"), ex.getMessage());
    }
}
