/*
 * Fetches iteration test plan items from Squash TM over REST and returns the response body as a
 * raw JSON string, without parsing it. The list lookup gets its SquashServerConfig from the
 * issue's project through SquashServerConfigService, while the by-id lookup takes the config from
 * its caller. Each lookup appends the endpoint path to the server's base URL and builds the HTTP
 * client context from that URI before any query parameters are added. It then adds the parameters
 * and passes the final URI, the context and the config to SquashRestApiRequestUtil for the call.
 */
package org.bravibex.plugin.jira.Xsquash.domain.dao.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.UrlBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.log4j.Logger;
import org.bravibex.plugin.jira.Xsquash.domain.dao.IterationTestPlanItemDao;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashIterationTestPlanItemStub;
import org.bravibex.plugin.jira.Xsquash.service.SquashServerConfigService;
import org.bravibex.plugin.jira.Xsquash.util.SquashRestApiRequestUtil;

@Named
public class IterationTestPlanItemDaoImpl implements IterationTestPlanItemDao  {

	private static final Logger log = Logger.getLogger(IterationTestPlanItemDaoImpl.class);

	/**
	 * Appended to the server's base URL. The by-id lookup adds "/" and the numeric id after it.
	 */
	private static final String SQUASH_API_ITERATION_TEST_PLAN_ITEM_PATH = "/api/rest/latest/iteration-test-plan-items";

	private static final String SQUASH_API_FIELDS_PARAM = "fields";

	/**
	 * Sent as the fields parameter of the by-id request: "*" plus bracketed lists naming the
	 * nested attributes to include for the test case, dataset, executions with their steps and
	 * session notes, iteration and its parent, and exploratory session overview.
	 */
	private static final String SQUASH_API_ITPI_FIELDS_VALUE =
		"*,"+
			"referenced_test_case[_type,id,name,reference],"+
			"referenced_dataset[_type,id,name],"+
			"executions[_type,id,name,reference,comment,dataset_label,execution_mode,language,task_division,assignee_user,session_notes[kind,content,note_order,attachments],reviewed,progress_status,execution_steps[id,execution_status,action,expected_result,comment,referenced_test_step,attachments],execution_status,last_executed_by,last_executed_on,attachments],"+
			"iteration[name,reference,scheduled_start_date,actual_start_date,parent[name,scheduled_start_date,actual_start_date]],"+
			"exploratory_session_overview[id,charter,session_duration,comments,due_date,attachments]";

	private static final String URL_PARAMETER_SERVER_NAME      = "server_name";
	private static final String URL_PARAMETER_REMOTE_KEY       = "remote_key";
	private static final String URL_PARAMETER_SIZE                   = "size";
	/**
	 * Fixed page size sent with every list request, so more than 500 linked items take further
	 * calls with other page numbers.
	 */
	private static final String URL_PARAMETER_SIZE_VALUE             = "500";
	private static final String URL_PARAMETER_PAGE                   = "page";

	@Inject
	private SquashServerConfigService sqService;

	/**
	 * Finds items by the issue key (remote_key) together with the name this Jira has in Squash
	 * (server_name), one page per call. For example, pageNumber "3" yields the base URL plus path,
	 * with remote_key set to the issue key, server_name, size=500 and page=3.
	 */
	public String findSquashTMIterationTestPlanItemsListByJiraIssueAsJson(Issue issue, String pageNumber) {
		String issueKey = issue.getKey();
		log.debug(String.format("Looking for page %s of SquashTM ITPI's linked to JIRA Issue %s", pageNumber, issueKey));

		String projectKey = issue.getProjectObject().getKey();
		SquashServerConfig squashServerConfig = sqService.getSquashServerConfigByJiraProjectKey(projectKey);


		String requestURL = squashServerConfig.getSquashURL() + SQUASH_API_ITERATION_TEST_PLAN_ITEM_PATH;
		UrlBuilder urlBuilder = new UrlBuilder(requestURL);


		final HttpClientContext context = SquashRestApiRequestUtil.createHttpClientContext(urlBuilder.asURI(), squashServerConfig);

		String jiraServerName = squashServerConfig.getJiraServerNameInSquash();

		Map<String, String> restRequestParametersMap = buildParameterMap(issueKey, jiraServerName, pageNumber);

		urlBuilder.addParametersFromMap(restRequestParametersMap);

		return SquashRestApiRequestUtil.makeRestCallToSquash(urlBuilder.asURI(), context, squashServerConfig);
	}

	//FIXME : build request using Pathparam for ItemId ?
	//TODO : handle missing id with a nice exception
	public String findSquashTMIterationTestPlanItemByIdAsJson(SquashIterationTestPlanItemStub squashItpiStub, SquashServerConfig squashServerConfig) {
		log.debug(String.format("Looking for SquashTM ITPI with id %s", squashItpiStub.getId()));

		// No project lookup happens here: the caller's config alone chooses the server. For
		// example, id 42 gives the base URL + "/api/rest/latest/iteration-test-plan-items/42", and
		// fields is then added as the only query parameter.
		String requestURL = String.format("%s%s/%d", squashServerConfig.getSquashURL(), SQUASH_API_ITERATION_TEST_PLAN_ITEM_PATH, squashItpiStub.getId());
		UrlBuilder urlBuilder = new UrlBuilder(requestURL);

		final HttpClientContext context = SquashRestApiRequestUtil.createHttpClientContext(urlBuilder.asURI(), squashServerConfig);

		urlBuilder.addParameter(SQUASH_API_FIELDS_PARAM, SQUASH_API_ITPI_FIELDS_VALUE);

		return SquashRestApiRequestUtil.makeRestCallToSquash(urlBuilder.asURI(), context, squashServerConfig);
	}

	/**
	 * Builds the four list parameters. pageNumber is passed through unchecked, and null values go
	 * into the map as they are.
	 */
	private Map<String, String> buildParameterMap(String issueKey, String jiraServerName, String pageNumber) {
		Map<String, String> restRequestParametersMap = new HashMap<>();
		restRequestParametersMap.put(URL_PARAMETER_REMOTE_KEY, issueKey);
		restRequestParametersMap.put(URL_PARAMETER_SERVER_NAME, jiraServerName);
		restRequestParametersMap.put(URL_PARAMETER_SIZE, URL_PARAMETER_SIZE_VALUE);
		restRequestParametersMap.put(URL_PARAMETER_PAGE, pageNumber);
		return restRequestParametersMap;
	}
}
