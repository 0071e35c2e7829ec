/*
 * A stand-in for the pay server that NetHander talks to; it is not the real billing service.
 * It listens on loopback (the SDK reaches it through the JVM's http.proxyHost and http.proxyPort),
 * keeps the orders in memory and answers TopupOrder.ashx, getqrcode.ashx and GetOrderStatus.ashx
 * as NetHander reads them: a 4-byte little-endian length, then the JSON. Its QR URL serves a
 * plain PNG. An order turns paid only through its own pay call, pay(orderCode) or
 * GET /pay?OrderCode=..., which stands for the player's phone. It is a plain socket server
 * because the JDK's HttpServer refuses the '|' that NetHander's encode() leaves in sku_name.
 */
package payserver;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class PayServer implements Runnable {
	private final String key;
	private final ServerSocket socket;
	private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
	private final Set<String> paid = ConcurrentHashMap.newKeySet();

	/** Signs are checked against key; port 0 picks a free one. */
	public PayServer(String key, int port) throws IOException {
		this.key = key;
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this, "pay-server");
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public String payUrl(String orderCode) {
		return "http://localhost:" + port() + "/pay?OrderCode=" + orderCode;
	}

	/** The values TopupOrder.ashx recorded for the order, or null. */
	public Map<String, String> order(String orderCode) {
		return orders.get(orderCode);
	}

	/** The phone's part: pays a recorded order. */
	public boolean pay(String orderCode) {
		return orders.containsKey(orderCode) && paid.add(orderCode);
	}

	public void close() throws IOException {
		socket.close();
	}

	public void run() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				serve(client);
			} catch (IOException e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void serve(Socket client) throws IOException {
		BufferedReader in = new BufferedReader(
				new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
		String requestLine = in.readLine();
		for (String header = requestLine; header != null && !header.isEmpty(); header = in.readLine()) {
		}
		String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
		if (parts.length < 2) {
			return;
		}
		String target = parts[1];
		if (target.startsWith("http://")) { // absolute form, as sent through a proxy
			int slash = target.indexOf('/', "http://".length());
			target = slash < 0 ? "/" : target.substring(slash);
		}
		int question = target.indexOf('?');
		String path = question < 0 ? target : target.substring(0, question);
		Map<String, String> query = new LinkedHashMap<>();
		if (question >= 0) {
			for (String pair : target.substring(question + 1).split("&")) {
				int eq = pair.indexOf('=');
				query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		String code = query.get("OrderCode");
		OutputStream out = client.getOutputStream();
		switch (path.substring(path.lastIndexOf('/') + 1)) {
		case "TopupOrder.ashx":
			boolean ok = signed(query);
			if (ok) {
				query.remove("sign");
				orders.put(code, query);
			}
			respond(out, "200 OK", "text/plain", framed(ok ? 0 : 1, ok ? "success" : "sign error"));
			break;
		case "getqrcode.ashx":
			boolean known = signed(query) && orders.containsKey(code);
			String qr = "{\"QRImgUrl\":\"http://localhost:" + port() + "/qrcode.png?OrderCode=" + code + "\"}";
			respond(out, "200 OK", "text/plain", framed(known ? 0 : 1, known ? qr : "no such order"));
			break;
		case "GetOrderStatus.ashx":
			known = signed(query) && orders.containsKey(code);
			String status = "{\"OrderPaySatus\":\"" + (paid.contains(code) ? 1 : 0) + "\"}";
			respond(out, "200 OK", "text/plain", framed(known ? 0 : 1, known ? status : "no such order"));
			break;
		case "qrcode.png":
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(180, 180, BufferedImage.TYPE_INT_RGB), "png", png);
			respond(out, "200 OK", "image/png", png.toByteArray());
			break;
		case "pay":
			boolean done = pay(code);
			respond(out, done ? "200 OK" : "404 Not Found", "text/plain",
					((done ? "paid " : "no unpaid order ") + code + "\n").getBytes(StandardCharsets.UTF_8));
			break;
		default:
			respond(out, "404 Not Found", "text/plain", new byte[0]);
		}
	}

	/** The sign NetHander sends: MD5, upper-case hex, of the values in the order sent, then the key. */
	private boolean signed(Map<String, String> query) {
		StringBuilder plain = new StringBuilder();
		for (Map.Entry<String, String> e : query.entrySet()) {
			if (!e.getKey().equals("sign")) {
				plain.append(e.getValue());
			}
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(plain.append(key).toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString().equals(query.get("sign"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** {"Result":result,"Description":description} behind its 4-byte little-endian length. */
	public static byte[] framed(int result, String description) {
		String json = "{\"Result\":" + result + ",\"Description\":\"" + description.replace("\"", "\\\"") + "\"}";
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[body.length + 4];
		for (int i = 0; i < 4; i++) {
			out[i] = (byte) (body.length >>> (8 * i));
		}
		System.arraycopy(body, 0, out, 4, body.length);
		return out;
	}

	private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
