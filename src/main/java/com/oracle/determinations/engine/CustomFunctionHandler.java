package com.oracle.determinations.engine;

import java.io.Serializable;

/**
 * An object that is called to handle complex custom function calls.
 */
public interface CustomFunctionHandler extends Serializable
{
  /**
   * Evaluates a custom function call using the given declaration and arguments.
   * @param declaration The declaration of the function to invoke.
   * @param edi The Entity instance context in which the function call is to be run.
   * @param arguments The arguments of the function.
   * @return The function result, according to the declaration.
   */
  Object evaluate(CustomFunctionDeclaration declaration, EntityInstance edi, Object[] arguments);
}
