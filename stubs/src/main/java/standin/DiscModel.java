/*
 * Stand-in for the Blu-ray player: its model of the disc in the drive.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.tv.locator.Locator;

import org.bluray.net.BDLocator;
import org.bluray.ti.PlayList;
import org.bluray.ti.Title;

/**
 * The disc under bluray.vfs.root. BDMV/index.bdmv holds, in the stand-in's text format
 * (java.util.Properties), the disc id (discId) and the playlists of each title
 * (title.N = 00001 00002 ...).
 */
public class DiscModel {

	private static DiscModel current;

	private String id;
	private Hashtable titles = new Hashtable();

	public DiscModel(File root) {
		Properties index = load(new File(root, "BDMV/index.bdmv"));
		id = index.getProperty("discId");
		for (int n = 1; index.getProperty("title." + n) != null; n++) {
			StringTokenizer st = new StringTokenizer(index.getProperty("title." + n));
			int[] playlists = new int[st.countTokens()];
			for (int i = 0; i < playlists.length; i++) {
				playlists[i] = Integer.parseInt(st.nextToken());
			}
			titles.put(new Integer(n), new DiscTitle(n, playlists));
		}
	}

	static Properties load(File file) {
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// a disc without the file has none of its entries
		}
		return p;
	}

	/**
	 * The disc under bluray.vfs.root, read on first use.
	 */
	public static synchronized DiscModel getCurrent() {
		if (current == null) {
			current = new DiscModel(new File(System.getProperty("bluray.vfs.root", ".")));
		}
		return current;
	}

	public static synchronized void setCurrent(DiscModel disc) {
		current = disc;
	}

	public String getId() {
		return id;
	}

	public Title getTitle(int number) {
		return (Title) titles.get(new Integer(number));
	}

	static class DiscTitle implements Title {

		private int number;
		private PlayList[] playLists;

		DiscTitle(int number, int[] ids) {
			this.number = number;
			playLists = new PlayList[ids.length];
			for (int i = 0; i < ids.length; i++) {
				final int playListId = ids[i];
				playLists[i] = new PlayList() {
					public int getId() {
						return playListId;
					}
				};
			}
		}

		int getNumber() {
			return number;
		}

		public PlayList[] getPlayLists() {
			return playLists;
		}

		public String getName() {
			return "Title " + number;
		}

		public Locator getLocator() {
			try {
				return new BDLocator(null, number, -1);
			} catch (Exception e) {
				return null;
			}
		}
	}
}
