package com.oracle.determinations.web.platform.exceptions.error;

/**
 * Root type of the web deployment's application error types.
 */
public interface WebDeterminationsError
  extends com.oracle.determinations.interview.engine.data.error.Error
{
}
