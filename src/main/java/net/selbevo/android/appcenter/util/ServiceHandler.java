/*
 * Sends HTTP requests and returns the reply body as a string. It returns a text beginning with "-"
 * instead when the status is 400 or higher or the call throws. makeServiceCall sends form-encoded
 * POSTs or header-only GETs; makeServiceCallRest sends JSON POSTs or DELETEs. Each call builds a
 * new client and shuts it down afterwards. Callers tell failure from success only by that leading
 * "-", so a successful body that starts with "-" is read as an error.
 */
package net.selbevo.android.appcenter.util;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class ServiceHandler {

    /**
     * Holds the last result; each call overwrites it before returning it.
     */
    String response = null;
    /**
     * Method codes are compared with ==. makeServiceCall handles only GET and POST, and
     * makeServiceCallRest treats every code other than DELETE as POST.
     */
    public final static int GET = 1;
    public final static int POST = 2;
    public final static int DELETE = 3;

    public ServiceHandler() {

    }

    /*
     * Making service call
     * @url - url to make request
     * @method - http request method
     * */
    public String makeServiceCall(String url, int method) {
        return this.makeServiceCall(url, method, null);
    }

    /*
     * Making service call
     * @url - url to make request
     * @method - http request method
     * @params - http request params
     * */
    public String makeServiceCall(String url, int method,
                                  ArrayList<NameValuePair> params) {
        try {
            // http client
            DefaultHttpClient httpClient = TrustedSSLSocketFactory.getNewHttpClient();
            HttpResponse httpResponse = null;

            // Checking http request method type
            if (method == POST) {
                HttpPost httpPost = new HttpPost(url);

                // adding header: the params go as a form body
                httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
                httpPost.setHeader("Accept", "application/json");

                // adding post params
                if (params != null) {
                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                }

                // make post request
                httpResponse = httpClient.execute(httpPost);
            } else if (method == GET) {
                HttpGet httpGet = new HttpGet(url);
                // passing header
                if (params != null) {
                    // For GET nothing goes into the query string. The first pair is sent as a
                    // request header and later pairs are ignored; an empty list makes get(0) throw
                    // into the catch.
                    httpGet.setHeaders(new Header[]{new BasicHeader(params.get(0).getName(), params.get(0).getValue())});
                }
                httpResponse = httpClient.execute(httpGet);
            }

            if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                // For statuses of 400 and above the body is discarded and only the mapped message
                // is returned.
                this.response = this.getHTTPErrorMessage(httpResponse.getStatusLine().getStatusCode());
            } else {
                // request successful
                HttpEntity httpEntity = httpResponse.getEntity();
                this.response = EntityUtils.toString(httpEntity);
            }
            // The client is made for this one call: closing it frees its connection, whatever the status.
            httpClient.getConnectionManager().shutdown();
        } catch (Exception ex) {
            // Any exception (network, encoding, null response) yields this fixed text, which
            // callers recognise as an error by its "-".
            this.response = "-Unable to use system services";
        }
        return this.response;
    }

    public String makeServiceCallRest(String url, int method, String json) {
        try {
            // http client
            DefaultHttpClient httpClient = TrustedSSLSocketFactory.getNewHttpClient();
            HttpResponse httpResponse;

            // Checking http request method type
            if (method == DELETE) {
                HttpDelete httpDelete = new HttpDelete(url);

                // adding header
                httpDelete.setHeader("Content-type", "application/json");
                httpDelete.setHeader("Accept", "application/json");

                // make delete request
                httpResponse = httpClient.execute(httpDelete);
            } else {
                HttpPost httpPost = new HttpPost(url);

                // adding header
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setHeader("Accept", "application/json");

                // adding post params
                httpPost.setEntity(new StringEntity(json));

                // make post request
                httpResponse = httpClient.execute(httpPost);
            }


            if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                this.response = this.getHTTPErrorMessage(httpResponse.getStatusLine().getStatusCode());
            } else {
                // request successful
                HttpEntity httpEntity = httpResponse.getEntity();
                this.response = EntityUtils.toString(httpEntity);
            }
            httpClient.getConnectionManager().shutdown();

        } catch (Exception ex) {
            this.response = "-Unable to use system services";
        }
        return this.response;
    }

    /**
     * Known codes map to a message ending in the code; others get the generic text with no code.
     * Example: 403 returns "-Service connection error", so a check for "401" does not match it.
     */
    private String getHTTPErrorMessage(int code) {
        String message = "-Service connection error";
        switch (code) {
            case 400:
                message = "-Service request invalid: 400";
                break;
            case 401:
                message = "-Service request not authorized: 401";
                break;
            case 404:
                message = "-Service could not be reached: 404";
                break;
            case 500:
                message = "-Service internal error: 500";
                break;
            case 408:
                message = "-Service timed out: 408";
                break;
            case 503:
                message = "-Service unavailable: 503";
                break;
            case 409:
                message = "-Service conflict: 409";
                break;
        }
        return message;
    }
}
