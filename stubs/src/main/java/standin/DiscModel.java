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

import org.bluray.ti.PlayList;
import org.bluray.ti.Title;

/**
 * The disc under bluray.vfs.root. BDMV/index.bdmv holds, in the stand-in's text format
 * (java.util.Properties), the disc id (discId) and the playlists of each title
 * (title.N = 00001 00002 ...). Each playlist is BDMV/PLAYLIST/NNNNN.mpls in the same format:
 * duration, the start times of its play items (playItems), its entry marks (marks) and link
 * points (linkPoints), all in milliseconds; the languages of its audio streams (audio,
 * secondaryAudio) and subtitle streams (subtitles, "lang" for graphics, "lang:text" for text
 * subtitles), its number of angles (angles) and of picture-in-picture streams (pip).
 */
public class DiscModel {

	public static final int ENTRYMARK = 1;
	public static final int LINKPOINT = 2;

	private static DiscModel current;

	private File root;
	private String id;
	private Hashtable titles = new Hashtable();

	public DiscModel(File root) {
		this.root = root;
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

	public String getId() {
		return id;
	}

	public Title getTitle(int number) {
		return (Title) titles.get(new Integer(number));
	}

	/**
	 * The playlist with this number, or null if the disc has none.
	 */
	public Playlist getPlaylist(int number) {
		String name = "0000" + number;
		File file = new File(root, "BDMV/PLAYLIST/" + name.substring(name.length() - 5) + ".mpls");
		return number >= 0 && file.isFile() ? new Playlist(number, load(file)) : null;
	}

	private static String[] list(Properties p, String key) {
		StringTokenizer st = new StringTokenizer(p.getProperty(key, ""));
		String[] result = new String[st.countTokens()];
		for (int i = 0; i < result.length; i++) {
			result[i] = st.nextToken();
		}
		return result;
	}

	private static long[] times(Properties p, String key) {
		String[] s = list(p, key);
		long[] result = new long[s.length];
		for (int i = 0; i < s.length; i++) {
			result[i] = Long.parseLong(s[i]) * 1000000L;
		}
		return result;
	}

	/**
	 * A playlist of the disc: its times in nanoseconds, its marks in the order of their time,
	 * and its streams.
	 */
	public static class Playlist {

		public final int id;
		public final long duration;
		public final long[] playItems;
		public final long[] markTimes;
		public final int[] markTypes;
		public final String[] audio;
		public final String[] secondaryAudio;
		public final String[] subtitles;
		public final boolean[] textSubtitles;
		public final int angles;
		public final int pipStreams;

		Playlist(int id, Properties p) {
			this.id = id;
			duration = Long.parseLong(p.getProperty("duration", "0")) * 1000000L;
			playItems = times(p, "playItems");
			long[] entries = times(p, "marks");
			long[] links = times(p, "linkPoints");
			markTimes = new long[entries.length + links.length];
			markTypes = new int[markTimes.length];
			int e = 0;
			int l = 0;
			for (int i = 0; i < markTimes.length; i++) {
				if (l >= links.length || (e < entries.length && entries[e] <= links[l])) {
					markTimes[i] = entries[e++];
					markTypes[i] = ENTRYMARK;
				} else {
					markTimes[i] = links[l++];
					markTypes[i] = LINKPOINT;
				}
			}
			audio = list(p, "audio");
			secondaryAudio = list(p, "secondaryAudio");
			String[] subs = list(p, "subtitles");
			subtitles = new String[subs.length];
			textSubtitles = new boolean[subs.length];
			for (int i = 0; i < subs.length; i++) {
				textSubtitles[i] = subs[i].endsWith(":text");
				subtitles[i] = textSubtitles[i] ? subs[i].substring(0, subs[i].length() - 5) : subs[i];
			}
			angles = Integer.parseInt(p.getProperty("angles", "1"));
			pipStreams = Integer.parseInt(p.getProperty("pip", "0"));
		}

		/**
		 * The chapter at this time: the number of entry marks at or before it.
		 */
		public int chapterAt(long time) {
			int chapter = 0;
			for (int i = 0; i < markTimes.length && markTimes[i] <= time; i++) {
				if (markTypes[i] == ENTRYMARK) {
					chapter++;
				}
			}
			return chapter;
		}

		/**
		 * The play item at this time, counted from 0.
		 */
		public int playItemAt(long time) {
			int item = 0;
			for (int i = 1; i < playItems.length && playItems[i] <= time; i++) {
				item = i;
			}
			return item;
		}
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
	}
}
