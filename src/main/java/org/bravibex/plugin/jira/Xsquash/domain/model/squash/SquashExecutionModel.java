/*
 * Holds one Squash test execution as Jackson reads it from JSON: identity, status, who ran it and
 * when, its steps, session details and attachments. @JsonProperty on the getters maps the
 * snake-case keys. Jackson groups a getter and setter of one property, so a name set only on the
 * getter also applies to the setter.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bravibex.plugin.jira.Xsquash.service.deserializer.LocalDateTimeDeserializer;
import org.bravibex.plugin.jira.Xsquash.service.deserializer.SquashAttachmentDeserializer;

public class SquashExecutionModel {
	private Long id;
	private String name;
	private String reference;
	
	private String executionStatus;
	
	private String lastExecutioner;
	/**
	 * Decoded by LocalDateTimeDeserializer from "last_executed_on"; it stays null when the key is
	 * absent.
	 */
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	private Date lastExecutionDate;
	private String datasetLabel;
	private String comment;
	
	private String executionMode;
	
	/**
	 * Unlike attachments, this list and sessionNotes start null. Code that reads them must handle
	 * a payload that lacks "execution_steps" or "session_notes".
	 */
	private List<SquashExecutionStepModel> executionSteps;
	/**
	 * No JSON renaming applies here; squashURL and language are read under their own names if
	 * present.
	 */
	private String squashURL;
	private String language;
	private String taskDivision;
	private String assigneeUser;
	private List<SquashSessionNote> sessionNotes;
	/**
	 * A primitive, so a missing "reviewed" key reads as false.
	 */
	private boolean reviewed;
	private String progressStatus;
	/**
	 * Starts as an empty list, so getAttachments returns a list when the payload omits
	 * attachments. SquashAttachmentDeserializer decodes each element.
	 */
	@JsonDeserialize(contentUsing = SquashAttachmentDeserializer.class)
	private List<SquashAttachmentModel> attachments = new ArrayList<>();

	public SquashExecutionModel() {
		// no-arg constructor for Jackson
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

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

	@JsonProperty("execution_steps")
	public List<SquashExecutionStepModel> getExecutionSteps() {
		return executionSteps;
	}

	@JsonProperty("execution_steps")
	public void setExecutionSteps(List<SquashExecutionStepModel> executionSteps) {
		this.executionSteps = executionSteps;
	}

	@JsonProperty("dataset_label")
	public String getDatasetLabel() {
		return datasetLabel;
	}

	@JsonProperty("dataset_label")
	public void setDatasetLabel(String datasetLabel) {
		this.datasetLabel = datasetLabel;
	}

	@HtmlSafe
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@JsonProperty("execution_mode")
	public String getExecutionMode() {
		return executionMode;
	}

	@JsonProperty("execution_mode")
	public void setExecutionMode(String executionMode) {
		this.executionMode = executionMode;
	}

	public String getSquashURL() {
		return squashURL;
	}

	public void setSquashURL(String squashURL) {
		this.squashURL = squashURL;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * This name also applies to setTaskDivision, so "task_division" fills the field on reading.
	 * The same holds for assignee_user, session_notes, reviewed and progress_status below.
	 */
	@JsonProperty("task_division")
	public String getTaskDivision() {
		return taskDivision;
	}

	public void setTaskDivision(String taskDivision) {
		this.taskDivision = taskDivision;
	}

	@JsonProperty("assignee_user")
	public String getAssigneeUser() {
		return assigneeUser;
	}

	public void setAssigneeUser(String assigneeUser) {
		this.assigneeUser = assigneeUser;
	}

	@JsonProperty("session_notes")
	public List<SquashSessionNote> getSessionNotes() {
		return sessionNotes;
	}

	public void setSessionNotes(List<SquashSessionNote> sessionNotes) {
		this.sessionNotes = sessionNotes;
	}

	@JsonProperty("reviewed")
	public boolean isReviewed() {
		return reviewed;
	}

	public void setReviewed(boolean reviewed) {
		this.reviewed = reviewed;
	}

	@JsonProperty("progress_status")
	public String getProgressStatus() {
		return progressStatus;
	}

	public void setProgressStatus(String progressStatus) {
		this.progressStatus = progressStatus;
	}

	public List<SquashAttachmentModel> getAttachments() {
		return attachments;
	}

	/**
	 * Replaces the list outright, so passing null undoes the empty default.
	 */
	public void setAttachments(List<SquashAttachmentModel> attachments) {
		this.attachments = attachments;
	}

}
