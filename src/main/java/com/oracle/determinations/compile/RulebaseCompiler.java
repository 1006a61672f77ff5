/*
 * Base for the engine-specific compilers: it supplies the bundled compiler script, picks an
 * implementation from the running Java version, and offers a one-shot compile that closes the
 * compiler afterwards.
 */
package com.oracle.determinations.compile;

import com.oracle.determinations.util.io.StreamUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class RulebaseCompiler implements AutoCloseable {
    private static final Logger logger = LogManager.getLogger(RulebaseCompiler.class);

    /**
     * Reads the compiler-bundle.js resource as UTF-8 through this class's loader.
     */
    protected static String getCompilerJSSource() {
        return StreamUtils.toUTF8String(RulebaseCompiler.class.getClassLoader().getResourceAsStream("com/oracle/determinations/compile/compiler-bundle.js"));
    }

    public static RulebaseCompiler create() {
        String javaVersion = System.getProperty("java.version");
        logger.info("Creating RulebaseCompiler context, java="+javaVersion);
        // Splits on runs of non-digits: "1.7.0_80" gives major 1, minor 7 and Rhino; "17.0.2"
        // gives major 17 and Graal; "11" has no minor part, which defaults to 0.
        String[] versionParts = javaVersion.split("\\D+");
        int major = Integer.parseInt(versionParts[0]);
        int minor = versionParts.length > 1 ? Integer.parseInt(versionParts[1]) : 0;
        // Java versions before 1.8 use Rhino, 1.8 and later use Graal
        if (major <= 1 && (major != 1 || minor < 8)) {
            logger.info("Using RhinoRulebaseCompiler");
            return new RhinoRulebaseCompiler();
        }
        else {
            logger.info("Using GraalRulebaseCompiler");
            return new GraalRulebaseCompiler();
        }
    }

    public abstract CompileResult compile(String projectJson);

    public static CompileResult compileModule(String moduleJson) {
        // Try-with-resources closes the compiler even when compile throws; any failure, runtime
        // ones included, is rethrown wrapped in a RuntimeException.
        try (RulebaseCompiler cmp = create()) {
            return cmp.compile(moduleJson);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
