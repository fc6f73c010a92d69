/*
 * Signs OAuth 1.0 requests with HMAC-SHA1 and sends HTTP requests through Apache HttpClient or
 * HttpURLConnection, returning response bodies as strings. addOAuthParams fills in protocol
 * parameters that signParams then sorts, encodes and signs, optionally building an Authorization
 * value. The post and get helpers build the URL with buildUrl and copy a header Bundle onto the
 * request, but differ in how failures surface: some throw, while executeOrError and
 * executeSignedText return a JSON string with an "error" object. Requests signed by a signpost
 * OAuthConsumer go through executeSigned or executeSignedText.
 */
package com.elnolia.uploader.util;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import android.os.Bundle;
import android.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class OAuthUtil {

	private static final String TAG = OAuthUtil.class.getName();
	
	/**
	 * Returns a new Bundle that copies params and adds, only where missing, a nonce (current
	 * milliseconds), a timestamp (current seconds), the method HMAC-SHA1 and version 1.0. A
	 * non-empty consumerKey or token always overwrites its entry.
	 */
	public static Bundle addOAuthParams(Bundle params, String consumerKey, String token){
		
		Bundle oauthParams = new Bundle();
		
		if(params!=null && !params.isEmpty()){
			oauthParams.putAll(params);
		}
				
		if (!oauthParams.containsKey("oauth_nonce")) {
			oauthParams.putString("oauth_nonce", String.valueOf(System.currentTimeMillis()));
		}
		if (!oauthParams.containsKey("oauth_timestamp")) {
			oauthParams.putString("oauth_timestamp", String.valueOf(System.currentTimeMillis()/1000)); 
		}

		if (!oauthParams.containsKey("oauth_signature_method")) {
			oauthParams.putString("oauth_signature_method", "HMAC-SHA1");
		}
		if (!oauthParams.containsKey("oauth_version")) {
			oauthParams.putString("oauth_version", "1.0");
		}
		
		if(consumerKey!=null && consumerKey.length()>0){
			oauthParams.putString("oauth_consumer_key", consumerKey);
		}
		
		if(token!=null && token.length()>0){
			oauthParams.putString("oauth_token", token);
		}
		
		return oauthParams;
	}
	
	/** Encodes as OAuth asks (RFC 3986): a space as %20, '*' as %2A, and '~' left as it is */
	private static String percentEncode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/**
	 * Signs all entries of params and returns a new Bundle with "oauth_signature" added. Because
	 * addOAuthParams gets a null key and token here, oauth_consumer_key and oauth_token must
	 * already be in params to be signed; oauthToken only forms the second half of the HMAC key.
	 */
	public static Bundle signParams(Bundle params, String url, String method, String consumerSecret, String oauthToken, boolean asHeader) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {

		Bundle signedParams = addOAuthParams(params, null, null);

		// TreeMap orders the parameters by key, as the base string needs; keys go in unencoded and
		// only values are percent-encoded.
		SortedMap<String, String> orderedParams = new TreeMap<String, String>();
				
		for (String key : signedParams.keySet()) {
			
			orderedParams.put(key, signedParams.getString(key));
		}

		StringBuilder query = new StringBuilder();

		for (Map.Entry<String, String> parameter : orderedParams.entrySet()) {
			query.append('&').append(parameter.getKey()).append('=').append(percentEncode(parameter.getValue()));
		}
		
		// Drops the '&' written before the first pair; the check guards deleteCharAt, which throws
		// on an empty builder.
		if(query.length()>0){
			query.deleteCharAt(0);
		}
	
		// The query is encoded a second time as one part of the base string, e.g. "a=x%20y" becomes
		// "a%3Dx%2520y".
		String baseString = method + "&" + percentEncode(url) + "&" + percentEncode(query.toString());
				
		Logger.logVerbose(TAG, "base string=\"" + baseString + "\"");		
		
		Mac mac = Mac.getInstance("HmacSHA1");
		
		// The HMAC key joins the consumer secret and the token with '&', e.g. "cs&ts", or "cs&"
		// when oauthToken is null or empty.
		String secretString = consumerSecret + "&" + (oauthToken==null||oauthToken.length()<=0? "":oauthToken);
		
		SecretKeySpec secret = new SecretKeySpec(secretString.getBytes("UTF-8"), mac.getAlgorithm());

		mac.init(secret);

		byte[] digest = mac.doFinal(baseString.getBytes());

		// NO_WRAP keeps the Base64 signature on one line so it fits in a parameter or header
		// value.
		signedParams.putString("oauth_signature", new String(Base64.encode(digest,Base64.NO_WRAP)));
		
		Logger.logVerbose(TAG, "signature=\"" + signedParams.getString("oauth_signature") + "\"");		
		
		// Builds OAuth realm="", key="value", ... from every sorted parameter plus the signature,
		// and stores it in the returned Bundle under "Authorization", where the caller must pick
		// it up.
		if (asHeader){
			orderedParams.put("oauth_signature", signedParams.getString("oauth_signature"));
			
			StringBuilder authorization = new StringBuilder(	// initializing with realm parameter.
					"OAuth realm=\"\"");
								
			for (String key : orderedParams.keySet()){
				
				authorization.append(", ").append(key).append("=\"").append(URLEncoder.encode(orderedParams.get(key), "UTF-8")).append('"');
			}
			
			signedParams.putString("Authorization",authorization.toString());
			
			Logger.logVerbose(TAG, "oauth=\"" + authorization.toString() + "\"");
		}
		
		return signedParams;
	}		

	public static HttpPost createRequest(String url) {

		Logger.logVerbose(TAG, "URL=" + url);
		
		HttpPost req = new HttpPost(url); 
		
		// Turning off Expect: 100-continue sends the body at once instead of waiting for the
		// server's interim reply.
		req.getParams().setParameter("http.protocol.expect-continue", Boolean.FALSE);
		return req;
	}

	/**
	 * Returns the body whatever the HTTP status; a connect or read failure becomes
	 * {"error":{"message":...,"type":"IOException"}} instead of an exception.
	 */
	private static String executeOrError(HttpClient client, HttpRequestBase request) {
		String answer = "";

		HttpResponse response = null;
		try {
			response = client.execute(request);
		} catch (IOException e) {
			Logger.logError(TAG,"Error executing", e);

			JSONObject err = new JSONObject();
			JSONObject error = new JSONObject();
			try {
				error.put("message", e.getMessage());
				error.put("type", "IOException");
				err.put("error", error);

			} catch (JSONException j) {

			}
			return err.toString();
		}

		try {
			answer = readBody(response);
		} catch (IOException e) {
			Logger.logError(TAG,"Error reading response", e);

			JSONObject err = new JSONObject();
			JSONObject error = new JSONObject();
			try {
				error.put("message", e.getMessage());
				error.put("type", "IOException");
				err.put("error", error);

			} catch (JSONException j) {

			}
			answer = err.toString();
		}

		return answer;
	}

	/**
	 * Lines are joined with nothing between them, as readLine drops terminators; consuming the
	 * content afterwards releases the connection. A response with no entity gives an empty string.
	 */
	public static String readBody(HttpResponse response) throws IOException {

		String body = "";
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()), 2048);

			String line = "";

			while ((line = reader.readLine()) != null) {
				body += line;
			}
			
			response.getEntity().consumeContent();
		}
		
		return body;
	}
	
	/**
	 * Lines are joined without separators, and the stream is closed even when reading fails; a
	 * null stream, as from a missing error stream, gives an empty string.
	 */
	public static String readStream(InputStream is) throws IOException {

		if(is == null){
			return "";
		}
		
        StringBuilder total = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
        String line;
        try {
			while ((line = reader.readLine()) != null) {
				total.append(line);
			}
		} finally {
			try{
				is.close();
			} catch (IOException e) {}
		}
		return total.toString();
	}

	/**
	 * Appends params as a URL-encoded query and leaves keys as they are, e.g. "/p" with a="x y"
	 * and t={"1","2"} gives "/p?a=x+y&t=1&t=2", in Bundle key order. Null or empty params leave
	 * url unchanged.
	 */
	private static String buildUrl(String url, Bundle params) throws UnsupportedEncodingException{
		String requestUrl = url;

		if (params != null && !params.isEmpty() ) {

			StringBuilder post = new StringBuilder();
			
			for (String key : params.keySet()) {		
				
				if(params.get(key) instanceof String[]){
					for(String param : params.getStringArray(key)){
						post.append('&').append(key).append('=').append(URLEncoder.encode(param, "UTF-8"));
					}
				} else{
					post.append('&').append(key).append('=').append(URLEncoder.encode(params.getString(key), "UTF-8"));
				}				
			}
			post.deleteCharAt(0);

			requestUrl += "?" + post.toString();
		}
		
		Logger.logVerbose(TAG, requestUrl);
		
		
		return requestUrl;
	}
	
	/**
	 * Form-encodes body as key=value pairs with URL-encoded values; a null or empty body yields
	 * "", which executeHttp still sends with Content-Length 0.
	 */
	public static String postBundle(String url, Bundle header, Bundle params, Bundle body) throws IOException {
		
		StringBuilder post = new StringBuilder();
		if (body != null && !body.isEmpty()) {

			for (String key : body.keySet()) {		
				post.append('&').append(key).append('=').append(URLEncoder.encode(body.getString(key), "UTF-8"));
			}
			post.deleteCharAt(0);
		}
		
		return postString(url, header, params, post.toString());
	}
	
	/**
	 * Passing oauth as true makes executeHttp send a form Content-Type whenever params is
	 * non-empty.
	 */
	public static String postString(String url, Bundle header, Bundle params, String body) throws IOException {

		return postRaw(url, header, params, body, true);
	}

	public static String postRaw(String url, Bundle header, Bundle params, String body, boolean oauth) throws IOException {
		
		return executeHttp("POST", url, header, params, body, oauth);
	}
	
	public static String signedPostBody(String url, Bundle header, Bundle params, String body, OAuthConsumer signer) throws IOException {
		
		return executeSignedText("POST", url, header, params, body, signer);
	}
	
	public static String getRequest(String url, Bundle headers, Bundle params, boolean oauth) throws IOException {
		
		return executeAndParse("GET", url, headers, params, oauth);
	}
	
	public static String signedGet(String url, Bundle header, Bundle params, OAuthConsumer signer) throws OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException, UnsupportedEncodingException, IOException {
		// The empty MultipartEntity is never attached, since executeSigned sets an entity only on
		// POST.
		return executeSigned("GET", url, header, params, new MultipartEntity(), signer);		
	}

	public static String signedPost(String url, Bundle header, Bundle params, MultipartEntity body, OAuthConsumer signer) throws OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException, UnsupportedEncodingException, IOException {
		return executeSigned("POST", url, header, params, body, signer);		
	}
	
	/**
	 * Signs before adding the header entries, so the signer does not see them. A POST body is
	 * attached only when its length is positive, and BasicResponseHandler throws
	 * HttpResponseException for statuses of 300 and above.
	 */
	private static String executeSigned(String httpMethod, String url,
			Bundle header, Bundle params, MultipartEntity body, OAuthConsumer signer) throws OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException, UnsupportedEncodingException, IOException {
		
		HttpRequestBase req = null;
		
		if("POST".equals(httpMethod)){
			
			HttpPost post = new HttpPost(buildUrl(url, params));
			req = post;
			
			if(body!=null && body.getContentLength()>0){

				 post.setEntity(body);
			}
			
		} else {
			req = new HttpGet(buildUrl(url, params));
		}
		
		
		if (signer != null) {
			signer.sign(req);
		}
		
		if (header != null && !header.isEmpty()) {

			for (String key : header.keySet()) {		
			
				req.addHeader(key, header.getString(key));
			}
		}		
				
		return new DefaultHttpClient().execute(req, new BasicResponseHandler());
	}

	/**
	 * Unlike executeSigned, adds headers before signing, and reports URL-encoding and signing
	 * failures as {"error":{"message":...}}; network failures go through executeOrError. A body
	 * that cannot be set is logged and the request is sent without it.
	 */
	private static String executeSignedText(String httpMethod, String url, Bundle header, Bundle params, String body, OAuthConsumer signer) {

		HttpRequestBase req = null;
		
		try {
			if("POST".equals(httpMethod)){
				req = new HttpPost(buildUrl(url, params));
			} else {
				req = new HttpGet(buildUrl(url, params));
			}
		} catch (UnsupportedEncodingException e1) {
			
			Logger.logError(TAG, "Error creating request", e1);
			
			JSONObject error = new JSONObject();
			JSONObject msg = new JSONObject();
			try {
				msg.put("message", e1.getMessage());
				error.put("error", msg);
			} catch (JSONException e) {}
						
			return error.toString();
		}
		
		// A POST carries the body; a GET has none.
		if (body != null && body.length() > 0 && req instanceof HttpPost) {
			try {
				((HttpPost) req).setEntity(new StringEntity(body, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Logger.logError(TAG, "Error setting body", e);
			}
		}

		if(header!=null && !header.isEmpty()){
			
			for(String key : header.keySet()){
				req.addHeader(key, header.getString(key));
			}			
		}
		
		try {
			signer.sign(req);
		} catch (OAuthException e1) {
			Logger.logError(TAG, "Error signing", e1);
			JSONObject error = new JSONObject();
			JSONObject msg = new JSONObject();
			try {
				msg.put("message", e1.getMessage());
				error.put("error", msg);
			} catch (JSONException e) {}
						
			return error.toString();
		}
		
		return executeOrError(new DefaultHttpClient(), req);
	}
	
	/**
	 * Applies the form Content-Type before the header entries, so a Content-Type given in header
	 * replaces it. Any IOException leaves undeclared through sneakyThrow, and the connection is
	 * disconnected after sendAndRead, even when it fails.
	 */
	private static final String executeHttp(String type, String url, Bundle header, Bundle params, String post, boolean oauth) {

		try {
			url = buildUrl(url, params);

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(type);
			
			if (oauth && params!=null && !params.isEmpty() ) {
				
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			
			if(header!=null && !header.isEmpty()){
				
				for(String key : header.keySet()){
					conn.setRequestProperty(key, header.getString(key));
				}
			}
			
			// The declared length is the byte count of post.getBytes(), the same bytes sendAndRead
			// writes, so the fixed-length stream gets exactly that many; e.g. "a=b" gives 3.
			if(post != null){
				int length = post.getBytes().length;
				conn.setRequestProperty("Content-Length", Integer.toString(length));
				conn.setDoInput(true);
				conn.setFixedLengthStreamingMode(length);
			}

			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setDoOutput(true);
			String answer = "";
			try {
				answer = sendAndRead(conn, post);

			} catch (IOException e) {
				throw e;
			} finally {
				conn.disconnect();
			}
			return answer;
		} catch (IOException e) {
			throw OAuthUtil.<RuntimeException>sneakyThrow(e);
		}
	}
	
	private static String executeAndParse(String httpMethod, String url,
			Bundle header, Bundle params, boolean oauth) throws IOException {

		HttpRequestBase req = null;
		
		if("POST".equals(httpMethod)){
			req = new HttpPost(buildUrl(url, params));
		} else {
			req = new HttpGet(buildUrl(url, params));
		}
		
		if(header!=null && !header.isEmpty()){
			
			for(String key : header.keySet()){
				req.addHeader(key, header.getString(key));
			}
		}
		
		DefaultHttpClient client = new DefaultHttpClient();
		
		// With oauth true, BasicResponseHandler throws for statuses of 300 and above; otherwise
		// executeOrError returns any body and turns IO failures into a JSON error.
		return oauth?client.execute(req, new BasicResponseHandler()):executeOrError(client, req);
	}
	
	/**
	 * If getInputStream throws FileNotFoundException, as HttpURLConnection does for a not-found
	 * status, the body of the error stream is returned instead.
	 */
	public static String sendAndRead(HttpURLConnection conn, String body) throws IOException {
		
		conn.connect();
		
		if(body!=null){

			OutputStream stream = new BufferedOutputStream(conn.getOutputStream());
						
			stream.write(body.getBytes());
			stream.flush();
			stream.close();
		}
		
		String result = null;
		try{
			result = readStream(conn.getInputStream());
		} catch (FileNotFoundException e) {		
			result = readStream(conn.getErrorStream());
		}
		
		return result;
	}

	public static String getWithBody(String url, Bundle header, Bundle params, String body, OAuthConsumer signer) throws IOException {
		
		return executeSignedText("GET", url, header, params, body, signer);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so nothing is checked at runtime and the original exception
		// propagates; the RuntimeException return type only lets callers write throw before the
		// call.
		throw (T) thrown;
	}
}
