package zme.api.graph;

import zme.api.core.ZME_Base;

/**
 * Class for using the Graph API.
 *
 */
public class ZME_GraphAPI extends ZME_Base {
	
	/** Authorization token for successful use of API**/
	protected String accessToken = "";
	
	/** ME information ZME API path */
	protected static final String INFO_PATH = "me/@";
	/** FRIEND information ZME API path */
	protected static final String FRIEND_PATH = "me/friends/@";
	/** FAN information ZME API path */
	protected static final String IS_FAN_OF_PATH = "me/isfanof/@";
	/** FRIEND & User information ZME API path */
	protected static final String FRIEND_INFO_PATH = "user/info/@";
	
	/**
	 * Constructs an instance of graph API with given <code>accessToken</code> as parameter.
	 * Throws {@link IllegalArgumentException} if access token is not present or not valid.
	 * @param accessToken
	 */
	public ZME_GraphAPI(String accessToken)
	{
		// Only null and "" are rejected, so a whitespace-only token is accepted.
		if(!isAccessTokenValid(accessToken))
		{
			throw new IllegalArgumentException("You need to provide valid access token " + 
											   "in order to call graph API.");
		}
		// The setter is private and is only called after this check, so an instance never holds a
		// null or empty token.
		setAccessToken(accessToken);
	}
	
	/**
	 * Returns access token that's used in this instance.
	 */
	public String getAccessToken()
	{
		return accessToken;
	}
	
	/**
	 * Sets the value of access token for further use in calling the API.
	 * @param accessToken
	 */
	private void setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
	}
	
	/**
	 * Returns boolean value indicating whether <code>accessToken</code> is valid 
	 * <code>(accessToken != null && !"".equals(accessToken))</code>. 
	 * @param accessToken
	 * @return boolean
	 */
	private boolean isAccessTokenValid(String accessToken)
	{
		return (accessToken != null && !"".equals(accessToken));
	}

}
