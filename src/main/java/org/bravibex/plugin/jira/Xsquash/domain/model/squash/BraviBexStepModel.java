/*
 * Mutable holder for one test step: action and result text, flags and details for a step that
 * calls another test case, and a list of attachments. The action and result getters turn null into
 * an empty string and carry @HtmlSafe, so Velocity does not escape their text. The other getters
 * return fields as stored, with defaults of empty string, false or -1.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.ArrayList;
import java.util.List;

public class BraviBexStepModel {
	
	private Long id;
	
	private String action = "";	
	private String result = "";
	
	private boolean isCallStep = false;
	private boolean isCalledTestCase = false;
	private String calledTestCaseName = "";	
	/**
	 * Starts at -1L rather than null, so unboxing getCalledResourceId does not throw until a
	 * setter stores null.
	 */
	private Long calledResourceId = -1L;
	private boolean hasDelegatedParameters = false;
	private String calledDataSetName = "";
	
	private List<SquashAttachmentModel> attachments = new ArrayList<>();
	
	/**
	 * Stores both values as given, null included; the getters later substitute an empty string.
	 */
	public BraviBexStepModel(String action, String result){
		this.action = action;
		this.result = result;
	}
	
	public BraviBexStepModel(){
		//nothing
	}
	
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}

	@HtmlSafe
	public String getAction() {
		// The null check is needed because both setAction and the two-argument constructor accept
		// null.
		return action!=null ? action : "";
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	@HtmlSafe
	public String getResult() {
		return  result!=null ? result : "";
	}
	
	public void setResult(String result) {
		this.result = result;
	}

	public boolean isCallStep() {
		return isCallStep;
	}

	public void setCallStep(boolean callStep) {
		this.isCallStep = callStep;
	}

	public boolean isCalledTestCase() {
		return isCalledTestCase;
	}

	public void setCalledTestCase(boolean calledTestCase) {
		this.isCalledTestCase = calledTestCase;
	}

	public String getCalledTestCaseName() {
		return calledTestCaseName;
	}

	public void setCalledTestCaseName(String calledTestCaseName) {
		this.calledTestCaseName = calledTestCaseName;
	}

	public Long getCalledResourceId() {
		return calledResourceId;
	}

	public void setCalledResourceId(Long calledResourceId) {
		this.calledResourceId = calledResourceId;
	}

	public boolean isHasDelegatedParameters() {
		return hasDelegatedParameters;
	}

	public void setHasDelegatedParameters(boolean hasDelegatedParameters) {
		this.hasDelegatedParameters = hasDelegatedParameters;
	}

	public String getCalledDataSetName() {
		return calledDataSetName;
	}

	public void setCalledDataSetName(String calledDataSetName) {
		this.calledDataSetName = calledDataSetName;
	}

	public List<SquashAttachmentModel> getAttachments() {
		return attachments;
	}

	/**
	 * Replaces the list reference without copying it; if null is stored here, getAttachments
	 * returns null.
	 */
	public void setAttachments(List<SquashAttachmentModel> attachment) {
		this.attachments = attachment;
	}
}
