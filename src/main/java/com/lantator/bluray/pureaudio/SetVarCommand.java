/*
 * Fills menu variables and list entries from the static title table PAXlet.titleInfo, with
 * params[0] choosing the mode. TITLE copies the first four columns of one row into the VM
 * variables $title1 to $title4. LIST writes one column of every row into the numbered track slots
 * of a named container on the current screen, and adds a disabled separator slot before any row
 * that has a heading in column 4.
 */
package com.lantator.bluray.pureaudio;

import com.lantator.bluray.Kaleidoscopelet;
import com.lantator.bluray.actions.CustomCommand;
import com.lantator.bluray.actions.VirtualMachine;
import com.lantator.bluray.gui.SComponent;
import com.lantator.bluray.gui.SContainer;

public class SetVarCommand implements CustomCommand
{

  public void run(Kaleidoscopelet kaleidoscopelet, VirtualMachine vm, SComponent comp, String[] params)
  {
    PAXlet xlet = (PAXlet) kaleidoscopelet;
    if (params[0].equals("TITLE"))
    {
      // params[1] is 1-based, so "1" selects row 0.
      int index = Integer.parseInt(params[1]) - 1;

      vm.setVar("$title1", PAXlet.titleInfo[index][0]);
      vm.setVar("$title2", PAXlet.titleInfo[index][1]);
      vm.setVar("$title3", PAXlet.titleInfo[index][2]);
      vm.setVar("$title4", PAXlet.titleInfo[index][3]);
    } else if (params[0].equals("LIST"))
    {
      // Here params[1] picks the column used for every row's caption, again 1-based, and params[2]
      // names the list container.
      int index = Integer.parseInt(params[1]) - 1;

      SContainer list = (SContainer) xlet.getCurrentScreen().findChild(params[2]);
      System.out.println("Found ListComponen: " + list);
      try
      {

        int trackNum = 0;
        // i walks the slots track1, track2 and so on, while trackNum walks the titleInfo rows; the
        // two drift apart by one for each separator.
        for (int i = 0; i < PAXlet.MAX_ITEMS; i++)
        {
          SComponent trackItem = list.findChild("track" + (i + 1));
          if (trackItem == null)
          {
            // The first missing slot ends the fill, so a list with fewer slots than MAX_ITEMS just
            // stops there.
            return;
          }
          if (trackNum < PAXlet.titleInfo.length)
          {

            // A row with a heading in column 4 first takes the current slot as a disabled
            // separator, with listIndex and itemIndex set to -1, and its track moves to the next
            // slot.
            if (PAXlet.titleInfo[trackNum] != null && PAXlet.titleInfo[trackNum][4] != null)
            {
              SComponent separatorItem = list.findChild("track" + (i + 1));
              separatorItem.setDefaultPropertyAndApply("visible", "true");
              separatorItem.setDefaultPropertyAndApply("enabled", "false");
              separatorItem.setDefaultPropertyAndApply("caption", "      " + PAXlet.titleInfo[trackNum][4]);
              separatorItem.setCurrentAnimation("ani_deselected");
              separatorItem.setDefaultPropertyAndApply("listIndex", "-1");
              separatorItem.setDefaultPropertyAndApply("itemIndex", "-1");
              i++;
              trackItem = list.findChild("track" + (i + 1));
            }

            String caption = PAXlet.titleInfo[trackNum][index];
            caption = " " + (trackNum + 1) + ". " + caption;
            // Single-digit numbers get two more spaces so they line up with two-digit ones: row 0
            // gives "   1. name" and row 9 gives " 10. name".
            if (trackNum < 9)
            {
              caption = "  " + caption;
            }
            trackItem.setDefaultPropertyAndApply("caption", caption);				
            trackItem.setDefaultPropertyAndApply("visible", "true");
            trackItem.setDefaultPropertyAndApply("enabled", "true");
            // listIndex is the slot number and itemIndex the track number; with one separator
            // before the first row, track 1 sits in slot 2.
            trackItem.setDefaultPropertyAndApply("listIndex", Integer.toString(i+1));
            trackItem.setDefaultPropertyAndApply("itemIndex", Integer.toString(trackNum + 1));
            trackItem.setCurrentAnimation("ani_deselected");
          } else
          {
            // Slots past the last row are hidden.
            trackItem.setDefaultPropertyAndApply("visible", "false");
          }
          trackNum++;
        }
      } catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }
}
