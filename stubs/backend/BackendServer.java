// Stand-in for the app's backend (http://203.0.113.10/icity/ and http://203.0.113.65/icity/): a small in-memory server on 127.0.0.1, reached as the JVM's HTTP proxy.
package backend;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * 后台替身. Requests arrive in proxy form ({@code GET http://203.0.113.10/icity/menu.html}); HttpServer routes
 * them by path, so both hosts land in the /icity/ context. Users are seeded from users.json, the payment
 * merchant from merchant.json; everything else (codes, messages, suggestions, uploads) lives in memory.
 */
public class BackendServer {
	/** Address the app uses for pages and images. */
	static final String BASE = "http://203.0.113.10/icity/";
	/** Bridge link prefix: the app drops its first 4 characters, then URL-decodes the JSON. */
	public static final String BRIDGE = "ict:";
	private static final String[] FIELDS = {"username", "password", "nickname", "city", "user_head", "user_id", "imsi", "regTime"};
	private static final ObjectMapper OM = new ObjectMapper();

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, List<Map<String, String>>> messages = new HashMap<String, List<Map<String, String>>>();
	private final Map<String, String> codes = new HashMap<String, String>(); // 已发出的验证码
	private final List<Map<String, String>> suggestions = new ArrayList<Map<String, String>>();
	private final List<byte[]> uploads = new ArrayList<byte[]>();
	private final Random random = new SecureRandom();
	private final String merchantId, merchantKey;
	private int lastUserId;

	/** A computed reply: status, content type, body. */
	private static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private BackendServer(int port) throws IOException {
		List<Map<String, String>> seed = OM.readValue(BackendServer.class.getResourceAsStream("users.json"),
				new TypeReference<List<Map<String, String>>>() {});
		for (Map<String, String> u : seed) {
			addUser(u);
			lastUserId = Math.max(lastUserId, Integer.parseInt(u.get("user_id")));
		}
		JsonNode m = OM.readTree(BackendServer.class.getResourceAsStream("merchant.json"));
		merchantId = m.path("merchantId").asText();
		merchantKey = m.path("key").asText();

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(pool);
		server.createContext("/icity/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				Reply r;
				try {
					r = reply(ex.getRequestMethod(), ex.getRequestURI().getPath().substring("/icity/".length()),
							ex.getRequestURI().getRawQuery(), readAll(ex.getRequestBody()),
							ex.getRequestHeaders().getFirst("Content-Type"));
				} catch (Exception e) { // 无法解析的请求
					r = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
				if (r == null) {
					r = new Reply(404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
				}
				ex.getResponseHeaders().set("Content-Type", r.type);
				ex.sendResponseHeaders(r.status, r.body.length);
				OutputStream out = ex.getResponseBody();
				out.write(r.body);
				out.close();
			}
		});
		server.start();
	}

	/** Starts the server on 127.0.0.1:port (0 picks a free port). */
	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
		System.out.println("backend listening on 127.0.0.1:" + s.port());
	}

	private synchronized Reply reply(String method, String path, String query, byte[] body, String type)
			throws IOException {
		if (path.startsWith("img/")) {
			InputStream in = BackendServer.class.getResourceAsStream(path);
			return in == null ? null : new Reply(200, "image/png", readAll(in));
		}
		if (path.equals("video/1.h264")) { // 城市宣传片: H.264 start codes with an SPS and a PPS header
			return new Reply(200, "video/h264", new byte[] {0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x68});
		}
		if ("POST".equals(method)) {
			if (path.equals("pay/order.html")) {
				return text("text/plain", order(form(new String(body, StandardCharsets.UTF_8))));
			}
			if (path.equals("upload.html")) {
				return json(upload(body, type));
			}
			String req = form(new String(body, StandardCharsets.UTF_8)).get("json");
			ObjectNode res = api(path, OM.readTree(req == null ? "{}" : req));
			return res == null ? null : json(res);
		}
		if (path.equals("menu.html")) {
			ArrayNode tabs = OM.createArrayNode();
			String[][] t = {{"首页", "home", "index.html"}, {"应用", "apps", "apps.html"}, {"我的", "mine", "user/-1.html"}};
			for (String[] tab : t) {
				tabs.addObject().put("title", tab[0]).put("ico", BASE + "img/" + tab[1] + ".png")
						.put("ico2", BASE + "img/" + tab[1] + "_on.png").put("url", tab[2]);
			}
			return json(tabs);
		}
		if (path.equals("loadingImage/1.html")) {
			ArrayNode a = OM.createArrayNode();
			a.addObject().put("imageUrl", BASE + "img/launch.png").put("url", BASE + "index.html");
			return json(a);
		}
		String html = page(path, form(query));
		return html == null ? null : text("text/html; charset=UTF-8", html);
	}

	// ---- JSON API (body field json=...) ----

	private ObjectNode api(String path, JsonNode r) {
		String name = r.path("username").asText("");
		Map<String, String> u = users.get(name);
		if (path.equals("user/validCode.html")) {
			if (u != null) {
				return res(201, "用户名已存在");
			}
			String code = String.valueOf(100000 + random.nextInt(900000));
			codes.put(name, code);
			ObjectNode data = OM.createObjectNode().put("validCode", code);
			return ok(data);
		} else if (path.equals("user/regist.html")) {
			if (u != null) {
				return res(201, "用户名已存在");
			}
			if (codes.remove(name) == null) {
				return res(202, "请先获取验证码");
			}
			u = new LinkedHashMap<String, String>();
			for (String f : FIELDS) {
				u.put(f, r.path(f).asText(""));
			}
			u.put("user_id", String.valueOf(++lastUserId));
			u.put("regTime", now("yyyy-MM-dd HH:mm:ss"));
			addUser(u);
			return res(200, null);
		} else if (path.equals("user/login.html")) {
			if (u == null || !u.get("password").equals(r.path("password").asText())) {
				return res(201, "用户名或密码错误");
			}
			String imsi = r.path("imsi").asText("");
			if (!imsi.isEmpty()) {
				u.put("imsi", imsi);
			}
			return ok(OM.valueToTree(u));
		} else if (path.equals("user/findPassword.html")) {
			return u == null ? res(201, "该手机号未注册") : res(200, null); // 密码视为已短信发出
		} else if (path.equals("user/nickname.html") || path.equals("user/password.html")) {
			String field = path.equals("user/nickname.html") ? "nickname" : "password";
			String value = r.path(field).asText("");
			if (u == null) {
				return res(201, "用户不存在");
			}
			if (value.isEmpty()) {
				return res(202, "内容不能为空");
			}
			u.put(field, value);
			return res(200, null);
		} else if (path.equals("messages/list.html")) {
			return u == null ? res(201, "用户不存在") : ok(OM.valueToTree(messages.get(name)));
		} else if (path.equals("suggestion.html")) {
			String content = r.path("content").asText("");
			if (content.trim().isEmpty()) {
				return res(201, "意见内容不能为空");
			}
			Map<String, String> s = new LinkedHashMap<String, String>();
			s.put("username", name);
			s.put("content", content);
			s.put("time", now("yyyy-MM-dd HH:mm"));
			suggestions.add(s);
			return res(200, null);
		}
		return null;
	}

	private void addUser(Map<String, String> u) {
		users.put(u.get("username"), u);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("title", "欢迎使用智慧城市");
		m.put("content", u.get("nickname") + "，欢迎您注册智慧城市！");
		m.put("time", u.get("regTime"));
		list.add(m);
		messages.put(u.get("username"), list);
	}

	private static ObjectNode res(int code, String msg) {
		ObjectNode n = OM.createObjectNode().put("responseCode", code);
		if (msg != null) {
			n.put("responseMsg", msg);
		}
		return n;
	}

	private static ObjectNode ok(JsonNode data) {
		ObjectNode n = res(200, null);
		n.set("data", data);
		return n;
	}

	// ---- payment order and upload ----

	/** Checks the MAC of a Bestpay-style order; "00&ORDERSEQ&ORDERREQTRANSEQ" when it matches. */
	private String order(Map<String, String> f) {
		if (!merchantId.equals(f.get("MERCHANTID"))) {
			return "02&unknown merchant";
		}
		String mac = md5("MERCHANTID=" + f.get("MERCHANTID") + "&ORDERSEQ=" + f.get("ORDERSEQ") + "&ORDERREQTRANSEQ="
				+ f.get("ORDERREQTRANSEQ") + "&ORDERREQTIME=" + f.get("ORDERTIME") + "&KEY=" + merchantKey);
		if (!mac.equals(f.get("MAC"))) {
			return "01&MAC error";
		}
		return "00&" + f.get("ORDERSEQ") + "&" + f.get("ORDERREQTRANSEQ");
	}

	/** Keeps every multipart part named "image"; replies with one path per part. */
	private ObjectNode upload(byte[] body, String type) {
		ArrayNode list = OM.createArrayNode();
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b >= 0) {
			String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
			String all = new String(body, StandardCharsets.ISO_8859_1); // 按字节一一对应
			for (String part : all.split(Pattern.quote(boundary))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0 || !part.substring(0, h).contains("name=\"image\"")) {
					continue;
				}
				String data = part.substring(h + 4);
				if (data.endsWith("\r\n")) {
					data = data.substring(0, data.length() - 2);
				}
				uploads.add(data.getBytes(StandardCharsets.ISO_8859_1));
				list.add("upload/" + uploads.size() + ".jpg");
			}
		}
		ObjectNode n = OM.createObjectNode().put("desc", list.size() > 0 ? "upload_successfully" : "upload_failed");
		n.set("relist", list);
		return n;
	}

	// ---- pages ----

	private String page(String path, Map<String, String> q) {
		StringBuilder b = new StringBuilder();
		if (path.equals("index.html")) {
			String city = q.get("city");
			b.append("<p>").append(city == null ? "欢迎来到智慧城市" : "当前城市：" + esc(city)).append("</p>")
					.append(link("标题栏", "func_id", 26, "indexPage", true, "top_title", "首页", "is_back", false,
							"is_share", false, "is_visiable", true))
					.append(link("定位", "func_id", 3));
			return html("首页", b);
		} else if (path.equals("apps.html")) {
			b.append(link("路口监控", "func_id", 35, "url", "rtsp://127.0.0.1:8554/camera1", "name", enc("路口监控")))
					.append(link("城市宣传片", "func_id", 32, "vid", BASE + "video/1.h264", "name", enc("城市宣传片"), "img", BASE + "img/launch.png"))
					.append("<p><a href=\"").append(BASE).append("index.html?target=_blank\">城市资讯</a></p>");
			return html("应用", b);
		} else if (path.equals("user/-1.html")) {
			b.append("<p>您还没有登录</p>").append(link("登录", "func_id", 13));
			return html("我的", b);
		} else if (path.equals("messages/-1.html")) {
			b.append("<p>登录后查看消息</p>").append(link("登录", "func_id", 13));
			return html("消息", b);
		}
		String[] p = path.split("/");
		Map<String, String> u = p.length == 2 && p[1].endsWith(".html") ? users.get(p[1].substring(0, p[1].length() - 5)) : null;
		if (u == null) {
			return null;
		}
		if (p[0].equals("user")) {
			b.append("<p>").append(esc(u.get("nickname"))).append("</p>")
					.append(link("上传头像", "func_id", 1, "phototype", 1, "option", false,
							"httpurl", "http://127.0.0.1:" + port() + "/icity/upload.html", "uploadUserhead", true))
					.append(link("修改昵称", "func_id", 27))
					.append(link("修改密码", "func_id", 29))
					.append(link("退出登录", "func_id", 33));
			return html("我的", b);
		} else if (p[0].equals("messages")) {
			for (Map<String, String> m : messages.get(u.get("username"))) {
				b.append("<div><h3>").append(esc(m.get("title"))).append("</h3><p>").append(esc(m.get("content")))
						.append("</p><small>").append(esc(m.get("time"))).append("</small></div>");
			}
			return html("消息", b);
		}
		return null;
	}

	/** A bridge link: prefix + URL-encoded JSON built from key/value pairs. */
	private static String link(String text, Object... kv) {
		ObjectNode n = OM.createObjectNode();
		for (int i = 0; i < kv.length; i += 2) {
			n.set((String) kv[i], OM.valueToTree(kv[i + 1]));
		}
		return "<p><a href=\"" + BRIDGE + enc(n.toString()) + "\">" + esc(text) + "</a></p>";
	}

	private static String html(String title, StringBuilder body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + "</body></html>";
	}

	// ---- helpers ----

	private static Reply json(JsonNode n) {
		return text("application/json; charset=UTF-8", n.toString());
	}

	private static Reply text(String type, String s) {
		return new Reply(200, type.contains("charset") ? type : type + "; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	/** Splits a form/query string on &amp; and =, URL-decoding each value tolerantly. */
	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					String v = kv.substring(i + 1);
					try {
						v = URLDecoder.decode(v, StandardCharsets.UTF_8);
					} catch (IllegalArgumentException e) {
						// 未编码的值原样保留
					}
					m.put(kv.substring(0, i), v);
				}
			}
		}
		return m;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", x));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
