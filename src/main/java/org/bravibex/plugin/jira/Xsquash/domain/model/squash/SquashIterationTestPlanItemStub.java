package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

/**
 * An item of the iteration test plan item list, of which only the id is read.
 */
public class SquashIterationTestPlanItemStub {
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
