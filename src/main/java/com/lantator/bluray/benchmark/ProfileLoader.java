package com.lantator.bluray.benchmark;

import com.lantator.bluray.Log;
import com.lantator.util.xml.DocHandler;
import com.lantator.util.xml.ParserException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A DocHandler that scores each profile element by the indicators it matches, keeping only
 * indicators that were set with setIndicator.
 */
public class ProfileLoader implements DocHandler {
	// we read and filter out all that is not in indicators,
	// then create the profiles, and from all available profiles, select the one
	// with the highest amount of correct indicators

	public static final String INDICATOR_VENDOR= "vendor";
	public static final String INDICATOR_RENDERPERFORMANCE= "rendering";
	public static final String INDICATOR_PROCESSINGPERFORMANCE= "processing";

	public static final String SETTING_DOUBLEBUFFER= "doublebuffer";
	public static final String SETTING_RENDERPROFILE= "rendering";
	public static final String SETTING_PROCESSINGPROFILE= "processing";
	public static final String SETTING_RENDERPATH= "renderpath";
	public static final String SETTING_MEDIAEND_WORKAROUND= "mediaendworkaround";
	public static final String SETTING_MINSLEEP= "minSleep";
	public static final String SETTING_CONTROLLERWORKAROUND= "controllerWorkaround";
	public static final String SETTING_NO_APP_DATA_ACCESS= "noAppDataAccess";
	public static final String SETTING_OVERRIDE_RENDERPROFILE= "overrideRenderProfile";
	

	/**
	 * Holds the current profile while reading data.
	 */
	private Profile currentProfile= null;
	
	/**
	 * Holds the current indicators, mapping their names to lowercase values.
	 */
	private Hashtable indicators= new Hashtable();

	/**
	 * Holds all profiles, uses index access.
	 */
	private List profiles= new ArrayList();

	public ProfileLoader() {
	}

	public void setIndicator(String name, String value) {
		if (Log.isDebugEnabled()) {
			Log.debug(name+": "+value);
		}
		// The string concat turns a null value into "null" and avoids a NullPointerException.
		indicators.put(name, (""+value).toLowerCase());
	}

	public void endDocument() throws ParserException {
		
	}

	public void endElement(String name) throws ParserException {
		if ("profile".equals(name)) {
			// A closing profile with no open one adds null, which would then break getBestMatch.
			profiles.add(currentProfile);
			currentProfile=null;
		} 

	}

	public void startDocument() throws ParserException {}

	public void startElement(String name, Hashtable attributes) throws ParserException {
		if ("profile".equals(name)) {
			currentProfile = new Profile();
			currentProfile.name=(String)attributes.get("name");
		} else if ("indicator".equals(name)) {	
			// Indicators not registered here are ignored altogether and count as neither a match
			// nor a failure.
			String shouldBe= (String)indicators.get(attributes.get("name"));
			String is= (String)attributes.get("value");

			if (indicators.containsKey((String)attributes.get("name"))) {
				//I note that we are only interested in things that we know of
	
				if (shouldBe!=null && shouldBe.equalsIgnoreCase(is)) {
					//I should and do match.
					currentProfile.matches++;
				} else {
					// Only the first failure of each profile is logged, to keep debug output
					// short.
					if (currentProfile.failures==0) {
						//I note that we will not output everything

						if (Log.isDebugEnabled()) {
							Log.debug(currentProfile.name+" fails by indicator "+attributes.get("name")+" ("+is+") which is '"+shouldBe+"'");
						}
					}
					currentProfile.failures++;
				}
			}
		} else if ("set".equals(name)) {
			String key= (String)attributes.get("name");
			String value= (String)attributes.get("value");

			// Indicator and set elements are assumed to sit inside a profile; outside one,
			// currentProfile is null and this throws.
			currentProfile.settings.put(key, value);
		}
	}

	public void text(String text) throws ParserException {

	}

	/**
	 * Get the bestMatch, you achieve this by having matched all values and having the highest matches number. Correct profiles all have zero failures.
	 */
	public Profile getBestMatch() {
		int maxIndex= -1;
		int max= -1;

		// Walking from the end, a tie on matches replaces the later profile, so the earliest
		// profile wins it.
		for (int i= profiles.size(); i-->0;) {
			Profile p= (Profile)profiles.get(i);
			if (p.failures==0 && max<=p.matches) {
				max=p.matches;
				maxIndex=i;
			}
		}

		// Returns null when every profile has at least one failure, or when there are no profiles.
		return maxIndex>=0?(Profile)profiles.get(maxIndex):null;
	}
}
