package com.lantator.util.xml;

import java.util.Hashtable;

/**
 *  Handler for SAX2-like callback methods called by the XML parser.
 */
public interface DocHandler {

	/**
	 * Produces an event for a beginning element.
	 * @param name the tag name of the element which is about to be parsed
	 * @param atts the attributes object of the element which is about to be parsed
	 */
	void startElement(String name, Hashtable atts) throws ParserException;

	/**
	 * Produces an event for an ending element.
	 * @param name the tag name of the element which has been parsed
	 */
	void endElement(String name) throws ParserException;

	/**
	 * Produces an event when the start of the parsing is reached.
	 */
	void startDocument() throws ParserException;

	/**
	 * Produces an event when the end of the document has been reached.
	 */
	void endDocument() throws ParserException;

	/**
	 * Produces an event whenever text data has been found between an opening and closing XML
	 * element.
	 * @param text the text data content of the element which has been parsed
	 */
	void text(String text) throws ParserException;
}
