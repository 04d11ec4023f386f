/*
 * Checks that the XML and binary parsers agree by making the KBIN bytes in the test itself:
 * SimpleParser feeds an XML resource to KbinWriter, which keeps the element tree and writes it
 * after a string table, and BinaryParser reads the bytes back into a Recorder. Recorder turns each
 * DocHandler call into a string, so whole event lists can be compared with assertEquals. The same
 * writer produces the screen file that the last test draws and compares pixel by pixel with the
 * XML screen.
 */
package com.lantator.util.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

import org.havi.ui.HSceneFactory;
import org.junit.Test;

import com.lantator.bluray.gui.TestXlet;

/**
 * SimpleParser reads XML and BinaryParser its KBIN form into the same events, and a screen
 * listed in /filemap.pro is read from KBIN and draws as its XML form.
 */
public class KbinTest {

	/**
	 * Records the events as text; text that is white space only is left out.
	 */
	static class Recorder implements DocHandler {
		List events = new ArrayList();

		public void startDocument() {
			events.add("start");
		}

		public void endDocument() {
			events.add("end");
		}

		public void startElement(String name, Hashtable atts) {
			// A TreeMap sorts the attributes by name, so the recorded text does not depend on
			// Hashtable order, e.g. {x=1, y=2}.
			events.add("<" + name + " " + new TreeMap(atts));
		}

		public void endElement(String name) {
			events.add("</" + name);
		}

		public void text(String text) {
			// Indentation text therefore never enters the comparison.
			if (text != null && text.trim().length() > 0) {
				events.add("text " + text);
			}
		}
	}

	/**
	 * Writes the KBIN form of an XML document: the string table, then the element tree.
	 */
	static class KbinWriter implements DocHandler {
		Vector strings = new Vector();
		Stack open = new Stack();
		Object[] root;

		/**
		 * Adds a string on first use and returns its position, so each distinct string is stored
		 * once; null is written as 0xffff.
		 */
		private int index(String s) {
			if (s == null) {
				return 0xffff;
			}
			if (!strings.contains(s)) {
				strings.add(s);
			}
			return strings.indexOf(s);
		}

		public void startDocument() {
		}

		public void endDocument() {
		}

		public void startElement(String name, Hashtable atts) {
			// name, attributes, text, children
			Object[] element = {name, new Hashtable(atts), null, new Vector()};
			// The first element opened becomes the root; each later one is appended to the
			// children of the innermost open element.
			if (open.isEmpty()) {
				root = element;
			} else {
				((Vector) ((Object[]) open.peek())[3]).add(element);
			}
			open.push(element);
		}

		public void endElement(String name) {
			open.pop();
		}

		/**
		 * An element has one text slot, so a later call for the same element replaces the earlier
		 * text.
		 */
		public void text(String text) {
			((Object[]) open.peek())[2] = text;
		}

		/**
		 * Fills the string table by walking the tree as write does; it must run before the table
		 * is written, because write also calls index and a string first seen there would be
		 * missing from the table already in the output.
		 */
		private void collect(Object[] e) {
			index((String) e[0]);
			for (Enumeration k = ((Hashtable) e[1]).keys(); k.hasMoreElements();) {
				String key = (String) k.nextElement();
				index(key);
				index((String) ((Hashtable) e[1]).get(key));
			}
			index((String) e[2]);
			for (int i = 0; i < ((Vector) e[3]).size(); i++) {
				collect((Object[]) ((Vector) e[3]).get(i));
			}
		}

		/**
		 * Each element is its name index, attribute count, key and value index pairs, text index
		 * and child count, followed by its children in order; counts and indexes are 16-bit.
		 */
		private void write(DataOutputStream out, Object[] e) throws Exception {
			out.writeShort(index((String) e[0]));
			Hashtable atts = (Hashtable) e[1];
			out.writeShort(atts.size());
			for (Enumeration k = atts.keys(); k.hasMoreElements();) {
				String key = (String) k.nextElement();
				out.writeShort(index(key));
				out.writeShort(index((String) atts.get(key)));
			}
			out.writeShort(index((String) e[2]));
			Vector children = (Vector) e[3];
			out.writeShort(children.size());
			for (int i = 0; i < children.size(); i++) {
				write(out, (Object[]) children.get(i));
			}
		}

