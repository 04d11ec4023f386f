package com.lantator.util.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Stack;

/**
 *  A small XML parser which reads its whole input and reports elements, attributes and text to
 *  a DocHandler. The XML declaration, processing instructions, comments and DOCTYPE are
 *  skipped; CDATA sections are reported as text. The five predefined entities and numeric
 *  character references are decoded. A self-closing element gets its endElement right after
 *  its startElement.
 */
public class SimpleParser implements XMLParser {

	private Reader input;
	private String doc;
	private int pos;

	/**
	 * Creates a new parser object which uses the given reader as its data source.
	 * @param reader the reader of the already decoded XML text
	 */
	public SimpleParser(Reader reader) {
		input = reader;
	}

	/**
	 * Requests this XML parser to close and delete its internal input stream.
	 */
	public void releaseStream() {
		try {
			input.close();
		} catch (Exception x) {
		}
	}

	/**
	 * Parses the reader of this XML object.
	 * @param handler the DocHandler object which has been assigned by the client
	 */
	public void parse(DocHandler handler) throws ParserException, IOException {
		// The whole input is read before the first handler call. Because the reader is then used
		// up, a second parse sees an empty document.
		StringBuffer sb = new StringBuffer();
		char[] buffer = new char[4096];
		int counter;
		while ((counter = input.read(buffer)) >= 0) {
			sb.append(buffer, 0, counter);
		}
		doc = sb.toString();
		pos = 0;
		// a leading byte order mark is not part of the document
		if (doc.length() > 0 && doc.charAt(0) == '\uFEFF') {
			pos = 1;
		}
		Stack open = new Stack();
		StringBuffer text = new StringBuffer();
		handler.startDocument();
		while (pos < doc.length()) {
			char c = doc.charAt(pos);
			if (c != '<') {
				int end = doc.indexOf('<', pos);
				if (end < 0) {
					end = doc.length();
				}
				// Text is collected until the next element tag, so text split by comments or CDATA
				// arrives in one text call.
				text.append(decode(doc.substring(pos, end)));
				pos = end;
			} else if (doc.startsWith("<![CDATA[", pos)) {
				int end = find("]]>", pos);
				// CDATA content is taken as it stands, with no entity decoding. 9 is the length of
				// "<![CDATA[".
				text.append(doc.substring(pos + 9, end));
				pos = end + 3;
			} else if (doc.startsWith("<!--", pos)) {
				pos = find("-->", pos) + 3;
			} else if (doc.startsWith("<?", pos)) {
				pos = find("?>", pos) + 2;
			} else if (doc.startsWith("<!", pos)) {
				skipDeclaration();
			} else {
				// Collected text is reported only before a start or end tag.
				flushText(handler, text);
				if (doc.startsWith("</", pos)) {
					int end = find(">", pos);
					String name = doc.substring(pos + 2, end).trim();
					// An end tag must name the innermost open element exactly.
					if (open.isEmpty() || !name.equals(open.peek())) {
						throw new ParserException("Unexpected closing tag </" + name + "> at " + pos);
					}
					open.pop();
					pos = end + 1;
					handler.endElement(name);
				} else {
					// Skips the '<'.
					pos++;
					String name = readName();
					Hashtable atts = new Hashtable();
					boolean empty = readAttributes(atts);
					handler.startElement(name, atts);
					if (empty) {
						handler.endElement(name);
					} else {
						open.push(name);
					}
				}
			}
		}
		// Text after the last tag is reported too.
		flushText(handler, text);
		if (!open.isEmpty()) {
			throw new ParserException("Element <" + open.peek() + "> is not closed");
		}
		handler.endDocument();
	}

	/**
	 * Reports collected text in one call, unless it is white space only.
	 */
	private void flushText(DocHandler handler, StringBuffer text) throws ParserException {
		// White-space-only text is dropped. Other text is passed on untrimmed.
		if (text.toString().trim().length() > 0) {
			handler.text(text.toString());
		}
		text.setLength(0);
	}

