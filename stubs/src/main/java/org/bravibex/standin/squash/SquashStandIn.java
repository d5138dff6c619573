// Stand-in for a SquashTM server (not the plugin): a small HTTP server answering, from a JSON data
// file, the REST calls the plugin makes. The licence check always answers false.
package org.bravibex.standin.squash;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers a fixed set of REST paths over HTTP from one JSON file read when the server starts, so
 * its data never changes while it runs and no request writes anything back. Each request must pass
 * a Basic check against the file's users or a Bearer check against its tokens before its path is
 * matched, and any other path gets 404.
 */
public class SquashStandIn {

	private static final String API = "/api/rest/latest";
	private static final Pattern ONE = Pattern.compile(API + "/(test-cases|iteration-test-plan-items)/(\\d+)");
	private static final Pattern CONTENT = Pattern.compile(API + "/attachments/(\\d+)/content");
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final JsonNode data;
	private final String baseUrl;

	private SquashStandIn(JsonNode data, String baseUrl) {
		this.data = data;
		this.baseUrl = baseUrl;
	}

	/** Settings: squash.port (8090), squash.path (/squash), squash.data (stubs/squash-data.json). */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.getInteger("squash.port", 8090), System.getProperty("squash.path", "/squash"),
				Path.of(System.getProperty("squash.data", "stubs/squash-data.json")));
		System.out.println("SquashTM stand-in at http://localhost:" + server.getAddress().getPort() + System.getProperty("squash.path", "/squash"));
	}

	public static HttpServer start(int port, String basePath, Path dataFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		String baseUrl = "http://localhost:" + server.getAddress().getPort() + basePath;
		SquashStandIn standIn = new SquashStandIn(MAPPER.readTree(dataFile.toFile()), baseUrl);
		server.createContext(basePath, exchange -> {
			try {
				standIn.handle(exchange, exchange.getRequestURI().getPath().substring(basePath.length()));
			} catch (RuntimeException e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange, String path) throws IOException {
		if (!authenticated(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SquashTM\"");
			send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		Matcher one = ONE.matcher(path);
		Matcher content = CONTENT.matcher(path);
		if (path.equals(API + "/docs/api-documentation.html")) {
			send(exchange, 200, "text/html", "<html><body>SquashTM REST API</body></html>".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals(API + "/xsquash/is-valid-license")) {
			json(exchange, MAPPER.getNodeFactory().booleanNode(false));
		} else if (path.equals(API + "/requirements")) {
			json(exchange, page("requirements", synchronizedRequirements(query), query));
		} else if (path.equals(API + "/iteration-test-plan-items")) {
			json(exchange, page("iteration-test-plan-items", planItemsOfIssue(query), query));
		} else if (one.matches()) {
			JsonNode found = one.group(1).equals("test-cases")
					? byId(data.path("test_cases"), one.group(2)) : planItem(byId(data.path("iteration_test_plan_items"), one.group(2)));
			if (found == null) {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			} else {
				json(exchange, withAttachmentLinks(found.deepCopy()));
			}
		} else if (content.matches() && data.path("attachments").has(content.group(1))) {
			send(exchange, 200, "application/octet-stream", Base64.getDecoder().decode(data.path("attachments").path(content.group(1)).asText()));
		} else {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private boolean authenticated(String header) {
		if (header == null) {
			return false;
		}
		if (header.startsWith("Bearer ")) {
			for (JsonNode token : data.path("tokens")) {
				if (token.asText().equals(header.substring(7))) {
					return true;
				}
			}
			return false;
		}
		if (header.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			return credentials.length == 2 && data.path("users").path(credentials[0]).asText("\0").equals(credentials[1]);
		}
		return false;
	}

	private List<JsonNode> synchronizedRequirements(Map<String, String> query) {
		List<JsonNode> result = new ArrayList<>();
		for (JsonNode requirement : data.path("requirements")) {
			if (requirement.path("remote_key").asText().equals(query.get("remote_key"))
					&& requirement.path("server_name").asText().equals(query.get("server_name"))) {
				ObjectNode out = MAPPER.createObjectNode().put("_type", "requirement").put("id", requirement.path("id").asLong());
				out.put("name", requirement.path("name").asText());
				ArrayNode verifying = out.putObject("current_version").putArray("verifying_test_cases");
				requirement.path("verifying_test_cases").forEach(id -> verifying.addObject().put("_type", "test-case").put("id", id.asLong()));
				result.add(out);
			}
		}
		return result;
	}

	private List<JsonNode> planItemsOfIssue(Map<String, String> query) {
		Set<Long> testCaseIds = new HashSet<>();
		synchronizedRequirements(query).forEach(requirement ->
				requirement.path("current_version").path("verifying_test_cases").forEach(tc -> testCaseIds.add(tc.path("id").asLong())));
		List<JsonNode> result = new ArrayList<>();
		for (JsonNode item : data.path("iteration_test_plan_items")) {
			if (testCaseIds.contains(item.path("test_case").asLong())) {
				result.add(MAPPER.createObjectNode().put("_type", "iteration-test-plan-item").put("id", item.path("id").asLong()));
			}
		}
		return result;
	}

	/** The item with its referenced test case, and its iteration with the campaign as parent. */
	private JsonNode planItem(JsonNode stored) {
		if (stored == null) {
			return null;
		}
		ObjectNode item = stored.deepCopy();
		JsonNode testCase = byId(data.path("test_cases"), item.remove("test_case").asText());
		ObjectNode reference = item.putObject("referenced_test_case").put("_type", "test-case");
		for (String field : new String[] {"id", "name", "reference"}) {
			reference.set(field, testCase == null ? null : testCase.get(field));
		}
		ObjectNode iteration = byId(data.path("iterations"), item.remove("iteration").asText()).deepCopy();
		iteration.set("parent", byId(data.path("campaigns"), iteration.remove("campaign").asText()));
		iteration.putObject("_links").putObject("self").put("href", baseUrl + API + "/iterations/" + iteration.path("id").asLong());
		item.set("iteration", iteration);
		return item;
	}

	/** Gives every attachment the link SquashTM gives it. */
	private JsonNode withAttachmentLinks(JsonNode node) {
		node.forEach(this::withAttachmentLinks);
		if (node.has("attachments")) {
			for (JsonNode attachment : node.path("attachments")) {
				((ObjectNode) attachment).put("_type", "attachment").putObject("_links").putObject("self")
						.put("href", baseUrl + API + "/attachments/" + attachment.path("id").asLong());
			}
		}
		return node;
	}

	private static JsonNode page(String name, List<JsonNode> all, Map<String, String> query) {
		int size = Integer.parseInt(query.getOrDefault("size", "20"));
		int number = Integer.parseInt(query.getOrDefault("page", "0"));
		ObjectNode result = MAPPER.createObjectNode();
		ArrayNode items = result.putObject("_embedded").putArray(name);
		all.subList(Math.min(all.size(), number * size), Math.min(all.size(), (number + 1) * size)).forEach(items::add);
		result.putObject("page").put("size", size).put("totalElements", all.size())
				.put("totalPages", (all.size() + size - 1) / size).put("number", number);
		return result;
	}

	private static JsonNode byId(JsonNode list, String id) {
		for (JsonNode node : list) {
			if (node.path("id").asText().equals(id)) {
				return node;
			}
		}
		return null;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static void json(HttpExchange exchange, JsonNode body) throws IOException {
		send(exchange, 200, "application/json", MAPPER.writeValueAsBytes(body));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
