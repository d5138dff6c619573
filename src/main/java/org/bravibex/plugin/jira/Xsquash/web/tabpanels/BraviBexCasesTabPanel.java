/*
 * Registers a Jira issue tab panel that shows the test cases linked to the issue. showPanel
 * decides visibility from the project's Squash configuration and returns false when no
 * configuration can be loaded. getActions, called when the tab renders, loads the page resources,
 * asks TestCaseFinder for the issue's test cases and wraps them in one BraviBexCasesIssueAction.
 */
package org.bravibex.plugin.jira.Xsquash.web.tabpanels;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.bravibex.plugin.jira.Xsquash.domain.model.jira.ProjectConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.BraviBexCaseModel;
import org.bravibex.plugin.jira.Xsquash.exception.ProjectConfigException;
import org.bravibex.plugin.jira.Xsquash.service.SquashProjectConfigService;
import org.bravibex.plugin.jira.Xsquash.service.TestCaseFinder;

@Named
public class BraviBexCasesTabPanel extends AbstractIssueTabPanel implements IssueTabPanel {
    private final PageBuilderService pageBuilderService;
    private TestCaseFinder testCaseFinder;
    private SquashProjectConfigService pService;

    @Inject
    public BraviBexCasesTabPanel(@ComponentImport PageBuilderService pageBuilderService,
                                   TestCaseFinder testCaseFinder, SquashProjectConfigService pService) {
        this.pageBuilderService = pageBuilderService;
        this.testCaseFinder = testCaseFinder;
        this.pService = pService;
    }

    @Override
    public List<IssueAction> getActions(Issue issue, ApplicationUser applicationUser) {
        // Both web resource modules are required before the action renders, so that the tab's
        // scripts and styles are included in the page.
        pageBuilderService.assembler().resources().requireWebResource("org.bravibex.plugin.jira.Xsquash:Xsquash-test-cases-issue-tab-panel-resources");
        pageBuilderService.assembler().resources().requireWebResource("org.bravibex.plugin.jira.Xsquash:Xsquash-resources");
        List<BraviBexCaseModel> testCases = testCaseFinder.getTestCasesFromSquash(issue);
        List<IssueAction> squashActions = new ArrayList<>();
        // super.descriptor is the module descriptor held by AbstractIssueTabPanel; the action is
        // built with it so it renders under this panel's module.
        squashActions.add(new BraviBexCasesIssueAction(super.descriptor, testCases));
        return squashActions;
    }



    @Override
    public boolean showPanel(Issue issue, ApplicationUser applicationUser) {
        // The issue must belong to a project; otherwise requireNonNull throws
        // NullPointerException.
        String projectKey = Objects.requireNonNull(issue.getProjectObject()).getKey();
        ProjectConfig projectConfig = null;
         try {
             projectConfig = pService.getSquashProjectConfigByProjectKey(projectKey);
           } catch (ProjectConfigException ex) {
        // A failed configuration lookup hides the tab rather than passing the exception on to the
        // issue page.
        return false;
           } 
        assert projectConfig != null;
        return projectConfig.isActivated();
    }


}
