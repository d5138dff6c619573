/*
 * Holds one Squash dataset read from JSON: id, name, its parameter values and a link to itself.
 * Jackson maps "parameter_values" and "_links" onto these properties.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import org.bravibex.plugin.jira.Xsquash.service.deserializer.URLDeserializer;

public class SquashDatasetModel {
	private Long id;
	private String name;
	/**
	 * Filled from "parameter_values". It stays null, not empty, when that key is missing.
	 */
	private List<SquashParameterModel> parameters;
	/**
	 * The "_links" value reaches this field through URLDeserializer.
	 */
	@JsonDeserialize(using = URLDeserializer.class)
	private String urlToHimself;
	
	/**
	 * Leaves every field null until Jackson calls the setters.
	 */
	public SquashDatasetModel() {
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
	
	@JsonProperty("parameter_values")
	public List<SquashParameterModel> getParameters() {
		return parameters;
	}
	
	@JsonProperty("parameter_values")
	public void setParameters(List<SquashParameterModel> parameters) {
		this.parameters = parameters;
	}
	
	@JsonProperty("_links")
	public String getUrlToHimself() {
		return urlToHimself;
	}
	
	@JsonProperty("_links")
	public void setUrlToHimself(String urlToHimself) {
		this.urlToHimself = urlToHimself;
	}
	
}
