/*
 * Decides whether plugin web items show on an issue. It reads the issue from the web-fragment
 * context, takes its project key, looks up the stored Squash project configuration through the
 * injected service and returns its activation flag.
 */
package org.bravibex.plugin.jira.Xsquash.web;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.bravibex.plugin.jira.Xsquash.domain.model.jira.ProjectConfig;
import org.bravibex.plugin.jira.Xsquash.service.SquashProjectConfigService;

/**
 *  This class is used as a condition in atlassian-plugin.xml web-item tag to display the webitems only if Xsquash is activated in JIRA project settings
 **/

public class ActivePluginCondition extends AbstractWebCondition {

    @Inject
    private SquashProjectConfigService pService;

    private static final String XSQUASH_PROJECT_CONFIG_KEY = "xsquash-project-configuration";

    @Inject
    public ActivePluginCondition(SquashProjectConfigService pService) {
        this.pService = pService;
    }

    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        Map<String, Object> params = jiraHelper.getContextParams();
        Issue issue = (Issue) params.get("issue");
        // requireNonNull throws NullPointerException when the issue has no project, so the
        // condition fails instead of returning false.
        String projectKey = Objects.requireNonNull(issue.getProjectObject()).getKey();
        ProjectConfig projectConfig = pService.getSquashProjectConfigByProjectKey(projectKey);

        // Projects with no stored configuration never show the items.
        if(projectConfig != null) {
            return projectConfig.isActivated();
        }
        return false;
    }
 }
