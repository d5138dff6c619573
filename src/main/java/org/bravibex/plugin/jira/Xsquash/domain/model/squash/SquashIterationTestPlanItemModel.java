/*
 * Jackson binding for one Squash iteration test plan item. Getter and setter pairs annotated with
 * @JsonProperty map snake_case JSON names such as execution_status, last_executed_by and
 * referenced_test_case onto camelCase fields. The last execution date goes through a custom
 * deserializer. Properties with no annotation bind under their bean names. No field has an
 * initialiser, so anything absent from the JSON stays null.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;
import java.util.List;

import org.bravibex.plugin.jira.Xsquash.service.deserializer.LocalDateTimeDeserializer;

public class SquashIterationTestPlanItemModel {

	private Long id;
	private String executionStatus;
	private String lastExecutioner;
	/**
	 * The custom deserializer turns the incoming value into a Date. The accessors at 170 and 175
	 * give this property the JSON name last_executed_on.
	 */
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	private Date lastExecutionDate;
	private BraviBexCaseModel referencedTestCase;
	private List<SquashExecutionModel> executions;
	private SquashIterationModel iteration;
	private SquashExecutionModel lastExecution;
	private SquashDatasetModel referencedDataset;
	@JsonDeserialize(contentAs=SquashExploratorySessionOverview.class)
	private SquashExploratorySessionOverview exploratorySessionOverview;
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Both getter and setter carry the same name, so reading and writing use execution_status.
	 */
	@JsonProperty("execution_status")
	public String getExecutionStatus() {
		return executionStatus;
	}

	@JsonProperty("execution_status")
	public void setExecutionStatus(String executionStatus) {
		this.executionStatus = executionStatus;
	}

	@JsonProperty("last_executed_by")
	public String getLastExecutioner() {
		return lastExecutioner;
	}

	@JsonProperty("last_executed_by")
	public void setLastExecutioner(String lastExecutioner) {
		this.lastExecutioner = lastExecutioner;
	}

	@JsonProperty("last_executed_on")
	public Date getLastExecutionDate() {
		return lastExecutionDate;
	}

	@JsonProperty("last_executed_on")
	public void setLastExecutionDate(Date lastExecutionDate) {
		this.lastExecutionDate = lastExecutionDate;
	}

	public List<SquashExecutionModel> getExecutions() {
		return executions;
	}

	public void setExecutions(List<SquashExecutionModel> executions) {
		this.executions = executions;
	}

	public SquashIterationModel getIteration() {
		return iteration;
	}

	public void setIteration(SquashIterationModel iteration) {
		this.iteration = iteration;
	}

	public SquashExecutionModel getLastExecution() {
		return lastExecution;
	}

	public void setLastExecution(SquashExecutionModel lastExecution) {
		this.lastExecution = lastExecution;
	}

	@JsonProperty("referenced_test_case")
	public BraviBexCaseModel getReferencedTestCase() {
		return referencedTestCase;
	}

	@JsonProperty("referenced_test_case")
	public void setReferencedTestCase(BraviBexCaseModel referencedTestCase) {
		this.referencedTestCase = referencedTestCase;
	}

	@JsonProperty("referenced_dataset")
	public SquashDatasetModel getReferencedDataset() {
		return referencedDataset;
	}

	@JsonProperty("referenced_dataset")
	public void setReferencedDataset(SquashDatasetModel referencedDataset) {
		this.referencedDataset = referencedDataset;
	}

	@JsonProperty("exploratory_session_overview")
	public SquashExploratorySessionOverview getExploratorySessionOverview() {
		return exploratorySessionOverview;
	}

	@JsonProperty("exploratory_session_overview")
	public void setExploratorySessionOverview(SquashExploratorySessionOverview exploratorySessionOverview) {
		this.exploratorySessionOverview = exploratorySessionOverview;
	}
}
