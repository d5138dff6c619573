/*
 * Holds a short view of a Squash campaign as Jackson reads it from JSON: id, name, a link to
 * itself, the server address and two start dates. The annotations on the accessors map the
 * snake-case keys and "_links" onto the bean properties.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

import org.bravibex.plugin.jira.Xsquash.service.deserializer.LocalDateTimeDeserializer;
import org.bravibex.plugin.jira.Xsquash.service.deserializer.URLDeserializer;

public class SquashCampaignStub {
	private Long id;
	private String name;
	
	/**
	 * Filled from the "_links" value by URLDeserializer. The field annotation takes effect because
	 * Jackson joins the field with the renamed accessors of the same property.
	 */
	@JsonDeserialize(using = URLDeserializer.class)
	private String urlToHimself;
	
	/**
	 * Has no custom decoder or key renaming, unlike the link and date fields.
	 */
	private String squashURL;
	
	/**
	 * Both dates are read through LocalDateTimeDeserializer into java.util.Date. A missing key
	 * leaves them null.
	 */
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	private Date scheduledStartDate;
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	private Date actualStartDate;
	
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
	
	public String getSquashURL() {
		return squashURL;
	}
	
	public void setSquashURL(String squashURL) {
		this.squashURL = squashURL;
	}
	
	@JsonProperty("_links")
	public String getUrlToHimself() {
		return urlToHimself;
	}
	
	@JsonProperty("_links")
	public void setUrlToHimself(String urlToHimself) {
		this.urlToHimself = urlToHimself;
	}
	
	
	@JsonProperty("scheduled_start_date")
	public Date getScheduledStartDate() {
		return scheduledStartDate;
	}
	
	@JsonProperty("scheduled_start_date")
	public void setScheduledStartDate(Date scheduledStartDate) {
		this.scheduledStartDate = scheduledStartDate;
	}
	
	@JsonProperty("actual_start_date")
	public Date getActualStartDate() {
		return actualStartDate;
	}
	
	@JsonProperty("actual_start_date")
	public void setActualStartDate(Date actualStartDate) {
		this.actualStartDate = actualStartDate;
	}
	
}
