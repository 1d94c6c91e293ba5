package zme.api.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UnknownFormatConversionException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import zme.api.exception.ZingMeApiException;

/**
 * Class that fully represents connection with ZME API. 
 * It builds HTTP Post requests, sends them and parses HTTP Post responses.
 *
 */
public class ZME_Connection {

	private static Logger log = Logger.getLogger(ZME_Connection.class);
	
	/** 
	 * Sends the request to given <code>URL</code> using POST and additional parameters specified in <code>params</code>
	 * map and returns <code>HashMap</code> : <b>(key, value)</b> object.<br>
	 * <br>
	 * @param url {@link String} value with request's <code>URL</code> where we send the request to.
	 * @param params {@link Map} containing key/value additional parameters
	 * @return {@link HashMap}<i> &#60String, Object &#62</i>
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws UnknownFormatConversionException 
	 * @throws ZingMeApiException when the answer is not JSON
	 */
	public static HashMap<String, Object> requestJSON(String url, Map<String, String> params) throws ClientProtocolException, IOException, UnknownFormatConversionException, ZingMeApiException 
	{		
		log.debug(">>>> requestJSON - url: " + url);
		
		// A new client is created for every call, so no connection or cookie state is shared
		// between requests.
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		
		// This writes into the caller's map, so the map must be modifiable and keeps these two
		// entries afterwards. Any "_ver" or "_client_ver" the caller supplied is overwritten. A
		// null map fails here.
		params.put("_ver", ZME_Base.GRAPHAPI_VERSION);
		params.put("_client_ver", "java-1.0");
		ArrayList<BasicNameValuePair> parameters = prepareRequestParameters(params);
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters);
		formEntity.setContentEncoding("UTF-8");
		post.setEntity(formEntity);
		
		// Protocol and I/O failures from sending the request propagate to the caller. Only
		// failures while reading the body become UnknownFormatConversionException.
		HashMap<String, Object> result;
		try {
			result = parseResponse(client.execute(post));
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		log.debug("<<<< requestJSON");
		
		return result;
	}
	
	/**
	 * Sends the string request to the given <code>URL</code> using POST and additional parameters specified in <code>params</code>
	 * The response from server is rough string format, which needs to be additionally parsed as JSON string.
	 * 
	 * @param url {@link String} value with request's <code>URL</code> where we send the request to.
	 * @param params {@link Map} containing key/value additional parameters
	 * @return {@link String} 
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws UnknownFormatConversionException
	 */
	public static String request(String url, Map<String, String> params) throws ClientProtocolException, IOException, UnknownFormatConversionException 
	{		
		log.debug(">>>> request - url: " + url);
		String result;
		
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		
		// This mutates the caller's map exactly as in requestJSON.
		params.put("_ver", ZME_Base.GRAPHAPI_VERSION);
		params.put("_client_ver", "java-1.0");
		ArrayList<BasicNameValuePair> parameters = prepareRequestParameters(params);
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters);
		formEntity.setContentEncoding("UTF-8");
		post.setEntity(formEntity);
		
		// If reading the body fails with an exception other than ParseException or IOException,
		// the result is an empty string.
		try {
			result = parseHttpResponseToString(client.execute(post));
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		log.debug("<<<< request");
		
		return result;
	}
	
	/**
	 * This method is used to take all given parameters from <code>parameters</code> map and put them in an {@link ArrayList}
	 * as required format for posting them to destination URL.
	 * 
	 * @param parameters
	 */
	public static ArrayList<BasicNameValuePair> prepareRequestParameters(Map<String, String> parameters)
	{
		ArrayList<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>(); 
		
		Set<String> keys = parameters.keySet();
		
		// The form fields follow the map's iteration order, so a HashMap gives no fixed order. An
		// empty map yields an empty list.
		for (String key : keys)
		{
			form.add(new BasicNameValuePair(key, parameters.get(key)));
		}
		
		return form;
	}
	
	/**
	 * Transforms {@link HttpResponse} object to {@link String} object that could be additionally parsed as JSON response.
	 * 
	 * @param response
	 * @return {@link String} 
	 * @throws UnknownFormatConversionException 
	 */
	private static String parseHttpResponseToString(HttpResponse response) throws UnknownFormatConversionException 
	{
		// A null response fails here, outside the try block.
		log.debug(">>>> parseHttpResponseToString - response: " + response.getEntity());
		String resp = "";
		
		try {
			// When the entity declares no charset, EntityUtils decodes the body as ISO-8859-1.
			resp = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			// Only these two types are rethrown. Any other exception, such as the one raised for a
			// null entity, is only logged, and the method returns "".
			if(e instanceof ParseException || e instanceof IOException)
			{
				throw new UnknownFormatConversionException("Unable to parse response object to string");
			}
		}
		
		log.debug("<<<< parseHttpResponseToString - resp: " + resp);
		return resp;
	}
	
	/**
	 * Parses the response from HTTP Post and returning {@link HashMap} object : <b>(key, value)</b> as a response.
	 * 
	 * @param response {@link HttpResponse} containing response directly from the HTTP Post request.
	 * @return {@link HashMap} <i>&#60String, Object&#62 </i> 
	 * @throws UnknownFormatConversionException 
	 */
	private static HashMap<String, Object> parseResponse(HttpResponse response) throws UnknownFormatConversionException, ZingMeApiException 
	{		
		log.debug(">>>> parseResponse");
		String resp = parseHttpResponseToString(response);
		HashMap<String, Object> result = (HashMap<String, Object>) JsonParser.parseMsgToMap(resp);

		log.debug("<<<< parseResponse");
		return result;
	}

}
