package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;

public class FailedToLoadCaseError
  extends WebDeterminationsException
  implements WebDeterminationsError
{
  /**
   * The case ID.
   */
  private final String
    caseId;

  /**
   * The result that accompanies the error (if any).
   */
  private final TransactionResult
    result;

  /**
   * Creates a new {@code FailedToLoadCaseError}.
   *
   * @param caseId The case ID.
   */
  public FailedToLoadCaseError(String caseId)
  {
    // Passes a null result, so getResult returns null for errors made this way.
    this(caseId, null);
  }

  /**
   * Creates a new {@code FailedToLoadCaseError}.
   *
   * @param caseId The case ID.
   * @param result The result.
   */
  public FailedToLoadCaseError(String caseId, TransactionResult result)
  {
    // The message holds the raw case ID, while getCaseId returns the ID HTML encoded.
    super("Could not load case: "+caseId);
    this.caseId = caseId;
    this.result = result;
  }

  /**
   * Creates a new {@code FailedToLoadCaseError}.
   *
   * @param caseId The case ID.
   * @param result The result.
   */
  public FailedToLoadCaseError(String caseId, TransactionResult result, Throwable cause)
  {
    super("Could not load case: "+caseId, cause);
    this.caseId = caseId;
    this.result = result;
  }

  /**
   * Returns the case ID.
   *
   * @return The case ID, HTML encoded.
   */
  public String getCaseId()
  {
    // Encoded on each call; the stored field stays raw, so callers that need the plain ID must
    // read the message instead.
    return WebDeterminationsServletContext.encodeHTML(this.caseId);
  }

  /**
   * Returns the result that accompanies this error (if any).
   *
   * @return The result that accompanies this error (if any).
   */
  public TransactionResult getResult()
  {
    return this.result;
  }
}
