/*
 * Keeps an in-memory log with levels that can be echoed to standard output and drawn as an
 * on-screen console. Static methods forward to one private instance. writeEntry filters by level,
 * adds a timestamp and passes the text to addLine, which keeps at most 500 lines and moves a
 * shared scroll offset so a 40-line window follows the newest entries. The scroll and freeze
 * methods move that window, and drawConsole paints either a one-time banner or the window. A
 * classpath properties file read at class load sets the initial options.
 */
package com.lantator.bluray;

import com.lantator.bluray.gui.RenderManager;
import com.lantator.util.StringUtil;
import com.lantator.util.Version;


import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.dvb.ui.DVBColor;

public final class Log {
	public static final int LEVEL_OFF = -1;
	public static final int LEVEL_ERROR = 0;
	public static final int LEVEL_WARNING = 1;
	public static final int LEVEL_INFO = 2;
	public static final int LEVEL_DEBUG = 3;
	
	public static final int LEVEL_ALL = 99;
	
	private static final Font smallFont = new Font("Monospaced", Font.BOLD, 13);
	private static final Font largeFont = new Font("Monospaced", Font.BOLD, 18);
	private static final Color textColor = new DVBColor(1f, 1f, 1f, 1f); 
	private static final Color backgroundColor = new DVBColor(0.1f, 0.1f, 0.1f, 0.5f);
	private static final Color versionColor = new DVBColor(1f, 1f, 1f, 0.2f); 
	private static final String lineSeparator = System.getProperty("line.separator");
	
	private static final Log instance = new Log();

	private static boolean largeFontEnabled = false; 
	private static boolean enabled = true;
	
	static {
		// Any exception while reading is swallowed. If the file is missing, enabled stays true and
		// the level keeps its LEVEL_OFF default, so nothing is logged.
		String CONTEXT="com.lantator.bluray.Log";
		String PROPFILE="/config/com.lantator.kaleidoscope.guixlet.properties";
		String trueValue = Boolean.TRUE.toString();
		String value;
		InputStream is= null;
		try {
			if ((is = classForName(CONTEXT).getResourceAsStream(PROPFILE))!=null) {
				Properties props = new Properties();
				props.load(is);
				// enabled is set first because every setter below does nothing while it is false.
				if (trueValue.equalsIgnoreCase(props.getProperty("showConsole"))) {
					enabled=true;
				} else {
					enabled=false;
				}
				if (enabled) {
					setPrintStacktrace(trueValue.equalsIgnoreCase(props.getProperty("showStacktrace")));
					setUseSystemOut(trueValue.equalsIgnoreCase(props.getProperty("useSystemOut")));
					// startHidden defaults to true, so the console starts as the banner unless the
					// file says otherwise.
					setHidden(trueValue.equalsIgnoreCase(props.getProperty("startHidden", "true")));
					
					// A missing logLevel means ALL; an unrecognized value, e.g. "VERBOSE", turns
					// logging off.
					value=props.getProperty("logLevel","ALL");
					if ("ALL".equalsIgnoreCase(value)) {
						setLogLevel(Log.LEVEL_ALL);
					} else if ("DEBUG".equalsIgnoreCase(value)) {
						setLogLevel(Log.LEVEL_DEBUG);
					} else if ("ERROR".equalsIgnoreCase(value)) {
						setLogLevel(Log.LEVEL_ERROR);
					} else if ("INFO".equalsIgnoreCase(value)) {
						setLogLevel(Log.LEVEL_INFO);
					} else if ("WARNING".equalsIgnoreCase(value)) {
						setLogLevel(Log.LEVEL_WARNING);
					} else {
						setLogLevel(Log.LEVEL_OFF);
					}
				
				}
				
			}
		} catch (Exception e) {
		} finally {
			if (is!=null) try { is.close(); } catch (IOException e) { /* Ignored */ }
		}
	}
	
