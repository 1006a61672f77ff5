/*
 * Stand-in for the Oracle mobile application framework (MAF) host, which is not rebuilt: the device
 * container the mobile client runs in. Hands on to org.json.
 */
package oracle.adfmf.json;

import java.util.Map;

public class JSONObject extends org.json.JSONObject {
    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        super(source);
    }

    public JSONObject(Map<?, ?> map) {
        super(map);
    }

    @Override
    public JSONObject getJSONObject(String key) {
        return new JSONObject(super.getJSONObject(key).toMap());
    }

    @Override
    public JSONArray getJSONArray(String key) {
        return new JSONArray(super.getJSONArray(key).toString());
    }
}
