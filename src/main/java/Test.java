/*
 * Creates the Psy canvas once on first start, makes it the current display, and starts it; a
 * failed load, or Psy calling exit, destroys the MIDlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Test extends MIDlet {
 private Psy psy=null;

 public void startApp()
 {
  // On resume the canvas and its progress are kept.
  if(psy!=null)return;
  psy=new Psy(this);
  Display.getDisplay(this).setCurrent(psy);
  try
   {psy.start();}
  catch(IOException io)
   {exit();}
 }

 public void pauseApp() {}

 public void destroyApp(boolean unconditional) { psy=null; }

 /**
  * Clears the canvas reference before notifying the platform that the MIDlet has ended.
  */
 public void exit() 
 { destroyApp(true); notifyDestroyed(); }
}
