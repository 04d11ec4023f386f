/*
 * Starts the application by reading a track and audio stream description from /misc/data.dat with
 * a SimpleParser, using this object as the parser's handler. Before super.init runs, startElement
 * fills the static titleInfo table, a list of StreamInfo entries, and VM variables for tracks,
 * streams and features. A colour key picks a preferred audio stream. The chosen colour becomes a
 * stream index in $lastAudioSelect right after loading, again once update finds a current screen,
 * and on each later colour key press.
 */
package com.lantator.bluray.pureaudio;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.Log;
import com.lantator.bluray.VideoPlayer;
import com.lantator.bluray.actions.VirtualMachine;
import com.lantator.bluray.gui.GUIXlet;
import com.lantator.util.xml.DocHandler;
import com.lantator.util.xml.ParserException;
import com.lantator.util.xml.SimpleParser;

import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class PAXlet extends GUIXlet implements DocHandler {
	// Indices contain: Title1,Title2,Title3,Title4,Separator (null if none)
	public static String[][] titleInfo=null;
	public static int currentPlaylist = 0;
	public static int MAX_ITEMS = 50;

	VideoPlayer player = null;

	ArrayList streamList = null;

	int numTracks = 0;
	int numStreams = 0;

	String lastAudioSelect=null;

	VirtualMachine vm = null;
	AssetManager am = null;

	/**
	 * 0 while loading, 1 once loaded but with no screen yet, and -1 when a key press may update
	 * the VM at once.
	 */
	int loadingStep = 0;

	@Override
	public void init() {
		loadingStep = 0;
		am = AssetManager.getDefault();
		// vm must be set before loadConfigFile, because the parser callbacks write VM variables.
		vm = getCommandHandler().getVM();
        loadConfigFile();
        System.out.println("CONFIG LOADED");
        loadingStep = 1;
        super.init();
	}

	public void loadConfigFile() {
    	streamList = new ArrayList();

    	InputStream is = am.getResourceInputStream("/misc/data.dat");
    	// tell the parser to get busy!
        try {

			SimpleParser parser =
				    new SimpleParser (new InputStreamReader (is, "UTF-8"));
			parser.parse (this);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when parsing fails; errors from close
            // are ignored.
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        Log.info("LAST AUDIO SELECT: "+lastAudioSelect);

        // Does nothing unless a colour key has already been recorded.
        setAudioPreselect();
	}

	@Override
	public void update(int ticks) {
		if (loadingStep>0) {
			if (getCurrentScreen()!=null) {
				player = VideoPlayer.getInstance();
				loadingStep = -1;
				// a colour key pressed while loading is applied now
				setAudioPreselect();
			}
		}
		super.update(ticks);
	}

	public void keyPressed(KeyEvent e) {
		System.out.println("417   412");
		System.out.println(e.getKeyCode()+" "+403+"  "+405);
		// Key codes 403 to 406 select red, green, yellow and blue; other keys leave the choice
		// unchanged.
		if (e.getKeyCode()==403) {
			lastAudioSelect = "red";
		} else if (e.getKeyCode()==404) {
			lastAudioSelect = "green";
		} else if (e.getKeyCode()==405) {
			lastAudioSelect = "yellow";
		} else if (e.getKeyCode()==406) {
			lastAudioSelect = "blue";
		}
		// Before loading completes the choice is only stored, and update applies it once a screen
		// exists.
		if (loadingStep==-1) {
			setAudioPreselect();
		}
		super.keyPressed(e);

	}

	/**
	 * Stores the index of the stream with the chosen colour, or -1 if no stream has it.
	 */
	public void setAudioPreselect() {
		if (lastAudioSelect !=null) {
			int index = getIndexByColor(lastAudioSelect);
			vm.setVar("$lastAudioSelect", index);
		}
	}


	// Attribute parser for the config file:
	public void endDocument() throws ParserException {
    }

    public void endElement(String elementName) throws ParserException {
    }

    public void startDocument() throws ParserException {
    }

    public void startElement(String elementName, Hashtable attributes)  throws ParserException {

        // The tracks element must come before its track elements, because it allocates titleInfo
        // with count rows of five columns.
        if (elementName.equals("tracks")) {
        	numTracks = Integer.parseInt((String)attributes.get("count"));
        	vm.setVar("$numTracks", numTracks);
        	titleInfo = new String[numTracks][5];
        } else if (elementName.equals("track")) {
        	int num = Integer.parseInt((String)attributes.get("num"))	;
        	// Track numbers are 1-based; a number above the declared count is ignored and one
        	// below 1 throws.
        	if (num>numTracks) {
        		return;
        	}
        	titleInfo[num-1][0] = (String)attributes.get("title1");
        	titleInfo[num-1][1] = (String)attributes.get("title2");
        	titleInfo[num-1][2] = (String)attributes.get("title3");
        	titleInfo[num-1][3] = (String)attributes.get("title4");

        	if (attributes.get("prependSeparator") !=null) {
        		titleInfo[num-1][4] = (String)attributes.get("prependSeparator");
        	} else {
        		titleInfo[num-1][4] = null;
        	}
        } else if (elementName.equals("audio")) {
        	numStreams = Integer.parseInt((String)attributes.get("count"));
        	vm.setVar("$numStreams", numStreams);
        } else if (elementName.equals("stream")) {
        	int index = Integer.parseInt((String)attributes.get("index"));
        	String name = (String)attributes.get("name");
        	// Lowercasing lets colours match the lowercase names keyPressed records; the color
        	// attribute must be present or this throws.
        	String color = ((String)attributes.get("color")).toLowerCase();
        	StreamInfo si = new StreamInfo(name, color, index);
        	streamList.add(si);

        	// set stream dynamic vars:
        	vm.setVar("$audio_"+color+"_index", index);
        	// Together with the line above, this links colour and index both ways: index 2 with
        	// colour red sets $audio_red_index to 2, $audio_2_color to red and $audio_2_text to
        	// the name.
        	vm.setVar("$audio_"+index+"_color", color);
        	vm.setVar("$audio_"+index+"_text", name);
   	    } else if (elementName.equals("feature")) {
   	    	String name = (String)attributes.get("name");
   	    	// Only the exact text true counts as true, and the name is uppercased into the
   	    	// variable, so shuffle gives $hasFeatureSHUFFLE.
   	    	boolean value = ((String)attributes.get("value")).equals("true");
   	    	vm.setVar("$hasFeature"+name.toUpperCase(), value);
   	    }

    }

    public void text(String str) throws ParserException {
    }



	/**
	 * Searches in file order, so when colours repeat the first stream wins.
	 */
	public int getIndexByColor(String color) {
		for (int i=0;i<streamList.size();i++) {
			StreamInfo si = (StreamInfo)streamList.get(i);
			if (si.color.equals(color)) {
				return si.index;
			}
		}
		return -1;
	}

}
