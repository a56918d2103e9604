/*
 * MIDlet entry point: the constructor stores the instance and its Display in static fields and
 * builds the GameCanvas, which startApp makes current; quit ends the app through destroyApp and
 * notifyDestroyed.
 */
package com.ralsano.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet{    

   public static Display display;
   public static GameMIDlet instance;

   public GameCanvas screen;

   public GameMIDlet() {  
      super();

      instance = this;
      display = Display.getDisplay(this);
      screen = new GameCanvas();
   }

   public void startApp() {
      display.setCurrent(screen);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }

   public void quit() {
      destroyApp(true);
      notifyDestroyed();
   }
}
