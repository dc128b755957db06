/*
 * Holds the values of one call-history entry (number, name, contact link, photo URI, call type and
 * mode, duration, charge and timestamp) as plain mutable properties with no checks or behaviour.
 */
package com.welnelin.app.dialer.history;

public class CallRecord {
	/**
	 * String fields stay null until set, contactId by Java default, and numeric fields stay 0.
	 * Callers must therefore null-check name, number and the contact fields.
	 */
	private String number=null;
	private String name=null;
	private int callType=0;
	private String lookupKey=null;
	private String photoUri=null;
	private String contactId; 
	private int duration=0;
	private int callMode= 0;
	private float  charge=0;
	private int timestamp=0;
	
	public void setCharge(float charge) {
		this.charge = charge;
	}
	public void setCallType(int callType) {
		this.callType = callType;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNumber() {
		return number;
	}
	public String getName() {
		return name;
	}
	public int getCallType() {
		return callType;
	}
	public void setCallMode(int callMode) {
		this.callMode = callMode;
	}
	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}
	public String getLookupKey() {
		return lookupKey;
	}
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}
	public String getPhotoUri() {
		return photoUri;
	}
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	public int getDuration() {
		return duration;
	}
	public int getCallMode() {
		return callMode;
	}
	public float getCharge() {
		return charge;
	}
	public String getContactId() {
		return contactId;
	}
}
