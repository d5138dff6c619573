package org.bravibex.plugin.jira.Xsquash.web.contextproviders;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.MapBuilder;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.bravibex.plugin.jira.Xsquash.service.TestCaseFinder;

/**
 * This {@link ContextProvider} provides the number of test cases linked to the current issue,
 * used as the count of the issue details tab.
 */
@Named
public class BraviBexCasesCountContextProvider extends AbstractJiraContextProvider {

    @Inject
    private TestCaseFinder testCaseFinder;

    @Override
    // Overrided getContextMap from AbstractJiraContextProvider
    public Map getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {

        Issue issue = (Issue) jiraHelper.getContextParams().get("issue");

        long itemCount = testCaseFinder.findTestCasesNumber(issue);
        return MapBuilder.newBuilder()
                .add("atl.gh.issue.details.tab.count", itemCount)
                .add("itemCount", itemCount)
                .toMap();
    }
}
