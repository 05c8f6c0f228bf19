/*
 * Holds a list of HotelModule objects, created empty on construction and returned by reference
 * from getModules; parseModules takes a JSON array and returns a count.
 */
package com.callavio.hotelclient.coredata;

import com.callavio.hotelclient.model.HotelModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class HotelModulesParser {
	// Data fields
	private List<HotelModule> mModules;
	
	
	public HotelModulesParser() {
		mModules = new ArrayList<HotelModule>();
	}
	
	public int parseModules(JSONArray jModules) {
		int nParsed = 0;
		
		return nParsed;
	}
	
	public List<HotelModule> getModules() {
		return mModules;
	}
	
}
