/*
 * Stand-in for the Oracle mobile application framework (MAF) host, which is not rebuilt: the device
 * container the mobile client runs in. Hands on to org.json.
 */
package oracle.adfmf.json;

public class JSONArray extends org.json.JSONArray {
    public JSONArray() {
        super();
    }

    public JSONArray(String source) {
        super(source);
    }

    @Override
    public JSONObject getJSONObject(int index) {
        return new JSONObject(super.getJSONObject(index).toMap());
    }
}
