/*
 * Holds a short view of a Squash execution read from JSON: its id, when it last ran, and a link to
 * itself that URLDeserializer decodes from "_links".
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

import org.bravibex.plugin.jira.Xsquash.service.deserializer.LocalDateTimeDeserializer;
import org.bravibex.plugin.jira.Xsquash.service.deserializer.URLDeserializer;

public class SquashExecutionStub {
	private Long id;
	/**
	 * Read from "last_executed_on" through LocalDateTimeDeserializer. It stays null when the
	 * payload has no such value.
	 */
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	private Date lastExecutionDate;
	@JsonDeserialize(using = URLDeserializer.class)
	private String urlToHimself;
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	@JsonProperty("last_executed_on")
	public Date getLastExecutionDate() {
		return lastExecutionDate;
	}
	
	@JsonProperty("last_executed_on")
	public void setLastExecutionDate(Date lastExecutionDate) {
		this.lastExecutionDate = lastExecutionDate;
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
