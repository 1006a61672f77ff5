/*
 * Compiles a project JSON with the Rhino engine bundled in older JDKs. The compiler script is
 * evaluated once into a static scope shared by all instances, while each instance enters a Rhino
 * context at construction and exits it in close. compile calls the guest buildProjectJson, zips
 * its nested rulebase object into bytes, and converts each error location into strings, ints and
 * int pairs.
 */
package com.oracle.determinations.compile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import sun.org.mozilla.javascript.internal.Context;
import sun.org.mozilla.javascript.internal.NativeArray;
import sun.org.mozilla.javascript.internal.ScriptableObject;

public class RhinoRulebaseCompiler extends RulebaseCompiler {
    private static Object initLock = new Object();
    private static ScriptableObject scope;
    private static ScriptableObject jsCompiler;
    /**
     * Context.enter ties a context to the current thread, and close calls Context.exit, which acts
     * on the calling thread's context, so an instance should be built and closed on one thread.
     */
    private Context cx = Context.enter();

    /**
     * The first caller evaluates the script under the lock; later callers see jsCompiler set and
     * skip it. The script's result must be an object, as it is cast to ScriptableObject.
     */
    private static void init(Context cx) {
        synchronized (initLock) {
            if (jsCompiler == null) {
                String compilerSrc = getCompilerJSSource();
                scope = cx.initStandardObjects();
                jsCompiler = (ScriptableObject)cx.evaluateString(scope, compilerSrc, "RhinoRulebaseCompiler", 1, null);
            }
        }
    }

    public RhinoRulebaseCompiler() {
        init(this.cx);
    }


    @Override
    public void close() { Context.exit(); }

    /**
     * Property ids are cast to String, so the rulebase object must have only named keys; string
     * values become UTF-8 entries and other values are walked as nested objects under a
     * slash-ended path.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void zipRulebase(ZipOutputStream zip, String prefix, ScriptableObject rbObj) throws IOException {
        for (Object key : rbObj.getIds()) {
            Object value = rbObj.get(key);
            String valuePath = prefix + (String) key;
            if (value instanceof CharSequence) {
                zip.putNextEntry(new ZipEntry(valuePath));
                zip.write(value.toString().getBytes("UTF-8"));
            } else {
                zipRulebase(zip, valuePath + "/", (ScriptableObject)value);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public CompileResult compile(String projectJson) {
        // Invokes the shared compiler object's method with the project JSON as its one argument.
        ScriptableObject result = (ScriptableObject) ScriptableObject.callMethod(jsCompiler, "buildProjectJson", new Object[]{projectJson});

        byte[] rulebase = null;
        ScriptableObject rbObj = (ScriptableObject) result.get("rulebase");
        if (rbObj != null) {
            ByteArrayOutputStream memStream = new ByteArrayOutputStream();
            try {
                ZipOutputStream zip = new ZipOutputStream(memStream);
                zipRulebase(zip, "", rbObj);
                zip.close();
            }
            catch (IOException ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
            rulebase = memStream.toByteArray();
        }

        List<CompileError> errors = new ArrayList<CompileError>();
        // The errors value is cast to a List and iterated directly.
        List<ScriptableObject> errorsObj = (List<ScriptableObject>)result.get("errors");
        if (errorsObj != null)
        {
            for (ScriptableObject errorObj : errorsObj) {
                Object[] location = null;
                // The location is optional; when absent, the CompileError gets null.
                NativeArray jsLocation = (NativeArray)errorObj.get("location");
                if (jsLocation != null) {
                    List<Object> locationItems = new ArrayList<Object>();
                    for (Object jsLocationEl : jsLocation) {
                        if (jsLocationEl instanceof Number) {
                            locationItems.add(((Number)jsLocationEl).intValue());
                        }
                        else if (jsLocationEl instanceof String) {
                            locationItems.add(jsLocationEl);
                        }
                        else if (jsLocationEl instanceof NativeArray) {
                            // A nested array gives an int pair from its first two elements, so [5,
                            // 9] becomes {5, 9}.
                            NativeArray arr = (NativeArray)jsLocationEl;
                            locationItems.add(new int[] {
                                ((Number)arr.get(0)).intValue(),
                                ((Number)arr.get(1)).intValue()
                            });
                        }
                        else {
                            // Unrecognized items become the string "???", keeping later items at
                            // their positions.
                            locationItems.add("???");
                        }
                    }
                    location = locationItems.toArray();
                }
                errors.add(new CompileError(location, (String)errorObj.get("message")));
            }
        }

        return new CompileResult(errors, rulebase);
    }
}
