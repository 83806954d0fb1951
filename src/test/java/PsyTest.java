import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class PsyTest
{
 // Starts the MIDlet as the host does and waits for its first paint
 static Psy start() throws InterruptedException
 {
  MIDlet old=MIDletBridge.getCurrentMIDlet(), m;
  Headless.main(new String[]{"--usesystemclassloader", "Test"});
  for(int i=0;i<500;i++,Thread.sleep(20))
   if((m=MIDletBridge.getCurrentMIDlet())!=old&&Display.getDisplay(m).getCurrent() instanceof Psy)
   {
    Psy p=(Psy)Display.getDisplay(m).getCurrent();
    if(p.scr[0]==Psy.BACKCOLOR)return p;
   }
  throw new AssertionError("not started");
 }

 static int pixels(Psy p, int color)
 {
  int n=0;
  for(int i=0;i<p.fsize;i++)if(p.scr[i]==color)n++;
  return n;
 }

 // Text of item n as Psy decoded it
 static String item(Psy p, int n)
 {
  return new String(p.data, p.scr[p.qst+n], p.scr[p.qst+n+1]-p.scr[p.qst+n]);
 }

 @Test public void startPaintsTitleScreenOfMenu() throws Exception
 {
  Psy p=start();
  assertEquals(1, p.nmax);
  assertTrue(item(p, 0).startsWith("Psychological tests"));
  assertTrue(pixels(p, Psy.TEXTCOLOR)>100);
  assertEquals(0, pixels(p, Psy.SELCOLOR));
 }

 @Test public void menuSelectionWrapsAndStaysInView() throws Exception
 {
  Psy p=start();
  p.keyPressed('5');
  assertEquals(31, p.nmax);
  assertEquals(1, p.ncur);
  assertTrue(item(p, 1).startsWith("0 Are you an optimist?"));
  assertTrue(pixels(p, Psy.SELCOLOR)>0);
  p.keyPressed('2');
  assertEquals(30, p.ncur);
  p.keyPressed('8');
  assertEquals(1, p.ncur);
  for(int i=2;i<=30;i++){p.keyPressed('8');assertEquals(i, p.ncur);assertTrue(p.nstart<=i&&i<=p.nend);}
  assertTrue(p.nstart>1);
  for(int i=29;i>=1;i--){p.keyPressed('2');assertEquals(i, p.ncur);assertTrue(p.nstart<=i&&i<=p.nend);}
 }

 @Test(expected=IOException.class) public void testFileUnder100BytesIsRefused() throws Exception
 {
  start().testload("/short");
 }
}
