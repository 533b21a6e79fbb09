package com.bbn.roger.osppre.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.metsci.glimpse.util.geo.LatLonGeo;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * POJO class for backchannel search request messages
 * 
 */
public class SearchRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This fixed tag names the message kind when serialized.
	 */
	@JsonProperty
	public String msgType = "SearchRequest";

	@JsonProperty
	private UUID lpiId;
	@JsonProperty
	private UUID searchId;
	@JsonProperty
	private long startTime;
	/**
	 * Neither constructor sets searchArea. Only setSearchArea fills it, so it may be null.
	 */
	@JsonProperty
	private List<LatLonGeo> searchArea;
	@JsonProperty
	private Double speedKmPerHr;
	@JsonProperty
	private Double sweepWidth;
	@JsonProperty
	private Double duration;
	@JsonProperty
	private Double sensorPos;
	private UUID assetId;

	/**
	 * @param lpiId
	 * @param searchId
	 * @param startTime
	 * @param sweepWidth
	 * @param duration
	 * @param sensorPos
	 * @param speedKmPerHr
	 * @param assetID
	 */
	public SearchRequest(UUID lpiId, UUID searchId, long startTime, Double sweepWidth, Double duration, Double sensorPos, Double speedKmPerHr, UUID assetID) {
		this.lpiId = lpiId;
		this.searchId = searchId;
		this.startTime = startTime;
		this.sweepWidth = sweepWidth;
		this.duration = duration;
		this.sensorPos = sensorPos;
		this.speedKmPerHr = speedKmPerHr;
		this.assetId = assetID;
	}

	/**Empty constructor for deserialization
	 * 
	 */
	public SearchRequest() {
	}

	/**
	 * Leaves every Double field, searchArea and assetId null.
	 */
	public SearchRequest(UUID lpiId, UUID searchId, long startTime) {
		this.lpiId = lpiId;
		this.searchId = searchId;
		this.startTime = startTime;
	}

	/**
	 * @return the lpiId
	 */
	public UUID getLpiId() {
		return lpiId;
	}

	/**
	 * @param lpiId the lpiId to set
	 */
	public void setLpiId(UUID lpiId) {
		this.lpiId = lpiId;
	}

	/**
	 * @return the searchId
	 */
	public UUID getSearchId() {
		return searchId;
	}

	/**
	 * @param searchId the searchId to set
	 */
	public void setSearchId(UUID searchId) {
		this.searchId = searchId;
	}

	public void setStartTime(long time) {
		this.startTime = time;
	}

	public long getStartTime() {
		return this.startTime;
	}

	/**
	 * @return the sweepWidth
	 */
	public Double getSweepWidth() {
		return sweepWidth;
	}

	/**
	 * @param sweepWidth the sweepWidth to set
	 */
	public void setSweepWidth(Double sweepWidth) {
		this.sweepWidth = sweepWidth;
	}

	/**
	 * @return the duration
	 */
	public Double getDuration() {
		return duration;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(Double duration) {
		this.duration = duration;
	}

	/**
	 * @return the sensorPos
	 */
	public Double getSensorPos() {
		return sensorPos;
	}

	/**
	 * @param sensorPos the sensorPos to set
	 */
	public void setSensorPos(Double sensorPos) {
		this.sensorPos = sensorPos;
	}

	public UUID getAssetId() {
		return assetId;
	}

	public void setAssetId(UUID assetID) {
		this.assetId = assetID;
	}

	/**
	 * @return the searchArea
	 */
	public List<LatLonGeo> getSearchArea() {
		return searchArea;
	}

	/**
	 * @param searchArea the searchArea to set
	 */
	public void setSearchArea(List<LatLonGeo> searchArea) {
		this.searchArea = searchArea;
	}

	/**
	 * @return the speedKmPerHr
	 */
	public Double getSpeedKmPerHr()
	{
	    return speedKmPerHr;
	}

	/**
	 * @param speedKmPerHr the speedKmPerHr to set
	 */
	public void setSpeedKmPerHr(Double speedKmPerHr)
	{
	    this.speedKmPerHr = speedKmPerHr;
	}

}
