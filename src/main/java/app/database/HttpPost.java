package app.database;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Class to encapsulate generic http post network request
 */
class HttpPost {
    /**
     * Builds a form-encoded body: {a=1, b=x y} gives "a=1&b=x+y". Pairs follow the map's iteration
     * order. A null key or value throws, which the caller catches.
     */
    private static String getQuery(Map<String, String> params) throws UnsupportedEncodingException {
        if (params == null)
            return "";
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> pair : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        Log.d("HttpPost", "HTTP Request parameters = " + result.toString());
        return result.toString();
    }

    /**
     * Generic http post request method
     * @param webServiceURL  url to perform post
     * @param params parameters to be posted with url
     * @param response output string buffer to store response
     * @return http response code (200 means success)
     */
    static synchronized int post(String webServiceURL, Map<String, String> params, StringBuffer response){
        return postWithHeader(webServiceURL, params, response, null);
    }

    /**
     * Generic http post request method
     * @param webServiceURL  url to perform post
     * @param params parameters to be posted with url
     * @param response output string buffer to store response
     * @param headers [input/output] name of a response header field; replaced by that field's value
     * @return http response code (200 means success)
     */
    static synchronized int postWithHeader(String webServiceURL, Map<String, String> params, StringBuffer response, StringBuilder headers){
        // This stays 0 when the request fails before a response code is read.
        int responseCode = 0;
        Log.d("HttpPost", "HTTP Request URL = " + webServiceURL);
        try {
            URL url = new URL(webServiceURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Allows 15 s for connecting and 15 s per read.
            connection.setReadTimeout(15 * 1000);
            connection.setConnectTimeout(15 * 1000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);//getInputstream
            connection.setDoOutput(true);//getOutputstream
            // The body must be fully written and closed before getResponseCode() sends the
            // request.
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(params));
            writer.flush();
            writer.close();
            os.close();
            //perform the connection
            responseCode = connection.getResponseCode();
            Log.d("HttpPost", "Http Response Code = " + responseCode);
            // The body is read only on 200, so other codes leave response unchanged.
            if (responseCode == HttpURLConnection.HTTP_OK) {//if the web service response in sync with http_ok
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                    // Every line, including the last, ends with '\n'.
                    response.append('\n');
                }
                br.close();
            }
            Log.d("HttpPost", "Http Response = " + response.toString());
            if(headers != null) {
                String receivedHeader = connection.getHeaderField(headers.toString());
                Log.d("HttpPost", "Http Header (" + headers + ") = " + receivedHeader);
                headers.setLength(0);
                // If the field is absent, append(null) stores the text "null".
                headers.append(receivedHeader);
            }
        } catch (Exception e) {
            // On any failure headers is emptied and the exception message is appended to response,
            // so callers must check the returned code, not the response text.
            if(headers != null)
                headers.setLength(0);
            response.append(e.getMessage());
            e.printStackTrace();
        }
        return responseCode;
    }
}
