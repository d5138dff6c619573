package org.bravibex.plugin.jira.Xsquash.service;

import com.atlassian.jira.issue.Issue;

import java.util.List;

import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashIterationTestPlanItemModel;

/**
 * Looks up the Squash iteration test plan items linked to a Jira issue, either as a full list or
 * as a count only.
 */
public interface IterationTestPlanItemFinder {

	/**
	 * fetch issue's iteration test plan items from squash
	 *
	 * @param issue :the Jira issue
	 * @return : the resulting IterationTestPlanItem from squash as a list
	 */
	List<SquashIterationTestPlanItemModel> getIterationTestPlanItemFromSquash(Issue issue);

	/**
	 *
	 * @param jiraIssue
	 * @return the numbers of Iteration Test Plan Item linked to this Jira Issue
	 */
	long findIterationTestPlanItemsNumber(Issue jiraIssue);
}
