/*
 * Supplies the Velocity context for an issue tab that lists test cases. It holds the list handed
 * in by BraviBexCasesTabPanel.getActions, and when Jira renders the action it puts that list into
 * the template parameters along with lookup tables. The status, importance and execution maps
 * translate status names into ordinal numbers. The automation list gives a fixed order of
 * automation status names.
 */
package org.bravibex.plugin.jira.Xsquash.web.tabpanels;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bravibex.plugin.jira.Xsquash.domain.model.squash.BraviBexCaseModel;

public class BraviBexCasesIssueAction extends AbstractIssueAction {

    /**
     * Set once by the constructor and read by populateVelocityParams and hasAutomationStatus; it
     * must be non-null, since the stream call dereferences it.
     */
    List<BraviBexCaseModel> testCaseList;

    BraviBexCasesIssueAction(IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor, List<BraviBexCaseModel> testCaseList){
        super(issueTabPanelModuleDescriptor);
        this.testCaseList=testCaseList;
    }

    @Override
    public Date getTimePerformed() {
        return null;
    }

    @Override
    protected void populateVelocityParams(final Map params) {
        params.put("elementList", testCaseList);
        params.put("hasAutomationStatus", hasAutomationStatus());
        params.put("automationStatusList", retrieveAllAutomationStatus());
        params.put("excutionStatusMap", getExecutionStatusHashMap());
        params.put("testCaseStatusMap", getTestCaseStatusHashMap());
        params.put("importanceMap", getImportanceHashMap());      
    }

    /**
     * True when at least one test case carries a non-empty automation status. For example,
     * statuses null, "" and AUTOMATED give true, and an empty list gives false.
     */
    private boolean hasAutomationStatus() {
        return testCaseList.stream()
                .anyMatch(testCase -> testCase.getAutomationStatus() != null && !testCase.getAutomationStatus().isEmpty());
    }
    
    private List<String> retrieveAllAutomationStatus(){
        return Arrays.asList("AUTOMATED","AUTOMATION_IN_PROGRESS","READY_TO_TRANSMIT","REJECTED","SUSPENDED","TRANSMITTED","WORK_IN_PROGRESS");
    }

    /**
     * Built from the SquashExecutionStatus enum on each call, so READY maps to 1 and NOT_FOUND to
     * 13, and any change to the enum shows up here without edits.
     */
    private Map<String, Integer> getExecutionStatusHashMap() {
        Map<String, Integer> executionStatusMap = new HashMap<>();
        for (SquashExecutionStatus status : SquashExecutionStatus.values()) {
            executionStatusMap.put(status.name(), status.getValue());
        }
        return executionStatusMap;
    }

    private Map<String, Integer> getImportanceHashMap() {
        Map<String, Integer> importanceMap = new HashMap<>();
        importanceMap.put("LOW", 1);
        importanceMap.put("MEDIUM", 2);
        importanceMap.put("HIGH", 3);
        importanceMap.put("VERY_HIGH", 4);
        return importanceMap;
    }

    private Map<String, Integer> getTestCaseStatusHashMap() {
        Map<String, Integer> testCaseStatusMap = new HashMap<>();
        testCaseStatusMap.put("WORK_IN_PROGRESS", 1);
        testCaseStatusMap.put("UNDER_REVIEW", 2);
        testCaseStatusMap.put("APPROVED", 3);
        testCaseStatusMap.put("OBSOLETE", 4);
        testCaseStatusMap.put("TO_BE_UPDATED", 5);
        return testCaseStatusMap;
    }
}