	private Log() {
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Ignored while disabled, so a disabled log stays at LEVEL_OFF and every isXxxEnabled check
	 * returns false.
	 */
	public static void setLogLevel(int logLevel) {
		if (enabled)
			instance.level = logLevel;
	}

	public static int getLogLevel() {
		return instance.level;
	}
	
	public static void write(String line, int level, Throwable t) {
		instance.writeEntry(line, level, t);
	}

	/**
	 * LEVEL_OFF (-1) rejects every entry, because writeEntry keeps only entries whose level is at
	 * most this value; LEVEL_ALL (99) keeps all.
	 */
	private int level = LEVEL_OFF;
	private final List lines = new ArrayList(500);
	/**
	 * -1 means no entry has been written yet. The clock starts at the first accepted entry, which
	 * therefore shows 00:00:00:000.
	 */
	private long startTime = -1;
	private boolean frozen = false;
	private boolean hidden = true;

	private boolean printStackTrace = false;
	private boolean useSystemOut = false;
	private static int scrollOffset = 0;
	private boolean headerDrawn = false;
	private static int lineHeight = 15;
	
	private void writeEntry(Object s, int newlevel, Throwable t) {
		if(enabled) {
				// Higher numbers are more verbose, so an entry is dropped when its level exceeds
				// the configured one, e.g. DEBUG (3) under INFO (2).
				if (level < newlevel) return;		
				StringBuffer sb = new StringBuffer();
				if (startTime == -1) {
					startTime = System.currentTimeMillis();
				}
				// Elapsed time is split into zero-padded hh:mm:ss:mmm; e.g. 3723004 ms gives
				// 01:02:03:004.
				long diff = (System.currentTimeMillis() - startTime);
				long millis = diff % 1000;
				long sec = (diff / 1000) % 60;
				long min = (diff / (1000 * 60)) % 60;
				long hr = (diff / (1000 * 60 * 60)) % 60;
				sb.append((hr < 10 ? "0" : "") + hr);
				sb.append(':');
				sb.append((min < 10 ? "0" : "") + min);
				sb.append(':');
				sb.append((sec < 10 ? "0" : "") + sec);
				sb.append(':');
				sb.append((millis < 100 ? "0" : ""));
				sb.append((millis < 10 ? "0" : ""));
				sb.append(String.valueOf(millis));
				sb.append(" | ");				
				sb.append(s);
				addLine(sb.toString());
				
				// A trace is added only when a Throwable is given and printStackTrace was switched
				// on.
				if (t != null) {
					if (printStackTrace) 
						writeStackTrace(t);
				}
		}
	}

	private void writeStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.close();
		
		// Split the stack trace into single lines
		String lines[] = StringUtil.aTokenize(sw.toString(), lineSeparator);		
		for (int i=0; i<lines.length; i++) {
			// Each trace line becomes its own buffer line with a marker prefix. Leftover CR or LF
			// characters become spaces, so each entry draws on one row.
			addLine("---> " + lines[i].replace('\n', ' ').replace('\r', ' '));
		}
	}

	private void addLine(String line) {
		lines.add(line);
		if (useSystemOut) {
			System.out.println(line);
		}
		
		// While not frozen, the window moves down one line per new entry once more than 40 exist.
		// This keeps the newest line at the bottom.
		if (lines.size() > 40 && !frozen) scrollOffset++;
		// The buffer is capped at 500 lines, frozen or not; dropping the oldest line also shifts
		// the offset back by one, so a frozen view keeps its lines.
		if (lines.size() > 500){
			lines.remove(0);
			if (scrollOffset > 0) scrollOffset--;
		}
	}

	static void drawConsole(Graphics2D g2d, RenderManager renderManager) {
		if(enabled) instance.draw(renderManager, g2d);
	}
	
	public static void write(String s, int newlevel) {
		instance.writeEntry(s, newlevel, null);
	}
	
	public static void write(String s) {
		instance.writeEntry(s, LEVEL_DEBUG, null);
	}
	
	public static void clear() {
		instance.lines.clear();
		scrollOffset = 0;
	}
	
	public static void scrollUp() {
		if (enabled) instance.scroll(true, 5);
	}
	
	public static void scrollDown() {
		if (enabled) instance.scroll(false, 5);
	}

	public static void setFreezed(boolean freezed) {
		if (enabled) {
			instance.frozen = freezed;
			// Unfreezing jumps to the last page, e.g. 120 lines give offset 80; fewer than 40
			// lines give 0.
			if (!freezed)
				scrollOffset = Math.max(0, instance.lines.size() - 40);
		}
	}

	public static void setHidden(boolean hidden) {
		if (enabled) {
			instance.hidden = hidden;
			// Clearing headerDrawn makes draw paint the banner once more after each change.
			instance.headerDrawn = false;
		}
	}

	public static void setPrintStacktrace(boolean printStackTrace) {
		if (enabled)
			instance.printStackTrace = printStackTrace;
	}

	public static void setUseSystemOut(boolean useSystemOut) {
		if (enabled)
			instance.useSystemOut = useSystemOut;
	}	
	
	public static boolean isFreezed() {
		return instance.frozen;
	}
	
	public static boolean isHidden() {
		return instance.hidden;
	}
	
	public static boolean isErrorEnabled() {
		if (instance.level>=LEVEL_ERROR) return true;
		return false;
	}
	
	/**
	 * Fatal has no level of its own; it is checked and written at LEVEL_ERROR, and trace likewise
	 * shares LEVEL_DEBUG.
	 */
	public static boolean isFatalEnabled() {
		if (instance.level>=LEVEL_ERROR) return true;
		return false;
	}
	
	public static boolean isWarningEnabled() {
		if (instance.level>LEVEL_ERROR) return true;
		return false;
	}
	
	public static boolean isInfoEnabled() {
		if (instance.level>=LEVEL_INFO) return true;
		return false;
	}
	
	public static boolean isDebugEnabled() {
		if (instance.level>=LEVEL_DEBUG) return true;
		return false;
	}
	
