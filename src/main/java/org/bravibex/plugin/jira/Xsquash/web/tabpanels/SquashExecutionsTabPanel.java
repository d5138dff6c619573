/*
 * Registers the Jira issue tab panel that shows executions of the test plan items linked to the
 * issue. showPanel shows the tab only for projects whose Squash configuration loads and is
 * activated. getActions loads page resources, fetches the issue's test cases and iteration test
 * plan items, and copies step action and expected result text from the test cases into the
 * executions' steps. It then hands the items and a license check result to a single
 * SquashExecutionsIssueAction. The enrichment changes the fetched models in place, so it must run
 * before the action is built.
 */
package org.bravibex.plugin.jira.Xsquash.web.tabpanels;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.bravibex.plugin.jira.Xsquash.domain.model.jira.ProjectConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashExecutionStepModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashIterationTestPlanItemModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.BraviBexCaseModel;
import org.bravibex.plugin.jira.Xsquash.exception.ProjectConfigException;
import org.bravibex.plugin.jira.Xsquash.service.IterationTestPlanItemFinder;
import org.bravibex.plugin.jira.Xsquash.service.LicenseService;
import org.bravibex.plugin.jira.Xsquash.service.SquashProjectConfigService;
import org.bravibex.plugin.jira.Xsquash.service.TestCaseFinder;

@Named
public class SquashExecutionsTabPanel extends AbstractIssueTabPanel implements IssueTabPanel {
    private final PageBuilderService pageBuilderService;
    private IterationTestPlanItemFinder iterationTestPlanItemFinder;
    private TestCaseFinder testCaseFinder;
    private LicenseService licenseService;
    private SquashProjectConfigService pService;

    @Inject
    public SquashExecutionsTabPanel(@ComponentImport PageBuilderService pageBuilderService,
                                    IterationTestPlanItemFinder iterationTestPlanItemFinder,
                                    TestCaseFinder testCaseFinder,
                                    LicenseService licenseService,
                                    SquashProjectConfigService pService
    ) {
        this.pageBuilderService = pageBuilderService;
        this.iterationTestPlanItemFinder = iterationTestPlanItemFinder;
        this.licenseService=licenseService;
        this.pService = pService;
        this.testCaseFinder = testCaseFinder;
    }

    @Override
    public List<IssueAction> getActions(Issue issue, ApplicationUser applicationUser) {
        pageBuilderService.assembler().resources().requireWebResource("org.bravibex.plugin.jira.Xsquash:Xsquash-executions-issue-tab-panel-resources");
        pageBuilderService.assembler().resources().requireWebResource("org.bravibex.plugin.jira.Xsquash:Xsquash-resources");
        // A null from either finder is treated as an empty list, so later code can call isEmpty
        // and stream without null checks.
        List<BraviBexCaseModel> testCases = Optional.ofNullable(testCaseFinder.getTestCasesFromSquash(issue))
                .orElse(Collections.emptyList());
        List<SquashIterationTestPlanItemModel> result = Optional.ofNullable(iterationTestPlanItemFinder.getIterationTestPlanItemFromSquash(issue))
                .orElse(Collections.emptyList());
        // Enrichment needs both lists; when either is empty there is nothing to match, and the
        // items are passed on as fetched.
        if (!result.isEmpty() && !testCases.isEmpty()) {
            populateExecutionSteps(result, testCases);
        }
        return List.of(new SquashExecutionsIssueAction(super.descriptor, result, checkIfLicenseIsValid(issue)));

    }

    /*
    * get the steps information in the issue page from the related testCase.
    */
    private void populateExecutionSteps(List<SquashIterationTestPlanItemModel> result, List<BraviBexCaseModel> testCases) {
        // Create a map to quickly look up test cases by ID
        Map<Long, BraviBexCaseModel> testCaseMap = testCases.stream()
                .collect(Collectors.toMap(BraviBexCaseModel::getId, Function.identity()));

        // The lookup map above comes from Collectors.toMap, which throws IllegalStateException if
        // two test cases share an id. Items whose referenced test case id is not in the map are
        // left untouched. For matched items, every execution is updated, not just the last one.
        result.forEach(itpi -> {
            BraviBexCaseModel testCase = testCaseMap.get(itpi.getReferencedTestCase().getId());
            if (testCase != null) {
                itpi.getExecutions().forEach(execution ->
                        execution.getExecutionSteps().forEach(executionStep ->
                                updateExecutionStep(executionStep, testCase)
                        )
                );
            }
        });
    }

    /**
     * Finds the first test case step whose id equals the execution step's referenced test step id,
     * and copies that step's action and result into the execution step. For example, an execution
     * step that references step 42 takes step 42's text. With no match, the execution step keeps
     * its own values.
     */
    private void updateExecutionStep(SquashExecutionStepModel executionStep, BraviBexCaseModel testCase) {
        testCase.getSteps().stream()
                .filter(step -> step.getId().equals(executionStep.getReferencedTestStepId()))
                .findFirst()
                .ifPresent(step -> {
                    executionStep.setAction(step.getAction());
                    executionStep.setExpectedResult(step.getResult());
                });
    }
    @Override
    public boolean showPanel(Issue issue, ApplicationUser applicationUser) {
        String projectKey = Objects.requireNonNull(issue.getProjectObject()).getKey();
        ProjectConfig projectConfig = null;
         try {
             projectConfig = pService.getSquashProjectConfigByProjectKey(projectKey);
         } catch (ProjectConfigException ex) {
             // As in BraviBexCasesTabPanel, a failed configuration lookup hides the tab instead of
             // passing the error on.
             return false;
           } 
        assert projectConfig != null;
        return projectConfig.isActivated();

    }

    /**
     * Validity is checked per project key of the issue; the issue must have a project, or
     * requireNonNull throws.
     */
    public boolean checkIfLicenseIsValid(Issue issue){
        String projectKey = Objects.requireNonNull(issue.getProjectObject()).getKey();
        return licenseService.isValidLicenseForXsquash(projectKey);
    }
}