		byte[] bytes() throws Exception {
			collect(root);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The magic string is written one byte per char, then the short 1, the string count
			// and each string in modified UTF-8 with its length prefix.
			out.writeBytes(BinaryParser.MAGIC_NUMBER);
			out.writeShort(1);
			out.writeInt(strings.size());
			for (int i = 0; i < strings.size(); i++) {
				out.writeUTF((String) strings.get(i));
			}
			write(out, root);
			return bytes.toByteArray();
		}
	}

	static byte[] kbin(String xmlResource) throws Exception {
		KbinWriter writer = new KbinWriter();
		InputStream in = KbinTest.class.getResourceAsStream(xmlResource);
		// The resource is decoded as UTF-8.
		new SimpleParser(new InputStreamReader(in, "UTF-8")).parse(writer);
		return writer.bytes();
	}

	@Test
	public void xmlAndKbinGiveTheSameEvents() throws Exception {
		Recorder xml = new Recorder();
		InputStream in = getClass().getResourceAsStream("/index/resources.xml");
		new SimpleParser(new InputStreamReader(in, "UTF-8")).parse(xml);
		Recorder binary = new Recorder();
		new BinaryParser(new ByteArrayInputStream(kbin("/index/resources.xml"))).parse(binary);
		assertEquals(xml.events, binary.events);
	}

	@Test
	public void simpleParserDecodesEntitiesAndSkipsComments() throws Exception {
		Recorder r = new Recorder();
		new SimpleParser(new StringReader("\uFEFF<?xml version='1.0' encoding='UTF-8'?><!-- a comment -->"
				+ "<a x=\"1 &lt;2&gt; &quot;&apos;\" y='&#65;&#x42;&#10;'><b/>t &amp; u<!-- c --><![CDATA[<v>]]></a>")).parse(r);
		// The BOM, declaration and both comments give no events; references are decoded (&#65; is
		// A, &#x42; is B, &#10; a newline), and the text around the comment plus the CDATA section
		// arrive as one text event.
		assertEquals("[start, <a {x=1 <2> \"', y=AB\n}, <b {}, </b, text t & u<v>, </a, end]", r.events.toString());
		// A mismatched end tag, an unquoted attribute value, an undefined entity and an unclosed
		// element must each throw ParserException.
		String[] malformed = {"<a><b></a>", "<a x=1/>", "<a>&nbsp;</a>", "<a>"};
		for (int i = 0; i < malformed.length; i++) {
			try {
				new SimpleParser(new StringReader(malformed[i])).parse(new Recorder());
				// AssertionError is not caught by the ParserException handler, so a parser that
				// accepts the input fails the test.
				throw new AssertionError("accepted " + malformed[i]);
			} catch (ParserException expected) {
			}
		}
	}

	/**
	 * Reads a 600 by 200 block of the scene plane from row 100 with a stride of 600, so pixel x,y
	 * sits at (y - 100) * 600 + x.
	 */
	private static int[] pixels() {
		BufferedImage plane = HSceneFactory.getInstance().getDefaultHScene().getPlane();
		// below the log console's hint line
		return plane.getRGB(0, 100, 600, 200, null, 0, 600);
	}

	@Test
	public void screenFromKbinDrawsAsItsXml() throws Exception {
		// The KBIN file is written under target/test-classes before the xlet starts, so it is
		// there when the kbin screen loads.
		FileOutputStream out = new FileOutputStream("target/test-classes/screens/kbin.kbin");
		out.write(kbin("/screens/kbin-source.scr"));
		out.close();

		TestXlet xlet = TestXlet.startAndDraw("kbinxml");
		int[] fromXml = pixels();
		// the green box at 100,200
		assertEquals(0xff00ff00, fromXml[(210 - 100) * 600 + 110]);
		// The XML pixels were copied into an array already, so they survive the first xlet being
		// destroyed before the second starts.
		xlet.destroyXlet(true);
		xlet = TestXlet.startAndDraw("kbin");
		assertEquals("kbin", xlet.getCurrentScreen().getId());
		// Every pixel of the block must match, not only the green box.
		assertArrayEquals(fromXml, pixels());
		xlet.destroyXlet(true);
	}
}
