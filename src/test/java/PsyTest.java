import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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
  // The previous MIDlet is remembered so that one left running by an earlier test is not mistaken
  // for the new one.
  MIDlet old=MIDletBridge.getCurrentMIDlet(), m;
  Headless.main(new String[]{"--usesystemclassloader", "Test"});
  // Polls up to 500 times, 20 ms apart, so startup gets about 10 seconds before the test fails.
  for(int i=0;i<500;i++,Thread.sleep(20))
   if((m=MIDletBridge.getCurrentMIDlet())!=old&&Display.getDisplay(m).getCurrent() instanceof Psy)
   {
    Psy p=(Psy)Display.getDisplay(m).getCurrent();
    if(p.scr[0]==Psy.BACKCOLOR)return p;
   }
  throw new AssertionError("not started");
 }

 static void keys(Psy p, String k)
 {
  // Each char is sent as its key code, so '5' presses the 5 key.
  for(char c:k.toCharArray())p.keyPressed(c);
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
  // The item offsets sit in scr from qst on, so item n spans scr[qst+n] up to scr[qst+n+1].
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
  keys(p, "5");
  assertEquals(31, p.nmax);
  assertEquals(1, p.ncur);
  assertTrue(item(p, 1).startsWith("0 Are you an optimist?"));
  assertTrue(pixels(p, Psy.SELCOLOR)>0);
  keys(p, "2");
  // Item 0 is the title and cannot be selected, so moving up from 1 wraps to the last item, 30.
  assertEquals(30, p.ncur);
  keys(p, "8");
  assertEquals(1, p.ncur);
  for(int i=2;i<=30;i++){keys(p, "8");assertEquals(i, p.ncur);assertTrue(p.nstart<=i&&i<=p.nend);}
  assertTrue(p.nstart>1);
  for(int i=29;i>=1;i--){keys(p, "2");assertEquals(i, p.ncur);assertTrue(p.nstart<=i&&i<=p.nend);}
 }

 @Test(expected=IOException.class) public void testFileUnder100BytesIsRefused() throws Exception
 {
  start().testload("/short");
 }

 // "Stress level": three questions whose answers are worth 2, 1 and 0; results up to 2, 4 and 6
 @Test public void scoredTestShowsFirstResultNotBelowScoreThenMenu() throws Exception
 {
  Psy p=start();
  // Answers worth 2, 1 and 0 give 3, the first result reaching at least 3 is "up to 4"; the later
  // run scores 2+0+0=2.
  keys(p, "585"+"5"+"5"+"85"+"885");
  assertEquals(1, p.nmax);
  assertTrue(item(p, 0).startsWith("3 Some stress"));
  keys(p, "5");
  assertTrue(item(p, 0).startsWith("Psychological tests"));
  keys(p, "585"+"5"+"5"+"885"+"885");
  assertTrue(item(p, 0).startsWith("2 You are calm"));
 }

 // "Temperament": the answers chosen count for Choleric, Sanguine and Choleric, of three codes each
 @Test public void statementsTestShowsShareOfEachStatement() throws Exception
 {
  Psy p=start();
  keys(p, "5888885"+"5"+"5"+"85"+"5");
  assertEquals(4, p.nmax);
  // The shares are truncated, so 2 of 3 shows 66%, and each number is right-aligned to three
  // places.
  assertEquals("1. Choleric  66%", item(p, 0));
  assertEquals("2. Sanguine  33%", item(p, 1));
  assertEquals("3. Phlegmatic   0%", item(p, 2));
  assertEquals("4. Melancholic   0%", item(p, 3));
 }

 @Test public void longFirstScreenContinuesOnKey() throws Exception
 {
  Psy p=start();
  keys(p, "55");
  assertEquals(1, p.nmax);
  assertTrue(p.showpos>0);
  keys(p, "5");
  assertEquals(0, p.showpos);
  assertEquals(1, p.nmax);
  keys(p, "5");
  assertTrue(item(p, 0).startsWith("When you wake up"));
 }

 // Pressed on the host's event thread, as the window does: from another thread the repaint that
 // follows the exit would wait for the destroyed MIDlet forever
 @Test public void exitEntryDestroysMidlet() throws Exception
 {
  final Psy p=start();
  keys(p, "52");
  final CompletableFuture<Void> f=new CompletableFuture<Void>();
  Display.getDisplay(p.test).callSerially(() -> {
   try{p.keyPressed('5');f.complete(null);}
   catch(Throwable t){f.completeExceptionally(t);}
  });
  // The timeout makes a hung exit fail the test instead of blocking it.
  f.get(10, TimeUnit.SECONDS);
  assertNull(MIDletBridge.getMIDletContext(p.test));
 }
}
