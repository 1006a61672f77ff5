/*
 * Stand-in for the Oracle mobile application framework (MAF) host, which is not rebuilt: the device
 * container the mobile client runs in. No web view runs here: JavaScript calls are recorded, so the
 * last one made for a feature can be read back.
 */
package oracle.adfmf.framework.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdfmfContainerUtilities {
    private static final List<Object[]> calls = new ArrayList<Object[]>();

    private AdfmfContainerUtilities() {
    }

    public static synchronized Object invokeContainerJavaScriptFunction(String featureId, String methodName, Object[] args) {
        calls.add(new Object[] { featureId, methodName, args == null ? new Object[0] : Arrays.copyOf(args, args.length) });
        return null;
    }

    /** The calls made so far: feature id, function name, arguments. */
    public static synchronized List<Object[]> getInvokedFunctions() {
        return new ArrayList<Object[]>(calls);
    }
}
