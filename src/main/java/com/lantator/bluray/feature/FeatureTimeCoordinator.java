/*
 * Drives timed callbacks for the video player. The single instance registers itself as controller
 * and playback listener when it is built, and each call to update advances a media time and fires
 * what is due. Media time is read from the player or, in emulation, advanced by elapsed wall-clock
 * time. Queued time events whose stamp lies in the second ending at that time go to their handler
 * and are dropped. Up to sixteen counters in fixed slots are reduced by the passed delta and fire
 * once at zero or below. The playing flag, taken from the player's rate, gates event firing
 * (unless emulating) and non-forced counters, and the active flag gates update as a whole.
 */
package com.lantator.bluray.feature;

import com.lantator.bluray.Log;
import com.lantator.bluray.VideoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;

import org.bluray.media.PlaybackListener;
import org.bluray.media.PlaybackMarkEvent;
import org.bluray.media.PlaybackPlayItemEvent;

public final class FeatureTimeCoordinator implements ControllerListener, PlaybackListener {
  /**
   * Created eagerly, so the listeners are attached to the player as soon as the class is
   * initialized.
   */
  private static final FeatureTimeCoordinator instance = new FeatureTimeCoordinator();

  private VideoPlayer player;

  private List events = new ArrayList();
  private ListIterator eventIterator;

  public static final int MAX_COUNTER = 16;

  /**
   * A null entry marks a free slot; counterCount must equal the number of non-null slots, since
   * addCounter relies on it to know a free slot exists.
   */
  private FeatureCounter[] counters = new FeatureCounter[FeatureTimeCoordinator.MAX_COUNTER];
  private int counterCount;

  private boolean playing;
  /**
   * update does nothing while this is false; every successful add sets it, and only removeEvent
   * and shutdown clear it.
   */
  private boolean active;

  /**
   * One second (in nanoseconds) before mediaTime; the lower bound for firing events.
   */
  private long windowStart;

  private boolean emulating = false; // switched to emulation mode

  private long mediaTime; // in ns resolution

  public static FeatureTimeCoordinator getInstance() {
    return instance;
  }

  private FeatureTimeCoordinator() {
    player = VideoPlayer.getInstance();

    active = false;
    playing = false;

    this.mediaTime = 0;
    counterCount = 0;

    player.addAdditionalControllerListener(this);
    player.addAdditionalPlaybackControlListener(this);
  }

  public final void shutdown() {
    player.removeAdditionalControllerListener(this);
    player.removeAdditionalPlaybackControlListener(this);
    events.clear();
    for (int i = 0; i < FeatureTimeCoordinator.MAX_COUNTER; i++) {
      counters[i] = null;
    }
    counterCount = 0;
    active = false;
  }

  /**
   * In time emulation mode, the media time is advanced by the elapsed wall-clock time in
   * 'update' instead of being read from the player.
   */
  public final void setTimeEmulation(boolean set) {
    this.emulating = set;
  }

  public final boolean isEmulating() {
    return this.emulating;
  }

  /**
   * Zero means not yet sampled, so the first emulated update adds no time.
   */
  private long lastWallClock = -0;

  /**
   * Time events are checked only while playing or emulating, but counters are always scanned.
   * Counters tick only while playing, unless created with forceUpdate.
   */
  public final void update(int timeDelta) {
    if (!active) {
      return;
    }

    if (this.playing || this.emulating) {
      if (this.emulating) {
        if (this.lastWallClock == 0) {
          this.lastWallClock = System.currentTimeMillis();
        }
        long nowTime = System.currentTimeMillis();
        long diffTime = nowTime - this.lastWallClock;
        // Milliseconds to nanoseconds: 40 ms since the last update adds 40,000,000 to mediaTime.
        this.mediaTime += diffTime * 1000000l;

      } else {

        this.mediaTime = player.getMediaTime();
      }
      this.windowStart = this.mediaTime - 1000000000;

      for (int i = 0; i < this.events.size(); i++) {
        FeatureTimeEvent event = (FeatureTimeEvent) this.events.get(i);
        // Only stamps within the last second fire. With mediaTime at 5,000,000,000, an event at
        // 4,500,000,000 fires, while one at 3,900,000,000 is outside the window and stays queued
        // without firing.
        if ((event.getTimeStamp() <= this.mediaTime) && (event.getTimeStamp() >= this.windowStart)) {
          event.getHandler().handleTimeEvent(event);
          this.events.remove(event);
          // Removal shifts later entries down one place, so the index steps back to visit the
          // entry that moved into this slot.
          i--;
        }
      }
    }

    for (int i = 0; i < this.counters.length; i++) {
      if ((this.counters[i] != null) && (this.playing || this.counters[i].forceUpdate())) {
        if (!this.counters[i].pausing()) {
          // A paused counter keeps its time. Example: time 100 with delta 40 goes to 60, then 20,
          // then -20, and fires on the third update.
          this.counters[i].time -= timeDelta;
          if (this.counters[i].time <= 0) {
            this.counters[i].getHandler().handleCounter(this.counters[i]);
            // The slot is cleared and freed so the handler runs only once for this counter.
            this.counters[i] = null;
            this.counterCount--;
          }
        }
      }
    }

    if (this.emulating) {
      // Taken after the handlers run, so the next emulated update measures from the end of this
      // one.
      this.lastWallClock = System.currentTimeMillis();
    }
  }

