/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.net;

import javax.tv.locator.InvalidLocatorException;
import javax.tv.locator.Locator;

/**
 * A locator of the form bd://[disc.][title.]PLAYLIST:n[.ITEM:n][.MARK:n], or bd://SOUND:n for a
 * sound of the disc.
 */
public class BDLocator implements Locator {

	private String discId;
	private int titleNumber = -1;
	private int playListId = -1;
	private int playItemId = -1;
	private int markId = -1;
	private int soundId = -1;

	public BDLocator(String url) throws InvalidLocatorException {
		if (url == null || !url.startsWith("bd://")) {
			throw new InvalidLocatorException("Not a BD locator: " + url);
		}
		try {
			String[] parts = url.substring(5).split("\\.");
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i];
				if (part.startsWith("PLAYLIST:")) {
					playListId = Integer.parseInt(part.substring(9));
				} else if (part.startsWith("ITEM:")) {
					playItemId = Integer.parseInt(part.substring(5));
				} else if (part.startsWith("MARK:")) {
					markId = Integer.parseInt(part.substring(5));
				} else if (part.startsWith("SOUND:")) {
					soundId = Integer.parseInt(part.substring(6));
				} else if (i == 0 && parts.length > 1 && part.length() == 32) {
					discId = part;
				} else if (part.length() > 0) {
					titleNumber = Integer.parseInt(part);
				}
			}
		} catch (NumberFormatException e) {
			throw new InvalidLocatorException("Malformed BD locator: " + url);
		}
	}

	public BDLocator(String disc, int titleNum, int playList) throws InvalidLocatorException {
		this(disc, titleNum, playList, -1, -1, null);
	}

	/**
	 * The components argument is ignored in this stub, so a locator built here never carries
	 * stream components and toExternalForm never shows them, unlike the BD-J class, which keeps
	 * the given components as part of the locator.
	 */
	public BDLocator(String disc, int titleNum, int playList, int playItem, int mark, String[] components) throws InvalidLocatorException {
		discId = disc;
		titleNumber = titleNum;
		playListId = playList;
		playItemId = playItem;
		markId = mark;
	}

	public int getTitleNumber() {
		return titleNumber;
	}

	public int getPlayListId() {
		return playListId;
	}

	public int getMarkId() {
		return markId;
	}

	public int getSoundId() {
		return soundId;
	}

	public String toExternalForm() {
		StringBuffer sb = new StringBuffer("bd://");
		if (discId != null) {
			sb.append(discId).append('.');
		}
		if (soundId >= 0) {
			return sb.append("SOUND:").append(soundId).toString();
		}
		if (titleNumber >= 0) {
			sb.append(titleNumber).append('.');
		}
		if (playListId >= 0) {
			String pl = "0000" + playListId;
			sb.append("PLAYLIST:").append(pl.substring(pl.length() - 5)).append('.');
			if (playItemId >= 0) {
				sb.append("ITEM:").append(playItemId).append('.');
			}
			if (markId >= 0) {
				sb.append("MARK:").append(markId).append('.');
			}
		}
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	public String toString() {
		return toExternalForm();
	}
}
