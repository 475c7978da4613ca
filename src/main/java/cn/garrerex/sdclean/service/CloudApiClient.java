/*
 * Sends POST requests to a remote service whose endpoint URLs all come from one base URL.
 * generateCode, validatePayload and reportUninstall follow one sequence. Each builds a KeyedCipher
 * from CleanUtils' parsing of the app signature, sends the request, and decrypts the base64 "dnt"
 * response header with that cipher to get a key. On HTTP 200 it then decrypts the body, or its
 * "data" field, with CryptoUtils and that key. uploadUserData posts plain UTF-8 text and only
 * checks the status. Every call builds its own HttpClient, so requests share nothing beyond the
 * static URLs and the context.
 */
package cn.garrerex.sdclean.service;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import cn.garrerex.hash.DeviceMacProvider;
import cn.garrerex.hash.Sha1Hasher;
import cn.garrerex.sdclean.CleanUtils;
import cn.garrerex.sdclean.support.CryptoUtils;
import cn.garrerex.sdclean.support.KeyedCipher;
import cn.garrerex.sdclean.support.StreamUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudApiClient {

	/**
	 * Read once when the class loads, and the static block below builds every endpoint from it, so
	 * setting the property later changes nothing.
	 */
	private static String baseUrl = System.getProperty("sdclean.cloud.url", "http://api.example");
    private static String uninstallUrl;
	private static String generateUrl;
	private static String validateUrl;
	private static String uploadUrl;
	private static String installedCacheUrl;

    static {
    	uninstallUrl = baseUrl + "/queue/uninstall3";
		generateUrl = baseUrl + "/validate/generate";// 生成一段字符串用来加密、解密
		validateUrl = baseUrl + "/validate/val";// 私钥加密一段字符串，公钥端解密字符串，比较是否一致
		uploadUrl = baseUrl + "/queue/udata";
		installedCacheUrl = baseUrl + "/queue/installed_cache";
	}
	
	private Context context;
	/**
	 * Taken from the runtime class, so a subclass logs under its own name.
	 */
	private final String tag = this.getClass().getSimpleName();
	
	public CloudApiClient(Context context) {
		this.context = context;
	}

	private void setUserAgent(HttpRequest request) {
		request.setHeader("User-Agent", "CleanAndroidClient");
	}

	/**
	 * The client inflates gzip and deflate answers, which the requests ask for.
	 */
	private HttpClient createHttpClient(){
		final HttpClient client = new ContentEncodingHttpClient();
		// A new client is made per request, so these limits (10 s to connect, 30 s per socket
		// read) apply to each call on its own.
		client.getParams().setParameter("http.connection.timeout", 10 * 1000 /* ms */);
		client.getParams().setParameter("http.socket.timeout", 30 * 1000 /* ms */);
		return client;
	}

	/**
	 * 生成或获取 code
	 * @return 解密后的字符串，失败时为 null
	 */
	public String generateCode() throws IOException {
		KeyedCipher cipher;

		try {
			// Built before any network traffic; a CertificateException ends the call with null
			// without contacting the server.
			cipher = new KeyedCipher(CleanUtils.parsePublicKey(CleanUtils.getSignature(context)));
		} catch (CertificateException e) {
			Log.e(tag, "code init failed", e);
			return null;
		}

		HttpPost post = new HttpPost(generateUrl);
		setUserAgent(post);
        post.addHeader("Accept-Encoding", "gzip, deflate");

        byte[] aesKey = null;
		// An I/O failure here reaches the caller as IOException instead of being logged.
		HttpResponse response = createHttpClient().execute(post);

		try {
			// getFirstHeader gives null when the header is absent, so the next line then throws
			// inside this try. That case, bad base64 or a failed decrypt is only logged and leaves
			// aesKey null for the body step.
			Header dntHeader = response.getFirstHeader("dnt");
			String dntValue = dntHeader.getValue();

			Log.d(tag + "content_length", Long.toString(response.getEntity().getContentLength()));
			aesKey = cipher.decrypt(Base64.decode(dntValue, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(tag, "dnt failed", e);
		}

		// The status is checked only after the header step, so a non-200 answer still has its
		// header decoded and logged.
		if (response.getStatusLine().getStatusCode() == 200) {
			byte[] source = StreamUtils.readBytes(response.getEntity().getContent());
			byte[] out = CryptoUtils.decrypt(source, aesKey);
			// Decoded with the platform default charset.
			return new String(out);
		} else {
			Log.e(tag, "fetch remote data failed, http status:" + response.getStatusLine());
		}

		return null;
	}

	public String validatePayload(String payload) throws IOException {

		Random random = new SecureRandom();
		// Seconds since the epoch, as a decimal string.
		String timestamp = Long.toString(System.currentTimeMillis()/1000L);
		String nonce = Integer.toString(random.nextInt(Integer.MAX_VALUE));
		String echostr = Integer.toString(random.nextInt(Integer.MAX_VALUE));
		// The three strings are sorted before hashing so their order does not depend on which is
		// generated first. For example, nonce "42" and timestamp "900" sort to "42", "900",
		// "token", and the SHA-1 input is "42900token". Digits sort before lowercase letters, so
		// "token" always comes last.
		String[] arr = { "token", timestamp, nonce };
		Arrays.sort(arr);
		StringBuffer content = new StringBuffer();
		for(int i = 0; i < arr.length; i++){
			content.append(arr[i]);
		}
		String signature = Sha1Hasher.getInstance().hash(content.toString());

		// The opening brace is quoted because MessageFormat reads an unquoted { as the start of an
		// argument, while the closing brace after {5} is copied as is. Arguments are inserted as
		// given, without JSON escaping.
		String text = "'{'\"payload\":\"{0}\",\"mac\":\"{1}\",\"signture\":\"{2}\",\"timestamp\":\"{3}\",\"nonce\":\"{4}\",\"echostr\":\"{5}\"}";
		String requestText = MessageFormat.format(text, payload, new DeviceMacProvider(context).getMac(), signature, timestamp, nonce, echostr);

		KeyedCipher cipher;
		try {
			cipher = new KeyedCipher(CleanUtils.parsePublicKey(CleanUtils.getSignature(context)));
		} catch (CertificateException e) {
			Log.e(tag, "code init failed", e);
			// Unlike generateCode, failure here yields an empty string, which is also what every
			// other failure path below returns.
			return "";
		}

		HttpPost post = new HttpPost(validateUrl);
		setUserAgent(post);

        byte[] aesKey = null;
        Log.i(tag, Charset.defaultCharset().toString());

        // The JSON text is sent as UTF-8 bytes whatever the default charset logged above.
        post.setEntity(new ByteArrayEntity(StreamUtils.toBytes(requestText, "UTF-8")));
        post.addHeader("Accept-Encoding", "gzip, deflate");
		post.addHeader("Accept", "application/json");
		HttpResponse response = createHttpClient().execute(post);

		try {
			Header dntHeader = response.getFirstHeader("dnt");
			String dntValue = dntHeader.getValue();

			Log.d(tag + "content_length", Long.toString(response.getEntity().getContentLength()));
			aesKey = cipher.decrypt(Base64.decode(dntValue, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(tag, "dnt failed", e);
		}

		if (response.getStatusLine().getStatusCode() == 200) {
			byte[] source = StreamUtils.readBytes(response.getEntity().getContent());
			byte[] out = CryptoUtils.decrypt(source, aesKey);
			String result = new String(out);
			// Succeeds only when the decrypted body equals the random echostr sent in this
			// request, and then returns the caller's own payload unchanged.
			if(echostr.equals(result)){
				return payload;
			}
		} else {
			Log.e(tag, "fetch remote data failed, http status:" + response.getStatusLine());
		}

		return "";
	}

	public JSONObject reportUninstall(String[] params, String locale, String[] pkgs) throws Exception {
		KeyedCipher cipher;
		try {
			cipher = new KeyedCipher(CleanUtils.parsePublicKey(CleanUtils.getSignature(context)));
		} catch (CertificateException e) {
			Log.e(tag, "code init failed", e);
			return null;
		}

		HttpPost post = new HttpPost(uninstallUrl);
		setUserAgent(post);

		// The call's arrays become JSON arrays under "data" and "packages", next to "locale".
		JSONArray params_array = new JSONArray(Arrays.asList(params));

		JSONObject toPost = new JSONObject();
		toPost.put("locale", locale);
		toPost.put("data", params_array);
		toPost.put("packages", new JSONArray(Arrays.asList(pkgs)));

		byte[] aesKey = null;
        Log.i(tag, Charset.defaultCharset().toString());

        post.setEntity(new ByteArrayEntity(StreamUtils.toBytes(toPost.toString(), "UTF-8")));
        post.addHeader("Accept-Encoding", "gzip, deflate");
		post.addHeader("Accept", "application/json");
		HttpResponse response = createHttpClient().execute(post);

		try {
			Header dntHeader = response.getFirstHeader("dnt");
			String dntValue = dntHeader.getValue();

			Log.d(tag + "content_length", Long.toString(response.getEntity().getContentLength()));
			aesKey = cipher.decrypt(Base64.decode(dntValue, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(tag, "dnt failed", e);
		}

		if (response.getStatusLine().getStatusCode() == 200) {
			// Here the body is read as UTF-8 JSON, and only its "data" field is encrypted, as
			// base64 text. After decryption that field is parsed as a JSON array and written back
			// into the same object, which is returned with its other fields untouched. A missing
			// "data" field throws JSONException to the caller.
			String result = StreamUtils.readString(response.getEntity().getContent(), "UTF-8");
			JSONObject res_obj = new JSONObject(result);
			String data = res_obj.getString("data");
			Log.v(tag, data);
			byte[] bytes = Base64.decode(data, Base64.DEFAULT);
			byte[] out = CryptoUtils.decrypt(bytes, aesKey);
			res_obj.put("data", new JSONArray(new String(out)));
			return res_obj;
		} else {
			Log.e(tag, "fetch remote data failed, http status:" + response.getStatusLine());
		}

		return null;
	}

	/**
	 * Sends the string as UTF-8 without encryption or Accept-Encoding. Any status other than 200
	 * becomes an IOException, and the response body is not read.
	 */
	public void uploadUserData(String str) throws IOException {

		HttpPost post = new HttpPost(uploadUrl);
		setUserAgent(post);

		post.setEntity(new ByteArrayEntity(StreamUtils.toBytes(str, "UTF-8")));
		HttpResponse response = createHttpClient().execute(post);
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException("upload failed, http status:" + response.getStatusLine());
		}
	}

}
