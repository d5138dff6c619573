/*
 * Runs each administrator and user job end to end over HTTP on the shared TestHost. The jobs are
 * managing SquashTM servers, checking whether one answers, linking projects, and rendering an
 * issue's test cases, executions and counts. Because every test shares one host, each creates
 * servers under its own name and finds them by name, so the tests do not depend on their order.
 * One test reads the executions tab panel bean directly, taking its private list through
 * reflection.
 */
package org.bravibex.plugin.jira.Xsquash;

import static org.bravibex.plugin.jira.Xsquash.TestHost.issue;
import static org.bravibex.plugin.jira.Xsquash.TestHost.json;
import static org.bravibex.plugin.jira.Xsquash.TestHost.projectConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;
import java.net.http.HttpResponse;
import java.util.List;

import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashIterationTestPlanItemModel;
import org.bravibex.plugin.jira.Xsquash.web.tabpanels.SquashExecutionsTabPanel;
import org.bravibex.standin.jira.HostPluginSettings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One test a job, through the plugin as the Jira stand-in joins it. */
class XsquashJobsTest {

	/**
	 * Base path of the plugin's REST resources on the Jira host.
	 */
	private static final String REST = "/rest/xsquash/1.0/";
	private static TestHost host;

	@BeforeAll
	static void start() throws Exception {
		host = TestHost.get();
	}

