/*
 * Stand-in for the Blu-ray player: the host that loads and runs an xlet.
 */
package standin;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.PackageManager;

import javax.tv.service.selection.ServiceContextFactory;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

import org.bluray.ti.Disc;
import org.bluray.ti.DiscManager;
import org.bluray.ti.Title;
import org.bluray.ti.selection.TitleContext;
import org.dvb.event.EventManager;
import org.havi.ui.HScene;
import org.havi.ui.HSceneFactory;
import org.havi.ui.HScreen;

/**
 * Starts an xlet as a Blu-ray player does: java standin.Launcher [xlet class] [xlet args...].
 * It sets the player's system properties, selects the disc's first title, gives the xlet its
 * context, calls initXlet and startXlet, and shows the background and graphics planes in a
 * window whose keys are the remote's. Tests use start and sendKey without the window.
 */
public class Launcher {

	public static final String ORG_ID = "7fff0001";
	public static final String APP_ID = "4000";
	public static final String TOP_MENU_APP_ID = "4001";

	public static final int VK_POPUP_MENU = 461;
	public static final int VK_TRACK_PREV = 424;
	public static final int VK_TRACK_NEXT = 425;

	private static Xlet menuXlet;

	/**
	 * Sets the system properties a player has, unless they are given: the disc folder
	 * (stubs/disc), the storage folders (under target/) and the player profile (2.0).
	 */
	public static void setUpPlayer() {
		setDefault("bluray.vfs.root", new File("stubs/disc").getAbsolutePath());
		setDefault("bluray.bindingunit.root", new File("target/storage/buda").getAbsolutePath());
		setDefault("dvb.persistent.root", new File("target/storage/ada").getAbsolutePath());
		setDefault("bluray.profile.1", "YES");
		setDefault("bluray.p1.version.major", "1");
		setDefault("bluray.p1.version.minor", "1");
		setDefault("bluray.profile.2", "YES");
		// the player's JMF plug-in: standin.media.protocol.bd.DataSource and the handlers under
		// standin.media.content
		Vector prefixes = PackageManager.getProtocolPrefixList();
		if (!prefixes.contains("standin")) {
			prefixes.insertElementAt("standin", 0);
			PackageManager.setProtocolPrefixList(prefixes);
			prefixes = PackageManager.getContentPrefixList();
			prefixes.insertElementAt("standin", 0);
			PackageManager.setContentPrefixList(prefixes);
		}
		new File(System.getProperty("bluray.bindingunit.root")).mkdirs();
		new File(System.getProperty("dvb.persistent.root")).mkdirs();
		DiscManager dm = DiscManager.getDiscManager();
		if (dm.getCurrentDisc() == null && DiscModel.getCurrent().getId() != null) {
			dm.insert(DiscModel.getCurrent().getId());
		}
	}

