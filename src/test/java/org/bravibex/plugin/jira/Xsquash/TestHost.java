/*
 * Builds, once per JVM, a Jira host running the plugin and a SquashTM server, both on loopback
 * ports chosen by the OS. It then registers that server and links projects to it through the
 * plugin's own REST API. The SquashTM data comes from squash-test-data.json, with 501 extra
 * requirements and plan items appended for BIG-1. The Jira host is seeded with plugin settings in
 * an older global and per-project form, which its startup moves into Active Objects. Tests then
 * use call for HTTP, or read beans and the database directly, and all of them share this state.
 */
package org.bravibex.plugin.jira.Xsquash;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import net.java.ao.Query;

import org.bravibex.plugin.jira.Xsquash.domain.activeObject.SquashServerConfigActiveObject;
import org.bravibex.standin.jira.JiraHost;
import org.bravibex.standin.squash.SquashStandIn;

/**
 * The plugin as its users meet it: the Jira stand-in on a free loopback port, with the SquashTM
 * stand-in serving the tests' own data, an older configuration to move, and PRJ and BIG linked to
 * the server "Test SquashTM". Started once for all tests.
 */
final class TestHost {

	/**
	 * One mapper serves for reading the data, writing the seed and building request bodies. A
	 * Jackson ObjectMapper may be shared across threads once configured.
	 */
	static final ObjectMapper MAPPER = new ObjectMapper();
	private static TestHost instance;

	final JiraHost jira;
	final String squashUrl;
	final String serverId;
	private final HttpServer squash;
	private final HttpClient http = HttpClient.newHttpClient();

	/**
	 * Synchronized, so test classes run in parallel cannot build two hosts. The first call pays
	 * the startup cost, and later calls get the same instance.
	 */
	static synchronized TestHost get() throws Exception {
		if (instance == null) {
			instance = new TestHost();
		}
		return instance;
	}

	private TestHost() throws Exception {
		// The resource must hold requirements and iteration_test_plan_items arrays, or the casts
		// in the loop throw. Each added requirement has remote key BIG-1 on server jira-test and
		// is verified by the test case with its own id, and each added plan item runs that same
		// case.
		ObjectNode data = (ObjectNode) MAPPER.readTree(getClass().getResource("/squash-test-data.json"));
		// 501 requirements and plan items for BIG-1: two pages of 500
		for (int i = 0; i < 501; i++) {
			((ArrayNode) data.get("requirements")).addObject().put("id", 1000 + i).put("remote_key", "BIG-1")
					.put("server_name", "jira-test").putArray("verifying_test_cases").add(1000 + i);
			((ArrayNode) data.get("iteration_test_plan_items")).addObject().put("id", 1000 + i).put("test_case", 1000 + i);
		}
		// The file is deleted when the JVM exits. The SquashTM server reads its data from this
		// path, not from the classpath resource.
		Path dataFile = Files.createTempFile("squash-data", ".json");
		dataFile.toFile().deleteOnExit();
		MAPPER.writeValue(dataFile.toFile(), data);
		// Port 0 lets the OS pick a free port, and the real port is read back from the server
		// address to build squashUrl.
		squash = SquashStandIn.start(0, "/squash", dataFile);
		squashUrl = "http://localhost:" + squash.getAddress().getPort() + "/squash";

		Path seed = Files.createTempFile("legacy-settings", ".json");
		seed.toFile().deleteOnExit();
		// Three older servers are defined. live points at the running SquashTM server, dead points
		// at port 1 where nothing listens, and refused points at the running server with a
		// password the other two do not share. This lets tests tell an answering server, an
		// unreachable one and a rejecting one apart.
		String legacy = "{\"squashServerConfigMap\":{"
				+ "\"live\":{\"id\":\"live\",\"squashServerNameInJira\":\"Legacy live\",\"squashURL\":\"" + squashUrl
				+ "\",\"jiraServerNameInSquash\":\"jira-test\",\"login\":\"tester\",\"password\":\"cHc=\"},"
				+ "\"dead\":{\"id\":\"dead\",\"squashServerNameInJira\":\"Legacy dead\",\"squashURL\":\"http://localhost:1/squash\","
				+ "\"jiraServerNameInSquash\":\"jira-test\",\"login\":\"tester\",\"password\":\"cHc=\"},"
				+ "\"refused\":{\"id\":\"refused\",\"squashServerNameInJira\":\"Legacy refused\",\"squashURL\":\"" + squashUrl
				+ "\",\"jiraServerNameInSquash\":\"jira-test\",\"login\":\"tester\",\"password\":\"d3Jvbmc=\"}}}";
		// OTH is linked by the old key live, which the move must translate to live's new id, as
		// movesTheOlderConfigurationIntoActiveObjects checks.
		String project = "{\"projectKey\":\"OTH\",\"serverUuid\":\"live\",\"activated\":true,"
				+ "\"testCasesTabName\":\"Old tests\",\"executionsTabName\":\"Old runs\"}";
		// The seed maps global and each project key to an object that holds the configuration JSON
		// as a string under the plugin's setting name.
		Files.writeString(seed, MAPPER.writeValueAsString(MAPPER.createObjectNode()
				.<ObjectNode>set("global", MAPPER.createObjectNode().put("xsquash-global-configuration", legacy))
				.set("OTH", MAPPER.createObjectNode().put("xsquash-project-configuration", project))));
		// The Jira host knows only these six project keys, so others such as NOPE are refused.
		jira = new JiraHost(0, "/jira", "PRJ,OTH,EMP,BIG,NEW,REF", seed);

		// Registering as admin over REST makes creation go through the plugin's checks, which
		// contact SquashTM. The returned id becomes serverId.
		serverId = json(call("POST", "/rest/xsquash/1.0/server-config", "admin", serverConfig("Test SquashTM", "pw"))).get("id").asText();
		// PRJ and BIG are activated with a null test-cases tab name.
		for (String key : new String[] {"PRJ", "BIG"}) {
			call("PUT", "/rest/xsquash/1.0/project-config", "admin", projectConfig(key, serverId, true, null));
		}
	}

