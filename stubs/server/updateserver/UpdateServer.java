// Stand-in for the update server named in utils/UrlConfig.java, which can't be had: it answers the
// app's three requests from the release files in one folder. Run: java stubs/server/updateserver/UpdateServer.java PORT FOLDER
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A folder holds, for each package, PACKAGE.properties (versionCode, versionName, forceUpdate,
 * description, apk = a file in the folder), and, for each language, tips_LANGUAGE.properties
 * (update_no_need, update_ask_tip, update_notification_tips).
 */
public class UpdateServer {
	private final HttpServer mServer;
	private final File mFolder;

	public UpdateServer(int port, File folder) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/version/updateVersion", this::updateVersion);
		mServer.createContext("/version/getApkLanguageJson", this::languageTips);
		mServer.createContext("/apk/", this::apk);
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("update server on 127.0.0.1:" + server.port() + " serving " + args[1]);
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	private void updateVersion(HttpExchange exchange) throws IOException {
		String packageName = query(exchange).get("packageName");
		Properties release = packageName == null ? null : load(packageName + ".properties");
		if (release == null) {
			sendJson(exchange, 200, "{\"code\":1,\"msg\":" + quote("no release for " + packageName) + "}");
			return;
		}
		String apk = release.getProperty("apk", "");
		String downloadUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/apk/" + apk;
		String data = "{\"packageName\":" + quote(packageName)
				+ ",\"versionCode\":" + Integer.parseInt(release.getProperty("versionCode", "0").trim())
				+ ",\"versionName\":" + quote(release.getProperty("versionName", ""))
				+ ",\"downloadUrl\":" + quote(downloadUrl)
				+ ",\"forceUpdate\":" + Integer.parseInt(release.getProperty("forceUpdate", "0").trim())
				+ ",\"sizes\":" + quote(String.valueOf(new File(mFolder, apk).length()))
				+ ",\"updateDescription\":" + quote(release.getProperty("description", "")) + "}";
		sendJson(exchange, 200, "{\"code\":0,\"data\":" + data + "}");
	}

	private void languageTips(HttpExchange exchange) throws IOException {
		String language = query(exchange).get("language");
		Properties tips = language == null ? null : load("tips_" + language + ".properties");
		if (tips == null) {
			sendJson(exchange, 404, "{}");
			return;
		}
		StringBuilder json = new StringBuilder("{");
		for (String key : new String[] { "update_no_need", "update_ask_tip", "update_notification_tips" }) {
			json.append(json.length() > 1 ? "," : "").append(quote(key)).append(':')
					.append(quote(tips.getProperty(key, "")));
		}
		sendJson(exchange, 200, json.append('}').toString());
	}

	private void apk(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/apk/".length());
		File file = new File(mFolder, name);
		String range = exchange.getRequestHeaders().getFirst("Range");
		System.out.println("update server: GET /apk/" + name + (range == null ? "" : " " + range));
		if (name.contains("/") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		long start = 0;
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			start = Long.parseLong(range.substring(6, range.length() - 1));
		}
		if (start > 0 && start < length) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
			exchange.sendResponseHeaders(206, length - start);
		} else {
			start = 0;
			exchange.sendResponseHeaders(200, length);
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		}
	}

	private Properties load(String name) throws IOException {
		File file = new File(mFolder, name);
		if (!file.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int idx = pair.indexOf('=');
				if (idx > 0) {
					params.put(URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private static String quote(String value) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') {
				json.append('\\').append(c);
			} else if (c < 0x20) {
				json.append(String.format("\\u%04x", (int) c));
			} else {
				json.append(c);
			}
		}
		return json.append('"').toString();
	}

	private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
