package com.lantator.util.xml;

import java.io.IOException;

/**
 * Interface to a generic parser for the rendering engine and its configuration data files.
 */
public interface XMLParser {

	/**
	 * Parses the input stream of this XML object. Except when the standard is erroneously broken,
	 * the constructions are manager-defined and depend on the implementation class type.
	 * @param handler the DocHandler object which has been assigned by the client.
	 */
	public void parse(DocHandler handler) throws ParserException, IOException;

	/**
	 * Requests this XML parser to close and delete its internal input stream.
	 * <B>Important:</B> After calling this method the parser does not allow anything else but
	 * releasing itself.
	 */
	public void releaseStream();
}
