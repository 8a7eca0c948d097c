import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the game's server, which can't be had here: a plain HTTP server on this machine,
 * started apart from the game with
 *
 *     java -cp target/classes FarmServer [port] [farms file]
 *
 * (port 8321 and stubs/farms.txt by default). It serves the farms of its file by id, its clock,
 * and keeps what a visit changes in memory while it runs:
 * GET /time, GET /farms (id and name a line), GET /farm?id=N (layout lines), POST /farm?id=N
 * (the farm's new lines).
 */
public final class FarmServer {
	/** Layout lines by farm id, and the farms' names. */
	final Map<String, String> farms = new LinkedHashMap<>();
	final Map<String, String> names = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8321, args.length > 1 ? args[1] : "stubs/farms.txt");
	}

	/** Reads the farms and serves them on the port of this machine (0 picks a free one). */
	static HttpServer start(int port, String file) throws Exception {
		FarmServer s = new FarmServer();
		String id = null;
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.startsWith("farm ")) {
				String[] w = line.split(" ", 3);
				id = w[1];
				s.names.put(id, w[2]);
				s.farms.put(id, "");
			} else if (id != null && line.length() > 0 && !line.startsWith("#")) {
				s.farms.put(id, s.farms.get(id) + line + "\n");
			}
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", s::handle);
		http.start();
		return http;
	}

	private synchronized void handle(HttpExchange x) throws java.io.IOException {
		String path = x.getRequestURI().getPath();
		String query = x.getRequestURI().getQuery();
		String id = query != null && query.startsWith("id=") ? query.substring(3) : null;
		String reply = null;
		if (path.equals("/time")) {
			reply = System.currentTimeMillis() + "\n";
		} else if (path.equals("/farms")) {
			StringBuilder b = new StringBuilder();
			for (Map.Entry<String, String> e : names.entrySet()) {
				b.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
			}
			reply = b.toString();
		} else if (path.equals("/farm") && farms.containsKey(id)) {
			if (x.getRequestMethod().equals("POST")) {
				farms.put(id, read(x.getRequestBody()));
			}
			reply = farms.get(id);
		}
		byte[] body = (reply == null ? "no such farm\n" : reply).getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(reply == null ? 404 : 200, body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}
}
