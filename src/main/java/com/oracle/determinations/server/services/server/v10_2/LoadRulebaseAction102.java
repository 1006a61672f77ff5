/*
 * Exposes the 10.0 load-rulebase behaviour under the 10.2 action name and SOAP action URI; all
 * request handling is inherited from LoadRulebaseAction10.
 */
package com.oracle.determinations.server.services.server.v10_2;

import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.services.server.v10_0.LoadRulebaseAction10;

public class LoadRulebaseAction102
extends LoadRulebaseAction10
implements ServiceAction
{
  public static final String NAME   = "LoadRulebase";
  public static final String ACTION =
    "http://oracle.com/determinations/server/10.2/server/types/" +
    NAME;

  public LoadRulebaseAction102(NativeService parent)
  {
    super(parent);
    // Assigned after the parent constructor so these 10.2 identifiers replace whatever it set.
    this.name   = NAME;
    this.action = ACTION;
  }
}
