/*
 * Binds one Squash parameter from JSON, mapping parameter_id, parameter_name and parameter_value
 * onto id, name and value through annotated getter and setter pairs. All three fields start as
 * null.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SquashParameterModel {

	private Long id;
	private String name;
	private String value;

	@JsonProperty("parameter_id")
	public Long getId() {
		return id;
	}

	@JsonProperty("parameter_id")
	public void setId(Long id) {
		this.id = id;
	}

	@JsonProperty("parameter_name")
	public String getName() {
		return name;
	}

	@JsonProperty("parameter_name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("parameter_value")
	public String getValue() {
		return value;
	}

	@JsonProperty("parameter_value")
	public void setValue(String value) {
		this.value = value;
	}

}