	private int find(String token, int from) throws ParserException {
		int end = doc.indexOf(token, from);
		if (end < 0) {
			throw new ParserException("Missing " + token + " after position " + from);
		}
		return end;
	}

	private void skipDeclaration() throws ParserException {
		// a DOCTYPE may hold an internal subset in brackets
		int depth = 0;
		while (pos < doc.length()) {
			char c = doc.charAt(pos++);
			if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			} else if (c == '>' && depth <= 0) {
				return;
			}
		}
		throw new ParserException("Unterminated declaration");
	}

	private void skipSpace() {
		while (pos < doc.length() && Character.isWhitespace(doc.charAt(pos))) {
			pos++;
		}
	}

	private String readName() throws ParserException {
		int start = pos;
		while (pos < doc.length()) {
			char c = doc.charAt(pos);
			// A name ends at white space, '>', '/' or '='. Every other character is taken into it.
			if (Character.isWhitespace(c) || c == '>' || c == '/' || c == '=') {
				break;
			}
			pos++;
		}
		if (start == pos) {
			throw new ParserException("Name expected at " + pos);
		}
		return doc.substring(start, pos);
	}

	/**
	 * Reads the attributes up to the end of the start tag.
	 * @return true if the tag closes itself
	 */
	private boolean readAttributes(Hashtable atts) throws ParserException {
		while (true) {
			skipSpace();
			if (pos >= doc.length()) {
				throw new ParserException("Unterminated start tag");
			}
			char c = doc.charAt(pos);
			if (c == '>') {
				pos++;
				return false;
			}
			if (c == '/') {
				if (!doc.startsWith("/>", pos)) {
					throw new ParserException("'>' expected at " + pos);
				}
				pos += 2;
				return true;
			}
			String key = readName();
			skipSpace();
			if (pos >= doc.length() || doc.charAt(pos) != '=') {
				throw new ParserException("'=' expected after attribute " + key);
			}
			pos++;
			skipSpace();
			char quote = pos < doc.length() ? doc.charAt(pos) : ' ';
			if (quote != '"' && quote != '\'') {
				throw new ParserException("Quoted value expected for attribute " + key);
			}
			// The value ends at the next quote of the same kind, so the other kind may appear
			// inside it.
			int end = find(String.valueOf(quote), pos + 1);
			// For a repeated attribute, the later value replaces the earlier one.
			atts.put(key, decode(doc.substring(pos + 1, end)));
			pos = end + 1;
		}
	}

	/**
	 * Replaces the predefined entities and numeric character references.
	 */
	private static String decode(String s) throws ParserException {
		int amp = s.indexOf('&');
		if (amp < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.substring(0, amp));
		for (int i = amp; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '&') {
				sb.append(c);
				continue;
			}
			int end = s.indexOf(';', i);
			if (end < 0) {
				throw new ParserException("Unterminated entity in: " + s);
			}
			String entity = s.substring(i + 1, end);
			if (entity.equals("amp")) {
				sb.append('&');
			} else if (entity.equals("lt")) {
				sb.append('<');
			} else if (entity.equals("gt")) {
				sb.append('>');
			} else if (entity.equals("quot")) {
				sb.append('"');
			} else if (entity.equals("apos")) {
				sb.append('\'');
			} else if (entity.startsWith("#")) {
				try {
					// "&#65;" and "&#x41;" both give 'A'. A bad number or code point throws an
					// IllegalArgumentException, which the catch below handles.
					int code = entity.startsWith("#x") ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
					sb.append(Character.toChars(code));
				} catch (IllegalArgumentException e) {
					throw new ParserException("Invalid character reference: &" + entity + ";");
				}
			} else {
				throw new ParserException("Unknown entity: &" + entity + ";");
			}
			// Goes on after the ';'.
			i = end;
		}
		return sb.toString();
	}
}
