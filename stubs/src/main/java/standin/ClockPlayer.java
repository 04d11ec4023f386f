/*
 * Stand-in for the Blu-ray player: the clock-driven JMF player its media players are built on.
 */
package standin;

import java.awt.Component;
import java.util.Vector;

import javax.media.Clock;
import javax.media.ClockStoppedException;
import javax.media.Control;
import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DeallocateEvent;
import javax.media.EndOfMediaEvent;
import javax.media.GainControl;
import javax.media.IncompatibleSourceException;
import javax.media.Manager;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RateChangeEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.StartEvent;
import javax.media.StopByRequestEvent;
import javax.media.Time;
import javax.media.TimeBase;
import javax.media.protocol.DataSource;

/**
 * A JMF player that plays nothing but keeps the time of its media: while it is started the
 * media time runs at its rate from where it was set, and at the end of the media it stops with
 * an EndOfMediaEvent. Its state changes first and its events follow on a thread of its own, as
 * a player delivers them. The media and its controls come from the subclasses.
 */
public abstract class ClockPlayer implements Player {

	/**
	 * The time between two ticks of the clock, in milliseconds.
	 */
	private static final int TICK = 20;

	private int state = Unrealized;
	private float rate = 1.0f;
	private long anchorTime;
	private long anchorWall;
	private long lastTick;
	private long duration;
	private Time stopTime = Clock.RESET;
	private Thread clockThread;

	private Vector listeners = new Vector();
	private Vector events = new Vector();
	private Thread dispatchThread;

	protected Vector controls = new Vector();
	protected DataSource source;

	public void setSource(DataSource source) throws IncompatibleSourceException {
		this.source = source;
	}

	/**
	 * Sets the length of the media, in nanoseconds.
	 */
	protected synchronized void setDuration(long ns) {
		duration = ns;
	}

	// events

	/**
	 * Runs the task on the player's event thread, after the tasks posted before it.
	 */
	protected void dispatch(Runnable task) {
		synchronized (events) {
			events.addElement(task);
			if (dispatchThread == null) {
				dispatchThread = new Thread("Player events") {
					public void run() {
						deliverEvents();
					}
				};
				dispatchThread.setDaemon(true);
				dispatchThread.start();
			}
			events.notifyAll();
		}
	}