	private static void setDefault(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	/**
	 * Creates the xlet, then calls initXlet and startXlet with a context that has the org and
	 * app ids and the arguments.
	 */
	public static Xlet start(String className, String appId, String[] args) throws Exception {
		setUpPlayer();
		// the player's storage folders of the application and of the disc
		new File(System.getProperty("dvb.persistent.root"), ORG_ID + "/" + appId).mkdirs();
		Disc disc = DiscManager.getDiscManager().getCurrentDisc();
		if (disc != null) {
			new File(System.getProperty("bluray.bindingunit.root"), ORG_ID + "/" + disc.getId().replaceFirst("^0+(?=.)", "")).mkdirs();
		}
		Xlet xlet = (Xlet) Class.forName(className).getDeclaredConstructor().newInstance();
		xlet.initXlet(new Context(appId, args));
		xlet.startXlet();
		return xlet;
	}

	/**
	 * Starts the disc's menu xlet in the disc's first title, as a player does.
	 */
	public static Xlet start(String className, String[] args) throws Exception {
		setUpPlayer();
		Title first = DiscModel.getCurrent().getTitle(1);
		if (first != null) {
			((TitleContext) ServiceContextFactory.getInstance().getServiceContext(null)).start(first, false);
		}
		return start(className, APP_ID, args);
	}

	/**
	 * A key of the remote: the chapter keys go as user events to the xlets that registered
	 * them, the top menu key starts TopMenuXlet, and every other key goes to the scene as a
	 * key press and release.
	 */
	public static void sendKey(int keyCode) {
		if ((keyCode == VK_TRACK_PREV || keyCode == VK_TRACK_NEXT) && EventManager.getInstance().deliver(keyCode)) {
			return;
		}
		HScene scene = HSceneFactory.getInstance().getDefaultHScene();
		long now = System.currentTimeMillis();
		scene.deliverKey(new KeyEvent(scene, KeyEvent.KEY_PRESSED, now, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
		scene.deliverKey(new KeyEvent(scene, KeyEvent.KEY_RELEASED, now, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	/**
	 * The top menu key: starts TopMenuXlet, as a player does, with the IXC path of the menu xlet
	 * and, if given, the title to select.
	 */
	public static Xlet topMenu(String title) throws Exception {
		String path = ORG_ID + "/" + APP_ID;
		return start("com.lantator.bluray.TopMenuXlet", TOP_MENU_APP_ID, title == null ? new String[] {path} : new String[] {path, title});
	}

	/**
	 * Maps a keyboard key to the remote's key code: F1 to F4 are the colour keys, P the popup
	 * menu key, Page Up and Page Down the chapter keys.
	 */
	static int remoteKey(int keyboardKey) {
		switch (keyboardKey) {
		case KeyEvent.VK_F1:
			return 403;
		case KeyEvent.VK_F2:
			return 404;
		case KeyEvent.VK_F3:
			return 405;
		case KeyEvent.VK_F4:
			return 406;
		case KeyEvent.VK_P:
			return VK_POPUP_MENU;
		case KeyEvent.VK_PAGE_UP:
			return VK_TRACK_PREV;
		case KeyEvent.VK_PAGE_DOWN:
			return VK_TRACK_NEXT;
		default:
			return keyboardKey;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("Usage: java standin.Launcher <xlet class> [xlet args...]");
			System.exit(1);
		}
		String[] xletArgs = new String[args.length - 1];
		System.arraycopy(args, 1, xletArgs, 0, xletArgs.length);
		menuXlet = start(args[0], xletArgs);

		final Frame frame = new Frame("Blu-ray player stand-in: " + args[0]);
		final Canvas screen = new Canvas() {
			private static final long serialVersionUID = 1L;
			private Image buffer;

			public void update(Graphics g) {
				paint(g);
			}

			public void paint(Graphics g) {
				int w = getWidth();
				int h = getHeight();
				if (buffer == null || buffer.getWidth(null) != w || buffer.getHeight(null) != h) {
					buffer = createImage(w, h);
				}
				Graphics bg = buffer.getGraphics();
				HScreen.getDefaultHScreen().getDefaultHBackgroundDevice().paintPlane(bg, w, h);
				bg.drawImage(HSceneFactory.getInstance().getDefaultHScene().getPlane(), 0, 0, w, h, null);
				bg.dispose();
				g.drawImage(buffer, 0, 0, null);
			}
		};
		screen.setSize(960, 540);
		screen.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				try {
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
					} else if (e.getKeyCode() == KeyEvent.VK_HOME) {
						topMenu(null);
					} else if (e.getKeyCode() == KeyEvent.VK_F9) {
						DiscManager.getDiscManager().eject();
					} else if (e.getKeyCode() == KeyEvent.VK_F10) {
						DiscManager.getDiscManager().insert(DiscModel.getCurrent().getId());
					} else {
						sendKey(remoteKey(e.getKeyCode()));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				try {
					menuXlet.destroyXlet(true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				System.exit(0);
			}
		});
		frame.add(screen);
		frame.pack();
		frame.setVisible(true);
		screen.requestFocus();
		while (true) {
			screen.repaint();
			Thread.sleep(40);
		}
	}

	/**
	 * The context of one xlet: its org and app ids and its arguments.
	 */
	static class Context implements XletContext {

		private Hashtable properties = new Hashtable();

		Context(String appId, String[] args) {
			properties.put("dvb.org.id", ORG_ID);
			properties.put("dvb.app.id", appId);
			properties.put(ARGS, args == null ? new String[0] : args);
		}

		public Object getXletProperty(String key) {
			return properties.get(key);
		}
	}
}
