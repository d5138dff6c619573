/*
 * Reads only a requirement's id and the test cases that verify its current version. The nested
 * current_version object maps onto RequirementVersion.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A SquashTM requirement synchronized with a Jira issue, read for the test cases verifying its
 * current version.
 */
public class SquashRequirementStub {
	private Long id;
	private RequirementVersion currentVersion;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@JsonProperty("current_version")
	public RequirementVersion getCurrentVersion() {
		return currentVersion;
	}

	@JsonProperty("current_version")
	public void setCurrentVersion(RequirementVersion currentVersion) {
		this.currentVersion = currentVersion;
	}

	public static class RequirementVersion {
		/**
		 * Starts empty, so a version without verifying_test_cases yields no cases. Each element is
		 * a BraviBexCaseStub whose equality rests on its id alone, so a set built across several
		 * requirements keeps each test case once.
		 */
		private List<BraviBexCaseStub> testCaseList = new ArrayList<>();

		@JsonProperty("verifying_test_cases")
		public List<BraviBexCaseStub> getTestCaseList() {
			return testCaseList;
		}

		@JsonProperty("verifying_test_cases")
		public void setTestCaseList(List<BraviBexCaseStub> testCaseList) {
			this.testCaseList = testCaseList;
		}
	}
}
