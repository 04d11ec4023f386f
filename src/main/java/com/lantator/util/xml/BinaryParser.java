package com.lantator.util.xml;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  A binary file parser class which guarantees access to XML elements which
 *  have been stored into the binary data file. Note: This class parses its
 *  input stream in the foreground without using multithreading capabilities.
 *  If this functionality is required, then the application has to provide it
 *  outside of this class.
 */

public class BinaryParser implements XMLParser {

	/**
	 *  Magic number which identifies a Kaleidoscope binary file.
	 */
	public static final String MAGIC_NUMBER = "KBIN";

	private DataInputStream input;
	private Hashtable attributes = new Hashtable();
	private String[] strings;

	/**
	 * Creates a new parser object which uses the given input stream as its data source.
	 * @param istream the input stream object for the parser
	 */
	public BinaryParser(InputStream istream) {
		input = new DataInputStream(istream);
	}

	/**
	 * Requests this XML parser to close and delete its internal input stream.
	 * <B>Important:</B> After calling this method the parser does not allow anything else but
	 * releasing itself.
	 */
	public void releaseStream() {
		try {
			input.close();
		} catch (Exception x) {
		}
	}

	/**
	 * Parses the input stream of this XML object. Except when the standard is erroneously broken,
     * the constructions <element> ... </element> will be parsed only.
	 * @param handler the DocHandler object which has been assigned by the client
	 */
	public void parse(DocHandler handler) throws ParserException, IOException {
		// check the magic number, then import the table of all strings:
		byte[] name = new byte[4];
		// readFully throws EOFException if fewer than 4 bytes are available.
		input.readFully(name);
		String text = new String(name);
		if (!MAGIC_NUMBER.equals(text)) {
			throw new IOException("Not a Kaleidoscope binary file!");
		}
		// These two bytes are read and discarded.
		input.readShort();
		int count = input.readInt();
		if (count < 0) {
			throw new IOException("Invalid string table size: " + count);
		}
		// Caps the initial capacity so that a large declared count does not allocate it all up
		// front.
		Vector table = new Vector(Math.min(count, 0xffff));
		for (int i = 0; i < count; i++) {
			table.addElement(input.readUTF());
		}
		strings = new String[table.size()];
		table.copyInto(strings);
		// recursively parse the binary:
		handler.startDocument();
		parseElement(handler);
		// strings is released after parsing, so readString works only during parse().
		strings = null;
		handler.endDocument();
	}

	protected void finalize() throws Throwable {
		input.close();
	}

	private void parseElement(DocHandler handler) throws ParserException, IOException {
		String name = readString();
		// A signed short; a negative count reads no attributes.
		short attributeCount = input.readShort();
		// The same Hashtable is reused for every element, so handlers must copy the attributes
		// they keep.
		attributes.clear();
		for (int i = 0; i < attributeCount; i++) {
			String key = readString();
			String value = readString();
			attributes.put(key, value);
		}
		handler.startElement(name, attributes);
		String text = readString();
		handler.text(text);
		// A signed short; a negative value means no children. Elements are parsed recursively, so
		// nesting depth uses stack.
		int childNodes = input.readShort();
		for (int i = 0; i < childNodes; i++) {
			parseElement(handler);
		}
		handler.endElement(name);
	}

	private String readString() throws IOException {
		int index = input.readUnsignedShort();
		// 0xffff encodes null, so string index 65535 can never be referenced.
		if (index == 0xffff) {
			return null;
		}
		if (index >= strings.length) {
			throw new IOException("Invalid string index: " + index);
		}
		return strings[index];
	}
}
