package com.lantator.bluray;

import javax.media.Controller;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.GainControl;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.Time;

import org.bluray.media.PanningControl;

public class SoundEffect implements ControllerListener {

	private String source = null;
    private Player player;
    private GainControl gainControl;
    private PanningControl panningControl;

	public SoundEffect(String source) {
		this.source = source;
		MediaLocator mediaLocator = new MediaLocator(source);
        try {
            this.player = Manager.createPlayer(mediaLocator);
            if (Log.isDebugEnabled()) {
                Log.debug("Loading sound: " + mediaLocator);
            }
            if (player != null) {
                player.addControllerListener(this);
                prefetch2();
                gainControl = player.getGainControl();
                // getControl returns null when the player offers no such control; play checks both
                // controls before using them.
                panningControl = (PanningControl) player.getControl(PanningControl.class.getName());

            }
        } catch (Exception e) {
            if (Log.isErrorEnabled()) {
              Log.error("Cannot load sound file " + mediaLocator, e);
            }
        }
    }
	
	// prefetches the player and waits up to 5 seconds for the PrefetchCompleteEvent
	final void prefetch2() {
		// Holding the monitor across prefetch() and wait() means a notifyAll from another thread
		// in controllerUpdate cannot fall between the two calls and be lost; wait returns on that
		// notify or after 5000 ms, and an interrupt is swallowed.
		synchronized (this) {
			if (Log.isTraceEnabled()) {
				Log.trace("SoundEffect " + source + ": prefetch()");
			}
			player.prefetch();
	
			if (Log.isTraceEnabled()) {
				Log.trace("SoundEffect " + source + ": state after prefetch(): " + player.getState());
			}
	
	
			try {
			   wait(5000);	
			} catch (Exception e) {
			}
			 
		}
	}
	

    public void play() {
        play(1.0f, 0.0f, 1.0f);
    }

    public void play(float gain, float x, float y) {
        if (player == null) {
            return;
        }
        int state = this.player.getState();
        // Rewinding to time 0 lets a sound that already played start again from the beginning; an
        // Unrealized player is skipped because it has no media time to set.
        if (state != Controller.Unrealized) {
            this.player.setMediaTime(new Time(0));
        }
        // Controller state constants are ordered, so below Prefetched covers Unrealized,
        // Realizing, Realized and Prefetching.
        if ((state < Controller.Prefetched) && !source.startsWith("bd://")) {
            AssetManager.getDefault().precacheSoundEffect(this);
        }
        player.start();
        if (gainControl != null) {
            gainControl.setLevel(gain);
        }
        if (panningControl != null) {
            panningControl.setPosition(x, y);
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    public void dispose() {
        if (player != null) {
            player.stop();
            player.deallocate();
            player.removeControllerListener(this);
            player.close();
        }
    }

    /**
     * Every event is logged, but only PrefetchCompleteEvent wakes the constructor waiting in
     * prefetch2.
     */
    public void controllerUpdate(ControllerEvent cEvt) {
		if (Log.isDebugEnabled()) {
			Log.debug("SoundEffect " + source + " controllerUpdate: "+ cEvt); 
		}
        synchronized (this) {
            if (cEvt instanceof PrefetchCompleteEvent) {
								
                this.notifyAll();
            }
        }
    }

}
