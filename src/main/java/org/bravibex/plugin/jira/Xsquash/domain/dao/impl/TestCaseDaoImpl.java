/*
 * Fetches Squash TM data over REST and returns each response body as a raw JSON string. The
 * issue-based lookup gets the server config from the issue's project and queries the requirements
 * endpoint, filtered by issue key and the Jira name known to Squash, 500 items per page. The
 * id-based lookup takes the config from its caller and reads one test case with an expanded field
 * list. Both build the client context from the URI before adding query parameters, then hand the
 * call to SquashRestApiRequestUtil.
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
import org.bravibex.plugin.jira.Xsquash.domain.dao.TestCaseDao;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.service.SquashServerConfigService;
import org.bravibex.plugin.jira.Xsquash.util.SquashRestApiRequestUtil;

@Named
public class TestCaseDaoImpl implements TestCaseDao {

	private static final Logger log = Logger.getLogger(TestCaseDaoImpl.class);

	private static final String SQUASH_API_REQUIREMENTS_PATH = "/api/rest/latest/requirements";
	/**
	 * Ends with a slash, so the id is appended directly: id 7 gives the base URL +
	 * "/api/rest/latest/test-cases/7".
	 */
	private static final String SQUASH_API_TESTCASES_PATH    = "/api/rest/latest/test-cases/";

	private static final String SQUASH_API_FIELDS_PARAM = "fields";

	/**
	 * Asks for all top-level attributes, the listed step fields including any called test case and
	 * dataset, and each dataset's parameter values.
	 */
	private static final String SQUASH_API_TESTCASE_FIELDS_VALUE = "*,steps[_type,id,action,attachments,datatable,docstring,comment,expected_result,keyword,called_test_case[_type,id,name],called_dataset[_type,id,name],delegate_parameter_values],datasets[id,name,parameter_values]";

	private static final String URL_PARAMETER_SERVER_NAME      = "server_name";
	private static final String URL_PARAMETER_REMOTE_KEY       = "remote_key";
	private static final String URL_PARAMETER_SIZE                   = "size";
	private static final String URL_PARAMETER_SIZE_VALUE             = "500";
	private static final String URL_PARAMETER_PAGE                   = "page";

	@Inject
	private SquashServerConfigService sqService;

	/**
	 * Returns one page of requirements matched by remote_key (the issue key) and server_name.
	 * Later pages need further calls with other page numbers.
	 */
	public String findSynchronizedSquashRequirementsAsJson(Issue issue, String pageNumber) {
		String issueKey = issue.getKey();
		log.debug(String.format("Looking for page %s of SquashTM Test Case's linked to JIRA Issue %s", pageNumber, issueKey));

		String projectKey = issue.getProjectObject().getKey();
		SquashServerConfig squashServerConfig = sqService.getSquashServerConfigByJiraProjectKey(projectKey);


		String requestUrl = squashServerConfig.getSquashURL() + SQUASH_API_REQUIREMENTS_PATH;
		UrlBuilder urlBuilder = new UrlBuilder(requestUrl);

		final HttpClientContext context = SquashRestApiRequestUtil.createHttpClientContext(urlBuilder.asURI(), squashServerConfig);

		String jiraServerName = squashServerConfig.getJiraServerNameInSquash();

		Map<String, String> restRequestParametersMap = buildParameterMap(issueKey, jiraServerName, pageNumber);

		urlBuilder.addParametersFromMap(restRequestParametersMap);

		return SquashRestApiRequestUtil.makeRestCallToSquash(urlBuilder.asURI(), context, squashServerConfig);
	}

	//FIXME : build request using Pathparam for testCaseId ?
	//TODO : handle missing id with a nice exception
	public String findBraviBexCaseByIdAsJson(Long id, SquashServerConfig squashServerConfig) {
		log.debug(String.format("Looking for page SquashTM Test Case with id %s", id));

		// No project lookup happens here: the caller's config alone chooses the server queried.
		String requestURL = squashServerConfig.getSquashURL() + SQUASH_API_TESTCASES_PATH + id;
		UrlBuilder urlBuilder = new UrlBuilder(requestURL);


		final HttpClientContext context = SquashRestApiRequestUtil.createHttpClientContext(urlBuilder.asURI(), squashServerConfig);

		urlBuilder.addParameter(SQUASH_API_FIELDS_PARAM, SQUASH_API_TESTCASE_FIELDS_VALUE);

		return SquashRestApiRequestUtil.makeRestCallToSquash(urlBuilder.asURI(), context, squashServerConfig);
	}

	/**
	 * Builds the same four parameters as the iteration test plan item lookup: issue key, Jira name
	 * in Squash, fixed size 500 and the caller's unchecked page number.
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
