package solveto.webservice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import solveto.exception.GatewayTimeOutException;
import solveto.exception.InternalServerErrorException;
import solveto.exception.ServiceUnavailableException;
import solveto.exception.UnauthorizedException;

/**
 * Manage the API requests and check for common HTTP Errors
 */
public class WebServiceManager {

    private final int TIMEOUT = 60000; // 1 minute timeout

    /**
     * Check common HTTP errors and throw the matching exception.
     *
     * @param response HttpResponse object received from server
     * @throws ServiceUnavailableException   on HTTP 503
     * @throws InternalServerErrorException  on HTTP 500
     * @throws GatewayTimeOutException       on HTTP 504
     * @throws UnauthorizedException         on HTTP 401
     */
    private void checkHTTPErrors(HttpResponse response) throws
            ServiceUnavailableException,
            InternalServerErrorException,
            GatewayTimeOutException,
            UnauthorizedException {

        switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
                throw new ServiceUnavailableException("");
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                throw new InternalServerErrorException("");
            case HttpStatus.SC_GATEWAY_TIMEOUT:
                throw new GatewayTimeOutException();
            case HttpStatus.SC_UNAUTHORIZED:
                throw new UnauthorizedException();
            default:
                break;
        }
    }

    /**
     * The system property solveto.server, when set, takes the place of the scheme and host of
     * the addresses that the API classes give.
     */
    static String serverUrl(String url) {
        String server = System.getProperty("solveto.server");
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    /**
     * Send a GET request to the API
     * @param url API url
     * @return Returns the body of the response in string format
     * @throws ServiceUnavailableException    on HTTP 503
     * @throws InternalServerErrorException  on HTTP 500
     * @throws GatewayTimeOutException         on HTTP 504
     * @throws IOException                     if the request fails
     * @throws UnauthorizedException           on HTTP 401
     */
    public String sendGet(String url) throws
            ServiceUnavailableException,
            InternalServerErrorException,
            IOException,
            GatewayTimeOutException,
            UnauthorizedException {

        HttpParams httpParameters = new BasicHttpParams();

        // Socket timeout in milliseconds while waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);


        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpGet httpRequest = new HttpGet(serverUrl(url));

        HttpResponse response = httpclient.execute(httpRequest);
        HttpEntity entity = response.getEntity();

        checkHTTPErrors(response);

        return EntityUtils.toString(entity);
    }

    /**
     * Send a POST request to the API
     * @param url    API url
     * @param params Parameters to send
     * @return       Response string
     * @throws       ServiceUnavailableException    on HTTP 503
     * @throws       InternalServerErrorException  on HTTP 500
     * @throws       GatewayTimeOutException         on HTTP 504
     * @throws UnauthorizedException                 on HTTP 401
     */
    public String sendPost(String url,
                           List<NameValuePair> params) throws ServiceUnavailableException,
            InternalServerErrorException, IOException,
            GatewayTimeOutException, UnauthorizedException {

        return this.post(url, new UrlEncodedFormEntity(params, HTTP.UTF_8));
    }

    public String post(String url, HttpEntity sendEntity)
            throws ServiceUnavailableException,
            InternalServerErrorException, IOException,
            GatewayTimeOutException, UnauthorizedException {

        HttpParams httpParameters = new BasicHttpParams();

        // Socket timeout in milliseconds while waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        HttpPost httppost = new HttpPost(serverUrl(url));
        httppost.setEntity(sendEntity);

        HttpResponse response = httpclient.execute(httppost);
        HttpEntity entity = response.getEntity();

        checkHTTPErrors(response);

        return EntityUtils.toString(entity);
    }

    /**
     * Send a DELETE request to the API
     * @param url    API url
     * @param params Parameters to send
     * @return       Response string
     * @throws       ServiceUnavailableException    on HTTP 503
     * @throws       InternalServerErrorException  on HTTP 500
     * @throws       GatewayTimeOutException         on HTTP 504
     * @throws UnauthorizedException                 on HTTP 401
     */
    public String sendDelete(String url,
                             List<NameValuePair> params) throws ServiceUnavailableException,
            InternalServerErrorException, IOException,
            GatewayTimeOutException, UnauthorizedException {

        String res = "";
        HttpParams httpParameters = new BasicHttpParams();

        // Socket timeout in milliseconds while waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);


        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        HttpDeleteWithBody http = new HttpDeleteWithBody(serverUrl(url));

        try {
            http.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(http);
            HttpEntity entity = response.getEntity();

            checkHTTPErrors(response);

            res = EntityUtils.toString(entity);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return res;
    }

    public String sendPut(String url, ArrayList<NameValuePair> params) throws ServiceUnavailableException,
            InternalServerErrorException, IOException,
            GatewayTimeOutException, UnauthorizedException {

        return this.put(url, new UrlEncodedFormEntity(params, HTTP.UTF_8));
    }

    public String put(String url, HttpEntity sendEntity)
            throws ServiceUnavailableException,
            InternalServerErrorException, IOException,
            GatewayTimeOutException, UnauthorizedException {

        HttpParams httpParameters = new BasicHttpParams();

        // Socket timeout in milliseconds while waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        HttpPut httpput = new HttpPut(serverUrl(url));
        httpput.setEntity(sendEntity);

        HttpResponse response = httpclient.execute(httpput);
        HttpEntity entity = response.getEntity();

        checkHTTPErrors(response);

        return EntityUtils.toString(entity);
    }

}
