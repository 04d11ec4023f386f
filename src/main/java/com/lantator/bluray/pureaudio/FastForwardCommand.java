/*
 * Steps playback speed through the rates table on repeated fast forward or rewind commands,
 * keeping its state in the VM variables $FFW_mode and $FFW_index between calls. args[0] selects
 * RESET, RESUME (a reset plus normal speed) or a direction; any word other than FWD plays
 * backwards.
 */
package com.lantator.bluray.pureaudio;

import com.lantator.bluray.Kaleidoscopelet;
import com.lantator.bluray.Log;
import com.lantator.bluray.VideoPlayer;
import com.lantator.bluray.actions.CustomCommand;
import com.lantator.bluray.actions.VirtualMachine;
import com.lantator.bluray.gui.SComponent;

public class FastForwardCommand implements CustomCommand {

    /**
     * The speed steps in the order they are used; the direction sign is applied separately.
     */
    static final float[] rates =  {2.0f, 4.0f, 8.0f, 20.0f, 60.0f, 128.0f};

    public void run(Kaleidoscopelet xlet, VirtualMachine vm, SComponent invoker, String[] args) {
        try {
            VideoPlayer player = VideoPlayer.getInstance();
            if (args[0].equals("RESET")) {
                reset(vm);
            } else if (args[0].equals("RESUME")) {
                reset(vm);
                player.setRate(1.0f);
                Log.info("RESUME FROM FFW");
            } else { // FWD / RWD

                String lastMode = vm.getValue("$FFW_mode");

                String lastIndexS = vm.getValue("$FFW_index");

                float mul = 1.0f;
                if (!args[0].equals("FWD")) {
                   mul = -1.0f;
                }

                int index = 0;

                if (lastIndexS !=null && !lastIndexS.equals("")) {
                    index = Integer.parseInt(lastIndexS);
                }

                // Repeating the same direction moves up one step; a new direction, cleared state
                // or the top step restarts at index 0. Example: FWD three times gives 2, 4, then
                // 8; after 128 the next FWD returns to 2, and RWD after FWD gives -2.
                if (lastMode != null && lastMode.equals(args[0]) && index < rates.length - 1) {
                    index++;
                } else {
                    index = 0;
                }
                player.setRate(rates[index] * mul);

                vm.setVar("$FFW_mode" , args[0]);
                vm.setVar("$FFW_index" , index);
            }
        } catch (Exception e) {
            // Any failure, such as a missing argument or a stored index that is not a number, is
            // only printed.
            e.printStackTrace();
        }
    }

	/**
	 * Empty strings make the next direction command start at index 0, because they match no mode
	 * and are read as no index.
	 */
	public void reset(VirtualMachine vm) {
		vm.setVar("$FFW_mode" , "");
		vm.setVar("$FFW_index" , "");
	}
}
