/*
 * Sends form-encoded POSTs through one long-lived HTTP client backed by a pooled connection
 * manager, so connections are reused across calls and threads. A daemon evictor thread started in
 * the constructor wakes every five seconds to close expired connections and any idle for over ten
 * seconds. Reply parsing comes from ZME_HttpClientBase. Transport failures are wrapped in
 * ZingMeApiException, while API errors pass through unchanged.
 */
package zme.api.connections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import zme.api.exception.ZingMeApiException;

public class ZME_HttpClientWithPool extends ZME_HttpClientBase implements ZME_HttpClientIF {
	/**
	 * Read only in the constructor, so a change affects only instances created after it.
	 */
	public static int MAX_CONNS_PER_ROUTE = 20;
	public static int MAX_CONNS_TOTAL = 100;

	private Logger logger = Logger.getLogger(ZME_HttpClientWithPool.class);
	private static volatile ZME_HttpClientIF _instance = null;
	private final static Lock createLock_ = new ReentrantLock();
	public static ZME_HttpClientIF getInstance() {
		if (_instance == null) {
			createLock_.lock();
			try {
				if (_instance == null) {
					_instance = new ZME_HttpClientWithPool();
				}
			} finally {
				createLock_.unlock();
			}
		}
		return _instance;
	}
	
	private PoolingClientConnectionManager cm = null;
	private HttpClient httpclient = null;
	private IdleConnectionEvictor connEvictor = null;
	public ZME_HttpClientWithPool() {
		super();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
		cm = new PoolingClientConnectionManager();
		cm.setDefaultMaxPerRoute(MAX_CONNS_PER_ROUTE);
		cm.setMaxTotal(MAX_CONNS_TOTAL);
		// All requests share this one client, so the pool limits cap concurrent connections at 20
		// per route and 100 overall.
		httpclient = new DefaultHttpClient(cm);
		connEvictor = new IdleConnectionEvictor(cm);
		// As a daemon, the evictor does not keep the JVM running once other threads end.
		connEvictor.setDaemon(true);
		connEvictor.start();
	}
	/**
	 * Stops the evictor and waits for it to exit before closing the pool, so the thread never
	 * touches a manager that is already shut down.
	 */
	public void finalize() throws Throwable {
		if (connEvictor != null) {
			connEvictor.shutdown();
			connEvictor.join();
		}
		if (httpclient != null) {
			httpclient.getConnectionManager().shutdown();
		}
	}
	@Override
	public Object sendRequest(String url, Map<String, String> params) throws ClientProtocolException, IOException, ZingMeApiException {
		Object ret = null;
		logger.debug(">>>> sendRequest - url: " + url);
		//construct and execute request
		try {
			HttpPost httppost = new HttpPost(url);
			BasicHttpContext context = new BasicHttpContext();
			ArrayList<BasicNameValuePair> postParameters = prepareRequestParameters(params);
			httppost.setEntity(new UrlEncodedFormEntity(postParameters, Consts.UTF_8));
			HttpResponse resp = httpclient.execute(httppost, context);
			if (resp == null) return null;
			//parse response
			// Reading the whole entity releases the connection back to the pool.
			String respContent = EntityUtils.toString(resp.getEntity());
			ret = parseReponse(respContent);
		} catch (ZingMeApiException ex) {
			throw ex;
		} catch (Exception ex) {
			// Any other error, such as an I/O or protocol failure, is wrapped with code -100005
			// and keeps its cause, so callers receive ZingMeApiException from this block.
			throw new ZingMeApiException("-100005", "httpclient", ex.getMessage(), ex);
		}
		logger.debug("<<<< sendRequest - url: " + url);
		return ret;
	}
	
	public static class IdleConnectionEvictor extends Thread {
		private final ClientConnectionManager connMgr;
		/**
		 * Volatile so that a flag set by shutdown on another thread is seen by the run loop.
		 */
		private volatile boolean shutdown;
		public IdleConnectionEvictor(ClientConnectionManager connMgr) {
			super();
			this.connMgr = connMgr;
		}
		public void run() {
			try {
				while (!shutdown) {
					// wait needs this monitor, and shutdown's notifyAll on the same object ends
					// the wait early, so the loop rechecks the flag instead of sleeping the full
					// five seconds.
					synchronized(this) {
						wait(5000);
						// Close expired and idle connections
						connMgr.closeExpiredConnections();
						connMgr.closeIdleConnections(10, TimeUnit.SECONDS);
					}
				}
			} catch (InterruptedException ex) {
				
			}
		}
		public void shutdown() {
			shutdown = true;
			synchronized(this) {
				notifyAll();
			}
		}
	}

}
