/*
 * Checks that HikariCP.post sends its JSON as a UTF-8 body with a JSON content type and returns
 * only the response's status code, against a JDK HTTP server started for the test on the loopback
 * address.
 */
package gh.winningoutcome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import gh.winningoutcome.wo.HikariCP;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * HikariCP.post against an HTTP server on this machine (J13).
 */
class HikariCPTest {

	@Test
	void postsJsonAndReturnsTheStatusCode() throws Exception {
		StringBuilder received = new StringBuilder();
		// Port 0 lets the system pick a free port, which the request URL reads back through
		// getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			received.append(exchange.getRequestHeaders().getFirst("Content-type")).append(' ')
					.append(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			exchange.sendResponseHeaders(202, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		try {
			JSONObject response = HikariCP.post("http://localhost:" + server.getAddress().getPort() + "/", new JSONObject().put("outcome_name", "Łódź"));
			// Although the server answers "ok", the expected object holds the status code alone.
			assertEquals("{\"status_code\":202}", response.toString());
			// The non-ASCII name coming back intact shows that the body was sent as UTF-8.
			assertEquals("application/json {\"outcome_name\":\"Łódź\"}", received.toString());
		} finally {
			server.stop(0);
		}
	}
}
