/*
 * Holds one benchmark profile: a string-to-string settings table plus match and failure counters,
 * with a binary form for storing it. save writes a version byte, the current time in milliseconds,
 * the entry count, then each key and value as modified UTF-8. The stream constructor reads that
 * layout back and rejects data with another version or older than 30 days. Both methods close the
 * stream they are given.
 */
package com.lantator.bluray.benchmark;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Profile {
  public static final byte VERSION = 0x01;

  /**
   * Constructor
   */
  public Profile() {
  }

  /**
   * Constructor
   */
  public Profile(InputStream in) throws IOException {
    this.name = "saved benchmark";
    DataInputStream din = new DataInputStream(in);

    byte version = din.readByte();
    long millisStored = din.readLong();

    // The limit is 30 * 86400 = 2,592,000 seconds, so data saved at second S is rejected once the
    // current second exceeds S + 2,592,000.
    if (version != VERSION || (millisStored / 1000L + 30L * 86400L < System.currentTimeMillis() / 1000L)) {
      //I 30 days, regenerate.
      throw new IOException("the benchmark version has expired");
    }

    int size = din.readInt();

    for (int setting = 0; setting < size; setting++) {
      String key = din.readUTF();
      String value= din.readUTF();
      settings.put(key, value);
    }

    in.close();
  }

  public void save(OutputStream out) throws IOException {
    DataOutputStream dout = new DataOutputStream(out);
    dout.writeByte(VERSION);
    dout.writeLong(System.currentTimeMillis());
    dout.writeInt(settings.size());

    // Hashtable enumeration order is not fixed, so the written pair order can vary; the reader
    // does not depend on it.
    Enumeration keys = settings.keys();

    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      String value= (String)settings.get(key);

      dout.writeUTF(key);
      dout.writeUTF(value);
    }
    
    out.close();
  }

	/**
	 * The matches for the current system.
	 */
	public int matches=0;

	/**
	 * The failures versus the current system.
	 */
	public int failures=0;

	/**
	 * The name as given in the XML file.
	 */
	public String name;

	/**
	 * The settings of this profile.
	 */
	public Hashtable settings= new Hashtable();

}
