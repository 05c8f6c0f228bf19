/*
 * Base for models that cache their readable form: toString returns the string built by
 * updateCachedValues, rebuilding it only while wasChanged is set, which starts true so the first
 * call builds it.
 */
package com.callavio.hotelclient.model;

public abstract class BaseModel {

	protected String mStringRepresentation;
	protected String toStringOffset = "";
	protected boolean wasChanged = true;
	
	public void setToStringOffset(String offset) {
		this.toStringOffset = offset;
		wasChanged = true;
	}
	
	public boolean wasChanged() {
		return wasChanged;
	}
	
	@Override
	public String toString() {
		// Setters raise this flag; the rebuilding override is expected to lower it.
		if (wasChanged) {
			updateCachedValues();
		}
		return mStringRepresentation;	
	}
	
	protected abstract boolean fromJson(String strJson);
	
	protected abstract String toJson();
	
	protected abstract void updateCachedValues();

}
