/*
 * Fetches profiles of several users in one graph request. It sends the access token, the ids
 * joined by commas and optional fields to user/info/@ plus the app name, through the adapter from
 * getHttpClientAdapter. The reply is cast to a list of maps; if it has the wrong type, the error
 * is logged and null is returned.
 */
package zme.api.graph;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import zme.api.connections.ZME_HttpClientIF;
import zme.api.core.ZME_Base;
import zme.api.core.ZME_Config;
import zme.api.exception.ZingMeApiException;

public class ZME_User extends ZME_Base {

    private static Logger log = Logger.getLogger(ZME_User.class);
    protected static final String USER_INFO_PATH = "user/info/@";

    public ZME_User(ZME_Config config) {
        super(config);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getInfo(String accessToken, List<Integer> uids, String fields) throws ZingMeApiException, IOException {
        // uids.toString runs before any request is made, so a null list throws
        // NullPointerException here.
        log.debug(">>>> getMeFriendProfiles - uids: " + uids.toString() + " - fields: " + fields);
        List<Map<String, Object>> friendProfiles = null;

        String url = this.graphBaseUrl + ZME_User.USER_INFO_PATH + this.getAppName();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessToken);
        // For ids 1, 2, 3 this sends 1,2,3; an empty list sends an empty string.
        params.put("uids", StringUtils.join(uids, ","));
        if (fields != null && !fields.equals("")) {
            params.put("fields", fields);
        }
        
        ZME_HttpClientIF client = getHttpClientAdapter();
        Object response = client.sendRequest(url, params);
        try {
            friendProfiles = (List<Map<String, Object>>) response;
        } catch (Exception ex) {
            log.error("Exception in ZME_User.getInfo", ex);
        }
        log.debug("<<<< getMeFriendProfiles - friendProfiles: " + friendProfiles);
        return friendProfiles;
    }
}
