package org.bravibex.plugin.jira.Xsquash.service;

import com.atlassian.jira.issue.Issue;

import java.util.List;

import org.bravibex.plugin.jira.Xsquash.domain.model.squash.BraviBexCaseModel;

/**
 * Looks up the Squash test cases linked to a Jira issue, either as a full list or as a count only.
 */
public interface TestCaseFinder {

	/**
	 * fetch issue's testcases from squash
	 *
	 * @param issue :the Jira issue
	 * @return : the resulting test cases from squash as a list
	 */
	List<BraviBexCaseModel> getTestCasesFromSquash(Issue issue);

	/**
	 *
	 * @param jiraIssue
	 * @return the numbers of Test Cases linked to this Jira Issue
	 */
	long findTestCasesNumber(Issue jiraIssue);
}
