/*
 * Sends one form-encoded POST per call through a fresh HTTP client that is shut down afterwards.
 * It adds the API version fields to the parameters and hands the reply body to the shared parser
 * in ZME_HttpClientBase. getInstance hands out a single process-wide instance.
 */
package zme.api.connections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import zme.api.core.ZME_Base;
import zme.api.exception.ZingMeApiException;

public class ZME_HttpClient extends ZME_HttpClientBase implements ZME_HttpClientIF {
	private Logger logger = Logger.getLogger(ZME_HttpClient.class);
	private static volatile ZME_HttpClientIF _instance = null;
	private final static Lock createLock_ = new ReentrantLock();
	/**
	 * Double-checked locking: the volatile field lets callers skip the lock once it is set, and
	 * the second check under the lock stops two racing threads from both constructing an instance.
	 */
	public static ZME_HttpClientIF getInstance() {
		if (_instance == null) {
			createLock_.lock();
			try {
				if (_instance == null) {
					_instance = new ZME_HttpClient();
				}
			} finally {
				createLock_.unlock();
			}
		}
		return _instance;
	}
	@Override
	public Object sendRequest(String url, Map<String, String> params) throws ClientProtocolException, IOException, ZingMeApiException {
		logger.debug(">>>> sendRequest - url: " + url);
		//construct and execute request
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(url);
			// These puts write into the caller's map, so it must be mutable, and it still holds
			// the version keys after the call.
			params.put("_ver", ZME_Base.GRAPHAPI_VERSION);
			params.put("_client_ver", ZME_Base.CLIENT_GRAPHAPI_VERSION);
			ArrayList<BasicNameValuePair> postParameters = prepareRequestParameters(params);
			httppost.setEntity(new UrlEncodedFormEntity(postParameters, Consts.UTF_8));
			HttpResponse resp = httpclient.execute(httppost);
			if (resp == null) return null;
			//parse response
			String respContent = EntityUtils.toString(resp.getEntity());
			Object ret = parseReponse(respContent);
			logger.debug("<<<< sendRequest - url: " + url);
			return ret;
		} finally {
			// Runs in finally so the client's connections are released whether the request returns
			// a value, returns null or throws.
			httpclient.getConnectionManager().shutdown();
		}
	}
}
