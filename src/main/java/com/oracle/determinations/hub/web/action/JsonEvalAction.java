/*
 * Compiles a rule module sent in the JSON request, loads the resulting rulebase into a fresh
 * session, fills the session's global entity instance from the request's data object, runs
 * inference and returns the session's structure and values. Callers need EDIT_PROJECT permission
 * on top of the base authorization. importEntityInstance and importInstances call each other to
 * walk nested data. Attributes are converted by their declared value type, and arrays under
 * containment relationships become child instances. Any unknown key, unsupported type or wrong
 * JSON type aborts the whole evaluation through handleException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.compile.CompileResult;
import com.oracle.determinations.compile.RulebaseCompiler;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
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
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonEvalAction extends JsonAction
{

    private static final Logger log = LogManager.getLogger(JsonEvalAction.class);

    public static final String URI = "/logout";

    public JsonEvalAction()
    {
        setMobileContext(true);
    }

    @Override
    public boolean authorize() throws HubPermissionException
    {
        // Any exception from the base check or from assertPermission propagates to the caller;
        // reaching the return means neither threw.
        super.authorize();
        ServiceLocator.getInstance().getPermissionService().assertPermission(
            new PermissionContext(getAuthenticationToken(), null), SecuredOperation.EDIT_PROJECT);
        return true;
    }

    @Override
    public void submit() throws ServletException, IOException
    {

        log.debug("logout called");
        final HttpServletResponse response = getResponse();

        try
        {
            final JSONObject requestData = getRequestData();
            // Expects the body to hold a "module" object to compile and a "data" object of input
            // values.
            final JSONObject ret = doEval(requestData);
            JSONUtil.writeJSONSuccess(response, ret);
        }
        catch (final Exception e)
        {
            // Compile problems thrown as exceptions, cast failures and unknown keys from the
            // import all end here rather than in the "errors" reply.
            handleException(e);
        }
    }

    private JSONObject doEval(final JSONObject requestData) throws Exception
    {
        final JSONObject ret = new JSONObject();

        // The module object is turned back into JSON text because the compiler takes a string.
        final CompileResult compileResult =
            RulebaseCompiler.compileModule(requestData.getJSONObject("module").toString());
        // Only the first compile error is returned, and evaluation stops: the reply is then just
        // {"errors":[{"message":...}]}, with no structure or values.
        if ( compileResult.errors.size() > 0 )
        {
            ret.put("errors",
                new JSONArray().put(new JSONObject().put("message",
                    compileResult.errors.get(0).message)));
            return ret;
        }

        // The compiled rulebase is held as bytes and loaded from memory, so nothing is written to
        // disk.
        final Rulebase rb =
            Rulebase.getRulebase(new ByteArrayInputStream(compileResult.rulebase));

        final Session session = new Session(rb);

        final JSONObject testData = requestData.getJSONObject("data");

        // Input must be loaded before think so that inference works from the supplied values.
        importEntityInstance(session.getGlobalEntityInstance(), testData);

        session.think();

        final JSONArray jsonStructure = session.dumpStructure(null);
        final JSONArray jsonValues = session.dump(null);

        ret.put("structure", jsonStructure);
        ret.put("values", jsonValues);

        return ret;
    }

    private void importEntityInstance(final EntityInstance entInst, final JSONObject instData) throws Exception
    {
        // Each key names either an attribute or a relationship of this instance's entity;
        // attributes are looked up first.
        for( final String key: instData.keySet() )
        {
            final Object value = instData.get(key);
            // Null or JSON null values are skipped, leaving the attribute without a value rather
            // than setting anything.
            if ( value == null || value == JSONObject.NULL )
            {
                continue;
            }

            final Attribute attr = entInst.getEntity().getAttribute(key);
            if ( attr == null )
            {
                // A key that matches neither an attribute nor a relationship fails the whole
                // request with an exception.
                final Relationship rel = entInst.getEntity().getRelationship(key);
                if ( rel == null )
                {
                    throw new Exception("Attribute " + key + " does not exist");
                }
                // Only containment relationships in their primary direction are accepted; the
                // value must be a JSON array, or the cast throws ClassCastException.
                if ( rel.isContainmentRelationship() && rel.isPrimaryDirection() )
                {

                    importInstances(entInst, rel, (JSONArray) value);
                }
                else
                {
                    throw new Exception("Unsupported relationship:" + key);
                }
            }
            else
            {
                // boolean
                if ( attr.getValueType() == AttributeType.BOOLEAN )
                {
                    // The cast requires a JSON boolean; a string such as "true" throws
                    // ClassCastException, which ends the request.
                    final boolean boolValue = (Boolean) value;
                    attr.setValue(entInst, boolValue);
                }
                // numeric types
                else if ( attr.getValueType() == AttributeType.NUMBER
                    || attr.getValueType() == AttributeType.CURRENCY )
                {
                    // NUMBER and CURRENCY share this path and accept any JSON number.
                    final Number numValue = (Number) value;
                    attr.setValue(entInst, numValue);
                }
                // text
                else if ( attr.getValueType() == AttributeType.TEXT )
                {
                    final String strValue = (String) value;
                    attr.setValue(entInst, strValue);
                }
                // date
                else if ( attr.getValueType() == AttributeType.DATE )
                {
                    final String strValue = (String) value;
                    // DATE values arrive as strings and are converted with
                    // YearMonthDay.fromString.
                    final YearMonthDay dateValue = YearMonthDay.fromString(strValue);
                    attr.setValue(entInst, dateValue);
                }
                // time of day
                else if ( attr.getValueType() == AttributeType.TIME_OF_DAY )
                {
                    final String strValue = (String) value;
                    // TIME_OF_DAY values arrive as strings and are parsed by TimeOfDay.parse.
                    final TimeOfDay timeValue = TimeOfDay.parse(strValue);
                    attr.setValue(entInst, timeValue);
                }
                // date and time
                else if ( attr.getValueType() == AttributeType.DATETIME )
                {
                    final String strValue = (String) value;
                    // Parsed in the rulebase's own time zone, so the same text can map to
                    // different instants for rulebases in different zones.
                    final Date datetimeValue =
                        DateTimeFormatter.parseDefault(entInst.getSession().getRulebase().getTimeZone(),
                            strValue);
                    attr.setValue(entInst, datetimeValue);
                }
                else
                {
                    // Attribute value types not handled above stop the evaluation instead of being
                    // skipped.
                    throw new Exception("Attribute " + key + " has an unsupported value type");
                }
            }
        }
    }

    private void importInstances(final EntityInstance entInst, final Relationship rel, final JSONArray data) throws Exception
    {
        final Entity childEnt = rel.getTargetEntity();
        boolean isComplete = true;
        for( final Object item: data )
        {

            // A null array element creates no child but marks the containment as incomplete; for
            // example, [{...}, null] gives one child and isComplete false.
            if ( item == null || item == JSONObject.NULL )
            {
                isComplete = false;
                continue;
            }

            // Each child is created in the same session as its parent, and is then filled in
            // through the same routine, so nesting can go to any depth.
            final EntityInstance childInst =
                entInst.getSession().createEntityInstance(childEnt, entInst);
            importEntityInstance(childInst, (JSONObject) item);
        }

        // Called after all children exist, so the completeness flag covers the whole array.
        entInst.markContainmentComplete(isComplete, childEnt);
    }
}
