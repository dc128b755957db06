/*
 * Holds the values parsed from a subscription reply so GetUserDetailTask can store them on the
 * device. The server address, registration flag, credit balance and display name are fixed by the
 * constructor. Everything else arrives through setters, and fields that are never set keep Java
 * defaults: null for strings, lists and roaming details, 0 for the counts, false for
 * roamingDisabled.
 */
package com.welnelin.app.subscription;

import com.welnelin.app.ajuranumber.AjuraNumberModel;
import com.welnelin.app.roaming.RoamingDetail;

import java.util.ArrayList;

public class SubscriptionInfo {
	private ServerAddress serverAddress;
	private boolean registered;
	private float creditBalance;
	private String email, company, region, didNumber, callThroughDid,
			callThroughDidRoaming, displayName;
	/**
	 * The lists passed to the setters are stored as given rather than copied, so later changes by
	 * the caller show through the getters; this one stays null until setAjuraNumbers is called.
	 */
	private ArrayList<AjuraNumberModel> ajuraNumbers;
	private RoamingDetail roamingDetails;
	private boolean roamingDisabled;
	private int expiryDays, callCount;
	private ArrayList<Long> roamingScheduleIds;

	public SubscriptionInfo(ServerAddress serverAddress, boolean registered,
			float creditBalance, String displayName) {
		this.serverAddress = serverAddress;
		this.registered = registered;
		this.creditBalance = creditBalance;
		this.displayName = displayName;
	}

	public ServerAddress getServerAddress() {
		return serverAddress;
	}

	public void setCallCount(int callCount) {
		this.callCount = callCount;
	}

	/**
	 * Also derives didNumber, which has no setter of its own; passing null clears it, so
	 * getDidNumber always reflects the latest roaming details passed in.
	 */
	public void setRoamingDetails(RoamingDetail roamingDetails) {
		this.roamingDetails = roamingDetails;
		// The DID is the roaming DID; without roaming there is none.
		this.didNumber = roamingDetails != null ? roamingDetails.getDidNumber() : null;
	}

	public void setCallThroughDid(String callThroughDid) {
		this.callThroughDid = callThroughDid;
	}

	public void setAjuraNumbers(ArrayList<AjuraNumberModel> ajuraNumbers) {
		this.ajuraNumbers = ajuraNumbers;
	}

	public void setRoamingDisabled(boolean roamingDisabled) {
		this.roamingDisabled = roamingDisabled;
	}

	public void setExpiryDays(int expiryDays) {
		this.expiryDays = expiryDays;
	}

	public void setCallThroughDidRoaming(String callThroughDidRoaming) {
		this.callThroughDidRoaming = callThroughDidRoaming;
	}

	public void setRoamingScheduleIds(ArrayList<Long> roamingScheduleIds) {
		this.roamingScheduleIds = roamingScheduleIds;
	}

	public boolean isRegistered() {
		return registered;
	}

	public float getCreditBalance() {
		return creditBalance;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public RoamingDetail getRoamingDetails() {
		return roamingDetails;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public ArrayList<AjuraNumberModel> getAjuraNumbers() {
		return ajuraNumbers;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getDidNumber() {
		return didNumber;
	}

	public String getCallThroughDid() {
		return callThroughDid;
	}

	public String getCallThroughDidRoaming() {
		return callThroughDidRoaming;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getEmail() {
		return email;
	}

	public String getCompany() {
		return company;
	}

	public String getRegion() {
		return region;
	}

	public boolean isRoamingDisabled() {
		return roamingDisabled;
	}

	public int getCallCount() {
		return callCount;
	}

	public int getExpiryDays() {
		return expiryDays;
	}

	public ArrayList<Long> getRoamingScheduleIds() {
		return roamingScheduleIds;
	}
}
