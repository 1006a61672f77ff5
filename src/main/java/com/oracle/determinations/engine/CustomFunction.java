package com.oracle.determinations.engine;

import java.util.Map;

/**
 * Abstract class that can be sub-classed to add custom computation behavior to decisions. When a
 * custom function is used in a rule, then when that rule needs to be evaluated, the custom function
 * will be invoked.
 * Typically custom functions are used to calculate values, such as using some method like discounted
 * cash flow, etc.
 */
public abstract class CustomFunction
{
  /**
   * If the function needs to take a parameter, this operation must be overridden. By default,
   * it calls the version which takes only the properties.
   * If the overridden operation takes a file, then it is typically saved away to a member variable
   * to be used later when evaluate is called.
   * @param properties The set of properties specified by the user for the custom function. These
   * properties must be of type String and must be set for each declaration of the custom function.
   * @param files A set of properties of type FileContainer that are passed in to the operation. The
   * keys are the Haley variable names declared for the attachment, and the values are instances
   * of FileContainer, one for each different attachment actually specified for the operation. If no
   * parameter attachments are specified on the decision, this value will be null.
   */
  public void initialize(Map properties, FilesContainer files)
  {
    // The default drops the files and delegates. A subclass that overrides only initialize(Map)
    // still gets its properties when files are passed.
    initialize(properties);
  }

  /**
   * If the function needs to take a parameter, this operation must be overridden.
   * If the overridden operation takes a file, then it is typically saved away to a member variable
   * to be used later when evaluate is called.
   * @param properties The set of properties specified by the user for the custom function. These
   * properties must be of type String and must be set for each declaration of the custom function.
   */
  public void initialize(Map properties)
  {
  }

  /**
   * This method is called by the decision engine. It is not called immediately when a rule in which
   * the function is used is first loaded. Rather, it is called later, if and when the rule containing
   * the function is to be evaluated. The parameters are passed in, and the method should compute its
   * result and return it. Note that since the parameters are known prior to the call to evaluate,
   * it is possible to call back into the decision engine to get additional information. However,
   * in this case, it is necessary to check whether that information is itself uncertain. This can
   * be done using EntityInstanceData.isUncertain and Relationship.isUncertain. If the information
   * is uncertain, an UncertaintyException must be thrown -- to notify the engine that the function
   * is unable to complete at this time. If this occurs, then a new attempt will be made at a later
   * time when the called-for information has a known value.
   * @param declaration The current EntityInstanceData for the entity across which the rule is being evaluated.
   * @param parameters The parameters for the function, containing the current values of each
   * argument as listed in the use of this custom function. If the custom function does not expect
   * any parameters, then this will be an array of length zero.
   * @return The result of the calculation. This object's class should be one of those listed in
   * AttributeType. For a decision defined in Java, it is common -- but not required -- that this
   * be a boxed Java primitive type, such as java.lang.Integer, rather than an int, for example.
   */
  public abstract Object evaluate(EntityInstance declaration, Object[] parameters);

  /**
   * Operation called to mark which parameters are relevant. By
   * default all parameters are assumed to be relevant. This operation allows
   * the custom function to indicate that only a subset of the parameters are
   * relevant.
   * @param declaration The current EntityInstanceData for the entity across which the rule is being evaluated.
   * @param parameters An array of parameters. A flag should be set in the
   * relevant array for all relevant parameters. The lengths of the parameters and marker array
   * are the same.
   * @param relevant A parallel array where a boolean is set to true for
   * each parameter that is relevant.
   */
  public void markRelevance(EntityInstance declaration, Object[] parameters, boolean[] relevant)
  {
    // by default all parameters are relevant
    for (int loop=0; loop < parameters.length; loop++)
    {
      // The relevant array must be at least parameters.length long. A shorter array throws
      // ArrayIndexOutOfBoundsException. An empty parameters array leaves it untouched.
      relevant[loop] = true;
    }
  }


  /**
   * Indicates whether the function requires all parameters to have known values in order
   * to be invoked.
   * @return True if all parameters must have known values in order to be able to invoke the function, otherwise false.
   */
  public boolean requireKnownParameters()
  {
    // Override to return false if evaluate can handle unknown parameters itself. It is then
    // responsible for any UncertaintyException.
    return true;
  }

  /**
   * For a temporal function, called to query which of its parameters are temporal.
   * Returns null by default.
   * @return null for an ordinary (non-temporal) function or an array with length equal to the number of parameters.
   * The elements of the returned array are true if the corresponding parameter is temporal, otherwise false.
   */
  public boolean[] getTemporalMask()
  {
    // Return null, not an empty array, for a non-temporal function. An override that returns an
    // array needs one entry per parameter, in argument order.
    return null;
  }
}
