package com.lantator.bluray.pureaudio;

/**
 * One audio stream of the pure-audio configuration: its name, its colour key and its stream
 * index.
 */
public class StreamInfo {

	/**
	 * Package-private, read directly by the classes of this package.
	 */
	String name;
	String color;
	int index;

	public StreamInfo(String name, String color, int index) {
		this.name = name;
		this.color = color;
		this.index = index;
	}
}
