package zme.api.oauth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

import zme.api.connections.ZME_HttpClientIF;
import zme.api.core.JsonParser;
import zme.api.core.ZME_Base;
import zme.api.core.ZME_Config;
import zme.api.exception.ZingMeApiException;

/**
 * OAuth2 helper that builds authorize URLs, exchanges codes or client credentials for access
 * tokens, and verifies HMAC-SHA256 signed requests. It keeps the last non-empty state passed to
 * getAuthorizedUrl.
 */
public class ZME_Authentication extends ZME_Base {
    private static Logger log = Logger.getLogger(ZME_Authentication.class);

    /** authorizationCode from oauth2 */
    private String authorizationCode = "";

    private String state = "";

    private static final String LOGIN_PATH = "oauth/authorize";
    private static final String ACCESS_TOKEN_PATH = "oauth/accesstoken";

    public ZME_Authentication(ZME_Config config) {
        super(config);
    }

    /**
     * Decode SignedRequest
     *
     * @param signedRequest Singed Request
     * @return SignedRequest data that retrive from the encrypted message
     * @throws ZingMeApiException when message format is incorrect
     */
    public Map<String, Object> getSignedRequestData(String signedRequest) throws ZingMeApiException {
        // Throws ZingMeApiException on a bad signature or an empty payload, and returns null for
        // an unsupported algorithm.
        return this.parseSignedRequest(signedRequest);
    }

    public String getState() {
        return state;
    }

    private void setState(String state) {
        // Case-insensitive comparison: a new state differing only in letter case keeps the stored
        // value.
        if (!this.state.equalsIgnoreCase(state))
            this.state = state;
    }

    /**
     * To get authorized url
     *
     * @param redirectUrl redirect URL
     * @param state state
     * @return Url after user authorized
     */
    public String getAuthorizedUrl(String redirectUrl, String state) {
        log.debug(">>>> getAuthorizedUrl");

        String endpoint = oauthBaseUrl + LOGIN_PATH;
        HashMap<String, String> parameters = this.getParametersForAuthorize(redirectUrl, state);
        // Parameters come from a HashMap, so their order in the query string is unspecified;
        // values are form-encoded as UTF-8.
        String authorizedUrl = endpoint + "?" + URLEncodedUtils.format(this.prepareRequestParameters(parameters), "UTF-8");
        log.debug("<<<< getAuthorizedUrl - authorizedUrl: " + authorizedUrl);

        return authorizedUrl;
    }

    /**
     * Get user login information by SignedRequest
     *
     * @param signedRequest signed Request
     * @return user_id when it's valid. Otherwise return 0;
     * @throws ZingMeApiException when message format is incorrect
     */
    public int getUserLoggedIn(String signedRequest) throws ZingMeApiException {
        log.debug(">>>> getUserLoggedIn");

        int uid = 0;
        Map<String, Object> data = this.getSignedRequestData(signedRequest);
        if (data != null && this.isSignedRequestValid(data)) {
            try {
                uid = ((Long) data.get("user_id")).intValue();
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
                throw new ZingMeApiException(e.getMessage());
            }

        }

        log.debug("<<<< getUserLoggedIn - uid: " + uid);

        return uid;
    }

