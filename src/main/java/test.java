/*
 * Exercises the API wrappers by hand: main runs the login-and-query path when the first argument
 * is "outcanvas" and the feed-signing path otherwise. The login path builds an authorization URL,
 * exchanges a code for an access token, and reads the user's profile, friends and fan status. It
 * then starts 50 TestLoad workers that share that token. Both paths use the static live
 * configuration.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;

import zme.api.core.ZME_Config;
import zme.api.core.ZME_Environment;
import zme.api.exception.ZingMeApiException;
import zme.api.feed.ZME_Feed;
import zme.api.feed.ZME_FeedItem;
import zme.api.graph.ZME_Me;
import zme.api.graph.ZME_User;
import zme.api.oauth.ZME_AccessTokenData;
import zme.api.oauth.ZME_Authentication;

public class test {
	static final String appName_dev = "test";
	static final String apiKey_dev = "YOUR_DEV_API_KEY";
	static final String secretKey_dev = "YOUR_DEV_SECRET_KEY" ;
	static final ZME_Environment env_dev = ZME_Environment.DEVELOPMENT;
	static final ZME_Config configDev = new ZME_Config(appName_dev, apiKey_dev, secretKey_dev, env_dev);
	static final String appName_live = "testgraphapi";
	static final String apiKey_live = "YOUR_LIVE_API_KEY";
	static final String secretKey_live = "YOUR_LIVE_SECRET_KEY";
	static final ZME_Environment env_live = ZME_Environment.PRODUCTION;
	/**
	 * Public so that TestLoad workers can read this same configuration object.
	 */
	public static final ZME_Config configLive = new ZME_Config(appName_live, apiKey_live, secretKey_live, env_live);

	public static void main(String[] args) throws Exception {
		test t = new test();
		if (args.length > 0 && args[0].equals("outcanvas")) {
			t.testOutCanvas();
		} else {
			t.testFeed();
		}
	}
	
	public void testFeed() throws ZingMeApiException {
		int uid = 487579;
		int userIdFrom = uid;
		int userIdTo = 0;
		int actId = 1;
		short tplId = 3;
		String objectId = "";
		String attachName = "Thập diện mai phục";
		String attachHref = "http://me.zing.vn/apps/thapdienmaiphuc";
		String attachCaption = "http://me.zing.vn/";
		String attachDescription = "Kết nghĩa vườn đào nhận quà khủng";
		short mediaType = 1;
		String mediaImage = "http://s180.avatar.zdn.vn/180/2/0/3/b/game.thapdienmaiphuc_180_15.jpg";
		String mediaSource = "http://me.zing.vn/apps/thapdienmaiphuc";
		String actionLinkText = "Thập diện mai phục";
		String actionLinkHref = "http://me.zing.vn/apps/thapdienmaiphuc";
		
		// Arguments are positional, so their order must match the constructor's parameter order.
		ZME_FeedItem feedItem = new ZME_FeedItem(
				userIdFrom,
				userIdTo,
				actId,
				tplId,
				objectId,
				attachName,
				attachHref,
				attachCaption,
				attachDescription,
				mediaType,
				mediaImage,
				mediaSource,
				actionLinkText,
				actionLinkHref
				);
		ZME_Config config = configLive;
		ZME_Feed zmeFeed = new ZME_Feed(config);
		// ZME_Feed derives the signature from the feed item under this config; it is only printed
		// here.
		String sig = zmeFeed.generateSignatureKey(feedItem);
		System.out.println("sig=" + sig);
		long feedId = 4584475422l;
		String validateKey = "YOUR_VALIDATE_KEY";
		// Checks the feed id against the validation key and prints the value the call returns.
		long feedId1 = zmeFeed.validateFeedId(feedId, validateKey);
		System.out.println("feedId1=" + feedId1);
	}
	
	public void testOutCanvas() throws UnsupportedEncodingException, ClientProtocolException, IOException, ZingMeApiException {
		ZME_Config config = configLive;
		String urlReturn = "http://localhost";
		String state = "123456";
		
		ZME_Authentication zmeAuth = new ZME_Authentication(config);
		// The printed URL is where a user logs in; the authorization code used below comes back on
		// the redirect to urlReturn.
		String urlLogin = zmeAuth.getAuthorizedUrl(urlReturn, state);
		System.out.println("urlLogin=" + urlLogin);
		String code = "YOUR_AUTHORIZATION_CODE";
		// Decoded first, because a code copied from a redirect URL may still be percent-encoded.
		code = URLDecoder.decode(code, "UTF-8");
		ZME_AccessTokenData accessTokenData = null;
		// A failed exchange is printed rather than rethrown, so execution continues past this
		// block.
		try {
			accessTokenData = zmeAuth.getAccessTokenFromCode(code);
		} catch (Exception ex) {
			System.out.println("Exception:" + ex.getMessage());
		}
		System.out.println(accessTokenData);
		String accessToken = accessTokenData.accessToken;
		ZME_Me zme_me = new ZME_Me(config);
		ZME_User zme_user = new ZME_User(config);
		Map<String, Object> meInfo = zme_me.getInfo(accessToken, "");
		List<Integer> fids = zme_me.getFriends(accessToken);
		// Looks up at most the first ten friends: 3 friends gives subList(0, 3), 25 gives
		// subList(0, 10), and none gives an empty list.
		List<Integer> fids_get = fids.subList(0, Math.min(10, fids.size()));
		List<Map<String, Object>> frds = zme_user.getInfo(accessToken, fids_get, "");
		System.out.println(frds);
		String profile = "zingme";
		boolean isFan = zme_me.isFanOf(accessToken, profile);
		System.out.println("isFanOf '" + profile + "'=" + isFan);
		int numThread = 50;
		// Pool size equals the worker count, so all 50 workers run at once, each making 1000
		// profile-and-friends rounds.
		ExecutorService fixedThreadsExecutor = Executors.newFixedThreadPool(numThread);
		for (int i=0;i<numThread;i++) {
			fixedThreadsExecutor.execute(new TestLoad("thread" + i, accessToken));
		}
		// shutdown accepts no new tasks but lets submitted ones finish; the loop then polls every
		// 10 ms so main returns only after all workers end.
		fixedThreadsExecutor.shutdown();
		while(!fixedThreadsExecutor.isTerminated()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