	@Test
	void listsTheRegisteredServers() throws Exception {
		HttpResponse<String> page = host.call("GET", "/plugins/servlet/xsquash/global-admin", "admin", null);
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("id=\"xsquash-servers\""));
		// The admin script tag must sit right before the closing head tag.
		assertTrue(page.body().contains("Xsquash-admin-resources/global-admin.js\"></script>\n</head>"));
		assertNotNull(host.serverIdOf("Test SquashTM"));
	}

	@Test
	void registersAReachableServerUnderAFreeName() throws Exception {
		// A new-server form carries an empty uuid hidden input.
		assertTrue(host.call("GET", "/plugins/servlet/xsquash/server-form", "admin", null).body().contains("<input type=\"hidden\" name=\"uuid\" value=\"\">"));
		HttpResponse<String> saved = host.call("POST", REST + "server-config", "admin", host.serverConfig("Registered server", "pw"));
		assertEquals(200, saved.statusCode());
		JsonNode stored = json(host.call("GET", REST + "server-config/" + json(saved).get("id").asText(), "admin", null));
		// The REST read returns the password as given, while the database column differs both from
		// it and from the password string in the older settings.
		assertEquals("pw", stored.get("password").asText());
		assertNotEquals("pw", host.storedPassword(json(saved).get("id").asText()));
		assertNotEquals("cHc=", host.storedPassword(json(saved).get("id").asText()));

		// A second POST under the same name is refused with 400 and exactly this message.
		HttpResponse<String> usedName = host.call("POST", REST + "server-config", "admin", host.serverConfig("Registered server", "pw"));
		assertEquals(400, usedName.statusCode());
		assertEquals("The name Registered server is already used by another SquashTM server.", usedName.body());
		// SquashTM rejects the password wrong, so registration fails with 400 and no server is
		// saved under that name.
		HttpResponse<String> unreachable = host.call("POST", REST + "server-config", "admin", host.serverConfig("Unreachable server", "wrong"));
		assertEquals(400, unreachable.statusCode());
		assertTrue(unreachable.body().startsWith("The SquashTM server could not be reached"));
		assertNull(host.serverIdOf("Unreachable server"));
	}

	@Test
	void editsAServer() throws Exception {
		String id = json(host.call("POST", REST + "server-config", "admin", host.serverConfig("Edited server", "pw"))).get("id").asText();
		// The edit carries a token and neither login nor password. Afterwards the stored login is
		// null.
		String edited = TestHost.MAPPER.createObjectNode().put("uuid", id).put("squashServerNameInJira", "Renamed server")
				.put("squashURL", host.squashUrl).put("jiraServerNameInSquash", "jira-test").put("token", "tok").toString();
		assertEquals(200, host.call("PUT", REST + "server-config/" + id, "admin", edited).statusCode());

		JsonNode stored = json(host.call("GET", REST + "server-config/" + id, "admin", null));
		assertEquals("Renamed server", stored.get("squashServerNameInJira").asText());
		assertEquals("tok", stored.get("token").asText());
		assertTrue(stored.get("login").isNull());
		// The edit form for that uuid is filled with the new name.
		assertTrue(host.call("GET", "/plugins/servlet/xsquash/server-form?uuid=" + id, "admin", null).body().contains("value=\"Renamed server\""));
	}

	@Test
	void deletesAServerNoProjectUses() throws Exception {
		// This endpoint tells whether a server may be deleted. For the server PRJ uses, it returns
		// 401 with a message that names the projects; for an unused server, the body is true.
		HttpResponse<String> used = host.call("GET", REST + "project-config/server/" + host.serverId, "admin", null);
		assertEquals(401, used.statusCode());
		assertTrue(used.body().startsWith("The SquashTM server " + host.serverId + " cannot be deleted: it is used by the project(s) "));
		assertTrue(used.body().contains("PRJ"));

		String id = json(host.call("POST", REST + "server-config", "admin", host.serverConfig("Deleted server", "pw"))).get("id").asText();
		assertEquals("true", host.call("GET", REST + "project-config/server/" + id, "admin", null).body());
		// The DELETE answers 204 with no content, and the name then no longer appears in the list.
		assertEquals(204, host.call("DELETE", REST + "server-config/" + id, "admin", null).statusCode());
		assertNull(host.serverIdOf("Deleted server"));
	}

	@Test
	void tellsWhetherAServerAnswers() throws Exception {
		// An answering server gives 200 with true, while Legacy dead, at port 1, gives 500 with
		// false.
		HttpResponse<String> up = host.call("GET", REST + "server-config/status/" + host.serverId, "admin", null);
		assertEquals(200, up.statusCode());
		assertEquals("true", up.body());
		HttpResponse<String> down = host.call("GET", REST + "server-config/status/" + host.serverIdOf("Legacy dead"), "admin", null);
		assertEquals(500, down.statusCode());
		assertEquals("false", down.body());
	}

	@Test
	void linksAProjectToAServer() throws Exception {
		// NEW has no configuration yet, so the page offers the registered server in its list and
		// the GET returns 204.
		HttpResponse<String> page = host.call("GET", "/plugins/servlet/xsquash/project-admin?key=NEW&name=New", "admin", null);
		assertTrue(page.body().contains("<option value=\"" + host.serverId + "\">Test SquashTM"));
		assertTrue(page.body().contains("Xsquash-project-admin-resource/project-admin.js"));
		assertEquals(204, host.call("GET", REST + "project-config/NEW", "admin", null).statusCode());

		// A second PUT for the same key replaces the first instead of being refused, and the read
		// shows its inactive state and new tab name.
		assertEquals(200, host.call("PUT", REST + "project-config", "admin", projectConfig("NEW", host.serverId, true, "Tests")).statusCode());
		assertEquals(200, host.call("PUT", REST + "project-config", "admin", projectConfig("NEW", host.serverId, false, "Checks")).statusCode());
		JsonNode config = json(host.call("GET", REST + "project-config/NEW", "admin", null));
		assertFalse(config.get("isActivated").asBoolean());
		assertEquals("Checks", config.get("testCasesTabName").asText());
		assertEquals(host.serverId, config.get("serverUuid").asText());
	}

	@Test
	void showsTheTestCasesOfTheIssue() throws Exception {
		String page = host.call("GET", "/browse/PRJ-1", "user", null).body();
		// Alpha with reference R9 comes before Beta with R1, so importance outranks reference in
		// the order; the equal references R1 then fall back to name.
		int alpha = page.indexOf("R9 - Alpha</a>");
		assertTrue(alpha > 0 && alpha < page.indexOf("R1 - Beta</a>"));
		assertTrue(page.indexOf("R1 - Beta</a>") < page.indexOf("R1 - Delta</a>"));
		assertTrue(page.indexOf("R1 - Delta</a>") < page.indexOf("R2 - Gamma</a>"));
		// A case named Unlinked in the data must not appear for this issue.
		assertFalse(page.contains("Unlinked"));
		// A step's image is inlined and output raw, while the angle brackets in other text come
		// out escaped.
		assertTrue(page.contains("Type <img src=\"data:image/png;base64,iVBORw0KGgo"));
		assertTrue(page.contains("Calls Alpha"));
		assertTrue(page.contains("WHEN a &lt;b&gt; c"));
		// Dataset parameters appear in name order.
		assertTrue(page.indexOf("alpha = 1") < page.indexOf("zeta = 2"));
		// Gamma's SUCCESS status links to execution 110 and is styled with the lozenge class for
		// status 3.
		assertTrue(page.contains(host.squashUrl + "/execution/110\" target=\"_blank\"><span class=\"xsquash-lozenge xsquash-execution-status-3\">SUCCESS"));
		// The automation status comes from the automation_request object.
		assertTrue(page.contains(">AUTOMATED<"));
	}

	@Test
	void showsTheExecutionsOnlyBehindTheLicence() throws Exception {
		// Without a licence, the page shows the notice and the pricing link instead of the
		// executions, so the iteration name It one is absent.
		String page = host.call("GET", "/browse/PRJ-1", "user", null).body();
		assertTrue(page.contains("A valid Xsquash licence is needed to show the SquashTM executions."));
		assertTrue(page.contains("https://vendor.example/pricing"));
		assertFalse(page.contains("It one"));

		// The panel bean still builds its actions, so the data can be checked without the licence.
		// executionsList is private and read through reflection, so renaming that field breaks
		// this test.
		List<IssueAction> actions = host.jira.bean(SquashExecutionsTabPanel.class).getActions(issue("PRJ-1"), null);
		Field items = actions.get(0).getClass().getDeclaredField("executionsList");
		items.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<SquashIterationTestPlanItemModel> executions = (List<SquashIterationTestPlanItemModel>) items.get(actions.get(0));
		// Index 2 is plan item 10, because items come newest id first.
		SquashIterationTestPlanItemModel failed = executions.get(2);
		assertEquals("It one", failed.getIteration().getName());
		assertEquals("Camp", failed.getIteration().getCampaign().getName());
		// The executed step's action has its image already inlined.
		assertTrue(failed.getLastExecution().getExecutionSteps().get(0).getAction().startsWith("Type <img src=\"data:image/png"));
		assertEquals("Typed", failed.getLastExecution().getExecutionSteps().get(0).getExpectedResult());
		// Index 0 is item 12, whose last execution is a session whose first note reads Crash.
		assertEquals("Crash", executions.get(0).getLastExecution().getSessionNotes().get(0).getContent());
	}

	@Test
	void countsTheItemsOfActivatedProjectsOnly() throws Exception {
		String page = host.call("GET", "/browse/PRJ-1", "user", null).body();
		// PRJ-1 shows four distinct test cases and three plan items.
		assertTrue(page.contains("xsquash-test-cases-count\">4</span>"));
		assertTrue(page.contains("xsquash-executions-count\">3</span>"));
		// EMP has no configuration, so the page shows neither counts nor the issue tabs.
		String unconfigured = host.call("GET", "/browse/EMP-1", "user", null).body();
		assertFalse(unconfigured.contains("xsquash-count"));
		assertFalse(unconfigured.contains("issue-tab\""));

		// REF is linked to the server whose password SquashTM refuses, so the count panel shows
		// the 401 error instead of a zero count.
		host.call("PUT", REST + "project-config", "admin", projectConfig("REF", host.serverIdOf("Legacy refused"), true, null));
		String refused = host.call("GET", "/browse/REF-1", "user", null).body();
		assertFalse(refused.contains("xsquash-test-cases-count\">0</span>"));
		assertTrue(refused.contains("test-cases-count-panel': java.lang.RuntimeException: Issue during HTTP request. Response status code: 401"));
	}

	@Test
	void givesTheProjectsTabNamesToBrowsingUsers() throws Exception {
		// A non-admin may read a project configuration, and OTH's tab names come from the older
		// settings that were moved.
		JsonNode config = json(host.call("GET", REST + "project-config/OTH", "user", null));
		assertEquals("Old tests", config.get("testCasesTabName").asText());
		assertEquals("Old runs", config.get("executionsTabName").asText());
		String page = host.call("GET", "/browse/OTH-1", "user", null).body();
		String script = "/jira/download/resources/org.bravibex.plugin.jira.Xsquash:Xsquash-resources/tab-names.js";
		assertTrue(page.contains("<script src=\"" + script + "\">"));
		// The script is fetched from the host root, outside /jira, through the full-URL branch of
		// call.
		assertTrue(host.call("GET", host.jira.baseUrl().replace("/jira", "") + script, null, null).body().contains("config.testCasesTabName"));
	}

	@Test
	void movesTheOlderConfigurationIntoActiveObjects() throws Exception {
		// Both older servers were moved, including the unreachable one.
		String live = host.serverIdOf("Legacy live");
		assertNotNull(live);
		assertNotNull(host.serverIdOf("Legacy dead"));
		// The moved password is not kept in its older stored form.
		assertNotEquals("cHc=", host.storedPassword(live));
		JsonNode project = json(host.call("GET", REST + "project-config/OTH", "admin", null));
		assertEquals(live, project.get("serverUuid").asText());
		assertTrue(project.get("isActivated").asBoolean());
		// Once moved, the older global setting is removed.
		assertNull(host.jira.bean(HostPluginSettings.class).createGlobalSettings().get("xsquash-global-configuration"));
		// OTH, still linked to live after the move, shows its one test case.
		assertTrue(host.call("GET", "/browse/OTH-1", "user", null).body().contains("xsquash-test-cases-count\">1</span>"));
	}
}
