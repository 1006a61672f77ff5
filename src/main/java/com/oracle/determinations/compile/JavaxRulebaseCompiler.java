/*
 * Compiles a project JSON through a javax.script JavaScript engine that runs the bundled compiler
 * script. One engine and one compiler object are shared by every instance: the constructor runs
 * init, which evaluates the script only on first use, and compile holds the same lock, so calls
 * run one at a time. The guest result is read as Bindings, its nested rulebase zipped into bytes,
 * and its error array walked by index to build CompileError locations.
 */
package com.oracle.determinations.compile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class JavaxRulebaseCompiler extends RulebaseCompiler {
    /**
     * Guards both the one-time setup and every compile call, since all instances use the same
     * engine.
     */
    private static Object initLock = new Object();
    private static ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
    private static Invocable jsCompilerInv = null;
    private static Bindings jsCompilerObj = null;

    /**
     * Once evaluation succeeds jsCompilerObj is set and later calls skip the setup; if eval
     * throws, it stays null and the next constructor tries again.
     */
    static private void init() {
        synchronized (initLock) {
            if (jsCompilerObj == null) {
                String compilerSrc = getCompilerJSSource();
                ScriptEngine engine = scriptEngineManager.getEngineByName("JavaScript");
                try {
                    jsCompilerInv = (Invocable)engine;
                    // The script's completion value must be an object, as it is the target of
                    // later invokeMethod calls.
                    jsCompilerObj = (Bindings)engine.eval(compilerSrc);
                }
                catch (ScriptException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    public JavaxRulebaseCompiler() {
        init();
    }

    /**
     * Nothing to release, as the engine and compiler object are static and shared.
     */
    @Override
    public void close() throws Exception {

    }


    /**
     * Same layout as the other compilers: string values become UTF-8 entries, and anything else is
     * taken as a nested object whose path gains a slash.
     */
    private static void zipRulebase(ZipOutputStream zip, String prefix, Bindings jsRulebase) throws IOException {
        for (String key : jsRulebase.keySet()) {
            Object value = jsRulebase.get(key);
            String valuePath = prefix + key;
            if (value instanceof CharSequence) {
                zip.putNextEntry(new ZipEntry(valuePath));
                zip.write(value.toString().getBytes("UTF-8"));
            } else {
                zipRulebase(zip, valuePath + "/", (Bindings)value);
            }
        }
    }

    /**
     * Reads a JS array exposed as Bindings: its length property, then items under string keys "0"
     * up to length minus one, so with length 2 the keys are "0" and "1". The prototype only fixes
     * the element type of the returned array.
     */
    private static <T> T[] arrayItems(Bindings array, T[] prototype) {
        int length = (Integer)array.get("length");
        List<T> result = new ArrayList<T>();
        for (int i = 0; i < length; i++) {
            @SuppressWarnings("unchecked")
            T item = (T)array.get(Integer.toString(i));
            result.add(item);
        }
        return result.toArray(prototype);
    }

    @Override
    public CompileResult compile(String projectJson) {
        synchronized (initLock) {
        try {
            Bindings jsResult = (Bindings)jsCompilerInv.invokeMethod(jsCompilerObj, "buildProjectJson", projectJson);
            Bindings jsErrors = (Bindings)jsResult.get("errors");
            Bindings jsRulebase = (Bindings)jsResult.get("rulebase");
            byte[] rulebase = null;
            if (jsRulebase != null) {
                ByteArrayOutputStream memStream = new ByteArrayOutputStream();
                try {
                    ZipOutputStream zip = new ZipOutputStream(memStream);
                    zipRulebase(zip, "", jsRulebase);
                    zip.close();
                }
                catch (IOException ex) {
                    throw new RuntimeException(ex.getMessage(), ex);
                }
                rulebase = memStream.toByteArray();
            }

            List<CompileError> errors = new ArrayList<CompileError>();
            if (jsErrors != null) {
                for (Bindings jsError : arrayItems(jsErrors, new Bindings[0])) {
                    Object[] location = null;
                    Bindings jsErrorLoc = (Bindings)jsError.get("location");
                    if (jsErrorLoc != null) {
                        List<Object> locationItems = new ArrayList<Object>();
                        for (Object jsLocItem : arrayItems(jsErrorLoc, new Object[0])) {
                            if (jsLocItem instanceof Number) {
                                // Numbers are truncated to int.
                                locationItems.add(((Number)jsLocItem).intValue());
                            }
                            else if (jsLocItem instanceof String) {
                                locationItems.add(jsLocItem);
                            }
                            else {
                                // Any item that is neither number nor string is taken as a
                                // two-number array, so [5, 9] becomes the int pair {5, 9}.
                                Number[] range = arrayItems((Bindings)jsLocItem, new Number[0]);
                                locationItems.add(new int[]{
                                    range[0].intValue(),
                                    range[1].intValue()});
                            }
                        }
                        location = locationItems.toArray();
                    }
                    // A guest error without a location keeps a null location here.
                    errors.add(new CompileError(location, (String)jsError.get("message")));
                }
            }

            return new CompileResult(errors, rulebase);
        }
        catch (NoSuchMethodException e)
        {
          // Both reflective failures are wrapped unchecked, so compile declares no exceptions.
          throw new RuntimeException("Javascript compiler failure", e);
        }
        catch (ScriptException e)
        {
          throw new RuntimeException("Javascript compiler failure", e);
        }
        }
    }
}
