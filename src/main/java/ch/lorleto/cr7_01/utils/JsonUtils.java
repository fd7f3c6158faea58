/*
 * Wraps one key and value in a new JSONObject for callers that inject this singleton, logging
 * instead of throwing when org.json rejects the put.
 */
package ch.lorleto.cr7_01.utils;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class JsonUtils {

    @Inject
    public JsonUtils() {
    }
    
    /*
     * Wraps a single key/value pair in a JSON object; a null value is stored as JSONObject.NULL
     */
    public JSONObject createJsonObject(String key , Object value) {
        JSONObject json = new JSONObject();
        
        try {
            if(value == null)
            {
                // Storing JSONObject.NULL keeps the key present, whereas putting a plain null
                // would remove it.
                json.put(key, JSONObject.NULL); 
            }
            else
            {  
                json.put(key, value);
            }
        } catch (JSONException e) {
            // The failure is only logged, and the returned object then lacks the key.
            DpsLog.e(DpsLogCategory.UTILS,e);
        }
        
        return json;
    }
}