	private void deliverEvents() {
		while (true) {
			Runnable task;
			synchronized (events) {
				while (events.isEmpty()) {
					try {
						events.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				task = (Runnable) events.remove(0);
			}
			try {
				task.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the event to the controller listeners, on the event thread.
	 */
	protected void post(final ControllerEvent event) {
		dispatch(new Runnable() {
			public void run() {
				Object[] l = listeners.toArray();
				for (int i = 0; i < l.length; i++) {
					((ControllerListener) l[i]).controllerUpdate(event);
				}
			}
		});
	}

	public void addControllerListener(ControllerListener listener) {
		listeners.addElement(listener);
	}

	public void removeControllerListener(ControllerListener listener) {
		listeners.removeElement(listener);
	}

	// state

	public synchronized int getState() {
		return state;
	}

	public synchronized int getTargetState() {
		return state;
	}

	public synchronized void realize() {
		if (state < Realized) {
			int previous = state;
			state = Realized;
			post(new RealizeCompleteEvent(this, previous, Realized, Realized));
		}
	}

	public synchronized void prefetch() {
		realize();
		if (state < Prefetched) {
			state = Prefetched;
			post(new PrefetchCompleteEvent(this, Realized, Prefetched, Prefetched));
		}
	}

	public synchronized void start() {
		prefetch();
		if (state == Started) {
			return;
		}
		state = Started;
		anchorWall = System.currentTimeMillis();
		post(new StartEvent(this, Prefetched, Started, Started, getMediaTime(), getSyncTime()));
		started();
		clockThread = new Thread("Player clock") {
			public void run() {
				runClock(this);
			}
		};
		clockThread.setDaemon(true);
		clockThread.start();
	}

	/**
	 * Called after the player has been started.
	 */
	protected void started() {
	}

	public synchronized void stop() {
		if (state == Started) {
			anchorTime = currentTime();
			state = Prefetched;
			clockThread = null;
			post(new StopByRequestEvent(this, Started, Prefetched, Prefetched, getMediaTime()));
		}
	}

	public synchronized void deallocate() {
		stop();
		if (state > Realized) {
			int previous = state;
			state = Realized;
			post(new DeallocateEvent(this, previous, Realized, Realized, getMediaTime()));
		}
	}

	public synchronized void close() {
		stop();
		state = Unrealized;
		post(new ControllerClosedEvent(this));
	}

	// clock

	/**
	 * The media time: while started, it runs at the rate from the time it was last set, within
	 * the media.
	 */
	private long currentTime() {
		long t = anchorTime;
		if (state == Started) {
			t += (long) ((System.currentTimeMillis() - anchorWall) * 1000000L * (double) rate);
		}
		return Math.max(0, Math.min(t, duration));
	}

	private void runClock(Thread me) {
		while (true) {
			try {
				Thread.sleep(TICK);
			} catch (InterruptedException e) {
				return;
			}
			long last;
			long now;
			synchronized (this) {
				if (clockThread != me) {
					return;
				}
				last = lastTick;
				now = currentTime();
				lastTick = now;
				if (rate > 0 && now >= duration) {
					anchorTime = duration;
					state = Prefetched;
					clockThread = null;
				}
			}
			passed(last, now);
			if (getState() != Started) {
				post(new EndOfMediaEvent(this, Started, Prefetched, Prefetched, new Time(now)));
				return;
			}
		}
	}

	/**
	 * Called on every tick of the clock with the media times before and after it; a time that
	 * was set counts as passed.
	 */
	protected void passed(long from, long to) {
	}

	public synchronized Time getMediaTime() {
		return new Time(currentTime());
	}

	public synchronized long getMediaNanoseconds() {
		return currentTime();
	}

	/**
	 * Sets the media time, within the media.
	 */
	public synchronized void setMediaTime(Time time) {
		anchorTime = Math.max(0, Math.min(time.getNanoseconds(), duration));
		anchorWall = System.currentTimeMillis();
		lastTick = anchorTime;
	}

	public synchronized float getRate() {
		return rate;
	}

	public synchronized float setRate(float newRate) {
		anchorTime = currentTime();
		anchorWall = System.currentTimeMillis();
		rate = newRate;
		post(new RateChangeEvent(this, newRate));
		return newRate;
	}

	public synchronized Time getDuration() {
		return new Time(duration);
	}

	public Time getSyncTime() {
		return getMediaTime();
	}

	public TimeBase getTimeBase() {
		return Manager.getSystemTimeBase();
	}

	/**
	 * Ignores the time base, unlike JMF, which throws IncompatibleTimeBaseException for one it
	 * cannot use.
	 */
	public void setTimeBase(TimeBase master) {
	}

	/**
	 * Starts at once, ignoring the time, unlike JMF, which waits for the time base to reach it.
	 */
	public void syncStart(Time at) {
		start();
	}

	/**
	 * Only kept: the clock never stops here, unlike JMF, which stops with a StopAtTimeEvent.
	 */
	public void setStopTime(Time time) {
		stopTime = time;
	}

	public Time getStopTime() {
		return stopTime;
	}

	/**
	 * Returns the time unmapped, unlike JMF, which converts media time to time-base time.
	 */
	public Time mapToTimeBase(Time t) throws ClockStoppedException {
		if (getState() != Started) {
			throw new ClockStoppedException();
		}
		return t;
	}

	public Time getStartLatency() {
		return new Time(0);
	}

	// controls

	/**
	 * The first control that is an instance of the named class or interface.
	 */
	public Control getControl(String name) {
		try {
			Class type = Class.forName(name);
			for (int i = 0; i < controls.size(); i++) {
				if (type.isInstance(controls.get(i))) {
					return (Control) controls.get(i);
				}
			}
		} catch (ClassNotFoundException e) {
		}
		return null;
	}

	public Control[] getControls() {
		Control[] result = new Control[controls.size()];
		controls.copyInto(result);
		return result;
	}

	public GainControl getGainControl() {
		return (GainControl) getControl(GainControl.class.getName());
	}

	public Component getVisualComponent() {
		return null;
	}

	public Component getControlPanelComponent() {
		return null;
	}

	/**
	 * No effect, unlike JMF, where the player then controls the added controller.
	 */
	public void addController(Controller controller) {
	}

	public void removeController(Controller controller) {
	}
}
