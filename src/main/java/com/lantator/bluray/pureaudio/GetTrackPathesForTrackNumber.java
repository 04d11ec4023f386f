/*
 * Converts the 1-based track number in args[0] to its 1-based position in a list that also holds
 * separator entries, using PAXlet.titleInfo, and stores it in $currentListIndex.
 */
package com.lantator.bluray.pureaudio;

import com.lantator.bluray.Kaleidoscopelet;
import com.lantator.bluray.Log;
import com.lantator.bluray.actions.CustomCommand;
import com.lantator.bluray.actions.VirtualMachine;
import com.lantator.bluray.gui.SComponent;

public class GetTrackPathesForTrackNumber implements CustomCommand {
    
    public void run(Kaleidoscopelet xlet, VirtualMachine vm, SComponent invoker, String[] args) {
        // tracks nums go from 1 to n, indexes 0 to n-1
        int trackNumber = Integer.parseInt(args[0]);
        trackNumber--;
        // Lookup ListIndex for trackNumber
        int trackInListNumber = getListIndexForTrack(trackNumber);
        Log.info("ListIndex for " +trackNumber+ " ==> " + trackInListNumber);
        vm.setVar("$currentListIndex" , trackInListNumber+1);
    }

    /**
     * Adds one for each track up to and including this one whose separator column is non-null,
     * because each such separator comes before its track. Example: with separators on tracks 2 and
     * 3 only, track 3 (index 2) gives 2 + 2 = 4, stored as 5. titleInfo must be loaded and the
     * number must lie between 1 and the track count.
     */
    private int getListIndexForTrack(int trackNumber) {
        String[][] titles = PAXlet.titleInfo;
        int additionalSeparators = 0;
        for (int i = 0; i <= trackNumber; i++) {
            if (titles[i][4] !=null) {
                additionalSeparators++;
            }
        }
        return trackNumber + additionalSeparators;
    }
}
