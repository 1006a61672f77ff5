/*
 * Compiles a project JSON by running the bundled JavaScript compiler inside a GraalVM polyglot
 * context and turning its result into Java types. Each compiler object takes a CompilerInstance
 * from a static pool when it is constructed and gives it back on close, so contexts are reused
 * rather than rebuilt. compile calls the guest buildProjectJson, zips the returned nested rulebase
 * map into bytes, and converts each guest error's location into strings, ints and int pairs.
 */
package com.oracle.determinations.compile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

public class GraalRulebaseCompiler extends RulebaseCompiler {
    /**
     * Taken from the shared pool at construction; close returns it and clears this field, so a
     * second close does nothing.
     */
    private CompilerInstance instance = allocateInstance();

    @Override
    public void close() throws Exception {
        if (this.instance != null) {
            releaseInstance(this.instance);
            this.instance = null;
        }
    }


    /**
     * Walks the nested map depth-first: each string value becomes a zip entry holding its UTF-8
     * bytes, and any other value is treated as a nested map whose keys get the parent path plus a
     * slash. For example {"a": {"b": "x"}} yields one entry named a/b containing x.
     */
    @SuppressWarnings("unchecked")
    private static void zipRulebase(ZipOutputStream zip, String prefix, Map<String, Object> rbObj) throws IOException {
        for (Map.Entry<String, Object> entry : rbObj.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String valuePath = prefix + key;
            if (value instanceof CharSequence) {
                zip.putNextEntry(new ZipEntry(valuePath));
                zip.write(value.toString().getBytes("UTF-8"));
            } else {
                zipRulebase(zip, valuePath + "/", (Map<String, Object>)value);
            }
        }
    }

    @Override
    public CompileResult compile(String projectJson) {
            // The guest result is read through the InternalResult interface; a null rulebase means
            // no archive is built.
            InternalResult res = instance.jsCompiler.buildProjectJson(projectJson);
            byte[] rulebase = null;
            Map<String, Object> rbObj = res.rulebase();
            if (rbObj != null) {
                ByteArrayOutputStream memStream = new ByteArrayOutputStream();
                try {
                    ZipOutputStream zip = new ZipOutputStream(memStream);
                    zipRulebase(zip, "", rbObj);
                    // Closing the zip writes its trailing directory into memStream, so toByteArray
                    // must come after this call.
                    zip.close();
                }
                catch (IOException ex) {
                    throw new RuntimeException(ex.getMessage(), ex);
                }
                rulebase = memStream.toByteArray();
            }

            List<CompileError> errors = new ArrayList<CompileError>();
            if (res.errors() != null ) {
                for (Error err : res.errors()) {
                    List<Object> jsLoc = err.location();
                    if (jsLoc == null) {
                        errors.add(new CompileError(null, err.message()));
                    }
                    else {
                        List<Object> loc = new ArrayList<Object>();
                        for (Object jsLocItem : jsLoc) {
                            if (jsLocItem instanceof String) {
                                loc.add(jsLocItem);
                            }
                            else if (jsLocItem instanceof Number) {
                                // Numbers are truncated to int, so 3.0 becomes 3.
                                loc.add(((Number)jsLocItem).intValue());
                            }
                            else if (jsLocItem instanceof Map) {
                                // JS arrays arrive as maps keyed by index
                                @SuppressWarnings("unchecked")
                                Map<String, Object> mapLocItem = (Map<String, Object>)jsLocItem;
                                // A two-element array becomes an int pair read from keys "0" and
                                // "1"; items of any other type are skipped, so loc can be shorter
                                // than jsLoc.
                                loc.add(new int[]{
                                    ((Number)mapLocItem.get("0")).intValue(),
                                    ((Number)mapLocItem.get("1")).intValue()
                                });
                            }
                        }
                        errors.add(new CompileError(loc.toArray(), err.message()));
                    }
                }
            }

            return new CompileResult(errors, rulebase);
    }


    /**
     * Owns one polyglot context with the compiler script already evaluated in it; the Source is
     * built once per class load and shared, while each instance pays for its own evaluation.
     */
    private static class CompilerInstance {
        private static Source source;
        public Context engine = Context.create(new String[]{"js"});
        static {
            try {
                // An IOException while reading the script fails class initialization, so no
                // instance can be built afterwards.
                source = Source.newBuilder("js", RulebaseCompiler.getCompilerJSSource(), "runtime").build();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        public CompilerInterface jsCompiler;


        public CompilerInstance() {
            // Evaluating the script yields the compiler object, which Value.as exposes through
            // CompilerInterface so its members can be called from Java.
            Value jsCompilerValue = this.engine.eval(source);
            this.jsCompiler = jsCompilerValue.as(CompilerInterface.class);
        }
    }

    /**
     * Implementable lets guest objects back these interfaces; the method names must match the
     * guest object's members.
     */
    @HostAccess.Implementable
    private static interface InternalResult {
        Map<String, Object> rulebase();
        List<Error> errors();
    }

    @HostAccess.Implementable
    private static interface Error {
        List<Object> location();
        String message();
    }

    @HostAccess.Implementable
    private static interface CompilerInterface {
        InternalResult buildProjectJson(String projectJson);
        Object parseJson(String json);
    }

    /**
     * Idle instances, guarded by synchronizing on the list itself.
     */
    private static List<CompilerInstance> pool = new ArrayList<CompilerInstance>();

    /**
     * Reuses the oldest idle instance if one exists; otherwise builds a new one outside the lock,
     * so a slow context creation does not block other callers.
     */
    private static CompilerInstance allocateInstance() {
        synchronized (pool) {
            if (pool.size() > 0) {
                return pool.remove(0);
            }
        }
        return new CompilerInstance();
    }

    /**
     * Adds the instance back for reuse; the pool has no size limit, so it grows to the peak number
     * of compilers open at once.
     */
    private static void releaseInstance(CompilerInstance instance) {
        synchronized (pool) {
            pool.add(instance);
        }
    }
}