    /**
     * Get Access token from signedRequest
     *
     * @param signedRequest signed Request
     * @return Access token information if it is valid; Otherwise return empty
     * @throws ZingMeApiException when message format is incorrect
     */
    public String getAccessTokenFromSignedRequest(String signedRequest) throws ZingMeApiException {

        log.debug(">>>> getAccessTokenFromSignedRequest");

        String _accessToken = "";
        Map<String, Object> data = this.getSignedRequestData(signedRequest);

        if (data != null && this.isSignedRequestValid(data)){
            try {
                // The token inside the payload is URL-encoded and is decoded as UTF-8 before being
                // returned.
                _accessToken = URLDecoder.decode(data.get("access_token").toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.debug(e.getMessage(), e);
                throw new ZingMeApiException(e.getMessage());
            }
        }

        log.debug("<<<< getAccessTokenFromSignedRequest");

        return _accessToken;
    }

    /**
     * Get Access Token from GOT by authorization code.
     *
     * @param authorizationCode authorization code
     * @return Access token information
     * @throws IOException when there is connection issue
     * @throws ClientProtocolException when there is client protocol issue
     * @throws ZingMeApiException when result of response is not expected
     */
    public ZME_AccessTokenData getAccessTokenFromCode(String authorizationCode) throws IOException,
                    ZingMeApiException, ClientProtocolException, NullPointerException {
        log.debug(">>>> getAccessTokenFromCode");
        ZME_AccessTokenData ret = null;

        //-- Get Access Token from getAccessToken
        String url = oauthBaseUrl + ACCESS_TOKEN_PATH;
        HashMap<String, String> params = this.getParametersForAccessToken(authorizationCode);
        ZME_HttpClientIF client = this.getHttpClientAdapter();
        Object resp = client.sendRequest(url, params);
        try {
            if (resp != null) {
                ret = new ZME_AccessTokenData();
                Map<String, Object> data = (HashMap<String, Object>) resp;
                // Every token built here is marked type 1.
                ret.type = 1;
                if (data.containsKey("access_token"))
                    ret.accessToken = data.get("access_token").toString();
                if (data.containsKey("expires")) {
                    ret.expiresTime = Integer.valueOf(data.get("expires").toString());
                    // The server sends a lifetime in seconds; adding the current epoch seconds
                    // makes it absolute, e.g. 3600 at now=1000 gives 4600.
                    ret.expiresTime += (int) (System.currentTimeMillis() / 1000);
                }
            }
        } catch (Exception ex) {
            log.error("Exception in ZME_Authentication.getAccessTokenFromCode", ex);
            throw new ZingMeApiException(ex.getMessage());
        }

        log.debug("<<<< getAccessTokenFromCode - expiresTime: " + (ret == null ? null : ret.expiresTime));

        return ret;
    }

    /**
     * Get Access Token from GOT by authorization code of application
     *
     * @return Access token information if it is valid; Otherwise return null
     * @throws IOException when there is connection issue
     * @throws ClientProtocolException when there is client protocol issue
     * @throws ZingMeApiException when result of response is not expected
     */
    public ZME_AccessTokenData getAccessTokenForAppAuthentication() throws ZingMeApiException,
                    ClientProtocolException, IOException {
        ZME_AccessTokenData ret = null;

        HashMap<String, String> params = this.getParametersForAccessTokenAppOnly();
        String url = oauthBaseUrl + ACCESS_TOKEN_PATH;
        ZME_HttpClientIF client = this.getHttpClientAdapter();
        Object resp = client.sendRequest(url, params);
        try {
            // A null response makes this method return null.
            if (resp != null) {
                ret = new ZME_AccessTokenData();
                Map<String, Object> data = (HashMap<String, Object>) resp;
                ret.type = 1;
                if (data.containsKey("access_token"))
                    ret.accessToken = data.get("access_token").toString();
                if (data.containsKey("expires")) {
                    ret.expiresTime = Integer.valueOf(data.get("expires").toString());
                    ret.expiresTime += (int) (System.currentTimeMillis() / 1000);
                }
            }
        } catch (Exception ex) {
            log.error("Exception in ZME_Authentication.getAccessTokenForAppAuthentication", ex);
            throw new ZingMeApiException(ex.getMessage());
        }

        return ret;
    }

    /**
     * TO determine if API_KEY is corrected
     *
     * @param apiKey API_KEY
     * @return true when it is correct; Otherwise return false;
     */
    private boolean isApiKeyValid(String apiKey) {
        if (apiKey != null && !apiKey.equals(""))
            return true;
        return false;
    }

    /**
     * To determine if SECRET_KEY is corrected
     *
     * @param secretKey SECRET_KEY
     * @return true when it is correct; Otherwise return false;
     */
    private boolean isSecretKeyValid(String secretKey) {
        if (secretKey != null && !secretKey.equals(""))
            return true;
        return false;
    }

    /**
     * To prepare HashMap parameters for getAuthorizeUrl
     *
     * @param redirectUrl Redirect URL
     * @param state state
     * @return HashMap Parameters
     */
    private HashMap<String, String> getParametersForAuthorize(String redirectUrl, String state) {
        log.debug(">>>> getParametersForAuthorize");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", this.getApiKey());
        params.put("redirect_uri", redirectUrl);
        // State is optional; null or empty omits the parameter and leaves the stored state
        // unchanged.
        if (state != null && !state.equals("")) {
            this.setState(state);
            params.put("state", state);
        }

        log.debug("<<<< getParametersForAuthorize");
        return params;
    }

    protected ArrayList<BasicNameValuePair> prepareRequestParameters(Map<String, String> params) {
        ArrayList<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
        // prepare parameters
        for (String key : params.keySet()) {
            postParameters.add(new BasicNameValuePair(key, params.get(key)));
        }
        return postParameters;
    }

    /**
     * To prepare parameters for getAccessToken method
     *
     * @param code Code
     * @return Relative parameters for getting Access Token
     */
    private HashMap<String, String> getParametersForAccessToken(String code) {
        log.debug(">>>> getParametersForAccessToken");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", this.getApiKey());
        params.put("client_secret", this.getSecretKey());
        // Authorization-code exchange: the code from the authorize redirect is sent together with
        // the client secret.
        params.put("code", code);

        log.debug("<<<< getParametersForAccessToken");
        return params;
    }

    /**
     * To prepare parameters for getting Access Token of application authorization
     *
     * @return Relative parameters for getting Access Token
     */
    private HashMap<String, String> getParametersForAccessTokenAppOnly() {
        log.debug(">>>> getParametersForAccessTokenAppOnly");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", this.getApiKey());
        params.put("client_secret", this.getSecretKey());
        // Client-credentials grant: the application authenticates with its own id and secret, with
        // no user authorization code.
        params.put("grant_type", "client_credentials");

        log.debug("<<<< getParametersForAccessTokenAppOnly");
        return params;
    }

    /**
     * To decode SignedRequest message
     *
     * @param signedRequest SignedRequests
     * @return information that retrieved from encrypted message
     * @throws ZingMeApiException When exception is thrown of when it does not match expected
     */
    private Map<String, Object> parseSignedRequest(String signedRequest) throws ZingMeApiException {
        //-- 1. Execute decrypting
        String[] signedRequests = signedRequest.split("[.]");
        // signedRequest is "<signature>.<payload>", both base64url; input without a dot throws
        // ArrayIndexOutOfBoundsException, not ZingMeApiException.
        byte[] sig = this.decodeBase64Bytes(signedRequests[0]);
        String payload = this.decodeBase64(signedRequests[1]);

        //-- 2. Parsing JSON data
        Map<String, Object> data = JsonParser.parseMsgToMap(payload);
        // Null or empty JSON is reported as error -10002 rather than returned.
        if (data != null && !data.isEmpty()) {
            //-- 3. Check SIG
            // 3.1 Check algorithm
            if (!data.get("algorithm").toString().equalsIgnoreCase("HMAC-SHA256")) {
                log.debug("Unknown algorithm. Expected HMAC-SHA256");
                return null;
            }

            // 3.2 Check Signed from data previously
            byte[] expectedSig = null;
            try {
                // The HMAC covers the decoded payload text, not the raw base64 segment, so the
                // signer must have signed that exact JSON string.
                expectedSig = this.generateSigBytes(payload);
            } catch (Exception e) {
                // Any exception from signing leaves expectedSig null, which the check below
                // reports as a bad signature.
                if (e instanceof InvalidKeyException || e instanceof NoSuchAlgorithmException)
                    expectedSig = null;
            }
            // MessageDigest.isEqual takes the same time wherever the bytes differ, so a mismatch
            // does not reveal how many leading bytes matched.
            if (expectedSig == null || !MessageDigest.isEqual(sig, expectedSig)) {// Signed is incorrect
                log.debug("Bad Signed JSON signature!");
                throw new ZingMeApiException("-10005", "ClientGraphAPIException", "Bad Signed JSON signature!");
            }

        } else {
            throw new ZingMeApiException("-10002", "ClientGraphAPIException",
                            "Can not get access token from signed request");
        }

        return data;
    }

    /**
     * To decode Base64
     *
     * @param encodeString encoded string
     * @return decoded string
     */
    private String decodeBase64(String encodeString) {
        return new String(this.decodeBase64Bytes(encodeString));
    }

    private byte[] decodeBase64Bytes(String encodeString) {
        // Maps the URL-safe alphabet back to standard Base64 before decoding.
        encodeString = encodeString.replace("-", "+").replace("_", "/");
        return Base64.decodeBase64(encodeString);
    }

    /**
     * To generate Sig
     *
     * @param payload playload string
     * @return Encoded message
     * @throws NoSuchAlgorithmException When there is no such algorithms
     * @throws InvalidKeyException When there is no such keys
     */
    private String generateSig(String payload) throws NoSuchAlgorithmException, InvalidKeyException {
        return new String(this.generateSigBytes(payload));
    }

    private byte[] generateSigBytes(String payload) throws NoSuchAlgorithmException, InvalidKeyException {
        String key = this.getHashSecretKey();
        Mac mac = Mac.getInstance("HmacSHA256");
        // getBytes uses the platform default charset for both key and payload, so non-ASCII values
        // must encode the same way on the signing side.
        SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA256");
        mac.init(secret);
        return mac.doFinal(payload.getBytes());
    }

    private String getHashSecretKey() {
        // HMAC key is "zme.<secret>.<apiKey>"; secret "s" and api key "k" give "zme.s.k".
        return "zme." + this.getSecretKey() + "." + this.getApiKey();
    }

    /**
     * to determine if signed request is valid
     *
     * @param signedRequestData data SignedRequest
     * @return True if it is valid; Otherwise return FALSE.
     * @throws ZingMeApiException when message format is incorrect
     */
    private boolean isSignedRequestValid(Map<String, Object> signedRequestData) throws ZingMeApiException {
        // issued_at is epoch seconds and expires is a lifetime in seconds; issued 1000 with
        // expires 3600 stays valid until current exceeds 4600. A missing key throws
        // NullPointerException and a non-numeric value throws NumberFormatException.
        long issuedAt = Long.parseLong(signedRequestData.get("issued_at").toString());
        long expires = Long.parseLong(signedRequestData.get("expires").toString());
        long current = System.currentTimeMillis() / 1000;

        if (current > issuedAt + expires) {
            throw new ZingMeApiException("-13", "OAuthException", "Signed request has been expired");
        }

        // This method never returns false; an invalid request surfaces as an exception.
        return true;
    }
}
