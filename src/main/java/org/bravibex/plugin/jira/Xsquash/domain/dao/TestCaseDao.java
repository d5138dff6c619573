package org.bravibex.plugin.jira.Xsquash.domain.dao;

import com.atlassian.jira.issue.Issue;

import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;

/**
 * Reads SquashTM requirements and test cases over REST and returns the raw JSON strings.
 */
public interface TestCaseDao {

	/**
	 * Retrieves the synchronized requirements associated to the provided jira Issue
	 */
	String findSynchronizedSquashRequirementsAsJson(Issue issue, String pageNumber);

	/**
	 * Retrieves the SquashTM test case identified by the given id
	 *
	 */
	String findBraviBexCaseByIdAsJson(Long id, SquashServerConfig squashServerConfig);
}
