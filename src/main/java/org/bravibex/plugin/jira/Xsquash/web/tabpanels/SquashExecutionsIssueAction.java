/*
 * Supplies the Velocity context for an issue tab that lists iteration test plan items and their
 * latest executions. The tab panel passes in the items, already enriched with step text, together
 * with a license flag. populateVelocityParams then adds derived values: whether any dataset label
 * should be shown, which items have step comments, the status name-to-number map and the two
 * outbound link constants.
 */
package org.bravibex.plugin.jira.Xsquash.web.tabpanels;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashExecutionModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashExecutionStepModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashIterationTestPlanItemModel;

public class SquashExecutionsIssueAction extends AbstractIssueAction {

    List<SquashIterationTestPlanItemModel> executionsList;
    /**
     * Decided per project by SquashExecutionsTabPanel.checkIfLicenseIsValid and passed through
     * unchanged to the template.
     */
    boolean isLicenseValid;
    private static final String HENIX_PRICING_URL = "https://vendor.example/pricing?utm_source=app&utm_medium=link";
    private static final String  CONTACT_URL = "https://vendor.example/contact?utm_source=app&utm_medium=link";

    public SquashExecutionsIssueAction(IssueTabPanelModuleDescriptor descriptor, List<SquashIterationTestPlanItemModel> executionsList,boolean isLicenseValid) {
        super(descriptor);
        this.executionsList = executionsList;
        this.isLicenseValid = isLicenseValid;
    }



    @Override
    public Date getTimePerformed() {
        return null;
    }

    @Override
    protected void populateVelocityParams(final Map map) {
        map.put("executionList", executionsList);
        map.put("hasDataset", hasDataset());
        map.put("itpiHasExecutionStepCommentsMap", itpiHasExecutionStepCommentsMap());
        map.put("isLicenseValid",this.isLicenseValid);
        map.put("henixUrl", HENIX_PRICING_URL);
        map.put("contactUrl",CONTACT_URL);
        map.put("excutionStatusMap", getExecutionStatusHashMap());
    }

    /**
     * Only the latest execution's label counts when a latest execution exists; the referenced
     * dataset is a fallback for items that were never executed. So an item whose last execution
     * has an empty label, but whose referenced dataset is named D1, counts as having no dataset.
     */
    private boolean hasDataset() {
        // Check if any execution has a valid dataset label
        return executionsList.stream().anyMatch(execution ->
                // Case 1: lastExecution is not null and has a valid dataset label
                (execution.getLastExecution() != null && execution.getLastExecution().getDatasetLabel() != null && !execution.getLastExecution().getDatasetLabel().isEmpty())
                        ||
                        // Case 2: lastExecution is null, but referencedDataset has a valid name
                        (execution.getLastExecution() == null && execution.getReferencedDataset() != null && execution.getReferencedDataset().getName() != null && !execution.getReferencedDataset().getName().isEmpty())
        );
    }
    /**
     * Gives every item an entry keyed by its id, set to true when any step of its last execution
     * has a non-empty comment. Items with no last execution or no steps get false. When two items
     * share an id, the later item's value is kept.
     */
    private Map<Long, Boolean> itpiHasExecutionStepCommentsMap() {
        Map<Long, Boolean > itpiHasExecutionStepCommentMap = new HashMap<>();
        for (SquashIterationTestPlanItemModel itpi : executionsList) {
            SquashExecutionModel execution = itpi.getLastExecution();
            boolean hasExecutionStepComment = false;
            if (execution != null) {
                 List<SquashExecutionStepModel> steps = execution.getExecutionSteps();
                 if (steps != null && !steps.isEmpty()) {
                     hasExecutionStepComment = steps.stream().anyMatch(step -> step.getComment() != null && !step.getComment().isEmpty());
                 }
            }
            itpiHasExecutionStepCommentMap.put(itpi.getId(), hasExecutionStepComment);
        }
        return itpiHasExecutionStepCommentMap;
    }

    /**
     * Same construction as in BraviBexCasesIssueAction, so both tabs number statuses alike; for
     * example, FAILURE is 8.
     */
    private Map<String, Integer> getExecutionStatusHashMap() {
        Map<String, Integer> executionStatusMap = new HashMap<>();
        for (SquashExecutionStatus status : SquashExecutionStatus.values()) {
            executionStatusMap.put(status.name(), status.getValue());
        }
        return executionStatusMap;
    }
}
