package com.oracle.determinations.server.services.interview;

/**
 * NAME_TEMPLATE begins with BASE_NAME and ENDPOINT_TEMPLATE begins with BASE_ENDPOINT. A change to
 * one must be made to its partner.
 */
public final class InterviewConstants {

  /** The service base name. */
  public static final String BASE_NAME = "odsInterviewService";

  /** The service base endpoint. */
  public static final String BASE_ENDPOINT = "/interview/soap";

  /** The name template. */
  public static final String NAME_TEMPLATE = "odsInterviewService{0}_{1}";

  /** The namespace template. */
  public static final String NAMESPACE_TEMPLATE =
      "http://oracle.com/determinations/server/interview/{0}/rulebase/types";

  /** The endpoint template. */
  public static final String ENDPOINT_TEMPLATE = "/interview/soap/{0}/{1}";

}
