package com.lantator.bluray;


import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Lazily created singleton that mirrors a "key,value" per-line info file in the values table.
 */
public class FileManager {
	private static FileManager instance;

	private int storageMode = 0;
	private static int bindingUnitMode = 1;
	private static int appDataMode = 2;

	private String storagePath;
	private String infoFileName = "info.txt";

	private Hashtable values;

	private Object lock;

	private boolean storageAvailable = false;

	private FileManager() {
		values = new Hashtable();
		lock = new Object();
	}

	/**
	 * Creation is not synchronized, so two threads calling this at the same moment could each
	 * build an instance.
	 */
	public static FileManager getInstance() {
		if (instance == null) {
			instance = new FileManager();
		}

		return instance;
	}

	/**
	 * Reads all entries from the info-file if one exists.
	 * All entries are saved in the Hashtable "values".
	 */
	public void initialize() {
		// Resolving first sets storageMode, which the free-memory checks below depend on.
		if (storageMode == 0)
			resolveStoragePath();
		
		if (storageMode == appDataMode) {
			if (SystemInfoManager.getInstance().getFreeMemoryInAppDataArea() > 0)
				storageAvailable = true;
		} else {
			if (storageMode == bindingUnitMode) {
				if (SystemInfoManager.getInstance().getFreeMemoryInBindingUnit() > 0)
					storageAvailable = true;
			}
		}
		if (Log.isWarningEnabled())
			if ( ! storageAvailable)
				Log.warning("FileManager: This player has NO_MEMORY for storage.");

		File file;
		String path = resolveStoragePath();
		
		if (storageAvailable && path != null) {
			file = new File(path);
			if (fileExists(file)) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(path));
					String line;
					String key;
					String value;
					while ((line = br.readLine()) != null) {
						// Splits at the first comma only, so a value may itself contain commas.
						key = line.substring(0, line.indexOf(","));
						value = line.substring(line.indexOf(",") + 1);
						values.put(key, value);
					}
					br.close();
				} catch (FileNotFoundException e) {
					if (Log.isErrorEnabled())
					Log.error("FileManager: File " + path + " not found");
				} catch (IOException e) {
					if (Log.isErrorEnabled())
						Log.error("FileManager: Error writing PlaylistInfoFile", e);
				}
			}
		}
		return;
	}

	/**
	 * Writes a key/value-pair in an info-file. If value exists the key is overwritten.
	 * @param key
	 * @param value
	 * @return true, if writing operation was successful
	 */
	public boolean storeValue(String key, String value) {
		boolean successful = false;

		if ((key == null || value == null) ) return false;
		if ( ! storageAvailable) return false;
		
		File file;
		String path = resolveStoragePath();
		if (path != null) {
			file = new File(path);
			// The in-memory table is consulted instead of the file, so it has to be loaded by
			// initialize first.
			if (fileExists(file)) {
				if (values.containsKey(key)) {
					// An unchanged value counts as success without touching the file.
					if (!((String) values.get(key)).equals(value)) {
						successful = replaceValue(key, value);
					} else {
						successful = true;
					}
				} else {
					successful = appendValue(key, value);
				}
			} else {
				try {
					file.createNewFile();
					successful = appendValue(key, value);
				} catch (IOException e) {
					if (Log.isErrorEnabled()) Log.error("FileManager: Error creating new info file", e);
				}
			}
			
			// The table is updated only after the file write succeeds, which keeps both in step.
			if (successful) {
				values.put(key, value);
			}
		}
		
		return successful;
	}

	/**
	 * Loads a value from the info-file by using the key
	 * @param key
	 * @return value, empty string if no value found
	 */
	public String loadValue(String key) {
		File file;
		// Returns the empty string, not null, when the key, file or path is missing.
		String result = "";
		String path = resolveStoragePath();
		
		if (path != null) {
			file = new File(path);
			if (key != null) {
				if (fileExists(file)) {
					if (values.containsKey(key)) {
						result = (String) values.get(key);
					}
				}
			}
		}
		return result;
	}

	/**
	  * Removes a key/value-pair from the info-file by using the key.
	 * @param key
	 * @return true, if deleting operation was successful
	 */
	public boolean removeValue(String key) {
		boolean successful = false;
		File file;
		String path = resolveStoragePath();
		if (path != null) {
			file = new File(path);
			if (key != null) {
				if (fileExists(file)) {
					// Keys not present in the table return false even if the file contains them.
					if (values.containsKey(key)) {
						successful = deleteEntry(key);
						if (successful) values.remove(key);
					}
				}
			}
		}
		return successful;
	}

	/**
	 * Appends a key/value-pair to an existing info-file.
	 * @param key
	 * @param value
	 * @return true if appending operation was successful
	 */
	private boolean appendValue(String key, String value) {
		// Rewrites the whole file, with the new line appended at the end, while holding the lock.
		boolean successful = false;

		synchronized (lock) {
			String path = resolveStoragePath();

			try {
				StringBuffer sb = new StringBuffer();
				String line;

				BufferedReader br = new BufferedReader(new FileReader(path));

				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}

				sb.append(key + "," + value + "\n");

				br.close();

				BufferedWriter bw;
				if (sb.toString() != null) {
					bw = new BufferedWriter(new FileWriter(resolveStoragePath()));
					bw.write(sb.toString());
					bw.close();
				}
				successful = true;
			} catch (FileNotFoundException e) {
				if (Log.isErrorEnabled()) Log.error("FileManager: File " + path + " not found!" );
			} catch (IOException e) {
				if (Log.isErrorEnabled()) Log.error("FileManager: Error writing PlaylistInfoFile", e);
			}

		}

		return successful;
	}

	/**
	 * Runs through all entries. If key is found the value gets replaced and the rest of the entries is just duplicated.
	 * @param key
	 * @param value
	 * @return true, if writing operation was successful
	 */
	private boolean replaceValue(String key, String value) {
		boolean successful = false;

		synchronized (lock) {
			String path = resolveStoragePath();

			try {
				StringBuffer sb = new StringBuffer();
				String line;

				BufferedReader br = new BufferedReader(new FileReader(path));

				while ((line = br.readLine()) != null) {
					// Compares only the part before the first comma, so every line with that key
					// is rewritten.
					if (line.substring(0, line.indexOf(",")).equals(key)) {
						sb.append(key + "," + value + "\n");
					} else {
						sb.append(line + "\n");
					}
				}
				br.close();

				BufferedWriter bw;
				if (sb.toString() != null) {
					bw = new BufferedWriter(new FileWriter(resolveStoragePath()));
					bw.write(sb.toString());
					bw.close();
				}
				successful = true;
			} catch (FileNotFoundException e) {
				if (Log.isErrorEnabled()) Log.error("FileManager: File " + path + " not found!" );
			} catch (IOException e) {
				if (Log.isErrorEnabled()) Log.error("FileManager: Error writing PlaylistInfoFile", e);
			}

		}
		return successful;
	}

	/**
	 * Runs through all entries. If key is found the value gets not appended.
	 * @param key
	 * @return true, if writing opertaion was successful
	 */
	private boolean deleteEntry(String key) {
		boolean successful = false;

		synchronized (lock) {
			String path = resolveStoragePath();

			try {

				StringBuffer sb = new StringBuffer();
				String line;

				BufferedReader br = new BufferedReader(new FileReader(path));

				while ((line = br.readLine()) != null) {
					// Every line whose key matches is dropped, duplicates included.
					if (!line.substring(0, line.indexOf(",")).equals(key)) {
						sb.append(line + "\n");
					} 
				}
				br.close();

				BufferedWriter bw;
				if (sb.toString() != null) {
					bw = new BufferedWriter(new FileWriter(resolveStoragePath()));
					bw.write(sb.toString());
					bw.close();
				}
				successful = true;
			} catch (FileNotFoundException e) {
				if (Log.isErrorEnabled()) Log.error("FileManager: File " + path + " not found!" );
			} catch (IOException e) {
				if (Log.isErrorEnabled()) Log.error("FileManager: Error writing PlaylistInfoFile", e);
			}
		}

		return successful;
	}

	/** 
	 * Sets the path at which the info-file should be.
	 * @return path of the info-file
	 */
	private String resolveStoragePath() {
		// Picks the binding unit when the profile is 1.1 or 2.0 and it has more than 16000 free;
		// otherwise it falls back to the app data area.
		SystemInfoManager sim = SystemInfoManager.getInstance();
		if (sim != null) {
			// The path is resolved again when none is set yet or when the binding unit is chosen
			// but full, so a full binding unit can switch storage to the app data area.
			if (storagePath==null || storagePath.length()==0 || (storageMode==bindingUnitMode && sim.getFreeMemoryInBindingUnit()==0)) {
				String profile = sim.getPlayerProfile();
				if (   ("2.0".equals(profile)
					 || "1.1".equals(profile)) 
					 && sim.getFreeMemoryInBindingUnit() > 16000)
				{
					String path;
					if ((path = sim.getBindingUnitPath()) != null) {
						storagePath = path + File.separatorChar + infoFileName;
						storageMode = bindingUnitMode;
					}
				} else {
					String path;
					if ((path = sim.getAppDataAreaPath()) != null) {
						storagePath = path + File.separator + infoFileName;
						storageMode = appDataMode;
					}

				}
			}
		}
		
		if (storageMode == bindingUnitMode) {
			if (Log.isDebugEnabled()) Log.debug("FileManager: setting storagePath to BUDA");
		} else {
			if (Log.isErrorEnabled()) Log.debug("FileManager: setting storagePath to ADA");
		}
		
		if (Log.isTraceEnabled()) {
			// Free memory is logged divided by 1024.
			Log.trace( "FileManager: free Memory: ADA  " + (sim.getFreeMemoryInAppDataArea()/1024));
			Log.trace( "FileManager: free Memory: BUDA " + (sim.getFreeMemoryInBindingUnit()/1024));
		}
		
		
		return storagePath; 
	}
	/**
	 * Checks if file exists
	 * @param file
	 * @return true, if file exists
	 */
	private static boolean fileExists(File file) {
		
		boolean exists = false;
		
		try {
			exists = file.exists();
		} catch (SecurityException e) {
			if (Log.isErrorEnabled()) Log.error("FileManager: Access BUDA and/or ADA is not permitted in PermissionRequestFile. ", e);
		}		
		return exists;
	}

	/**
	 * Copies the file
	 * @param src
	 * @param dest
	 * @return true, if copying operation was successful
	 * @throws IOException
	 */
	public boolean copyFile(File src, File dest) throws IOException {
		InputStream in = null;
		OutputStream out = null;

		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			int byt = 0;

			// Copies in 8192-byte chunks; close errors are ignored and any read or write error
			// propagates.
			byte[] buf = new byte[8192];
			while (-1 != (byt = in.read(buf))) {
				out.write(buf, 0, byt);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

		return true;
	}
	
	
}
