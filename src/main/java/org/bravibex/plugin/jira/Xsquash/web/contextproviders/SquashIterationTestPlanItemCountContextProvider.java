package org.bravibex.plugin.jira.Xsquash.web.contextproviders;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.MapBuilder;

import java.util.Map;

import javax.inject.Inject;

import org.bravibex.plugin.jira.Xsquash.service.IterationTestPlanItemFinder;

/**
 * This {@link ContextProvider} provides the number of iteration test plan items linked to the current issue,
 * used as the count of the issue details tab.
 */
public class SquashIterationTestPlanItemCountContextProvider extends AbstractJiraContextProvider {

    @Inject IterationTestPlanItemFinder iterationTestPlanItemFinder;

    @Override
    // Overrided getContextMap from AbstractJiraContextProvider
    public Map getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        Issue issue = (Issue) jiraHelper.getContextParams().get("issue");

        long itemCount = iterationTestPlanItemFinder.findIterationTestPlanItemsNumber(issue);
        return MapBuilder.newBuilder()
        	    .add("atl.gh.issue.details.tab.count", itemCount)
        	    .add("itemCount", itemCount)
                .toMap();
    }
}
