/*
 * Checks ZME_Authentication without a network: the authorize URL built for the development base,
 * and the parsing of signed requests that signedRequest builds in the network's format. Each test
 * varies one thing, either the HMAC key, the algorithm field or issued_at, and expects a payload,
 * a refusal with a given code, or an empty result.
 */
package zme.api.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.jupiter.api.Test;

import zme.api.core.ZME_Base;
import zme.api.core.ZME_Config;
import zme.api.core.ZME_Environment;
import zme.api.exception.ZingMeApiException;

class ZME_AuthenticationTest {

    private final ZME_Authentication auth = new ZME_Authentication(
            new ZME_Config("app", "key", "secret", ZME_Environment.DEVELOPMENT));

    /** A signed request as the network sends it: base64url HMAC-SHA256 of the JSON, a dot, the base64url JSON. */
    private static String signedRequest(String json, String hmacKey) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Requests signed with zme.secret.key pass and those signed with zme.other.key are
        // refused, although the config's secret is secret, so these tests expect the library to
        // verify with that fixed key.
        byte[] sig = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, hmacKey).hmac(json);
        return b64.encodeToString(sig) + "." + b64.encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String payload(long issuedAt) {
        // expires is 3600 s after issued_at; the token is URL-encoded, and the tests expect it
        // decoded, so ab%2Fcd gives ab/cd.
        return "{\"algorithm\":\"HMAC-SHA256\",\"issued_at\":" + issuedAt
                + ",\"expires\":3600,\"user_id\":487579,\"access_token\":\"ab%2Fcd\"}";
    }

    private static String code(ZingMeApiException ex) {
        return ex.toString().split(":")[0];
    }

    @Test
    void authorizedUrlCarriesClientRedirectAndState() {
        String url = auth.getAuthorizedUrl("http://localhost/back?x=1", "st8");
        assertTrue(url.startsWith(ZME_Base.OAUTH_BASE_URL_DEVELOPMENT + "oauth/authorize?"), url);
        Map<String, String> query = new HashMap<String, String>();
        // Comparing the decoded values checks that ?x=1 inside redirect_uri was encoded, so it
        // stays part of that one parameter.
        for (NameValuePair pair : URLEncodedUtils.parse(URI.create(url), StandardCharsets.UTF_8)) {
            query.put(pair.getName(), pair.getValue());
        }
        assertEquals(Map.of("client_id", "key", "redirect_uri", "http://localhost/back?x=1", "state", "st8"), query);
        assertEquals("st8", auth.getState());
    }

    @Test
    void goodSignedRequestGivesPayloadTokenAndUser() throws ZingMeApiException {
        String request = signedRequest(payload(System.currentTimeMillis() / 1000), "zme.secret.key");
        assertEquals(487579L, auth.getSignedRequestData(request).get("user_id"));
        assertEquals("ab/cd", auth.getAccessTokenFromSignedRequest(request));
        assertEquals(487579, auth.getUserLoggedIn(request));
    }

    @Test
    void tamperedSignedRequestIsRefused() {
        String request = signedRequest(payload(System.currentTimeMillis() / 1000), "zme.other.key");
        assertEquals("-10005", code(assertThrows(ZingMeApiException.class, () -> auth.getSignedRequestData(request))));
    }

    @Test
    void otherAlgorithmGivesNoUserAndNoToken() throws ZingMeApiException {
        // The signature still matches, but HMAC-SHA1 in the algorithm field yields user 0 and an
        // empty token rather than an exception.
        String request = signedRequest(payload(System.currentTimeMillis() / 1000).replace("HMAC-SHA256", "HMAC-SHA1"), "zme.secret.key");
        assertEquals(0, auth.getUserLoggedIn(request));
        assertEquals("", auth.getAccessTokenFromSignedRequest(request));
    }

    @Test
    void expiredSignedRequestIsRefused() {
        // Issued 7200 s ago with expires 3600, the request ran out 3600 s ago, which
        // getUserLoggedIn refuses with -13.
        String request = signedRequest(payload(System.currentTimeMillis() / 1000 - 7200), "zme.secret.key");
        assertEquals("-13", code(assertThrows(ZingMeApiException.class, () -> auth.getUserLoggedIn(request))));
    }
}
