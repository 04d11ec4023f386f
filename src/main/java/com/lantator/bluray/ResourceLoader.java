/*
 * Registers the resources and strings described by a parsed XML document with the AssetManager,
 * tagging each with the language and profile of the elements that enclose it. startElement records
 * the current language, profile or string name. A "resource" element is registered at once from
 * its attributes. A "string" element is registered only when its text arrives through text().
 * endElement clears the matching state, so later entries are not tagged with a language or profile
 * whose element has already closed.
 */
package com.lantator.bluray;

import com.lantator.util.xml.DocHandler;
import com.lantator.util.xml.ParserException;

import java.util.Hashtable;

public class ResourceLoader implements DocHandler {

    private AssetManager assetManager = null;
    private String language = null;
    private String profile = null;
	private String stringName = null;

    public ResourceLoader(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    public void startElement(String name, Hashtable atts) throws ParserException {
        if (name.equals("language")) {
            language = (String) atts.get("name");
        } else if (name.equals("profile")) {
            profile = (String) atts.get("name");
        } else if (name.equals("string")) {
			stringName = (String) atts.get("name");
		} else if (name.equals("resource")) {
			// Both flags are true only when the attribute is exactly "true"; a missing attribute
			// or any other value gives false.
			boolean hidden = "true".equals(atts.get("hidden"));
			boolean appliedTemplate = "true".equals(atts.get("appliedTemplate"));
			String originalAssetSource = (String) atts.get("originalAssetSource");
            assetManager.addResource((String) atts.get("name"), language, 
									 profile, (String) atts.get("src"),
									 originalAssetSource, hidden, appliedTemplate);
        } 
    }

    public void startDocument() throws ParserException {
    }

    public void endDocument() throws ParserException {
    }

    public void text(String s) throws ParserException {
		// Text outside a string element is ignored because stringName is null there; closing
		// either a string or a resource element resets it.
		if (stringName != null) {
            assetManager.addResource(stringName, language, 
									 profile, s, false);
        }
    }

    public void endElement(String name) throws ParserException {
        if (name.equals("language")) {
            language = null;
        } else if (name.equals("profile")) {
            profile = null;
        } else if (name.equals("resource") || name.equals("string")) {
			stringName = null;
		} 
    }

}
