package com.lantator.bluray.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The coordinator's timing: events when the media time passes them, counters by the update
 * time, forced counters also without playback.
 */
public class CoordinatorTest {

	/**
	 * Data of events and counters in the order they fired.
	 */
	private List fired = new ArrayList();
	private long eventTime;

	private FeatureTimeHandler handler = new FeatureTimeHandler() {
		public void handleTimeEvent(FeatureTimeEvent event) {
			fired.add(event.getData());
			eventTime = System.currentTimeMillis();
		}

		public void handleCounter(FeatureCounter counter) {
			fired.add(counter.getData());
		}
	};

	@Test
	public void eventsAndCountersFireOnTime() throws Exception {
		FeatureTimeCoordinator ftc = FeatureTimeCoordinator.getInstance();
		ftc.setTimeEmulation(true);
		// the emulated media time is the wall-clock time since the first update
		long start = System.currentTimeMillis();
		// a forced counter alone keeps the coordinator running
		ftc.addCounter(new FeatureCounter(handler, 100, "forced", true));
		// 60 ms of a 100 ms counter: nothing fires; the next 60 ms make 120 and pass it.
		ftc.update(60);
		assertTrue(fired.isEmpty());
		ftc.update(60);
		assertEquals("[forced]", fired.toString());

		// without playback at normal rate an unforced counter waits; the event fires once the
		// media time reaches it
		ftc.addCounter(new FeatureCounter(handler, 10, "unforced", false));
		// 200000000 ns is the 200 ms checked below.
		ftc.addEvent(new FeatureTimeEvent(handler, 200000000L, "event"));
		// At most 1000 rounds, so an event that never fires fails the test instead of hanging; the
		// sleep lets the wall clock, and with it the media time, move on.
		for (int i = 0; i < 1000 && !fired.contains("event"); i++) {
			ftc.update(50);
			Thread.sleep(10);
		}
		assertTrue(eventTime - start >= 200);
		// The forced counter fired only once: a fired counter is gone unless added again.
		assertEquals("[forced, event]", fired.toString());
		// The coordinator is a shared instance, so each test shuts it down.
		ftc.shutdown();
	}

	@Test
	public void firedAndRemovedCountersFreeTheirPlace() {
		final FeatureTimeCoordinator ftc = FeatureTimeCoordinator.getInstance();
		// a counter that its handler arms again runs more rounds than there are places
		final List rounds = new ArrayList();
		// The handler adds a new 10 ms counter until 20 rounds have run; 40 updates of 10 ms give
		// room for all of them.
		FeatureTimeHandler again = new FeatureTimeHandler() {
			public void handleTimeEvent(FeatureTimeEvent event) {
			}

			public void handleCounter(FeatureCounter counter) {
				rounds.add(counter);
				if (rounds.size() < 20) {
					ftc.addCounter(new FeatureCounter(this, 10, null, true));
				}
			}
		};
		ftc.addCounter(new FeatureCounter(again, 10, null, true));
		for (int i = 0; i < 40; i++) {
			ftc.update(10);
		}
		assertEquals(20, rounds.size());

		// a removed counter's place goes to the next one, not a held counter's
		FeatureCounter removed = new FeatureCounter(handler, 10, "removed", true);
		ftc.addCounter(removed);
		ftc.addCounter(new FeatureCounter(handler, 10, "held", true));
		ftc.removeCounter(removed);
		ftc.addCounter(new FeatureCounter(handler, 10, "added", true));
		ftc.update(10);
		// Added fired ahead of held.
		assertEquals("[added, held]", fired.toString());
		ftc.shutdown();
	}
}
