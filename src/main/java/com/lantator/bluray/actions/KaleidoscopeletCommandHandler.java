/*
 * Carries out script commands from GUI components by calling the Kaleidoscopelet, the video player
 * or the log. Each parameter is first passed through the VirtualMachine, so a "$" name becomes the
 * value of that variable or register, and any other text is used as written. Every handled command
 * type returns from inside the switch. Any other type goes on to the superclass handler.
 * Parameters that fail to parse make the command do nothing at all, and no error is reported.
 */
package com.lantator.bluray.actions;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.Kaleidoscopelet;
import com.lantator.bluray.Log;
import com.lantator.bluray.VideoPlayer;
import com.lantator.bluray.gui.GUIXlet;
import com.lantator.bluray.gui.SComponent;


public class KaleidoscopeletCommandHandler extends DefaultCommandHandler {
  private Kaleidoscopelet kaleidoscopelet;
  
  public KaleidoscopeletCommandHandler(GUIXlet xlet, VideoPlayer vp){
    super(vp);
    // The xlet passed in must really be a Kaleidoscopelet, or this cast throws ClassCastException
    // and the handler is never built.
    kaleidoscopelet = (Kaleidoscopelet)xlet;
  }
  
  public void runCommand(SComponent src, Command cmd) {
    
    String param;
    
    // The first parameter is resolved once, before the switch, and most cases below use it. Cases
    // that need more parameters resolve them one by one.
    param = getVM().getValue(cmd.getParam(0));
    switch(cmd.getType()) {
      case Command.SELECT_TITLE: // select title
        try {
          String apId = null;
          int index;
          int titlex;
          
          // A dotted value splits into an id and a title. For example, "3.17" gives apId "3" and
          // titlex 17, while "17" gives a null apId. The mask keeps only the low 16 bits, so 65537
          // becomes 1. A null or non-numeric value throws NumberFormatException, which is caught
          // below.
          if(param != null && (index = param.indexOf("."))!=-1) {
            apId = param.substring(0, index);
            titlex = Integer.parseInt(param.substring(index+1)) & 0xFFFF;
          } else {
            titlex = Integer.parseInt(param) & 0xFFFF;
          }
          
          // Only the exact lowercase "true" counts as active. Any other value, or a missing one,
          // passes false.
          boolean isActive = "true".equals(getVM().getValue(cmd.getParam(1)));
          kaleidoscopelet.selectTitle(apId, titlex, isActive);
          
        } catch(NumberFormatException nfx) {
          // ignore, can't do anything
        }
        return;
      case Command.START_FEATURE: // start feature
        kaleidoscopelet.startFeature(param, cmd.getParams());
        return;
      case Command.STOP_FEATURE: // stop feature
        kaleidoscopelet.stopFeature(param);
        return;
      case Command.SET_BACKGROUND_IMAGE: // background image
        try {
          // A missing value, "null" or "none" clears the image. Any other value is looked up by
          // name through the AssetManager, and any exception leaves the background as it was.
          if(param == null || "null".equals(param) || "none".equals(param)) {
            kaleidoscopelet.setBackgroundImage(null);
          } else {
            kaleidoscopelet.setBackgroundImage(AssetManager.getDefault().getBackgroundImage(param));
          }
        } catch(Exception ex) {
          
        }
        return;
      case Command.SET_BACKGROUND_COLOR: // background color
        try {
          if(param == null || "null".equals(param) || "none".equals(param)) {
            kaleidoscopelet.setBackgroundImage(null);
          } else {
            // The value is read as hexadecimal, so "FF0000" becomes 16711680. A prefix such as "#"
            // makes the parse throw, and the command is then ignored.
            kaleidoscopelet.setBackgroundColor(Integer.parseInt(param, 16));
          }
        } catch(Exception ex) {
          
        }
        return;
      case Command.SET_VIDEO_RESOLUTION: { // video resolution
          try {
            int width, height;
            boolean maintainAspect, showTransparentVideoOverlay;
            
            // Both sizes are parsed before anything changes, so a bad width or height aborts with
            // no change at all. The player is resized first and the xlet layout is updated after
            // it, with the same values.
            width = Integer.parseInt(param);
            height = Integer.parseInt( getVM().getValue(cmd.getParam(1)) );
            maintainAspect = "true".equals(getVM().getValue(cmd.getParam(2)));
            showTransparentVideoOverlay = "true".equals(getVM().getValue(cmd.getParam(3)));
            
            getVideoPlayer().setVideoResolution(width, height, maintainAspect);
            
            kaleidoscopelet.setupVideoResolution(width, height, maintainAspect, showTransparentVideoOverlay);
          } catch(NumberFormatException nfx) {
            
          }
        return;
      }
      case Command.SHOW_CONSOLE: // log level
        // "true" and "ALL" both enable every level. Any unrecognised value, including null, turns
        // logging off.
        if("true".equals(param))
          Log.setLogLevel(Log.LEVEL_ALL);
        else if("ALL".equalsIgnoreCase(param))
          Log.setLogLevel(Log.LEVEL_ALL);
        else if("DEBUG".equalsIgnoreCase(param))
          Log.setLogLevel(Log.LEVEL_DEBUG);
        else if("ERROR".equalsIgnoreCase(param))
          Log.setLogLevel(Log.LEVEL_ERROR);
        else if("INFO".equalsIgnoreCase(param))
          Log.setLogLevel(Log.LEVEL_INFO);
        else if("WARNING".equalsIgnoreCase(param))
          Log.setLogLevel(Log.LEVEL_WARNING);
        else
          Log.setLogLevel(Log.LEVEL_OFF);
        
        return;
      case Command.TRACELOG: // trace
        // The three parameters are only resolved when trace logging is on. Missing values count as
        // empty, and the values are joined with no separator, so "a" and "b" log as "TRACE: ab".
        if (Log.isTraceEnabled()) {
          String a = getVM().getValue(cmd.getParam(0));
          String b = getVM().getValue(cmd.getParam(1));
          String c = getVM().getValue(cmd.getParam(2));
          
          Log.trace("TRACE: "+
              ( (a!=null)?a:"" ) +
              ( (b!=null)?b:"" ) +
              ( (c!=null)?c:"" )
              );
        }
        return;
      case Command.CUSTOM_COMMAND: // custom command
        {
          // Get name of custom Command Implementing class from command data
          String cls;
          // The class name is read directly from the command and is not resolved through the
          // VirtualMachine.
          if ((cls = cmd.getParam(0)) == null) {
            if (Log.isErrorEnabled())
              Log.error("customCommand needs name of implementing class!");
            
            return;
          }
          
          // Try to create instance of that class
          CustomCommand custCmd;
          try {
            // The class needs a no-argument constructor it can reach and must implement
            // CustomCommand. Loading, creating and casting errors all end up in the catch below.
            custCmd = (CustomCommand)Class.forName(cls).newInstance();
          } catch(Exception ex) {
            if (Log.isErrorEnabled())
              Log.error("Cannot find class "+cls+" for customCommand!", ex);
            return;
          }
          
          // Run it
          try {
            // Parameters 1 to 7 are collected through the inherited getParam, and each missing one
            // becomes "". The custom command therefore always gets seven non-null strings.
            String[] args = new String[7];
            for (int i=0; i<args.length; i++) {
              if ((args[i] = getParam(src, cmd, i+1))==null)
                args[i] = "";
            }
            custCmd.run(kaleidoscopelet, getVM(), src, args);
          } catch(Exception ex) {
            if (Log.isErrorEnabled())
              Log.error("Exception when executing customCommand: "+ex, ex);
          }
        }
        return;
    }
    
    // Command types not handled above are passed to the default handler.
    super.runCommand(src, cmd);
  }
  
}