	/** A request to the Jira stand-in as the given user (admin, user) or anonymous (null). */
	HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
		// A path that starts with http is used as a full URL, so tests can reach resources outside
		// /jira. Any other path is appended to the Jira base URL.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : jira.baseUrl() + path))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// The password equals the user name, as in admin:admin, so the Jira host must accept that
		// pair. With a null user no header is sent.
		if (user != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The body must be JSON; a plain-text error body makes readTree throw.
	 */
	static JsonNode json(HttpResponse<String> response) throws Exception {
		return MAPPER.readTree(response.body());
	}

	/**
	 * Every test server shares the URL, the jira-test name and the tester login, and only the name
	 * and password vary. A password that SquashTM rejects makes registration fail.
	 */
	String serverConfig(String name, String password) {
		return MAPPER.createObjectNode().put("squashServerNameInJira", name).put("squashURL", squashUrl)
				.put("jiraServerNameInSquash", "jira-test").put("login", "tester").put("password", password).toString();
	}

	/**
	 * The flag is written as isActivated, and a null tab name is written as JSON null.
	 */
	static String projectConfig(String projectKey, String serverUuid, boolean activated, String testCasesTabName) {
		return MAPPER.createObjectNode().put("projectKey", projectKey).put("serverUuid", serverUuid)
				.put("isActivated", activated).put("testCasesTabName", testCasesTabName).put("executionsTabName", "Runs").toString();
	}

	/** The id of the server registered under that name, as the list shows it. */
	String serverIdOf(String name) throws Exception {
		// Walks the array from the list endpoint as admin. It returns null when no server has that
		// name, which tests use to check that a server is absent.
		for (JsonNode server : json(call("GET", "/rest/xsquash/1.0/server-config", "admin", null))) {
			if (server.get("squashServerNameInJira").asText().equals(name)) {
				return server.get("id").asText();
			}
		}
		return null;
	}

	/** The password column of that server, as anyone reading the database sees it. */
	String storedPassword(String id) {
		// Reads the Active Objects row directly. The id must parse as an int and match a row, or
		// this throws.
		return jira.bean(ActiveObjects.class).find(SquashServerConfigActiveObject.class, Query.select().where("ID = ?", Integer.parseInt(id)))[0].getPassword();
	}

	/**
	 * An anonymous Issue that overrides only the key and the project. The project key is the text
	 * before the first dash, so PRJ-1 gives PRJ, and a key with no dash makes substring throw.
	 */
	static Issue issue(String key) {
		return new Issue() {
			@Override
			public String getKey() {
				return key;
			}

			@Override
			public Project getProjectObject() {
				return new Project() {
					@Override
					public String getKey() {
						return key.substring(0, key.indexOf('-'));
					}

					@Override
					public String getName() {
						return getKey();
					}
				};
			}
		};
	}
}
