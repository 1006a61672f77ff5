/*
 * Runs a posted rule module against posted test data and returns what the rules concluded. submit
 * reads the request body and passes it to doEval. doEval compiles the module and stops at the
 * first compile error; otherwise it loads the compiled rulebase into a new session.
 * importEntityInstance and importInstances recurse together to copy the data object's attributes
 * and contained child lists into the session's global instance. The rules then run, and the
 * structure and values are dumped as the result. Callers must pass the base authorization and hold
 * the edit-project permission.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.compile.RulebaseCompiler;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DateTimeFormatter;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Compiles the posted rule module, loads the posted data into a session,
 * runs the rules and returns the resulting structure and values.
 *
 * Consumes: "module" and "data" objects.
 * Returns: compile errors, or "structure" and "values".
 *
 */
public class JsonEvalAction extends JsonAction {

  private static final Logger log = Logger.getLogger(JsonEvalAction.class);

  public static final String URI = "/logout";

  public JsonEvalAction() {
    // Turns on mobile-context handling in the base action, matching the authorize override below.
    setMobileContext(true);
  }

  /*
   * this one is mobile-context enable
   */
  @Override
  public boolean authorize() throws HubPermissionException {
    // The base check runs first. An exception from either check propagates, so true is returned
    // only when both pass.
    super.authorize();
    ServiceLocator.getInstance().getPermissionService().assertPermission(new PermissionContext(getAuthenticationToken(), null), SecuredOperation.EDIT_PROJECT);
    return true;
  }

  @Override
  public void submit() throws ServletException, IOException {
    log.debug("logout called");

    final HttpServletResponse response = getResponse();
    JSONObject ret;

    try {
      JSONObject requestData = getRequestData();
      ret = doEval(requestData);

      JSONUtil.writeJSONSuccess(response, ret);

    } catch(Exception e) {
      // Any failure is passed to the base exception handler: a missing module or data key, an
      // unknown attribute, or a value of the wrong JSON type.
      handleException(e);
    }

  }

  private JSONObject doEval(JSONObject requestData)
  throws Exception {
    JSONObject ret = new JSONObject();

    RulebaseCompiler compiler = RulebaseCompiler.create();
    // The compiler receives the module object as JSON text.
    RulebaseCompiler.Result compileResult = compiler.buildRulebase(requestData.getJSONObject("module").toString());

    // Only the first compile error is returned, wrapped in a one-element errors array; no session
    // is created.
    if (compileResult.errors.size() > 0) {
      ret.put("errors", new JSONArray().put(new JSONObject().put("message", ((RulebaseCompiler.Error) compileResult.errors.get(0)).message)));
      return ret;
    }

    Rulebase rb = Rulebase.getRulebase(new ByteArrayInputStream(compileResult.rulebase));
    Session session = new Session(rb);

    /* Read input data into session and fire rules */
    JSONObject testData = requestData.getJSONObject("data");
    // All input must be loaded before think so the rules run against the complete data.
    importEntityInstance(session.getGlobalEntityInstance(), testData);
    session.think();

    /* Serialise out results */
    JSONArray jsonStructure = session.dumpStructure(null);
    JSONArray jsonValues = session.dump(null);

    ret.put("structure", jsonStructure);
    ret.put("values", jsonValues);

    return ret;
  }

  private void importEntityInstance(EntityInstance entInst, JSONObject instData) throws Exception {

    for(String key : instData.keySet()) {
      Object value = instData.get(key);

      // Null and JSON-null values are skipped, which leaves the attribute unset.
      if(value == null || value == JSONObject.NULL) {
        continue;
      }

      // Value type codes: 1 boolean, 4/8 numeric, 2 string, 16 date, -128 time, 64 date-time
      Attribute attr = entInst.getEntity().getAttribute(key);
      // A key that is not an attribute must name a containment relationship in its primary
      // direction, and its value must be an array of child objects.
      if(attr == null) {
        Relationship rel = entInst.getEntity().getRelationship(key);
        if(rel == null) {
          throw new Exception("Attribute " + key + " does not exist");
        }

        if(!rel.isContainmentRelationship() || !rel.isPrimaryDirection()) {
          throw new Exception("Unsupported relationship:" + key);
        }

        importInstances(entInst, rel, (JSONArray)value);

      } else if(attr.getValueType() == 1) {
        // Each branch casts the raw JSON value. For example, a string "true" sent for a boolean
        // attribute throws ClassCastException, which ends the whole evaluation.
        boolean boolValue = (Boolean) value;
        attr.setValue(entInst, boolValue);
      } else if(attr.getValueType() == 4 || attr.getValueType() == 8) {
        Number numValue = (Number) value;
        attr.setValue(entInst, numValue);
      } else if(attr.getValueType() == 2) {
        String strValue = (String) value;
        attr.setValue(entInst, strValue);
      } else if(attr.getValueType() == 16) {
        String strValue = (String) value;
        YearMonthDay dateValue = YearMonthDay.fromString(strValue);
        attr.setValue(entInst, dateValue);
      } else if(attr.getValueType() == -128) {
        String strValue = (String) value;
        TimeOfDay timeValue = TimeOfDay.parse(strValue);
        attr.setValue(entInst, timeValue);
      } else if(attr.getValueType() == 64) {
        String strValue = (String) value;
        Date datetimeValue = DateTimeFormatter.parseDefault(entInst.getSession().getRulebase().getTimeZone(), strValue);
        attr.setValue(entInst, datetimeValue);
      } else {
        throw new Exception("Attribute " + key + " has an unsupported value type");
      }
    }
  }

  private void importInstances(EntityInstance entInst, Relationship rel, JSONArray data) throws Exception {

    Entity childEnt = rel.getTargetEntity();

    // Any null entry marks the containment as incomplete. For example, [ {...}, null ] creates one
    // child and passes false below.
    boolean isComplete = true;

    for(Object item : data) {
      if(item == null || item == JSONObject.NULL) {
        isComplete = false;
        continue;
      }

      // Each child is created in the same session under the parent and then filled recursively.
      EntityInstance childInst = entInst.getSession().createEntityInstance(childEnt, entInst);
      importEntityInstance(childInst, (JSONObject) item);
    }

    // Called for empty arrays too, so [] marks the containment complete with no children.
    entInst.markContainmentComplete(isComplete, childEnt);
  }
}
