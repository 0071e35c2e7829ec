/*
 * Talks to the payment server with HTTP GET requests. Each public request builds its query with
 * put, which also appends every parameter value, in order, to sign. The key is then appended, the
 * result is MD5-hashed to uppercase hex and sent as the sign parameter. doSend runs doSend_ on a
 * new thread, with this object as its Runnable, and polls receiveString for up to 200 × 50 ms;
 * doSend_ reads a 4-byte little-endian length prefix and then the body, retrying on empty results.
 * Because sign, sendUrl and receiveString are instance state, one instance should run only one
 * request at a time.
 */
package com.ixtevik.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

class NetHander implements Runnable {

	/**
	 * Each request appends an .ashx endpoint name to this base.
	 */
	public String serverUrl = "http://sdk-server.example/paysdk/sdk/";
	/**
	 * Appended to the signature plaintext after all parameter values; it is never put in the URL.
	 */
	public String key = "YOUR_SIGN_KEY";

	/**
	 * The signature plaintext is orderCode followed by key. The result is true only when the
	 * response parses, Result is 0 and the nested Description JSON has OrderPaySatus equal to "1".
	 * A timeout (""), a parse failure or any other status gives false.
	 */
	public boolean getOrderResult(String orderCode) {
		boolean isPaid = false;
		String str = "";
		// Must be cleared, because put appends to this shared field.
		sign = "";
		String url = serverUrl + "GetOrderStatus.ashx";
		url = put(url, "OrderCode", orderCode, false);
		sign += key;
		sign = md5Upper(sign);
		url += "&sign=" + sign;
		System.out.println("getOrderResult url:" + url);
		str = doSend(url);
		System.out.println("getOrderResult str:" + str);
		receiveString = str;
		JSONObject jo;
		try {
			jo = new JSONObject(str);
			if (jo.getInt("Result") == 0) {
				JSONObject jo1 = new JSONObject(jo.getString("Description"));
				isPaid = jo1.getString("OrderPaySatus").equals("1");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isPaid;
	}

	/**
	 * Parameters are added in case-insensitive alphabetical order of name, and the signature joins
	 * their values in that same order, so reordering these calls changes the sign. Values go into
	 * the URL unencoded; a null extend becomes the text "null" in both the URL and the sign. The
	 * result is true only for Result 0 with Description "success".
	 */
	public boolean toupOrder(String orderCode, String bossId, int price,
			String notifyUrl, String cpId, String gameId, String userId,
			String extend) {
		boolean isSuccess = false;
		String str = "";
		sign = "";
		String url = serverUrl + "TopupOrder.ashx";
		url = put(url, "BossID", bossId, false);
		url = put(url, "Game_cpID", cpId, false);
		url = put(url, "Game_Extend", extend, false);
		url = put(url, "Game_GameID", gameId, false);
		url = put(url, "game_notify_url", notifyUrl, false);
		url = put(url, "Game_UserID", userId, false);
		url = put(url, "OrderCode", orderCode, false);
		// The price is sent as a decimal string, for example 100 becomes "100".
		url = put(url, "price", price + "", false);
		sign += key;
		sign = md5Upper(sign);
		url += "&sign=" + sign;
		System.out.println("url:" + url);
		str = doSend(url);
		System.out.println("str:" + str);
		receiveString = str;
		JSONObject jo;
		try {
			jo = new JSONObject(str);
			if (jo.getInt("Result") == 0) {
				isSuccess = jo.getString("Description").equals("success");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return isSuccess;
	}

	/**
	 * Returns QRImgUrl from the nested Description JSON, or "" for a nonzero Result or any parse
	 * failure. Only sku_name goes through encode, so the signature contains the |code| form of
	 * productInfo, not the raw text.
	 */
	public String getTwoDimensionCode(String orderCode, int price,
			String bossId, String notifyUrl, String payWay, String productInfo) {
		String retURL = "";
		String str = "";
		sign = "";
		String url = serverUrl + "getqrcode.ashx";
		url = put(url, "BossID", bossId, false);
		url = put(url, "OrderCode", orderCode, false);
		url = put(url, "PayWay", payWay, false);
		url = put(url, "sku_name", productInfo, true);
		sign += key;
		sign = md5Upper(sign);
		url += "&sign=" + sign;
		System.out.println("getTwoDimensionCode url:" + url);
		str = doSend(url);
		System.out.println("getTwoDimensionCode str:" + str);
		receiveString = str;
		JSONObject jo;
		try {
			jo = new JSONObject(str);
			if (jo.getInt("Result") == 0) {
				JSONObject jo1 = new JSONObject(jo.getString("Description"));
				retURL = jo1.getString("QRImgUrl");
			} else {
				retURL = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retURL;
	}

	/**
	 * Builds up the signature plaintext; each public request resets it before its first put.
	 */
	String sign = "";

	// 追加参数到 url，同时把参数值累加到签名串
	private String put(String url, String key, String v, boolean isEncode) {
		// The first parameter opens the query with "?" and later ones use "&". The default
		// serverUrl has no "?", so the first put of each request takes this branch.
		if (url.indexOf("?") == -1) {
			sign += isEncode ? encode(v) : v;
			url += "?" + key + "=" + (isEncode ? encode(v) : v);
		} else {
			sign += isEncode ? encode(v) : v;
			url += "&" + key + "=" + (isEncode ? encode(v) : v);
		}
		return url;
	}

	/**
	 * Runs on the worker thread that doSend starts, with sendUrl already set.
	 */
	public void run() {
		String str = doSend_(sendUrl);
		synchronized (this) {
			// 超过等待时间的线程不再写回，免得成为下一个请求的结果
			if (Thread.currentThread() == sendThread) {
				receiveString = str;
			}
		}
	}

	/**
	 * "" means no answer yet, which is what doSend polls for; it is also the value left after a
	 * timeout.
	 */
	public String receiveString = "";
	public String sendUrl = "";
	/**
	 * Counts doSend_ attempts for the current request; doSend resets it to 0.
	 */
	private int sendNum = 0;
	/**
	 * The thread whose answer counts; it is replaced under the lock on this object.
	 */
	private Thread sendThread = null;

	// 在子线程中发请求，最多轮询等待 200 次 x 50ms
	private String doSend(String url) {
		Thread th = new Thread(this);
		// Set under the same lock that run uses, so a late thread from an earlier call sees it is
		// no longer current and skips its write.
		synchronized (this) {
			sendThread = th;
			receiveString = "";
		}
		// Set before start(), so the worker thread is guaranteed to see these values.
		sendNum = 0;
		sendUrl = url;
		th.start();
		int num = 0;
		while (receiveString.equals("")) {
			// Gives up after 200 polls, about 10 s, and returns "", which the request methods'
			// JSON parsing turns into false or "".
			if (num >= 200) {
				break;
			}
			num++;
			try {
				Thread.sleep(50l);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return receiveString;
	}

	// 响应体以 4 字节小端长度开头，随后是内容；失败时最多重试 5 次
	private String doSend_(String url) {
		// With doSend resetting the counter, each request makes at most 5 attempts: attempts 1–4
		// may recurse on an empty result, and attempt 5 returns whatever it got.
		sendNum++;
		String str = "";
		InputStream data_In = null;
		ByteArrayOutputStream byteOut = null;
		HttpURLConnection conn = null;
		try {
			URL qurl = new URL(url);
			conn = (HttpURLConnection) qurl.openConnection();
			// A non-200 response leaves str as "" and leads to a retry. After a 200, the "no null"
			// marker means an exception while reading the body ends without a retry, but a
			// zero-length body still replaces it with "" and retries.
			if (200 == conn.getResponseCode()) {
				str = "no null";
				data_In = conn.getInputStream();
				byteOut = new ByteArrayOutputStream();
				int c = 0;
				byte[] l = new byte[4];
				data_In.read(l, 0, 4);
				// For example, the prefix bytes 0x10 0x00 0x00 0x00 give a length of 16.
				int length = getInt(l);
				int contentLength = conn.getContentLength();
				// Clamps the prefix to the bytes declared after it: a Content-Length of 20 allows
				// at most 16. An unknown length (-1) applies no clamp.
				if (contentLength >= 4 && length > contentLength - 4) {
					length = contentLength - 4;
				}
				// Copies one byte at a time and stops early at end of stream.
				for (int i = 0; i < length; i++) {
					c = data_In.read();
					if (c == -1) {
						break;
					}
					byteOut.write(c);
				}

				try {
					byte[] temp = byteOut.toByteArray();
					// Decodes with the platform default charset.
					str = new String(temp);
				} catch (Exception ex) {
					str = "no null";
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (byteOut != null) {
				try {
					byteOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				byteOut = null;
			}
			if (data_In != null) {
				try {
					data_In.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				data_In = null;
			}
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
		// An empty result recurses with the same URL until the attempt limit is reached.
		if (str == null || str.equals("")) {
			if (sendNum < 5) {
				str = doSend_(url);
			}
		}
		return str;
	}

	/**
	 * Reads the bytes as little-endian: byte i is shifted by 8*i bits, so {0x2C,0x01,0,0} gives
	 * 300. The 0xff mask makes each byte count as 0–255 before shifting, and a null array gives
	 * -1.
	 */
	private int getInt(byte[] data) {
		if (data == null) {
			return -1;
		}
		int num = 0;
		for (int i = 0; i < data.length; i++) {
			num += (data[i] & 0xff) << 8 * i;
		}
		return num;
	}

	// 还原 encode 的结果：|码值| 转回字符
	private String deCode(String str) {
		String rstr = "";
		String temp = "";

		// True between an opening and a closing "|", while the decimal digits collect in temp. For
		// example, "A|66|" decodes to "AB".
		boolean isStar = false;

		char[] ch = str.toCharArray();
		try {
			for (int i = 0; i < ch.length; i += 1) {
				if (isStar) {
					if (ch[i] == '|') {
						isStar = false;
						// A non-numeric code throws; the catch below then returns only what was
						// decoded before it.
						int tempInt = Integer.parseInt(temp);
						char chTemp = (char) tempInt;

						rstr += chTemp;
						temp = "";
					} else {
						temp += ch[i];
					}
				} else {
					if (ch[i] == '|') {
						isStar = true;
						temp = "";
					} else {
						rstr += ch[i];
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("decoding excption");
		}
		return rstr;
	}

	// 每个字符写成 |码值|
	private String encode(String s) {
		String ret = "";
		char[] ch = s.toCharArray();
		int[] changeInt;
		changeInt = new int[ch.length];
		for (int i = 0; i < ch.length; i += 1) {
			// Each UTF-16 code unit is written as its decimal value, so "Ab" becomes "|65||98|".
			changeInt[i] = ch[i];
			ret += "|" + changeInt[i] + "|";

		}
		return ret;
	}

	/**
	 * Hashes the plaintext's bytes in the platform default charset and writes two hex digits per
	 * byte, padding values 0–15 with a leading 0, then uppercases the result to 32 characters.
	 * Returns "" only if MD5 is unavailable.
	 */
	public static String md5Upper(String plainText) {
		String str = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte b[] = md.digest();
			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				// Java bytes are signed, so -1 becomes 255 and is written as "ff".
				int i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}

			str = buf.toString();
			str=str.toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return str;
	}
	/**
	 * Gives the same digest text as md5Upper, but in lowercase.
	 */
	public static String md5Lower(String plainText) {
		String str = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte b[] = md.digest();
			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				int i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}

			str = buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return str;
	}
}
