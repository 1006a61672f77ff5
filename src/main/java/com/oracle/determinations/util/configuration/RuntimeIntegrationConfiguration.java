package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The integration data service of a deployment and its operations, as the hub answers the
 * runtime's "integration" request: <code>{"dataService": name, "operations": [...]}</code>. A
 * deployment without an integration data service has a null name and no operations.
 */
public class RuntimeIntegrationConfiguration
{
	private final String dataServiceName;
	private final List<RuntimeIntegrationOperation> operations;

	public RuntimeIntegrationConfiguration(String dataServiceName, List<RuntimeIntegrationOperation> operations)
	{
		this.dataServiceName = dataServiceName;
		this.operations = operations == null ? Collections.<RuntimeIntegrationOperation>emptyList()
				: Collections.unmodifiableList(new ArrayList<RuntimeIntegrationOperation>(operations));
	}

	public String getDataServiceName()
	{
		return dataServiceName;
	}

	public List<RuntimeIntegrationOperation> getOperations()
	{
		return operations;
	}

	/**
	 * @return the operation of the given mapping type, or null
	 */
	public RuntimeIntegrationOperation getOperation(String type)
	{
		for (RuntimeIntegrationOperation op : operations)
		{
			if (op.getType() != null && op.getType().equals(type))
			{
				return op;
			}
		}

		return null;
	}

	public JSONObject toJSON()
	{
		JSONArray ops = new JSONArray();

		for (RuntimeIntegrationOperation op : operations)
		{
			ops.put(op.toJSON());
		}

		return new JSONObject().put("dataService", dataServiceName == null ? JSONObject.NULL : dataServiceName).put("operations", ops);
	}

	public static RuntimeIntegrationConfiguration fromJSON(JSONObject obj)
	{
		List<RuntimeIntegrationOperation> ops = new ArrayList<RuntimeIntegrationOperation>();
		JSONArray arr = obj.optJSONArray("operations");

		if (arr != null)
		{
			for (int i = 0; i < arr.length(); i++)
			{
				ops.add(RuntimeIntegrationOperation.fromJSON(arr.getJSONObject(i)));
			}
		}

		return new RuntimeIntegrationConfiguration(obj.isNull("dataService") ? null : obj.optString("dataService", null), ops);
	}
}
