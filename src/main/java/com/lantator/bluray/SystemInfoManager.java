/*
 * A lazily created single instance that answers questions about the player and disc: storage
 * paths, free space, the Blu-ray profile and the playlists on the disc. initialize must be called
 * with the XletContext before getBindingUnitPath or getAppDataAreaPath, because both read xlet
 * properties from it. Both paths are built once from system and xlet properties and then cached.
 * The profile is derived from system properties and may then be raised by player status register
 * 31.
 */
package com.lantator.bluray;

import com.lantator.util.StringUtil;

import org.bluray.system.RegisterAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.tv.xlet.XletContext;

import org.bluray.storage.StorageManager;
import org.bluray.ti.Disc;
import org.bluray.ti.DiscManager;

public class SystemInfoManager {

	/**
	 * Created on the first call to getInstance, which does no synchronization.
	 */
	private static SystemInfoManager instance = null;
	
	private XletContext xletContext = null;

	private String bindingUnitPath = null;
	private String appDataAreaPath = null;
	
	private SystemInfoManager() {
	}
	
	public static SystemInfoManager getInstance() {
		if (instance == null) {
			instance = new SystemInfoManager();
		}
		return instance;
	}
	
	public void initialize(XletContext xletContext) {
		this.xletContext = xletContext;
	}
	
	
	public String getBindingUnitPath() {
		// Once built, the path is returned unchanged; if any part was null, the path stays null
		// and is computed again on the next call.
		if (this.bindingUnitPath == null) {
			// /BUDA/root/org_id/disc_id/
			String root = "";
			String org = "";
			String disc = "";
			
			try {
				root = System.getProperty("bluray.bindingunit.root");
				org = (String) this.xletContext.getXletProperty("dvb.org.id");
				DiscManager dm;
				Disc discObj;
				// The disc segment is filled only when a DiscManager and a current disc exist;
				// otherwise it stays "", and a root "/r" with org "1" yields "/r/1/".
				if ((dm = DiscManager.getDiscManager()) != null && (discObj = dm.getCurrentDisc()) != null) {
					disc = discObj.getId();
					disc = StringUtil.cutLeadingZeroes(disc);
				}
				
			} catch (SecurityException ex) {
				if (Log.isWarningEnabled()) {
					Log.warning("SystemInfoManager: Can not access system property BUDA.root. ", ex);
				}
			}
			
			// Only a null part, such as an unset system property, prevents the path from being
			// built.
			if (root != null && org != null && disc != null) {
				bindingUnitPath =       root + File.separatorChar 
				                      + org + File.separatorChar 
				                      + disc;
			
			}
		}
		return this.bindingUnitPath;
	}
	
	public String getAppDataAreaPath() {
		if (this.appDataAreaPath == null) {
			// /ADA/root/org_id/app_id/
			String root = "";
			String org = "";
			String disc = "";
			
			try {
				root = System.getProperty("dvb.persistent.root");
				org = (String) this.xletContext.getXletProperty("dvb.org.id");
				// Here the variable named disc holds the xlet's app id, the third path segment.
				disc = (String) this.xletContext.getXletProperty("dvb.app.id");
				
			} catch (SecurityException ex) {
				if (Log.isWarningEnabled()) {
					Log.warning("VideoPlayer: Can not access system property ADA.root. ", ex);
				}
			}
			
			if (root != null && org != null && disc != null) {
				appDataAreaPath =       root + File.separatorChar 
				                      + org + File.separatorChar 
				                      + disc;
			
			}
		}
		return this.appDataAreaPath;
	}
	
	/**
	 * Returns null when the property is unset and "" when reading it is denied.
	 */
	public String getDiscRoot() {
		String discPath = "";
		try {
			discPath = System.getProperty("bluray.vfs.root");
		} catch (SecurityException ex) {
			if (Log.isWarningEnabled()) {
				Log.warning("VideoPlayer: Can not access system property disc root. ", ex);
			}
		}
		return discPath;
	}
	
	public long getFreeMemoryInBindingUnit() {
		// Reads the StorageManager directly and does not depend on initialize.
		return StorageManager.getInstance().getBindingunitDataAreaInfo().getFreeSpace();
	}
	
	public long getFreeMemoryInAppDataArea() {
		return StorageManager.getInstance().getPersistentDataAreaInfo().getFreeSpace();
	}
	
	public String getPlayerProfile() {
			String profile = "1.0";
			try {
				if ("YES".equals(System.getProperty("bluray.profile.2"))) {
					profile = "2.0";
				} else if ("YES".equals(System.getProperty("bluray.profile.1"))) {
					// if minor version = 1 = profile 1.1
					if ("1".equals(System.getProperty("bluray.p1.version.minor"))) {
						profile = "1.1";
					}
				}
				// query the player capability register (PSR 31) directly; access may be denied
				try {
					int persistentRegisterValue = RegisterAccess.getInstance().getPSR(31);
					// Bits 16 to 19 of the register give a profile code; for example 0x30000 gives
					// 3. Code 1 raises "1.0" to "1.1", and code 3 raises "1.0" or "1.1" to "2.0".
					// A profile is never lowered.
					int persistentRegisterProfile = (persistentRegisterValue & 0xF0000) >> 16;
					
					if ("1.0".equals(profile) && persistentRegisterProfile == 1) {
						profile = "1.1";
					} else if ("1.0".equals(profile) && persistentRegisterProfile == 3) {
						profile = "2.0";
					}
					
					if ("1.1".equals(profile) && persistentRegisterProfile == 3) {
						profile = "2.0";
					}
				} catch (Exception e) {
					// If the register cannot be read, the profile derived from system properties
					// is kept.
					;
				}
			} catch (Exception e) {
				// A failure while reading the system properties, such as a SecurityException,
				// falls back to "1.0".
				profile = "1.0";
			}

		return profile;
	}
	
	/**
	 * Lists the file names in <discRoot>/BDMV/PLAYLIST with the extension stripped and sorts them;
	 * for example "00001.mpls" becomes "00001".
	 */
	public ArrayList getAvailablePlaylists() {
	    ArrayList res = new ArrayList();
	    
	    String discRoot = this.getDiscRoot();
	    String playlistDirectory = "";
	    if (discRoot != null) {
	      playlistDirectory = discRoot + File.separator + "BDMV" + File.separator + "PLAYLIST";
	    }
	    
	    try {
	      // This is a reference comparison; it sees the same "" literal only when discRoot was
	      // null, so it skips the directory scan in exactly that case.
	      if (playlistDirectory != "") {
	          File dirHandle = new File(playlistDirectory);
	          if (dirHandle.exists() && dirHandle.isDirectory() == true) {
	            File[] list = dirHandle.listFiles();
	            for (int i = 0; i < list.length; i++) {
	                String name = list[i].getName();
	                // A name with no dot gives -1, so substring throws; the catch below then ends
	                // the scan, keeping the names collected so far.
	                int dotPos = name.indexOf(".");
	                String playlist = name.substring(0, dotPos);
	                playlist.trim();
	                res.add(playlist);
	                
	                if (Log.isDebugEnabled()) {
	                  Log.debug("Found playlist: " + playlist + " via SIM.getAvailablePlaylists()");
	                }
	            }
	          }
	      }
	    } catch (Exception e) {
	      if (Log.isErrorEnabled()) {
	        Log.error("SIM: cannot read playlists dir ", e);
	      }
	    }
	    
	    // Names are sorted as strings, so "10" sorts before "9".
	    Collections.sort(res);
	    
	    return res;
	}
	
}
