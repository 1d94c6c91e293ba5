/*
 * Load-test worker: each instance fetches the caller's profile and friend list num times with one
 * access token and prints each result, so many instances in a pool call the API concurrently.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

import zme.api.core.ZME_Config;
import zme.api.exception.ZingMeApiException;
import zme.api.graph.ZME_Me;

class TestLoad implements Runnable {
	String name = "";
	String accessToken ="";
	int num = 1000;
	ZME_Config config = null;
	public TestLoad(String name, String accessToken) {
		super();
		this.name = name;
		// Every worker takes the static live configuration from test.
		config = test.configLive;
		this.accessToken = accessToken;
	}
	@Override
	public void run() {
		ZME_Me zmeMe = new ZME_Me(config);
		for (int i=0;i<num;i++) {
			try {
				testOutCanvas(zmeMe);
			} catch (Exception ex) {
				System.out.println(ex);
			}
		}
	}
	public void testOutCanvas(ZME_Me zmeMe) throws UnsupportedEncodingException, ClientProtocolException, IOException, ZingMeApiException {
		Map<String, Object> meInfo = zmeMe.getInfo(accessToken, "");
		List<Integer> fids = zmeMe.getFriends(accessToken);
		System.out.println(this.name + "#" + this.num + "." + meInfo + ".fids=" + fids.size());
	}
}
