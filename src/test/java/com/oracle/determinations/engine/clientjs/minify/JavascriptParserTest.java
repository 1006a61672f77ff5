/*
 * Checks a JavaScript minifier through its file entry point and its string entry point, then runs
 * the output in a GraalVM polyglot JavaScript context. Each test therefore judges the minified
 * script by what it computes, not by its exact text. The cases cover size and removal of line
 * breaks, quotes escaped inside strings, and a loop label that a continue statement needs.
 */
package com.oracle.determinations.engine.clientjs.minify;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.graalvm.polyglot.Context;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JavascriptParser.main minifies a file: the result is shorter and computes the same.
 */
public class JavascriptParserTest
{
    @Test
    public void minifiedScriptIsSmallerAndBehavesTheSame(@TempDir Path dir) throws Exception
    {
        // Expected value traced: 1 and 2 make 3, the -5 takes 1 away leaving 2, and 4 brings the
        // total to 6, which the assertion below checks.
        String source = "function addAll(values) {\n"
            + "    var total = 0;\n"
            + "    for (var index = 0; index < values.length; index++) {\n"
            + "        if (values[index] > 0) { total = total + values[index]; } else { total = total - 1; }\n"
            + "    }\n"
            + "    return total;\n"
            + "}\n"
            + "var result = addAll([1, 2, -5, 4]);\n";
        Path in = dir.resolve("in.js");
        Path out = dir.resolve("out.js");
        Files.write(in, source.getBytes(StandardCharsets.UTF_8));

        // main takes the input path first and the output path second.
        JavascriptParser.main(new String[] {in.toString(), out.toString()});

        String minified = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        assertTrue(minified.length() < source.length(), minified);
        // Every line of the source ends in a newline, so this checks that line breaks are removed
        // and not only indentation.
        assertFalse(minified.contains("\n"), minified);
        try (Context js = Context.create("js"))
        {
            js.eval("js", minified);
            // result is a top-level var, so evaluating its name in the same context reads the
            // value the minified script left there.
            assertEquals(6, js.eval("js", "result").asInt());
        }
    }

    @Test
    public void anEscapedQuoteStaysInsideItsString() throws Exception
    {
        // The Java literal gives the script a single-quoted string with an escaped single quote
        // and a double-quoted string with escaped double quotes. If a string were ended at an
        // escaped quote, the script would fail to evaluate or give a different value.
        String minified = JavascriptParser.minify("var said = 'it\\'s ' + \"a \\\"test\\\"\";\n");
        try (Context js = Context.create("js"))
        {
            js.eval("js", minified);
            assertEquals("it's a \"test\"", js.eval("js", "said").asString());
        }
    }

    @Test
    public void aLabelledForLoopKeepsItsLabelForContinue() throws Exception
    {
        String minified = JavascriptParser.minify("var found = 0;\n"
            + "outer: for (var i = 0; i < 3; i++) {\n"
            + "    for (var j = 0; j < 3; j++) { if (j > i) continue outer; found++; }\n"
            + "}\n");
        try (Context js = Context.create("js"))
        {
            js.eval("js", minified);
            // Trace: for i of 0, 1 and 2, the inner loop counts j from 0 up to i before continue
            // outer skips the rest, so found gains 1, 2 and 3 for a total of 6. Losing the label
            // would make continue outer a syntax error. The minified text is the failure message.
            assertEquals(6, js.eval("js", "found").asInt(), minified);
        }
    }
}