  public final void addEvents(List events) {
    if (events == null)
      return;

    // Entries without a handler are logged and skipped; the rest are appended, and their order is
    // kept.
    eventIterator = events.listIterator();
    while (eventIterator.hasNext()) {
      FeatureTimeEvent event = (FeatureTimeEvent) eventIterator.next();
      if (event.getHandler() != null) {
        this.events.add(event);
        this.active = true;
      } else {
        if (Log.isErrorEnabled())
          Log.error("<ModuleTimeCoordinator> couldn't add event. no handler set.");
      }
    }
    // Refreshes the playing flag from the player's current rate, so newly added events can fire on
    // the next update.
    controllerUpdate(null);
  }

  public final void addEvent(FeatureTimeEvent event) {
    if (event.getHandler() != null) {
      this.events.add(event);
      this.active = true;
      controllerUpdate(null);
    } else {
      if (Log.isErrorEnabled())
        Log.error("<ModuleTimeCoordinator> couldn't add event. no handler set.");
    }
  }

  public final void removeEvents(List events) {
    if (events == null)
      return;

    this.eventIterator = events.listIterator();
    while (this.eventIterator.hasNext()) {
      FeatureTimeEvent event = (FeatureTimeEvent) this.eventIterator.next();

      removeEvent(event);
    }
  }

  public final void removeEvent(FeatureTimeEvent event) {

    // active is recomputed only after a successful removal, and it stays true while any counter
    // remains.
    if (this.events.remove(event)) {
      this.active = (this.events.size() > 0) || (this.counterCount > 0);
    }
  }

  public final void pauseCounter(FeatureCounter counter) {
    for (int i = 0; i < this.counters.length; i++) {
      // Matches by equals, and pauses every slot that holds an equal counter.
      if (FeatureTimeCoordinator.this.counters[i] != null
          && FeatureTimeCoordinator.this.counters[i].equals(counter)) {
        FeatureTimeCoordinator.this.counters[i].pause(true);
      }
    }
  }

  public final void continueCounter(FeatureCounter counter) {
    for (int i = 0; i < this.counters.length; i++) {
      if (FeatureTimeCoordinator.this.counters[i] != null
          && FeatureTimeCoordinator.this.counters[i].equals(counter)) {
        FeatureTimeCoordinator.this.counters[i].pause(false);
      }
    }
  }

  public final void addCounter(FeatureCounter counter) {
    // Because the count is below MAX_COUNTER past this check, the slot scan below is bound to meet
    // a null entry.
    if (this.counterCount >= FeatureTimeCoordinator.MAX_COUNTER) {
      if (Log.isErrorEnabled())
        Log.error("<ModuleTimeCoordinator> couldn't add counter. max num of counters reached.");
      return;
    }
    if (counter.getHandler() != null) {
      // A fired or removed counter leaves a free slot; the first one is taken.
      int slot = 0;
      while (this.counters[slot] != null)
        slot++;
      this.counters[slot] = counter;
      this.counterCount++;
      this.active = true;
    } else if (Log.isErrorEnabled()) {
      Log.error("<ModuleTimeCoordinator> couldn't add counter. no handler set.");
    }
  }

  public final void removeCounter(FeatureCounter counter) {
    for (int i = 0; i < this.counters.length; i++) {
      // Each slot holding an equal counter is freed, and each one lowers counterCount.
      if (this.counters[i] != null && this.counters[i].equals(counter)) {
        this.counters[i] = null;
        this.counterCount--;
      }
    }
  }
  
  /**
   * Counts pending time events only, not counters.
   */
  public final int size(){
    return this.events.size();
  }

  public final void controllerUpdate(ControllerEvent event) {
    // Any rate other than exactly 1.0, such as a pause or fast-forward, counts as not playing.
    if (player.getRate() == 1.0F) {
      if (!this.playing) {
        player.getMediaTime();
      }
      this.playing = true;
    } else {
      this.playing = false;
    }
  }

  public final void markReached(PlaybackMarkEvent event) {
    player.getMediaTime();
  }

  public final void playItemReached(PlaybackPlayItemEvent event) {
    player.getMediaTime();
  }
}
