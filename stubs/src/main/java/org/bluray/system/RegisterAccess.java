/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.system;

import java.util.Locale;

/**
 * The player status registers (PSR) and general purpose registers (GPR). The PSRs start with the
 * values a player holds: no chapter yet, the user's languages and the player profile.
 */
public class RegisterAccess {

	private static RegisterAccess instance = new RegisterAccess();

	private int[] psr = new int[128];
	private int[] gpr = new int[4096];

	private RegisterAccess() {
		psr[5] = 0xFFFF;
		int language = languageCode(System.getProperty("bluray.language", Locale.getDefault().getISO3Language()));
		psr[16] = language;
		psr[17] = language;
		psr[18] = language;
		if ("YES".equals(System.getProperty("bluray.profile.2"))) {
			psr[31] = 0x30000;
		} else if ("YES".equals(System.getProperty("bluray.profile.1")) && "1".equals(System.getProperty("bluray.p1.version.minor"))) {
			psr[31] = 0x10000;
		}
	}

	private static int languageCode(String lang) {
		if (lang == null || lang.length() != 3) {
			return 0xFFFFFF;
		}
		return (lang.charAt(0) << 16) | (lang.charAt(1) << 8) | lang.charAt(2);
	}

	public static RegisterAccess getInstance() {
		return instance;
	}

	public synchronized int getPSR(int num) {
		if (num < 0 || num >= psr.length) {
			throw new IllegalArgumentException("No PSR " + num);
		}
		return psr[num];
	}

	public synchronized int getGPR(int num) {
		if (num < 0 || num >= gpr.length) {
			throw new IllegalArgumentException("No GPR " + num);
		}
		return gpr[num];
	}

	public synchronized void setGPR(int num, int value) {
		if (num < 0 || num >= gpr.length) {
			throw new IllegalArgumentException("No GPR " + num);
		}
		gpr[num] = value;
	}

	/**
	 * Written by the stand-in player, as a player writes its status registers.
	 */
	public synchronized void setPSR(int num, int value) {
		if (num < 0 || num >= psr.length) {
			throw new IllegalArgumentException("No PSR " + num);
		}
		// BD-J's RegisterAccess gives applications no way to write a PSR; this stub lets any
		// caller write one.
		psr[num] = value;
	}
}
