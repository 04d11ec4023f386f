package com.lantator.bluray.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The coordinator's timing: events when the media time passes them, counters by the update
 * time, forced counters also without playback.
 */
public class CoordinatorTest {

	private List fired = new ArrayList();

	private FeatureTimeHandler handler = new FeatureTimeHandler() {
		public void handleTimeEvent(FeatureTimeEvent event) {
			fired.add(event.getData());
		}

		public void handleCounter(FeatureCounter counter) {
			fired.add(counter.getData());
		}
	};

	@Test
	public void eventsAndCountersFireOnTime() throws Exception {
		FeatureTimeCoordinator ftc = FeatureTimeCoordinator.getInstance();
		ftc.setTimeEmulation(true);
		// a forced counter alone keeps the coordinator running
		ftc.addCounter(new FeatureCounter(handler, 100, "forced", true));
		ftc.update(60);
		assertTrue(fired.isEmpty());
		ftc.update(60);
		assertEquals("[forced]", fired.toString());

		// without playback at normal rate an unforced counter waits
		ftc.addCounter(new FeatureCounter(handler, 10, "unforced", false));
		ftc.addEvent(new FeatureTimeEvent(handler, 200000000L, "event"));
		ftc.update(0);
		ftc.update(50);
		assertFalse(fired.contains("event"));
		Thread.sleep(250);
		ftc.update(50);
		assertEquals("[forced, event]", fired.toString());
		ftc.shutdown();
	}
}
