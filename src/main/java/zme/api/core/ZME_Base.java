/*
 * Copies an application's name, keys and pool preference from a ZME_Config and sets the OAuth and
 * graph base URLs for its environment, which subclasses prefix to their request paths. System
 * properties can override the production URLs but not the development ones, and the public static
 * fields are shared by every instance.
 */
package zme.api.core;

import zme.api.connections.ZME_HttpClient;
import zme.api.connections.ZME_HttpClientIF;
import zme.api.connections.ZME_HttpClientWithPool;

/**
 * Base class for Graph API and Feed
 */
public class ZME_Base {

    public static String OAUTH_BASE_URL_DEVELOPMENT = "https://dev-oauth-me.zing.vn/";
    public static String GRAPH_BASE_URL_DEVELOPMENT = "https://dev-graphapi-me.zing.vn/";
    public static String OAUTH_BASE_URL_PRODUCTION = "https://oauth-me.zing.vn/";
    public static String GRAPH_BASE_URL_PRODUCTION = "https://graphapi-me.zing.vn/";
    public static boolean enableHttpClientPool = true;
    public final static String GRAPHAPI_VERSION = "1.0";
    public final static String CLIENT_GRAPHAPI_VERSION = "java-1.03";
    
    protected String oauthBaseUrl = "";
    protected String graphBaseUrl = "";
    protected String appName = "";
    protected String apiKey = "";
    protected String secretKey = "";
    protected boolean useHttpPool = true;

    protected void PRODUCTION() {
        // Subclasses append paths directly after these values, so an overriding property must end
        // with a slash like the defaults.
        oauthBaseUrl = System.getProperty("zme.oauth.url", OAUTH_BASE_URL_PRODUCTION);
        graphBaseUrl = System.getProperty("zme.graph.url", GRAPH_BASE_URL_PRODUCTION);
    }

    protected void DEVELOPMENT() {
        oauthBaseUrl = OAUTH_BASE_URL_DEVELOPMENT;
        graphBaseUrl = GRAPH_BASE_URL_DEVELOPMENT;
    }

    /**
     * Leaves both base URLs as empty strings until a subclass calls PRODUCTION or DEVELOPMENT.
     */
    protected ZME_Base() {
    }

    public ZME_Base(ZME_Config config) {
        this.appName = config.appname;
        this.apiKey = config.apikey;
        this.secretKey = config.secretkey;
        this.useHttpPool = config.useHttpPool;
        
        // Any other env value, including null, selects production.
        if (config.env == ZME_Environment.DEVELOPMENT) {
            DEVELOPMENT();
        } else {
            PRODUCTION();
        }
    }

    public String getAppName() {
        return appName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    protected ZME_HttpClientIF getHttpClientAdapter() {
        // The pooled client is used only when both the static switch and this instance's flag are
        // true; clearing either one falls back to the plain client.
        if (enableHttpClientPool && useHttpPool) {
            return ZME_HttpClientWithPool.getInstance();
        } else {
            return ZME_HttpClient.getInstance();
        }
    }
}
