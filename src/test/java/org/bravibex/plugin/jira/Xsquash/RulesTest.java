/*
 * Checks, on the shared TestHost, the rules that the finders and the attachment service follow.
 * These are the order and deduplication of test cases, the order of plan items and which execution
 * counts as last, counting across pages, inline image replacement, and the 403 and 401 refusals
 * for anonymous and non-admin callers. The finders and the service are taken straight from the
 * Jira host as beans and called with a synthetic issue, while the access checks go over HTTP.
 */
package org.bravibex.plugin.jira.Xsquash;

import static org.bravibex.plugin.jira.Xsquash.TestHost.issue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.BraviBexCaseModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashAttachmentModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashIterationTestPlanItemModel;
import org.bravibex.plugin.jira.Xsquash.service.IterationTestPlanItemFinder;
import org.bravibex.plugin.jira.Xsquash.service.SquashAttachmentManagementService;
import org.bravibex.plugin.jira.Xsquash.service.SquashServerConfigService;
import org.bravibex.plugin.jira.Xsquash.service.TestCaseFinder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, through the plugin's beans as the Jira stand-in created them. */
class RulesTest {

	private static TestHost host;

	/**
	 * Shared with XsquashJobsTest through TestHost.get, so the servers and data are not reset
	 * between tests.
	 */
	@BeforeAll
	static void start() throws Exception {
		host = TestHost.get();
	}

	@Test
	void testCasesAreDistinctSortedByImportanceReferenceAndNameWithTheirLatestExecution() {
		// The project key of issue("PRJ-1") is PRJ, which TestHost links to the test server, so
		// the finder queries SquashTM for this issue.
		List<BraviBexCaseModel> testCases = host.jira.bean(TestCaseFinder.class).getTestCasesFromSquash(issue("PRJ-1"));

		// The four names come out once each, ordered by importance, then reference, then name.
		assertEquals(List.of("Alpha", "Beta", "Delta", "Gamma"), testCases.stream().map(BraviBexCaseModel::getName).collect(Collectors.toList()));
		BraviBexCaseModel gamma = testCases.get(3);
		// Gamma's latest execution is 110, with status SUCCESS, while Delta's execution URL points
		// to session overview 7 instead of an execution page.
		assertEquals("SUCCESS", gamma.getExecutionStatus());
		assertEquals(host.squashUrl + "/execution/110", gamma.getExecutionURL());
		assertEquals(host.squashUrl + "/session-overview/7", testCases.get(2).getExecutionURL());
	}

	@Test
	void planItemsComeNewestIdFirstEachWithItsLastDatedExecution() {
		List<SquashIterationTestPlanItemModel> items = host.jira.bean(IterationTestPlanItemFinder.class).getIterationTestPlanItemFromSquash(issue("PRJ-1"));

		// Plan items 10, 11 and 12 come back newest id first.
		assertEquals(List.of(12L, 11L, 10L), items.stream().map(SquashIterationTestPlanItemModel::getId).collect(Collectors.toList()));
		// For item 10 the last execution is chosen by date, and with this data that is execution
		// 101.
		assertEquals(101L, items.get(2).getLastExecution().getId());
		assertEquals(host.squashUrl + "/execution/101", items.get(2).getLastExecution().getSquashURL());
		// Item 12's last execution links to a session overview rather than an execution.
		assertEquals(host.squashUrl + "/session-overview/7", items.get(0).getLastExecution().getSquashURL());
		assertEquals(host.squashUrl + "/campaign-workspace/iteration/1", items.get(2).getIteration().getSquashURL());
		// The session comments arrive with their images already replaced by base64 data.
		assertTrue(items.get(0).getExploratorySessionOverview().getComments().startsWith("<img src=\"data:image/png;base64,"));
	}

	@Test
	void countsReadEveryPage() {
		// TestHost adds 501 requirements and 501 plan items to BIG-1, one more than a 500-item
		// page, so the count reaches 501 only if the second page is read.
		assertEquals(501, host.jira.bean(TestCaseFinder.class).findTestCasesNumber(issue("BIG-1")));
		assertEquals(501, host.jira.bean(IterationTestPlanItemFinder.class).findIterationTestPlanItemsNumber(issue("BIG-1")));
	}

	@Test
	void attachmentsReplaceOnlyASrcEndingWithTheirIdAndLeaveTheTextWhenMissing() {
		SquashAttachmentManagementService service = host.jira.bean(SquashAttachmentManagementService.class);
		SquashServerConfig config = host.jira.bean(SquashServerConfigService.class).getSquashServerConfigById(host.serverId);
		// The three srcs end in 1, 11 and 1x, and only the first ends exactly with id 1.
		String text = "<img src=\"/dl/1\"> <img src=\"/dl/11\"> <img src=\"/dl/1x\">";

		// With id 1, only the first src becomes a data URI, and the other two stay as written.
		String replaced = service.replaceAttachmentWithBase64(new SquashAttachmentModel(1L, null), config, text);
		assertTrue(replaced.startsWith("<img src=\"data:image/png;base64,iVBORw0KGgo"));
		assertTrue(replaced.endsWith("\"> <img src=\"/dl/11\"> <img src=\"/dl/1x\">"));
		// Id 99 matches no src, so the text comes back unchanged.
		assertEquals(text, service.replaceAttachmentWithBase64(new SquashAttachmentModel(99L, null), config, text));
	}

	@Test
	void pagesRefuseOthersWith403AndRestResourcesWith401() throws Exception {
		// null is anonymous and user is a non-admin. Both get 403 from every admin page and 401
		// from every server-config call and from the project-config write.
		for (String user : new String[] {null, "user"}) {
			for (String page : new String[] {"global-admin", "server-form", "project-admin?key=PRJ&name=P"}) {
				assertEquals(403, host.call("GET", "/plugins/servlet/xsquash/" + page, user, null).statusCode(), page);
			}
			String rest = "/rest/xsquash/1.0/";
			assertEquals(401, host.call("GET", rest + "server-config", user, null).statusCode());
			assertEquals(401, host.call("GET", rest + "server-config/" + host.serverId, user, null).statusCode());
			assertEquals(401, host.call("POST", rest + "server-config", user, host.serverConfig("Refused", "pw")).statusCode());
			assertEquals(401, host.call("PUT", rest + "server-config/" + host.serverId, user, host.serverConfig("Refused", "pw")).statusCode());
			assertEquals(401, host.call("DELETE", rest + "server-config/" + host.serverId, user, null).statusCode());
			assertEquals(401, host.call("PUT", rest + "project-config", user, TestHost.projectConfig("PRJ", host.serverId, false, "x")).statusCode());
		}
		// Reading a project configuration is refused only to anonymous callers, since
		// XsquashJobsTest reads OTH's configuration as user.
		assertEquals(401, host.call("GET", "/rest/xsquash/1.0/project-config/PRJ", null, null).statusCode());
		// Even an admin gets 403 for NOPE, a key that is not among the projects the Jira host was
		// started with.
		assertEquals(403, host.call("GET", "/plugins/servlet/xsquash/project-admin?key=NOPE", "admin", null).statusCode());
		// The refused POST, PUT and DELETE calls must leave the test server's name unchanged.
		assertEquals("Test SquashTM", host.jira.bean(SquashServerConfigService.class).getSquashServerConfigById(host.serverId).getSquashServerNameInJira());
	}
}
