package org.bravibex.plugin.jira.Xsquash.domain.dao;

import com.atlassian.jira.issue.Issue;

import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashIterationTestPlanItemStub;

/**
 * Read access to SquashTM iteration test plan items. Both methods return the body of the SquashTM
 * REST response as a JSON string.
 */
public interface IterationTestPlanItemDao {

	/**
	 * Retrieves the list of iteration test plan items associated to the provided jira Issue
	 */
	String findSquashTMIterationTestPlanItemsListByJiraIssueAsJson(Issue issue, String pageNumber);

	/**
	 * Retrieves the SquashTM iteration test plan item identified by Id in the given stub
	 *
	 */
	String findSquashTMIterationTestPlanItemByIdAsJson(SquashIterationTestPlanItemStub squashItpiStub, SquashServerConfig squashServerConfig);
}
