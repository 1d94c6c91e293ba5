/*
 * Common contract for both HTTP clients: POST params to url and return the decoded reply data.
 */
package zme.api.connections;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

import zme.api.exception.ZingMeApiException;

public interface ZME_HttpClientIF {
	Object sendRequest(String url, Map<String, String> params) throws ClientProtocolException, IOException, ZingMeApiException;
}
