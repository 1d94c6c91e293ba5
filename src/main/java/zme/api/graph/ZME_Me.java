/*
 * Calls three graph endpoints for the token's own user: profile, friend ids and fan status. Each
 * method builds its URL from graphBaseUrl, a path ending in @ and the app name, sends an
 * access_token map through the client from getHttpClientAdapter, and casts the untyped reply. A
 * reply of the wrong type is logged and replaced by null, or by false in isFanOf, instead of being
 * thrown; transport and API errors from sendRequest propagate.
 */
package zme.api.graph;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;

import zme.api.connections.ZME_HttpClientIF;
import zme.api.core.ZME_Base;
import zme.api.core.ZME_Config;
import zme.api.exception.ZingMeApiException;

public class ZME_Me extends ZME_Base {

    private static Logger log = Logger.getLogger(ZME_Me.class);
    protected static final String ME_INFO_PATH = "me/@";
    protected static final String ME_FRIEND_PATH = "me/friends/@";
    protected static final String ME_IS_FAN_OF_PATH = "me/isfanof/@";

    public ZME_Me(ZME_Config config) {
        super(config);
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getInfo(String accessToken, String fields) throws ClientProtocolException, IOException, ZingMeApiException {
        log.debug(">>>> getMeProfile - fields : " + fields);

        // With app name demo this yields graphBaseUrl followed by me/@demo.
        String url = this.graphBaseUrl + ZME_Me.ME_INFO_PATH + this.getAppName();
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, Object> profile = null;
        params.put("access_token", accessToken);        
        // Null or empty fields are left out of the request rather than sent blank.
        if (fields != null && !fields.equals("")) {
            params.put("fields", fields);       
        }
        
        ZME_HttpClientIF client = getHttpClientAdapter();
        Object resp = client.sendRequest(url, params);
        try {
            // At runtime the cast checks only HashMap; a null reply passes and is returned as
            // null.
            profile = (HashMap<String, Object>) resp;
        } catch (Exception ex) {
            log.error("Exception in ZME_Me.getInfo", ex);
        }

        log.debug("<<<< getMeProfile - profile : " + profile);
        return profile;
    }

    @SuppressWarnings("unchecked")
    public List<Integer> getFriends(String accessToken) throws ZingMeApiException, IOException, ClientProtocolException, NullPointerException {
        log.debug(">>>> getMeFriendUids");

        String url = this.graphBaseUrl + ZME_Me.ME_FRIEND_PATH + this.getAppName();
        List<Integer> fids = null;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessToken);
        
        ZME_HttpClientIF client = getHttpClientAdapter();
        Object resp = client.sendRequest(url, params);
        try {
            // Generics are erased, so only List is checked here; a non-Integer element surfaces as
            // ClassCastException when the caller reads it.
            fids = (List<Integer>) resp;
        } catch (Exception ex) {
            log.error("Exception in ZME_Me.getFriends", ex);
        }
        log.debug("<<<< getMeFriendUids - uids : " + fids);
        return fids;
    }

    public boolean isFanOf(String accessToken, String profile) throws ZingMeApiException, ClientProtocolException, IOException, NullPointerException {
        String url = this.graphBaseUrl + ZME_Me.ME_IS_FAN_OF_PATH + this.getAppName();
        Boolean ret = false;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessToken);
        params.put("profile", profile);
        
        ZME_HttpClientIF client = getHttpClientAdapter();
        Object resp = client.sendRequest(url, params);
        try {
            // A null reply becomes false, and a non-Boolean reply fails the cast and leaves ret at
            // its initial false.
            ret = (Boolean) resp;
            if (ret == null) {
                ret = false;
            }
        } catch (Exception ex) {
            log.error("Exception in ZME_Me.isFanOf", ex);
        }
        return ret;
    }
}
