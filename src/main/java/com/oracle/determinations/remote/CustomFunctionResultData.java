package com.oracle.determinations.remote;

import java.io.Serializable;

/**
 * Container for data values representing the result of a call to a custom function within a determinations rule.
 */
public final class CustomFunctionResultData implements Serializable {
    private static final long serialVersionUID = 5803075232674778625L;

    private final EntityInstanceData m_EntityInstance;
    private final String m_FunctionName;
    private final Object[] m_Parameters;
    private final Object m_Result;

    /**
     * Creates an instance of this class.
     *
     * @param entityInstance The entity instance on which the function was called.
     * @param functionName   The name of the function that was called.
     * @param parameters     The parameters passed to function.
     * @param result         The result returned by the function.
     */
    public CustomFunctionResultData(EntityInstanceData entityInstance, String functionName, Object[] parameters,
                                    Object result) {
        m_EntityInstance = entityInstance;
        m_FunctionName = functionName;
        // The array is copied so later writes to the caller's array do not alter the recorded
        // call. The copy is shallow, so the parameter objects themselves are shared. A null array
        // stays null rather than becoming empty.
        if (parameters == null) {
            m_Parameters = null;
        } else {
            m_Parameters = new Object[parameters.length];
            System.arraycopy(parameters, 0, m_Parameters, 0, parameters.length);
        }
        m_Result = result;
    }

    /**
     * The entity instance on which the function was called.
     *
     * @return The entity instance to which the function is related.
     */
    public EntityInstanceData getEntityInstance() {
        return m_EntityInstance;
    }

    /**
     * Returns the name of the function that was called.
     *
     * @return the name of the function that was called.
     */
    public String getFunctionName() {
        return m_FunctionName;
    }

    /**
     * Returns the parameters passed to the function.
     *
     * @return An array containing the parameters passed to the function.
     */
    public Object[] getParameters() {
        // A fresh copy is returned on each call, so callers cannot modify the stored parameters
        // through it. Null is returned as null.
        if (m_Parameters == null) {
            return null;
        } else {
            final Object[] parameters = new Object[m_Parameters.length];
            System.arraycopy(m_Parameters, 0, parameters, 0, m_Parameters.length);
            return parameters;
        }
    }

    /**
     * Returns the result returned by the function.
     *
     * @return The result returned by the function.
     */
    public Object getResult() {
        return m_Result;
    }
}
