/*
 * Shared helpers for both HTTP clients. One turns a parameter map into form pairs. The other
 * decodes a JSON reply, returning its data field when error_code is zero and throwing
 * ZingMeApiException when the code is nonzero or the reply cannot be read.
 */
package zme.api.connections;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

import zme.api.core.JsonParser;
import zme.api.exception.ZingMeApiException;

public class ZME_HttpClientBase {
	private Logger _logger = Logger.getLogger(ZME_HttpClientBase.class);
	
	protected Object parseReponse(String response) throws ZingMeApiException {
		_logger.debug(">>>> parseResponse:" + response);
		Object ret = null;
		Map<String, Object> resp = JsonParser.parseMsgToMap(response);
		if (resp != null) {
			try {
				// A reply without an error_code key, or one the parser returns as null, yields
				// null rather than an exception.
				if (resp.containsKey("error_code")) {
					Long error_code = (Long)resp.get("error_code");
					if (error_code != 0) {
						String error_type = "";
						String error_message = "";
						if (resp.containsKey("error_type")) {
							error_type = resp.get("error_type").toString();
						}
						if (resp.containsKey("error_message")) {
							error_message = resp.get("error_message").toString();
						}
						throw new ZingMeApiException(String.valueOf(error_code), error_type, error_message);
					} else {
						ret = resp.get("data");
					}
				}
			} catch (ZingMeApiException ex) {
				throw ex;
			} catch (Exception ex) {
				// Any other failure, such as error_code not being a Long, is rethrown as a
				// ZingMeApiException with code -1000002.
				throw new ZingMeApiException("-1000002", "parseReponse", ex.getMessage());
			}
		}
		_logger.debug("<<<< parseResponse:" + response);
		return ret;
	}
	protected ArrayList<BasicNameValuePair> prepareRequestParameters(Map<String, String> params) {
		ArrayList<BasicNameValuePair> postParameters= new ArrayList<BasicNameValuePair>();
		for (String key : params.keySet()) {
			postParameters.add(new BasicNameValuePair(key, params.get(key)));
		}
		return postParameters;
	}
}
