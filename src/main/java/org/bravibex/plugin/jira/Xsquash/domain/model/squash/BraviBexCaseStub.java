package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

import java.util.Objects;

/**
 * A test case verifying a requirement, known by its id. Two stubs with the same id are equal, so
 * a set keeps each test case once.
 */
public class BraviBexCaseStub {
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BraviBexCaseStub && Objects.equals(id, ((BraviBexCaseStub) other).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
