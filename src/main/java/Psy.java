import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Psy extends Canvas
{
 static final int MEMSIZE=2524, // Memory
                  FONMAX=224,   // Font
                  FONSIZEY=9,
                  FONSIZEYY=8,
                  FONTIDX=512,
                  DEFIS=256,
                  FONT=960,     
                  TEXTCOLOR=0x000000, // Text
                  BACKCOLOR=0xffffff,
                  SELCOLOR=0x000fff,
                  MAXQUEST=80,  // Quest
                  MAXSTAT=32,  
                  K_UP=-59, // ScreenKB
                  K_DOWN=-60,
                  K_LEFT=-61,
                  K_RIGHT=-62,
                  K_FIRE=-26,
                  K_SOFT_LEFT=-1,
                  K_SOFT_RIGHT=-4;

 boolean fstart=false, // Start complete
         ftype2=false, // Determine type
         fexit=false;  // Exit question/result mode
 
 Test test=null;  // Midlet
 Image image=null; // Main image
 InputStream is=null; // Input file
 
 byte mem[]=null;  // Memory for fonts and service 
 byte data[]=null; // Decoded test text
 int scr[]=null;   // Screen memory w*h followed by question and result tables
 
 int w, h, fsize, qst, qrez, qrezptr, allrez, nstart, ncur, nend, nmax, head, vved, stat;
 
 int qn=0,      // Current text position
     showpos=0; // Text position to continue a long output
 
 Psy(Test t)
 {
  test=t;
  setFullScreenMode(true);
  w=getWidth();
  h=getHeight();
  fsize=w*h;
  qst=fsize;
  qrez=qst+MAXQUEST;
  qrezptr=qrez+MAXSTAT;
  // Layout of scr: w*h pixels, then MAXQUEST question pointers at qst, MAXSTAT result counters at
  // qrez, then MAXSTAT statement pointers at qrezptr.
  scr=new int[qrezptr+MAXSTAT];
  mem=new byte[MEMSIZE];
 }
 
 // Load to mem
 int memload(int n, String name) throws IOException
 {
      is=getClass().getResourceAsStream(name);
      int r=is.read(mem, n, is.available());
      is.close();
      if(r==0)throw new IOException("null data");
      return r+n;
 }

 // Get short from memory
 public int getshort(int n)
 {
  // Little-endian: bytes 0x34 then 0x12 give 0x1234.
  return (mem[n] & 0xff) | ((mem[n+1] & 0xff) << 8);
 }
 
 // Get next line or abzac
 void skip()
 {
      while(!(data[qn]==0||data[qn]=='\r'))qn++;
      // Steps over the two-byte line end; the 0 after the data stops all scans.
      if(!(data[qn]==0))qn+=2;
 }
 
 // Rot+
 int ror(int b)
 {
  // Rotates the low 8 bits right by one, so 0x03 becomes 0x81.
  if((b&1)!=0)return ((b>>1)+128);
  else return (b>>1);
 }
 
 // Check if empty line
 boolean empty()
 {
  int n=qn;
  while(!(data[n]==0||data[n]!=' '))n++;
  if(data[n]==0)return false;
  if(data[n]=='\r')return true;
  else return false; 
 }

 // If str has number (for a nonzero b the position moves past the digits)
 boolean isval(int b)
 {
  if(b==0)return(data[qn]>='0'&&data[qn]<='9');
  else
  {
      while(!(data[qn]==0||data[qn]<'0'||data[qn]>'9'))qn++;
      return(data[qn]==b); 
  }
 }
 
 // Next abzac
 void abzac()
 {
   do{
     skip();}
   while(!(data[qn]==0||empty()));
   do{
    skip();}
   while(!(data[qn]==0||!empty()));
 }

 // Next question
 void nextq()
 {
  do{
   skip();}
  while(!(data[qn]==0||isval(0)||empty()));
 }

 // Add one question
 void getquest()
 {
  nmax=nstart=nend=ncur=0;
  ncur++;
  if(isval(0)&&!isval('.'))scr[qst]=0;
  else
  {
    scr[qst]=qn;
    nextq();
  }
  scr[qst+(++nmax)]=qn;
  while(!(data[qn]==0||empty()))
  {
    nextq();
    scr[qst+(++nmax)]=qn;
  }
  // Skip empty lines after the answers
  while(!(data[qn]==0||!empty()))skip();
 }

 // Load test file
 void testload(String name) throws IOException
 {
      int z;
      fexit=false;
      is=getClass().getResourceAsStream(name);
      // Files shorter than 100 bytes are rejected before anything is read.
      if((qn=is.available())<100){is.close();throw new IOException("null data");}
      // There will be 0 after data
      data=new byte[qn+1];
      data[qn]=0;
      // Decoding and load
      qn=is.read(data, 0, qn);
      is.close();
      while(--qn>=0) data[qn]=(byte)ror((data[qn]-1)&0xff);
      // Clear result counters and statement pointers
      for(z=0;z<2*MAXSTAT;z++)scr[qrez+z]=0;
      allrez=stat=vved=qn=0;
      while(!(data[qn]==0||data[qn]!=' '))qn++;
      head=qn;
      skip();
      skip();
      if(!isval(0))
      {
       vved=qn;
       abzac();
      }
      stat=qn;
      if(ftype2=isval('.'))
       for(z=0;z<MAXSTAT;z++)
       {
        scr[qrezptr+z]=qn;
        if(empty())
        {
         scr[qrezptr+z+1]=qn;
         break;
        }
        skip();
       }
      else abzac();
      // A nonzero head shows the title and the introduction as a single first screen.
      if(head>0){nstart=nend=0;nmax=ncur=1;scr[qst]=head;scr[qst+1]=stat;}
      else getquest();
 }

 // Start
 void start() throws IOException
 {
  int b=128, v=FONT+FONMAX;
  for(qn=0;qn<scr.length;qn++)scr[qn]=0;
  for(qn=0;qn<mem.length;qn++)mem[qn]=0;
  // Printable ASCII 32..127 maps to glyph numbers 0..95.
  for(qn=32;qn<128;qn++)mem[qn]=(byte)(qn-32);
  for(qn=0;qn<16;qn++){mem[b+qn]=(byte)(qn+160);
                       mem[b+qn+16]=(byte)(qn+176);
                       mem[b+qn+32]=(byte)(qn+192);
                       mem[b+qn+96]=(byte)(qn+208);}
  mem[240]=(byte)(0x25);
  mem[241]=(byte)(0x45);
  memload(DEFIS, "Tab");
  memload(FONT, "Font");  
  // Glyph offsets, glyph data follows the width table
  b=FONTIDX;
  // Offsets start at 1184, which is FONT+FONMAX, just past the width table; widths 5 and 6 give
  // offsets 1184, 1189, 1195.
  for(qn=FONT;qn<FONT+FONMAX;qn++){mem[b++]=(byte)v;
                                   mem[b++]=(byte)(v>>8);
                                   v+=mem[qn]&0xff;}
  testload("0");
  fstart=true;
  repaint();
  serviceRepaints();
 }

 // Get last char to next line (for next show)
 int getlastpos(int p, int max)
 {
  int d=0;
  while(!(data[(++p)]==0 ||p>=max))
  {     
     d+=mem[FONT+(mem[data[p]&0xff]&0xff)];
     if(d>=w) 
     {
      while (!(data[p]==0x20||data[p]==0x0a)) p--;
      break;
     }
  }
  return p;
 }
 
 // Show question/result
 void show(int p)
 {
  int n=0, nn=0, z=0;
  for(int i=0;i<fsize;i++)scr[i]=BACKCOLOR;
  // Draw items from nstart while they fit on the screen
  for(n=nstart;n<nmax;n++)
  {
   // Item 0 is the heading; ncur starts at 1, so answers are selectable and the heading is not.
   if(p==0)p=scr[qst+n]-1;
   if(n>0)
   {
    p++;
    while(!(data[++p]==0x20));
   }
   int m=scr[qst+n+1];
   while(true)
   {
    --p;
    int last=getlastpos(p,m);
    // No characters are left in this item, so a gap four pixel rows high is added before the next
    // item.
    if(p>last-3) 
    {
     nn+=w<<2;
     break; 
    }
    z=0;
    // Each text line takes ten pixel rows; once the screen is full, drawing resumes from showpos
    // on the next paint.
    if((nn+=10*w)>=fsize)
    {
     if((nend=n)==0)
     {
      p++;
      showpos=p;
     }
     else 
     {
      showpos=0;
      nend--;
     }
     return;
    }
    while (!(data[(++p)]==0 || p>=last) )
    {
     int d=mem[data[p]&0xff]&0xff;
     for(int i=0;i<mem[FONT+d]; i++)
     {
      int c, g=getshort(FONTIDX+d*2);
      z++;
      int t=mem[g+i]&0xff;
      // Draw char
      for(c=z+nn,g=0;g<FONSIZEYY; g++,c-=w,t>>=1)
       scr[c]=((t&1)==0)? BACKCOLOR:(n==ncur)? SELCOLOR:TEXTCOLOR;
     }
    }
   }
  }
  nend=n;
  showpos=0;
 }
 
 // Paint
 public void paint(Graphics g)
 {
  if(fstart)
  {
   show(showpos);
   image=Image.createRGBImage(scr,w,h,false);
   g.drawImage(image,0,0,g.TOP|g.LEFT);
  }
 }

 // Get value from quest
 int getval(int p)
 {
  // Only one digit is read, so each answer is worth 0 to 9 points.
  return data[p]-0x30;
 }
  
 // Get value from current position
 int getval2()
 {
  int r=0;
  qn--;
  while(data[(++qn)]>='0'&&data[qn]<='9')
   r=r*10+data[qn]-0x30; 
  return r;
 }

 // Write value to text
 void putval2(int v)
 {
  // Digits are written backwards and end just before qn; 42 puts '4' at qn-2 and '2' at qn-1.
  do data[--qn]=(byte)((v%10)+0x30);
  while((v/=10)>0);
 }

 // Write value to text at position
 void putval3(int p, int v)
 {
  do data[--p]=(byte)((v%10)+0x30);
  while((v/=10)>0);
 }

 // Find only small memsource in another memsource
 boolean meminmem(byte msource[],int s,int slen,byte mpart[],int p,int plen)
 {
  int i=0,j;
  for(;i<slen-plen;i++)
  {
   j=0;
   while(!(j>=plen||msource[s+i+j]!=mpart[p+j])) j++;    
   if(j==plen) return true;
  }
  return false;
 }

 // Add var to memory 
 void addval(int n)
 {
  // The word is copied into mem 2514..2521 with a space on each side so that only whole words
  // match.
  int i, j=2514;
  mem[(j++)]=' ';
  do mem[(j++)]=data[(n++)];
  while(!(j>=2522||data[n]==' '));
  mem[(j++)]=' ';
  for(i=0;!(scr[qrezptr+i+1]==0);i++)
  {
   n=scr[qrezptr+i];
   while(!(data[(++n)]==':'||data[n]==0));
   // Count the first statement whose list contains the answer
   if(meminmem(data,++n,scr[qrezptr+i+1]-n,mem,2514,(j-MEMSIZE+10)))
   {
    scr[qrez+i]++;
    return;
   }
  }
 }

 // Write results to textmem
 void outtype2()
 {
  int n=qn, val, i;
  nmax=0;
  do
  {
   scr[qst+(nmax++)]=n;
   do data[n++]=data[(qn++)];
   while(!(data[qn]==':'||data[qn]==0));
   val=0;
   qn++;
   while(!(data[(++qn)]=='\r')) if(data[qn]==' ') val++;
   // The count of spaces serves as the number of variants and is never 0, which avoids a division
   // by zero.
   if(val==0) val++;
   for(i=0;i<4;i++) data[(n++)]=' ';
   // scr[qrez+nmax-1]=user result, var count
   putval3(n,(scr[qrez+nmax-1]*100)/val);
   data[(n++)]='%';
   skip();}
  while(!empty());
  scr[qst+nmax]=n;
 }


 // Handle selection
 void select()
 {
  if(fexit)
  {
   try{testload("/0");}
   catch(IOException io) {test.exit();}
   return;
  }
  if(!(nmax<=1))
   if(nmax>(MAXSTAT-2))
   {
    if(ncur==nmax-1){test.exit();return;}
    try{testload(new StringBuffer().append("/").append(ncur).toString());}
    catch(IOException io) {test.exit();}
    return;
   }
   else
    if (ftype2) addval(scr[qst+ncur]);
    else allrez+=getval(scr[qst+ncur]);
  if(!(data[qn]==0))getquest();
  else
  {
   fexit=true;
   qn=stat;
   if(ftype2)
   {
    nstart=nend=0;
    nmax=ncur=1;
    outtype2();
   }
   else
   {
    // Find the result whose bound is not less than the score
    while(allrez>getval2()) 
    {
     do skip();
     while(!(isval(0)||data[qn]==0));
    }
    nstart=nend=0;
    nmax=ncur=1;
    putval2(allrez);
    scr[qst]=qn;
    do skip();
    while(!(isval(0)||data[qn]==0||empty()));
    scr[qst+1]=qn;
   }
  }
 } 

 public void keyPressed(int key)
 {
  if(fstart)
  {
   // While a long item is still continuing, any key only repaints the next part of it.
   if(showpos==0)
   {
    switch(key)
    {
     case K_RIGHT:
     case K_DOWN:
     case K_SOFT_RIGHT:
     case '#':
     case '8':
      // The selection wraps around between 1 and nmax-1, and the screen scrolls so that the
      // selected item stays visible.
      if(++ncur>=nmax)
      {
       ncur=1;
       nstart=0;
      }
      else
       if(ncur>nend)nstart=ncur;
      break;
     case K_LEFT:
     case K_UP:
     case K_SOFT_LEFT:
     case '*':
     case '2':
      if(--ncur<1) 
       if(nstart>0)
       {
        ncur++;
        nstart=0;
       }
       else
       {
        ncur=nmax-1;
        nstart=ncur;
       }
      else 
       if(ncur<nstart)nstart=ncur;
      break;
     case K_FIRE:
     case '5':
     case '0':
      select();
      break;
     default:return;
    }
   }
   repaint();
   serviceRepaints();
  }
 }

}
