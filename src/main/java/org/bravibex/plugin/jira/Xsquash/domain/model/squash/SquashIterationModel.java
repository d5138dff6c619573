/*
 * Holds one Squash iteration read from JSON by Jackson: id, name, reference, a self link, its
 * parent campaign, the server address and two start dates. The "parent" object is decoded as a
 * nested SquashCampaignStub, so the campaign's dates and link go through the same deserializers as
 * the ones here.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.squash;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

import org.bravibex.plugin.jira.Xsquash.service.deserializer.LocalDateTimeDeserializer;
import org.bravibex.plugin.jira.Xsquash.service.deserializer.URLDeserializer;

public class SquashIterationModel {
	private Long id;
	private String name;
	private String reference;
	
	/**
	 * Filled from "_links" via URLDeserializer, as in the campaign and execution stubs.
	 */
	@JsonDeserialize(using = URLDeserializer.class)
	private String urlToHimself;
	/**
	 * Filled from the "parent" key. It is null when the payload has none, so callers walking to
	 * the campaign must check it.
	 */
	private SquashCampaignStub campaign;
	/**
	 * Not renamed or specially decoded, unlike the link and the dates.
	 */
	private String squashURL;

	/**
	 * Both dates come from snake-case keys through LocalDateTimeDeserializer into java.util.Date,
	 * and they stay null when their keys are absent.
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
	
	public String getReference() {
		return reference;
	}
	
	public void setReference(String reference) {
		this.reference = reference;
	}
	
	
	@JsonProperty("_links")
	public String getUrlToHimself() {
		return urlToHimself;
	}
	
	@JsonProperty("_links")
	public void setUrlToHimself(String urlToHimself) {
		this.urlToHimself = urlToHimself;
	}
	
	@JsonProperty("parent")
	public SquashCampaignStub getCampaign() {
		return campaign;
	}
	
	@JsonProperty("parent")
	public void setCampaign(SquashCampaignStub campaign) {
		this.campaign = campaign;
	}
	
	public String getSquashURL() {
		return squashURL;
	}
	
	public void setSquashURL(String squashURL) {
		this.squashURL = squashURL;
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
