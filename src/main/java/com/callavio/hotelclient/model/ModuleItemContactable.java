/*
 * Adds website and email strings to a phoneable module entry; like the other setters, each raises
 * wasChanged only when the new reference differs.
 */
package com.callavio.hotelclient.model;

public abstract class ModuleItemContactable extends ModuleItemPhoneable {
	protected String website;
	protected String email;

	public String getWebsite() {
		return website;
	}
	public void setWebsite(String website) {
		if(this.website != website) {
			this.website = website;
			wasChanged = true;
		}
	}
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		if(this.email != email) {
			this.email = email;
			wasChanged = true;
		}
	}
}
