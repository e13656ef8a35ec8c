package it.lannora.gt13_9;

import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

/**
 * Volley's JsonObjectRequest with the headers of the call (authorization and accept); the body is
 * the given JSON object, or none when it is null.
 */
public class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {

    private Map<String, String> headers;

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest, Map<String, String> headers,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // Stored by reference, not copied, so getHeaders returns this very map and later changes
        // to it are sent.
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() {
        // These headers replace any defaults of the superclass for this request.
        return headers;
    }
}