	public static boolean isTraceEnabled() {
		if (instance.level>=LEVEL_DEBUG) return true;
		return false;
	}
	
	public static void error(Object msg) {
		instance.writeEntry(msg, LEVEL_ERROR, null);
	}
	
	public static void error(Object msg, Throwable t) {
		instance.writeEntry(msg, LEVEL_ERROR, t);
	}
	
	public static void fatal(Object msg) {
		instance.writeEntry(msg, LEVEL_ERROR, null);
	}
	
	public static void fatal(Object msg, Throwable t) {
		instance.writeEntry(msg, LEVEL_ERROR, t);
	}
	
	public static void warning(Object msg) {
		instance.writeEntry(msg, LEVEL_WARNING, null);
	}
	
	public static void warning(Object msg, Throwable t) {
		instance.writeEntry(msg, LEVEL_WARNING, t);
	}
	
	public static void info(Object msg) {
		instance.writeEntry(msg, LEVEL_INFO, null);
	}
	
	public static void info(Object msg, Throwable t) {
		instance.writeEntry(msg, LEVEL_INFO, t);
	}
	
	public static void debug(Object msg) {
		instance.writeEntry(msg, LEVEL_DEBUG, null);
	}
	
	public static void debug(Object msg, Throwable t) {
		instance.writeEntry(msg, LEVEL_DEBUG, t);
	}
	
	public static void trace(Object msg) {
		instance.writeEntry(msg, LEVEL_DEBUG, null);
	}
	
	public static void trace(Object msg, Throwable t) {
		instance.writeEntry(msg, LEVEL_DEBUG, t);
	}
	
	public static void scrollPageUp() {
		if (enabled) 	instance.scroll(true, 40);
	}
	
	private void scroll(boolean up, int amount) {
		if (up) {
			// The offset never goes below 0. Scrolling up freezes the view so new entries no
			// longer move it.
			scrollOffset = Math.max(0, scrollOffset - amount);
			frozen = true;
		} else {
			// Clamped to the range 0 to the last page; scrolling to the last page unfreezes
			// auto-follow.
			scrollOffset = Math.max(0, Math.min(lines.size()-40, scrollOffset + amount));
			// E.g. with 100 lines and offset 50, a page down gives min(60, 90) = 60, the last
			// page, so following resumes.
			if (scrollOffset >= lines.size() - 40) {
				frozen = false;
			} 
		}
	}

	public static void scrollPageDown() {
		if (enabled) 	instance.scroll(false, 40);
	}
	
	public static void increaseFontSize() {
		// Toggles between the 13-point and 18-point fonts rather than growing further.
		if (enabled) 	largeFontEnabled  = !largeFontEnabled ;
	}
	
	
	private void draw(RenderManager rm, Graphics2D g2d) {
		// 50 px top margin plus 41 rows of lineHeight, i.e. 665 px at 15 px per row.
		int footerHeight = 50 + (40 + 1) * lineHeight;
		if (hidden) {
			// The banner is painted only once per setHidden call. Only 800 by 100 is filled, but
			// the full 1000 by 665 console rectangle is registered as dirty.
			if (!headerDrawn) {
				g2d.setClip(0, 0, 1920, 1080);
				g2d.setColor(backgroundColor);
				g2d.fillRect(0, 0, 800, 100);
				rm.addBufferDirtyRegion(0, 0, 1000, footerHeight);
				
				if (largeFontEnabled) { 
					g2d.setFont(largeFont );	
				} else {
					g2d.setFont(smallFont );
				}

				int x = 100;
				int y = 50;
				g2d.setColor(textColor);
				g2d.drawString("Debug is active. Press 3 to show console.", x, y);
				headerDrawn = true;
			}
		} else {
			g2d.setClip(0, 0, 1920, 1080);
			g2d.setColor(backgroundColor);
			g2d.fillRect(0, 0, 1000, footerHeight);
			rm.addBufferDirtyRegion(0, 0, 1000, footerHeight);
			
			if (largeFontEnabled) { 
				g2d.setFont(largeFont );	
			} else {
				g2d.setFont(smallFont );
			}
			
			int x = 100;
			int y = 50;
			g2d.setColor(textColor);
			// Draws at most 40 lines starting at scrollOffset, each 15 px below the previous, from
			// y = 50.
			for (int i = scrollOffset; i < scrollOffset + 40 && i < lines.size(); i++) {
				String s = (String) lines.get(i);
				g2d.drawString(s, x, y + ((i - scrollOffset) * lineHeight));
			}
			FontMetrics fm = g2d.getFontMetrics();
			g2d.setColor(versionColor);
			// Right-aligns the version text 10 px inside the 1000 px console edge, 5 px above its
			// bottom.
			int switchTextWidth = fm.stringWidth(Version.getVersion());
			g2d.drawString(Version.getVersion(), 1000 - switchTextWidth - 10, footerHeight - 5);
		}
	}
	
	/* package */static Class classForName(String className) {
		// Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so
		// callers need no throws clause.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
