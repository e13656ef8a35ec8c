package it.lannora.gt13_9;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A form-encoded request to the OAuth token URL: the params are the form fields, and the answer
 * comes back as a String.
 */
public class TokenRequest extends StringRequest {

    private Map<String, String> headers;
    private Map<String, String> params;

    public TokenRequest(int method, String url, Map<String, String> headers, Map<String, String> params,
                        Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Form fields rather than a JSON body: Volley form-encodes the getParams map into the
        // body.
        super(method, url, listener, errorListener);
        this.headers = headers;
        this.params = params;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Returned as given, and the same map object is used on every retry.
     */
    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
