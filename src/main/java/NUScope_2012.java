/*
 * Runs a USB HID oscilloscope board from a Processing window. setup builds the G4P controls and
 * then waits in openPic until a device with vendor id 1240 and the given product id opens, which
 * starts a listener thread. The control handlers write the chosen settings into the shared ToPic
 * command object, and draw raises the sendData flag when a new capture is due. The listener turns
 * ToPic into a byte-stuffed request, reads and unstuffs the reply, and decodes its power, counter
 * and sample fields into the six data arrays and the label. The flags sendData and readyToAsk and
 * the time lastPacketTime pass control back and forth between the two threads, and draw plots the
 * arrays on every frame.
 */
import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;

import guicomponents.G4P;
import guicomponents.GButton;
import guicomponents.GCheckbox;
import guicomponents.GCombo;
import guicomponents.GLabel;
import guicomponents.GOption;
import guicomponents.GOptionGroup;
import guicomponents.GVertSlider;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class NUScope_2012 extends PApplet {

/**
 * Settings sent with the next request. The UI handlers write it, the listener thread reads it to
 * build each packet, and the listener writes PowerOn back from each reply.
 */
NUScopeCommand ToPic;
/**
 * A 16-bit value taken from reply bytes 1 and 2, which draw maps to the width of the power bar.
 */
int PowerUsage = 0;
int powerBar = 0;
/**
 * DCount comes from reply bytes 3–4 and DFreq from bytes 5–6, and both are shown in lblCountFreq.
 */
int DCount = 0;
int DFreq = 0;
/**
 * Each array holds 800 entries, but only the first MAXDATALEN (750) are filled, drawn and saved. A
 * and B hold 10-bit readings 0–1023, and D1–D4 hold 0 or 1.
 */
int[] dataA = new int[800];
int[] dataB = new int[800];
int[] dataD1 = new int[800];
int[] dataD2 = new int[800];
int[] dataD3 = new int[800];
int[] dataD4 = new int[800];
/**
 * Start index for writing a full 750-sample capture. Nothing shown changes it from 0.
 */
int dataIndex = 0;
int goTo = 0;
int CallAquire = 0;
/**
 * Frames drawn since the last request. draw needs it above 2 before it asks again, so requests are
 * at least three frames apart.
 */
int frame;
/**
 * Set to 1 when the device opens and after each decoded reply, and cleared when draw raises a
 * request, so at most one request waits for its reply unless the 5 s timeout fires.
 */
int readyToAsk = 0;
/**
 * Is 1 after Single Sweep is chosen. The listener then selects Freeze after the next decoded reply
 * and clears the flag.
 */
int stopAfterNextFill = 0;
/**
 * millis() time of the last decoded reply. While it is still 0, the timeout in draw fires as soon
 * as millis passes 5000.
 */
long lastPacketTime = 0;



PImage wildcat;
PFont font;

/**
 * Set by Print. draw saves the window at its start, before it redraws, so the file shows the last
 * completed frame.
 */
Boolean save_image = false;


GOptionGroup opgSweep;

GOption optCont;
GOption optSing;
GOption optFreeze;


GOptionGroup opgTrigger;
GOption optTriggerOff;
GOption optTriggerSensA;
GOption optTriggerSensB;
GOption optTriggerD1;
GOption optTriggerD2;
GOption optTriggerD3;
GOption optTriggerD4;

GOptionGroup opgTrigEdgeA;
GOptionGroup opgTrigEdgeB;
GOption optTrigARising;
GOption optTrigAFalling;

GOption optTrigBRising;
GOption optTrigBFalling;



GOptionGroup opgSensA;
GOption optSensA1;
GOption optSensA2;
GOption optSensA3;
GOption optSensA4;
GOption optSensA5;

GOptionGroup opgSensB;
GOption optSensB1;
GOption optSensB2;
GOption optSensB3;
GOption optSensB4;
GOption optSensB5;

GVertSlider sdrTriggerA;
GVertSlider sdrTriggerB;
GVertSlider sdrTriggerD1;
GVertSlider sdrTriggerD2;
GVertSlider sdrTriggerD3;
GVertSlider sdrTriggerD4;

GCheckbox cbxD1;
GCheckbox cbxD2;
GCheckbox cbxD3;
GCheckbox cbxD4;


GCheckbox cbxPowerOn;


GOptionGroup opgSampleFreq;
GOption optSF1;
GOption optSF2;
GOption optSF3;
GOption optSF4;
GOption optSF5;
GOption optSF6;
GOption optSF7;
GOption optSF8;
GOption optSF9;
GOption optSF10;
GOption optSF11;
GOption optSF12;
GOption optSF13;


GCombo cboFn;
GCombo cboFnFreq;
GCombo cboDig;
GCombo cboDigFreq;

GButton btnSave;
GButton btnPrint;
GButton btnExit;


GLabel lblCountFreq;


int ii,i;
/**
 * One sample per pixel column from x = 100, which matches the 750-pixel plot width.
 */
int MAXDATALEN = 750;
int dataPos;
Boolean sampling = false;

public void setup(){
  size(1100,650);
  
  sendData = 0;
  
  frame = 0;

  // The defaults match the controls selected below: power on, both sensitivity codes 0, 5 points
  // at rate 5333 as for 1 s/div, and generators and trigger off.
  ToPic = new NUScopeCommand(1, 0, 0, 5, 5333, 0, 0, 0, 0, 0, 0);

  // Waits here until a device with product id 0 opens and the listener starts, so the controls
  // below are built only after a device is found.
  openPic(0);
  
  i = 0;

  
  // The value 140 draws at y = 260 - 140/4 = 225 on channel A and at 520 - 35 = 485 on B, and a
  // digital 0 sits on the bottom edge of each lane.
  while ( i < MAXDATALEN){  
    dataA[i] = 140;
    dataB[i] = 140;
    dataD1[i] = 0;
    dataD2[i] = 0;
    dataD3[i] = 0;
    dataD4[i] = 0;
    i++;
  }
  
  dataPos = 0;
  

  /* load files */
  wildcat = loadImage("wildcat_med.gif");
  font = loadFont("Verdana-BoldItalic-38.vlw");

  
  G4P.setColorScheme(this, 7);
  G4P.messagesEnabled(false); /* stops error message from showing */
  G4P.setMouseOverEnabled(true);
  G4P.cursor(HAND);

  opgSweep = new GOptionGroup();
  
  optCont = new GOption(this,"Continuous Sweep", 865, 65, 150);
  optCont.setFont("Verdana", 10);
  opgSweep.addOption(optCont);
  optSing = new GOption(this,"Single Sweep", 865, 85, 90);
  optSing.setFont("Verdana", 10);
  opgSweep.addOption(optSing);
  optFreeze = new GOption(this,"Freeze", 865, 105, 90);
  optFreeze.setFont("Verdana", 10);
  opgSweep.addOption(optFreeze);
  opgSweep.setSelected(optCont);
  
  opgSampleFreq = new GOptionGroup();

  optSF1 = new GOption(this,"1 s/div", 865, 135, 100);
  optSF1.setFont("Verdana", 10);
  opgSampleFreq.addOption(optSF1);
  
  optSF2 = new GOption(this,"500 ms/div", 865, 155, 100);
  optSF2.setFont("Verdana", 10);
  opgSampleFreq.addOption(optSF2);
    
  optSF3 = new GOption(this,"200 ms/div", 865, 175, 100);
  optSF3.setFont("Verdana", 10);
  opgSampleFreq.addOption(optSF3);
  
  optSF4 = new GOption(this,"100 ms/div", 865, 195, 100);
  optSF4.setFont("Verdana", 10);
  opgSampleFreq.addOption(optSF4);
  
  optSF5 = new GOption(this,"50 ms/div", 865, 215, 100);
  optSF5.setFont("Verdana", 10);
  opgSampleFreq.addOption(optSF5);
  
  optSF6 = new GOption(this,"20 ms/div", 865, 235, 100);
  optSF6.setFont("Verdana", 10);
  opgSampleFreq.addOption(optSF6);
    
  optSF7 = new GOption(this,"10 ms/div", 865, 255, 100);
  optSF7.setFont("Verdana", 10);
  opgSampleFreq.addOption(optSF7);
  
  optSF8 = new GOption(this,"5 ms/div", 865, 275, 100);
  optSF8.setFont("Verdana", 10);
  opgSampleFreq.addOption(optSF8);
  
  optSF9 = new GOption(this,"2 ms/div", 865, 295, 100);
  optSF9.setFont("Verdana", 10);
  opgSampleFreq.addOption(optSF9);
  
  optSF10 = new GOption(this,"1 ms/div", 865, 315, 100);
  optSF10.setFont("Verdana", 10);
  opgSampleFreq.addOption(optSF10);
  
  optSF11 = new GOption(this,"500 us/div", 865, 335, 100);
  optSF11.setFont("Verdana", 10);
  opgSampleFreq.addOption(optSF11);
  
  optSF12 = new GOption(this,"200 us/div", 865, 355, 100);
  optSF12.setFont("Verdana", 10);
  opgSampleFreq.addOption(optSF12);
  
  optSF13 = new GOption(this,"100 us/div", 865, 375, 100);
  optSF13.setFont("Verdana", 10);
  opgSampleFreq.addOption(optSF13);

  
  // 1 s/div matches the 5-point, rate-5333 values set in ToPic above.
  opgSampleFreq.setSelected(optSF1);
  
 
  
  opgTrigger =  new GOptionGroup();


  optTriggerOff = new GOption(this,"Trigger Off", 985, 135, 75);
  optTriggerOff.setFont("Verdana", 10);
  opgTrigger.addOption(optTriggerOff);
  
  
  optTriggerSensA = new GOption(this,"Trigger A", 985, 155, 75);
  optTriggerSensA.setFont("Verdana", 10);
  opgTrigger.addOption(optTriggerSensA);
  optTriggerSensB = new GOption(this,"Trigger B", 985, 175, 75);
  optTriggerSensB.setFont("Verdana", 10);
  opgTrigger.addOption(optTriggerSensB);
  optTriggerD1 = new GOption(this,"Trigger D1", 985, 195, 75);
  optTriggerD1.setFont("Verdana", 10);
  opgTrigger.addOption(optTriggerD1);
  optTriggerD2 = new GOption(this,"Trigger D2", 985, 215, 75);
  optTriggerD2.setFont("Verdana", 10);
  opgTrigger.addOption(optTriggerD2);
  optTriggerD3 = new GOption(this,"Trigger D3", 985, 235, 75);
  optTriggerD3.setFont("Verdana", 10);
  opgTrigger.addOption(optTriggerD3);
  optTriggerD4 = new GOption(this,"Trigger D4", 985, 255, 75);
  optTriggerD4.setFont("Verdana", 10);
  opgTrigger.addOption(optTriggerD4);
  
  // Trigger Off matches TrigType 0 in ToPic.
  opgTrigger.setSelected(optTriggerOff);
  
  opgTrigEdgeA = new GOptionGroup();
  optTrigARising = new GOption(this,"Rising Edge", 5, 150, 75);
  optTrigARising.setFont("Verdana", 10);
  opgTrigEdgeA.addOption(optTrigARising);
  optTrigAFalling = new GOption(this,"Falling Edge", 5, 170, 75);
  optTrigAFalling.setFont("Verdana", 10);
  opgTrigEdgeA.addOption(optTrigAFalling);
  opgTrigEdgeA.setSelected(optTrigARising);
  
  opgTrigEdgeB = new GOptionGroup();
  optTrigBRising = new GOption(this,"Rising Edge", 5, 410, 75);
  optTrigBRising.setFont("Verdana", 10);
  opgTrigEdgeB.addOption(optTrigBRising);
  optTrigBFalling = new GOption(this,"Falling Edge", 5, 430, 75);
  optTrigBFalling.setFont("Verdana", 10);
  opgTrigEdgeB.addOption(optTrigBFalling);
  opgTrigEdgeB.setSelected(optTrigBRising);
  
  
  
  opgSensA = new GOptionGroup();
  optSensA1 = new GOption(this,"A Off", 5, 15, 75);
  optSensA1.setFont("Verdana", 10);
  opgSensA.addOption(optSensA1);
  optSensA2 = new GOption(this,"1 V/div", 5, 35, 75);
  optSensA2.setFont("Verdana", 10);
  opgSensA.addOption(optSensA2);
  optSensA3 = new GOption(this,"500 mV/div", 5, 55, 75);
  optSensA3.setFont("Verdana", 10);
  opgSensA.addOption(optSensA3);
  optSensA4 = new GOption(this,"250 mV/div", 5, 75, 75);
  optSensA4.setFont("Verdana", 10);
  opgSensA.addOption(optSensA4);
  optSensA5 = new GOption(this,"100 mV/div", 5, 95, 75);
  optSensA5.setFont("Verdana", 10);
  opgSensA.addOption(optSensA5);
  // Channel A starts at 1 V/div, which sends SensA 0, while B starts off.
  opgSensA.setSelected(optSensA2);
  
  
  opgSensB = new GOptionGroup();
  optSensB1 = new GOption(this,"B Off", 5, 275, 75);
  optSensB1.setFont("Verdana", 10);
  opgSensB.addOption(optSensB1);
  optSensB2 = new GOption(this,"1 V/div", 5, 295, 75);
  optSensB2.setFont("Verdana", 10);
  opgSensB.addOption(optSensB2);
  optSensB3 = new GOption(this,"500 mV/div", 5, 315, 75);
  optSensB3.setFont("Verdana", 10);
  opgSensB.addOption(optSensB3);
  optSensB4 = new GOption(this,"250 mV/div", 5, 335, 75);
  optSensB4.setFont("Verdana", 10);
  opgSensB.addOption(optSensB4);
  optSensB5 = new GOption(this,"100 mV/div", 5, 355, 75);
  optSensB5.setFont("Verdana", 10);
  opgSensB.addOption(optSensB5);
  opgSensB.setSelected(optSensB1);
  
  
  // Only D1 starts on, so only its trigger option stays visible after the hiding below.
  cbxD1 = new GCheckbox(this,"D1 On", 5, 535, 75);
  cbxD1.setSelected(true);
  cbxD1.setFont("Verdana", 10);
  cbxD2 = new GCheckbox(this,"D2 On", 5, 565, 75);
  cbxD2.setSelected(false);
  cbxD2.setFont("Verdana", 10);
  cbxD3 = new GCheckbox(this,"D3 On", 5, 595, 75);
  cbxD3.setSelected(false);
  cbxD3.setFont("Verdana", 10);
  cbxD4 = new GCheckbox(this,"D4 On", 5, 625, 75);
  cbxD4.setSelected(false);
  cbxD4.setFont("Verdana", 10);
  
  // The analog slider spans the 255-pixel plot height. draw puts the red line at value + 5 for A
  // and value + 265 for B, and the value is sent as TrigLevel.
  sdrTriggerA = new GVertSlider(this, 90, 5, 10, 255);
  sdrTriggerA.setLimits(64, 0, 255);
  sdrTriggerB = new GVertSlider(this, 90, 265, 10, 255);
  sdrTriggerB.setLimits(64, 0, 255);
  
  
  // The digital limits 5–20 put the red line at y 535–550, the span between a plotted 1 (y 535)
  // and a plotted 0 (y 550) in the D1 lane.
  sdrTriggerD1 = new GVertSlider(this, 90, 530, 10, 25);
  sdrTriggerD1.setLimits(5, 5, 20);
  sdrTriggerD2 = new GVertSlider(this, 90, 560, 10, 25);
  sdrTriggerD2.setLimits(5, 5, 20);
  sdrTriggerD3 = new GVertSlider(this, 90, 590, 10, 25);
  sdrTriggerD3.setLimits(5, 5, 20);
  sdrTriggerD4 = new GVertSlider(this, 90, 620, 10, 25);
  sdrTriggerD4.setLimits(5, 5, 20);
  
  
  cbxPowerOn = new GCheckbox(this,"Power Supply On", 865, 7, 75);
  cbxPowerOn.setSelected(true); /* inital power select */
  cbxPowerOn.setFont("Verdana", 10);
  

  // The combo index goes into ToPic, not the labelled frequency, so choosing 50 Hz sends DigFreq
  // 3.
  String temp[] = { "1 Hz", "5 Hz", "10 Hz", "50 Hz", "100 Hz"};
  cboDigFreq = new GCombo(this, temp, 40, 985, 365, 90);
  cboDigFreq.setSelected(0);
  cboDigFreq.setFont("Verdana",10);
  cboDigFreq.setColorScheme(1);
  
  String temp2[] = { "Dig Out Low", "Dig Out High", "Square"};
  cboDig = new GCombo(this, temp2, 40, 985, 340, 90);
  cboDig.setSelected(0);
  cboDig.setFont("Verdana",10);
  cboDig.setColorScheme(1);
  
  
  String tempF[] = { "1 Hz", "5 Hz", "10 Hz", "50 Hz", "100 Hz"};
  cboFnFreq = new GCombo(this, tempF, 40, 985, 310, 90);
  cboFnFreq.setSelected(0);
  cboFnFreq.setFont("Verdana",10);
  cboFnFreq.setColorScheme(1);
  
  // Index 0 (Fn Gen Off) is FnType 0, the same as ToPic's default.
  String temp0[] = { "Fn Gen Off", "Sine", "Square", "Triangle"};
  cboFn = new GCombo(this, temp0, 40, 985, 285, 90);
  cboFn.setSelected(0);
  cboFn.setFont("Verdana",10);
  cboFn.setColorScheme(1);
  

  btnSave = new GButton(this, "Save", 855, 620, 60, 20);
  btnSave.setBorder(1);
  btnSave.setTextAlign(1);
  btnSave.setFont("Verdana",16);
  btnPrint = new GButton(this, "Print", 935, 620, 60, 20);
  btnPrint.setBorder(1);
  btnPrint.setTextAlign(1);
  btnPrint.setFont("Verdana",16);
  btnExit = new GButton(this, "Exit", 1020, 620, 60, 20);
  btnExit.setBorder(1);
  btnExit.setTextAlign(1);
  btnExit.setFont("Verdana",16);
    
  lblCountFreq = new GLabel(this, "Count: 100  Freq: 200Hz", 860, 530, 195, 25);
  lblCountFreq.setBorder(1);
  lblCountFreq.setOpaque(true);
  lblCountFreq.setFont("Verdana",12);
  
 
  // Hides every trigger control whose channel starts off or whose trigger is not selected. The
  // checkbox and option handlers show them again.
  optTriggerSensB.setVisible(false);
  optTriggerD2.setVisible(false);
  optTriggerD3.setVisible(false);
  optTriggerD4.setVisible(false);
 
  
  sdrTriggerA.setVisible(false);
  sdrTriggerB.setVisible(false);
  sdrTriggerD1.setVisible(false);
  sdrTriggerD2.setVisible(false);
  sdrTriggerD3.setVisible(false);
  sdrTriggerD4.setVisible(false);
 
  optTrigARising.setVisible(false);
  optTrigAFalling.setVisible(false);
  optTrigBRising.setVisible(false);
  optTrigBFalling.setVisible(false);

}

public void draw(){
  
  if (save_image) {
    save("screenshot.png");
    save_image=false;
    println("Saved image!");
  }
  
  
  background(255);
  
  /* plot rectangle */
  rect(100,5, 750, 255); 
  rect(100, 265, 750, 255);
  rect(100, 530, 750, 25);
  rect(100, 560, 750, 25);
  rect(100, 590, 750, 25);
  rect(100, 620, 750, 25);
  
 
  /* plot lines */
  ii = 0;
  // Ten steps of 25 px and 75 px draw the grid. ii from 0 to 9 gives horizontal lines at y 5–230
  // in panel A and vertical lines at x 100–775.
  while (ii < 10) {
    
    line(100, 5 + ii*25, 850, 5 + ii*25);
    line(100 + ii*75, 5, 100 + ii*75, 260);
    
    line(100, 265 + ii*25, 850, 265 + ii*25);
    line(100 + ii*75, 265, 100 + ii*75, 520);
    
    line(100 + ii*75, 530, 100 + ii*75, 555);
    line(100 + ii*75, 560, 100 + ii*75, 585);
    line(100 + ii*75, 590, 100 + ii*75, 615);
    line(100 + ii*75, 620, 100 + ii*75, 645);
    
    ii++;
 
  }
  
  /* inner plot areas */
  stroke(255);
  rect(105, 10, 740, 245);
  rect(105, 270, 740, 245);
  rect(105, 535, 740, 15);
  rect(105, 565, 740, 15);
  rect(105, 595, 740, 15);
  rect(105, 625, 740, 15);
  
  /* centre lines of channels A and B */
  stroke(0);
  line(100, 130, 850, 130);
  line(100, 390, 850, 390);
  
  
  // Only the selected trigger's level line is drawn, in red, offset by the top edge of its panel.
  if( optTriggerSensA.isSelected())
  { 
    stroke(255,0,0);
    line(100, sdrTriggerA.getValue() + 5, 850, sdrTriggerA.getValue() + 5 );
  }
  else if(optTriggerSensB.isSelected())
  {
    stroke(255,0,0);
    line(100, sdrTriggerB.getValue() + 265, 850, sdrTriggerB.getValue() + 265 );
  }
  else if(optTriggerD1.isSelected())
  {
   stroke(255,0,0);
   line(100, sdrTriggerD1.getValue() + 530, 850, sdrTriggerD1.getValue() + 530 ); 
  }
  else if(optTriggerD2.isSelected())
  {
   stroke(255,0,0);
   line(100, sdrTriggerD2.getValue() + 560, 850, sdrTriggerD2.getValue() + 560 ); 
  }
  else if(optTriggerD3.isSelected())
  {
   stroke(255,0,0);
   line(100, sdrTriggerD3.getValue() + 590, 850, sdrTriggerD3.getValue() + 590 ); 
  }
  else if(optTriggerD4.isSelected())
  {
   stroke(255,0,0);
   line(100, sdrTriggerD4.getValue() + 620, 850, sdrTriggerD4.getValue() + 620 ); 
  }
  
  noStroke();
  
  
  
  // Traces are purple while ToPic says the power is on and red otherwise. Each reply also updates
  // PowerOn.
  if (ToPic.PowerOn == 1)    
    fill(66,3,149);
   else fill(255,0,0);
  
  // A reading of 0–1023 divided by 4 gives 0–255 pixels above the panel bottom at 260. For
  // example, 512 plots at y = 260 - 128 = 132, near the centre line at 130.
  if (optSensA1.isSelected() != true)
  {
     i = 0;
     while( i < MAXDATALEN)
     {
        ellipse(100 + i, 260 - dataA[i]/4, 3, 3);
  
        i++;
     }
  }
  
  if (optSensB1.isSelected() != true)
  {
     i = 0; 
     while (i < MAXDATALEN)
     { 
        ellipse(100 + i, 520 - dataB[i]/4, 3, 3);
  
        i++;
     }
  }
  
  // A digital 1 plots 15 px above the lane bottom. For D1, a 1 sits at y 535 and a 0 at y 550.
  if(cbxD1.isSelected())
  {
    i = 0;
    while( i < MAXDATALEN)
    {
     ellipse(100 + i, 550 - dataD1[i]*15, 3, 3);
     i++;
    }
  }
  if(cbxD2.isSelected())
  {
    i = 0;
    while( i < MAXDATALEN)
    {
     ellipse(100 + i, 580 - dataD2[i]*15, 3, 3);
     i++;
    }
  }
  if(cbxD3.isSelected())
  {
    i = 0;
    while( i < MAXDATALEN)
    {
     ellipse(100 + i, 610 - dataD3[i]*15, 3, 3);
     i++;
    }
  }
  if(cbxD4.isSelected())
  {

    i = 0;
    while( i < MAXDATALEN)
    {
     ellipse(100 + i, 640 - dataD4[i]*15, 3, 3);
     i++;
    }
  }
   
  /* control panel backgrounds */
  fill(66,3,149);

  stroke(0);
  rect(860, 5, 235, 45); 
  rect(860, 60, 235, 63);
  rect(860, 130, 112, 262);
  rect(980, 130, 115, 142);
  rect(980, 280, 115, 112);
  
  
  rect(3, 5, 90, 115);
  rect(3, 265, 90, 115);
  rect(3, 530, 90, 115);
  // Backdrop for the edge options of the analog channel that is the trigger source.
  if(optTriggerSensA.isSelected())
  {
    rect(3, 145, 90, 45);
  }
  else if (optTriggerSensB.isSelected())
  {
    rect(3, 405, 90, 45);
  }
   
  image(wildcat,860,400);
  textFont(font);
  text("UScope", 942, 520);
  
  fill(128);
  rect(865,25,225,20);
  // map does not clamp. PowerUsage 40 gives 15 and 175 gives 215, while 100 gives 15 + 60/135·200
  // ≈ 103.9, which parseInt truncates to 103. Readings outside 40–175 draw past those widths.
  powerBar = parseInt(map(PowerUsage, 40, 175, 15, 215));
  // A width of 80 corresponds to a PowerUsage of about 84, so lower readings draw red.
  if(powerBar < 80)
    fill(255,0,0);
  else fill(0,255,0);
  rect(870, 30, powerBar, 10);
  fill(255);
  
  if(sampling)
  {
  }
  
  frame++;
  
  // A request goes out when more than two frames have passed, the previous reply has been decoded,
  // and the sweep is Continuous or Single. It also goes out, whatever the sweep, once 5 s pass
  // without a decoded reply. In Freeze a capture is therefore still requested about every 5 s, and
  // with no reply at all a request is raised on every frame after the timeout.
  if((frame > 2 && readyToAsk == 1 && (optCont.isSelected() || optSing.isSelected())) || (millis() - lastPacketTime) > 5000)
  {
    frame = 0;
    // Setting sendData hands the request to the listener thread, which clears it after writing.
    sendData = 1;
    readyToAsk = 0;
    fill(255, 0, 0);
  }
  else
  {
   fill(0, 255, 0); 
  }
  // The indicator is red on a frame that raised a request and green otherwise.
  ellipse(1050, 90, 35, 35);
  fill(255); 
}



public void handleButtonEvents(GButton button)
{
  // G4P passes button events here, and only events of type 769 act.
  if(button == btnPrint && button.eventType == 769)
  {
    println("Print!");
    save_image = true;
  }

  else if(button == btnSave && button.eventType == 769)
  {
    // One line per plotted sample, under a header line.
    String[] lines = new String[MAXDATALEN + 1];
    lines[0] = "A,B,D1,D2,D3,D4";
    for (int n = 0; n < MAXDATALEN; n++)
      lines[n + 1] = dataA[n] + "," + dataB[n] + "," + dataD1[n] + "," + dataD2[n] + "," + dataD3[n] + "," + dataD4[n];
    // The rows hold the stored readings unscaled: 0–1023 for A and B, and 0 or 1 for digital. They
    // are written to data.csv relative to the sketch folder, replacing that file on each save.
    saveStrings("data.csv", lines);
    println("Saved data!");
  }

  else if(button == btnExit && button.eventType == 769)
  {
    println("Exit!");
    exit();
  }
  
}

/**
 * Each combo writes its selected index straight into ToPic, and the listener sends it with the
 * next request.
 */
public void handleComboEvents(GCombo combo)
{
   if(combo == cboFn)
   {
      print("Fn! ");
      print(cboFn.selectedText());
      print(" ");
      println(cboFn.selectedIndex());
      ToPic.FnType = cboFn.selectedIndex();
   }
   else if(combo == cboFnFreq)
      ToPic.FnFreq = cboFnFreq.selectedIndex();
   else if(combo == cboDig)
      ToPic.DigType = cboDig.selectedIndex();
   else if(combo == cboDigFreq)
      ToPic.DigFreq = cboDigFreq.selectedIndex();
}

public void handleSliderEvents(GVertSlider slider)
{
   // Only the selected trigger's slider shows, so a moved slider sets the trigger level.
   ToPic.TrigLevel = slider.getValue();
}




/**
 * Hiding a digital channel also hides its trigger option and slider. If that trigger was selected,
 * it switches to Trigger Off and sets TrigType 0, so a hidden channel does not stay the trigger
 * source.
 */
public void handleCheckboxEvents(GCheckbox checkbox)

{
  if(checkbox == cbxD1)
  {
    if(cbxD1.isSelected())
      optTriggerD1.setVisible(true);
    else
    {
      optTriggerD1.setVisible(false);
      sdrTriggerD1.setVisible(false);
      if (optTriggerD1.isSelected())
      {
        optTriggerOff.setSelected(true);
        ToPic.TrigType = 0;
      }
    }
  }
  else if(checkbox == cbxD2)
  {
    if(cbxD2.isSelected())
      optTriggerD2.setVisible(true);
    else
    {
      optTriggerD2.setVisible(false);
      sdrTriggerD2.setVisible(false);
      if (optTriggerD2.isSelected())
      {
        optTriggerOff.setSelected(true);
        ToPic.TrigType = 0;
      }
    }
  }
  else if(checkbox == cbxD3)
  {
    if(cbxD3.isSelected())
      optTriggerD3.setVisible(true);
    else
    {
      optTriggerD3.setVisible(false);
      sdrTriggerD3.setVisible(false);
      if (optTriggerD3.isSelected())
      {
        optTriggerOff.setSelected(true);
        ToPic.TrigType = 0;
      }
    }
  }
  else if(checkbox == cbxD4)
  {
    if(cbxD4.isSelected())
      optTriggerD4.setVisible(true);
    else
    {
      optTriggerD4.setVisible(false);
      sdrTriggerD4.setVisible(false);
      if (optTriggerD4.isSelected())
      {
        optTriggerOff.setSelected(true);
        ToPic.TrigType = 0;
      }
    }
  }
  else if(checkbox == cbxPowerOn)
{
     println("Power change");
     
     // The listener overwrites PowerOn and this checkbox from every decoded reply, so the device's
     // reported state replaces whatever is set here.
     if(cbxPowerOn.isSelected())
     {
       
        ToPic.PowerOn = 1;
        
   
     }
     else
     {
        ToPic.PowerOn = 0;
        
     }
}

  
}

/**
 * Dispatches on option1 alone. Each branch maps one option to ToPic fields or to the sweep flag,
 * and shows or hides the matching trigger controls.
 */
public void handleOptionEvents(GOption option1,GOption option2) {
  
/** Sweep Config **/  
  if (option1 == optCont)   
  {
     println("optCont");
     // Continuous and Freeze both clear the single-shot flag. draw reads the sweep options
     // directly to decide whether to request.
     stopAfterNextFill = 0;
 
  } 
  else if (option1 == optSing)   
  {
     println("Single");
     // The listener selects Freeze after the next decoded reply, which ends the single sweep.
     stopAfterNextFill = 1;
     
  } 
  else if (option1 == optFreeze)   
  {
     println("Freeze");
     stopAfterNextFill = 0;
     
  } 
  
  /** Sensitivity Config **/
  else if (option1 == optSensA1)   
  {
     // A Off sends the same SensA code 0 as 1 V/div. Being off only hides the trace and the
     // trigger controls for A.
     ToPic.SensA = 0;
    
    if(optSensA1.isSelected())
    {
     
     optTriggerSensA.setVisible(false);
     sdrTriggerA.setVisible(false);
    
    optTrigARising.setVisible(false);
    optTrigAFalling.setVisible(false);
    
      
      // If A was the trigger source, fall back to Trigger Off so TrigType does not name a hidden
      // channel.
      if (optTriggerSensA.isSelected())
      {
        optTriggerOff.setSelected(true);  
        ToPic.TrigType = 0;
      }
      
     }
     
  } 
   else if (option1 == optSensA2)   
  {
     ToPic.SensA = 0;
     
     // Choosing a scale makes Trigger A selectable again. Its slider and edge options appear only
     // once it is selected.
     if (optTriggerSensA.isVisible() != true)
    {
       
       optTriggerSensA.setVisible(true); 
    }
  } 
  else if (option1 == optSensA3)   
  {
     // The scale codes 0–3 go into 3-bit fields of the second command byte, so 500 mV/div sends 1.
     ToPic.SensA = 1;
     if (optTriggerSensA.isVisible() != true)
    {
       
       optTriggerSensA.setVisible(true); 
    }
   } 
  else if (option1 == optSensA4)   
  {
    ToPic.SensA = 2;
    if (optTriggerSensA.isVisible() != true)
    {
       
       optTriggerSensA.setVisible(true); 
    }
  } 
  else if (option1 == optSensA5)   
  {
    ToPic.SensA = 3;
    if (optTriggerSensA.isVisible() != true)
    {
       
       optTriggerSensA.setVisible(true); 
    }
  } 
  else if (option1 == optSensB1)   
  {
    // Works as A Off does, for channel B.
    ToPic.SensB = 0;
    
     if(optSensB1.isSelected())
     {
           
       sdrTriggerB.setVisible(false);
       
       optTriggerSensB.setVisible(false);

       
       optTrigBRising.setVisible(false);
       optTrigBFalling.setVisible(false);
       
       if (optTriggerSensB.isSelected())
       {
        optTriggerOff.setSelected(true);  
        ToPic.TrigType = 0;
       }
     }
  } 
  else if (option1 == optSensB2)   
  {
    ToPic.SensB = 0;
    if (optTriggerSensB.isVisible() != true)
    {
       
       optTriggerSensB.setVisible(true); 
    }
  } 
  else if (option1 == optSensB3)   
  {
     ToPic.SensB = 1;
     if (optTriggerSensB.isVisible() != true)
    {
       
       optTriggerSensB.setVisible(true); 
    }
  } 
  else if (option1 == optSensB4)   
  {
     ToPic.SensB = 2;
     if (optTriggerSensB.isVisible() != true)
    {
       
       optTriggerSensB.setVisible(true); 
    }
  } 
  else if (option1 == optSensB5)   
  {
             ToPic.SensB = 3;
             if (optTriggerSensB.isVisible() != true)
    {
       
       optTriggerSensB.setVisible(true); 
    }
  } 
  
  
  /** Trig Config **/
  else if (option1 == optTriggerOff)  
  {
    // The trigger types are 0 for off, 1 for A, 2 for B and 3–6 for D1–D4. Each selecting branch
    // sends its slider's current level along with the type.
    if(optTriggerOff.isSelected())
    {
     
     ToPic.TrigType = 0;
     sdrTriggerA.setVisible(false);
     sdrTriggerB.setVisible(false);
     sdrTriggerD1.setVisible(false);
     sdrTriggerD2.setVisible(false);
     sdrTriggerD3.setVisible(false);
     sdrTriggerD4.setVisible(false);
     
    
    optTrigARising.setVisible(false);
    optTrigAFalling.setVisible(false);
    optTrigBRising.setVisible(false);
    optTrigBFalling.setVisible(false);
  
     }     
  } 
  else if (option1 == optTriggerSensA)   
  {
    if(optTriggerSensA.isSelected())
    {
     ToPic.TrigType = 1;
     // The level is copied here because the slider handler runs only when a slider moves.
     ToPic.TrigLevel = sdrTriggerA.getValue();
     sdrTriggerA.setVisible(true);
     sdrTriggerB.setVisible(false);
     sdrTriggerD1.setVisible(false);
     sdrTriggerD2.setVisible(false);
     sdrTriggerD3.setVisible(false);
     sdrTriggerD4.setVisible(false);
    
    // The edge options for A are visible only while A is the trigger source.
    optTrigARising.setVisible(true);
    optTrigAFalling.setVisible(true);
    optTrigBRising.setVisible(false);
    optTrigBFalling.setVisible(false);
     }
  } 
  else if (option1 == optTriggerSensB)   
  {
    if(optTriggerSensB.isSelected())
     {
     ToPic.TrigType = 2;
     ToPic.TrigLevel = sdrTriggerB.getValue();
     sdrTriggerA.setVisible(false);
     sdrTriggerB.setVisible(true);
     sdrTriggerD1.setVisible(false);
     sdrTriggerD2.setVisible(false);
     sdrTriggerD3.setVisible(false);
     sdrTriggerD4.setVisible(false);
    optTrigARising.setVisible(false);
    optTrigAFalling.setVisible(false);
    optTrigBRising.setVisible(true);
    optTrigBFalling.setVisible(true);
     }
  }
  else if(option1 == optTriggerD1)
  {
   if(optTriggerD1.isSelected())
    {
     ToPic.TrigType = 3;
     ToPic.TrigLevel = sdrTriggerD1.getValue();
     sdrTriggerA.setVisible(false);
     sdrTriggerB.setVisible(false);
     sdrTriggerD1.setVisible(true);
     sdrTriggerD2.setVisible(false);
     sdrTriggerD3.setVisible(false);
     sdrTriggerD4.setVisible(false);
    optTrigARising.setVisible(false);
    optTrigAFalling.setVisible(false);
    optTrigBRising.setVisible(false);
    optTrigBFalling.setVisible(false);
     }
  }
  else if(option1 == optTriggerD2)
  {
   if(optTriggerD2.isSelected())
    {
     ToPic.TrigType = 4;
     ToPic.TrigLevel = sdrTriggerD2.getValue();
     sdrTriggerA.setVisible(false);
     sdrTriggerB.setVisible(false);
     sdrTriggerD1.setVisible(false);
     sdrTriggerD2.setVisible(true);
     sdrTriggerD3.setVisible(false);
     sdrTriggerD4.setVisible(false);
    optTrigARising.setVisible(false);
    optTrigAFalling.setVisible(false);
    optTrigBRising.setVisible(false);
    optTrigBFalling.setVisible(false);
     }
  }
  else if(option1 == optTriggerD3)
  {
   if(optTriggerD3.isSelected())
    {
     ToPic.TrigType = 5;
     ToPic.TrigLevel = sdrTriggerD3.getValue();
     sdrTriggerA.setVisible(false);
     sdrTriggerB.setVisible(false);
     sdrTriggerD1.setVisible(false);
     sdrTriggerD2.setVisible(false);
     sdrTriggerD3.setVisible(true);
     sdrTriggerD4.setVisible(false);
    optTrigARising.setVisible(false);
    optTrigAFalling.setVisible(false);
    optTrigBRising.setVisible(false);
    optTrigBFalling.setVisible(false);
     }
  }
  else if(option1 == optTriggerD4)
  {
   if(optTriggerD4.isSelected())
    {
     ToPic.TrigType = 6;
     ToPic.TrigLevel = sdrTriggerD4.getValue();
     sdrTriggerA.setVisible(false);
     sdrTriggerB.setVisible(false);
     sdrTriggerD1.setVisible(false);
     sdrTriggerD2.setVisible(false);
     sdrTriggerD3.setVisible(false);
     sdrTriggerD4.setVisible(true);
    optTrigARising.setVisible(false);
    optTrigAFalling.setVisible(false);
    optTrigBRising.setVisible(false);
    optTrigBFalling.setVisible(false);
     }
  }
  
/** Sample Freq. **/
  else if (option1 == optSF1)   
  { 
    // Each time base sets a rate value and the number of points per request. Below 750 points each
    // reply scrolls that many new samples in at the right of the trace.
    ToPic.SampleRate = 5333;
    ToPic.NumDataPoints = 5;
    CallAquire = 15;
  } 
  else if (option1 == optSF2)   
  {  
    
    ToPic.SampleRate = 5333;
    ToPic.NumDataPoints = 10;
    CallAquire = 15;

  } 
  else if (option1 == optSF3)   
  
  {
    ToPic.SampleRate = 5333;
    ToPic.NumDataPoints = 25;
    CallAquire = 15;
     
  } 
  else if (option1 == optSF4)   
  {  
    

    ToPic.SampleRate = 53333;
    ToPic.NumDataPoints = 50;
    CallAquire = 15;
    
  } 
  else if (option1 == optSF5)   
  {  
    
    ToPic.SampleRate = 26667;
    ToPic.NumDataPoints = 100;
    CallAquire = 15;
    
  } 
  else if (option1 == optSF6)   
  {  
    ToPic.SampleRate = 10667;
    ToPic.NumDataPoints = 250;
    CallAquire = 15;
    
  } 
  else if (option1 == optSF7)   
  {  
    
    ToPic.SampleRate = 5333;
    ToPic.NumDataPoints = 500;
    CallAquire = 15;
    
  } 
  else if (option1 == optSF8)   
  {    
     ToPic.SampleRate = 2667;
     // From 5 ms/div down, each request asks for all 750 samples, so the decode overwrites the
     // whole trace instead of scrolling.
     ToPic.NumDataPoints = 750;
     CallAquire = 15;
    
  } 
 else if (option1 == optSF9)   
  {    
     ToPic.SampleRate = 1067;
     ToPic.NumDataPoints = 750;
     CallAquire = 15;
    
  } 
  else if (option1 == optSF10)   
  {    
     ToPic.SampleRate = 533;
     ToPic.NumDataPoints = 750;
     CallAquire = 15;
    
  } 
  else if (option1 == optSF11)   
  {    
     ToPic.SampleRate = 267;
     ToPic.NumDataPoints = 750;
     CallAquire = 15;
    
  } 
  else if (option1 == optSF12)   
  {  
     
     ToPic.SampleRate = 107;
     ToPic.NumDataPoints = 750;
     CallAquire = 15;
  
      
  } 
  else if (option1 == optSF13)   
  {
     ToPic.SampleRate = 53;
     ToPic.NumDataPoints = 750;
     CallAquire = 15;
    
  } 
 
}





/**
 * Holds the settings that USBListener packs into each request. The one instance, ToPic, is shared
 * by the UI handlers and the listener thread.
 */
class NUScopeCommand
{
  int PowerOn;
  int SensA;
  int SensB;
  int NumDataPoints;
  int SampleRate;
  int FnType;
  int FnFreq;
  int DigType;
  int DigFreq;
  int TrigType;
  int TrigLevel;
  
  
  /**
   * The arguments follow the field order, and setup passes them by position.
   */
  NUScopeCommand(int powerOn, int sensA, int sensB, int numDataPoints, int sampleRate, int fnType, int fnFreq, int digType,
  int digFreq, int trigType, int trigLevel)
  {
    PowerOn = powerOn;
    SensA = sensA;
    SensB = sensB;
    NumDataPoints = numDataPoints;
    SampleRate = sampleRate;
    FnType = fnType;
    FnFreq = fnFreq;
    DigType = digType;
    DigFreq = digFreq;
    TrigType = trigType;
    TrigLevel = trigLevel;
    
  }
}


 /**
  * Prints every listed device on each search pass in openPic.
  */
 public final boolean DEBUG = true;
  HIDManager  mgr;
  HIDDeviceInfo[] devs;
  HIDDevice pic;	
  /**
   * Set once a device opens. The listener does no I/O until then.
   */
  boolean picConnected = false;
  String picPath = "";
  USBListener usbEvent;

 
/**
 * Relists devices in a loop with no delay until one with vendor id 1240 and the given product id
 * opens, so the caller waits here, and only then starts the listener.
 */
public void  openPic(int productId)
{
    
    // The native hidapi library has to be loaded before HIDManager.getInstance can work.
    ClassPathLibraryLoader.loadNativeHIDLibrary();
	
	// Obtain a HID manager.
	try 
	{
	    mgr = HIDManager.getInstance();
	} 	
	catch (Exception e) 
	{
	    e.printStackTrace();
		println("Failed to create HIDManager");
	}
	    
	// The listener is created here but started only after a device opens.
	usbEvent = new USBListener();
    
	println("Attempting to Connect to PIC #"+productId+"...");
	
	// Find and obtain a device to communicate with
	while(!picConnected)
	{
		try 
		{
			devs = mgr.listDevices();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			println("Cannot List Devices");
		}
		
		if (DEBUG)
		{
		    println("Devices:\n");
		}

			
		for (int i = 0; i < devs.length; i++) 
		{
		    if (DEBUG)
			{
				println(i + ".\t" + devs[i]);
                println("---------------------------------------------\n");

			}
			
			try
			{
				if(devs[i].getProduct_id() == productId && devs[i].getVendor_id() == 1240)
				{
					pic = devs[i].open(); 
					if (pic != null)
					{
						// Blocking mode affects plain reads. The listener uses readTimeout, which
						// still returns after 10 ms.
						pic.enableBlocking();
						picConnected = true;
						println("Opened " + pic.getProductString());
						// Lets draw raise the first request once frame passes 2.
						readyToAsk = 1;
					}					
				}				
			}
			catch(Exception e) 
			{
			    e.printStackTrace();
				println("Can't open PIC");
			}
			
		}	    
	
	}	
	
	usbEvent.start();
	
}


/**
 * output_buffer has 65 bytes because hidapi takes the report number in byte 0, ahead of the 64
 * report bytes. output_packet holds the unstuffed payload at indexes 1–15.
 */
byte input_buffer[] = new byte[64];
byte output_buffer[] = new byte[65];
byte output_packet[] = new byte[100];
/**
 * Holds one unstuffed reply: 7 header bytes plus 4 per sample, which is 3007 entries for 750
 * samples.
 */
int rxBuffer[] = new int[8000];
int rxBufferIndex = 0;
/**
 * The request flag: draw sets it to 1, and the listener sends the request and clears it.
 */
int sendData = 0;
int askedDataPoints = 0;
int iiusb = 0;
int numInPacket = 0;
int num = 0;
/**
 * got13 is 1 after a 0x0D has been read but not yet the byte after it, and it carries across input
 * reports so a packet can span several reads.
 */
int got13 = 0;
int gotNewData = 0;
int j = 0;




/**
 * Runs forever. On each pass with a device connected, it sends any pending request and then reads
 * one input report, decoding a reply once the reply's end marker arrives.
 */
private class USBListener extends Thread
{
	    
	  public void run () 
	  {
		   while (true)
		   {
			   
			 if(picConnected==true) 
			{
                try
				{
	                   if (sendData == 1)
					{
     //send variable to pic
     // byte 2: bits 0-2 SensB, bits 3-5 SensA, bit 6 PowerOn
     output_packet[1] = parseByte(0);
     // Example: PowerOn 1, SensA 2 and SensB 3 give 0x40 | 0x10 | 0x03 = 0x53.
     output_packet[2] = parseByte(((ToPic.PowerOn << 6) & 0x40) | ((ToPic.SensA << 3) & 0x38) | (ToPic.SensB & 0x07) );
	 // 16-bit fields go high byte first. NumDataPoints 750 = 0x02EE is sent as 0x02, 0xEE.
	 // SampleRate 53333 = 0xD055 still fits, and anything above 65535 loses its upper bits.
	 // parseByte keeps the bit pattern, so 0xEE becomes a negative byte with the same bits.
	 // The reply is decoded with the count asked for here, even if the time base changes meanwhile.
	 askedDataPoints = ToPic.NumDataPoints;
	 output_packet[3] = parseByte(((askedDataPoints >> 8) & 0xFF));
	 output_packet[4] = parseByte((askedDataPoints & 0xFF));
	 output_packet[5] = parseByte(((ToPic.SampleRate >> 8 ) & 0xFF));
	 output_packet[6] = parseByte((ToPic.SampleRate & 0xFF));
	 // FnType, DigType and TrigType go as one byte each. FnFreq and DigFreq go as two bytes, high
	 // first, and the combo indexes fill only the low byte.
	 output_packet[7] = parseByte((ToPic.FnType & 0xFF));
	 output_packet[8] = parseByte(((ToPic.FnFreq >> 8) & 0xFF));
	 output_packet[9] = parseByte((ToPic.FnFreq & 0xFF));
	 output_packet[10] = parseByte((ToPic.DigType & 0xFF));
	 output_packet[11] = parseByte(((ToPic.DigFreq >> 8) & 0xFF));
	 output_packet[12] = parseByte((ToPic.DigFreq & 0xFF));
     output_packet[13] = parseByte((ToPic.TrigType & 0xFF));
	 // TrigLevel is one byte, and the slider limits keep it within 0–255.
	 output_packet[14] = parseByte((ToPic.TrigLevel & 0xFF));
	 output_packet[15] = parseByte(0xFF);
					
					// 0x0D 0x00 marks the start of a packet
					numInPacket = 2;
					// The frame starts at output_buffer[2] because bytes 0 and 1 hold the report
					// number and the count.
					output_buffer[numInPacket]=parseByte(0x0D);
					numInPacket++;
					output_buffer[numInPacket]=parseByte(0x00);
					numInPacket++;		
					
					// a 0x0D in the payload is sent twice
					for(iiusb = 2; iiusb < 15; iiusb++)
					{
						if(output_packet[iiusb] == 0x0D)
						{
						  output_buffer[numInPacket]=0x0D;
						  numInPacket++;
						  output_buffer[numInPacket]=output_packet[iiusb];
						  numInPacket++;
						}
						else
						{
						  output_buffer[numInPacket]=output_packet[iiusb];
						  numInPacket++;
						}
					}
				  // With no escaped bytes, the closing 0x0D lands at index 17 and the 0xFF at 18,
				  // so byte 1 gets 18 and the count leaves out the final 0xFF. Thirteen escaped
				  // bytes would push the end to index 31, still inside the 65-byte buffer.
				  output_buffer[numInPacket]=parseByte(0x0D);
			      numInPacket++;			
                  output_buffer[numInPacket]=parseByte(0xFF);//end of packet  
          
		  output_buffer[1] = parseByte(numInPacket);
		 
          output_buffer[0] = parseByte(0);

   pic.write(output_buffer);
   // draw raises no new request until readyToAsk returns to 1 with the reply, or until the 5 s
   // timeout.
   sendData = 0;
		}
		
		// The scope sends only in reply to a request, so this waits at most 10 ms for the next input
		// report and the loop comes back to send a request raised meanwhile. Each pass of the loop
		// is an optional send followed by one read.
		// Byte 0 holds the count. Only bytes 1 to len-1 are decoded, and a count that reads as
		// zero or negative skips the report, as does a read that timed out.
		byte len = 0;
		if (pic.readTimeout(input_buffer, 10) > 0)
			len = input_buffer[0];
		if (len > 0)
		{
			// 0x0D 0x00 starts a packet, 0x0D 0xFF ends it, 0x0D 0x0D is a literal 0x0D
			for (int k = 1; k < len; k++)
			{
				if (got13 == 1)
				{
					// 0x0D 0x00 restarts the buffer, dropping any partial packet.
					if (parseInt(input_buffer[k]) == 0)
					{
						rxBufferIndex = 0;
						got13 = 0;
					}
					else if (parseInt(input_buffer[k]) == 255)
					{
						// 0x0D 0xFF completes a packet. rxBuffer keeps its bytes for the decode
						// below, and only the index resets.
						gotNewData = 1;
						rxBufferIndex = 0;
						got13 = 0;
					}
					else if (parseInt(input_buffer[k]) == 13)
					{
						rxBuffer[rxBufferIndex] = 13;
						rxBufferIndex++;
						got13 = 0;
					}
				}
				else if (parseInt(input_buffer[k]) == 13)
				{
					got13 = 1;
				}
				else
				{
					// parseInt gives the unsigned 0–255 value, so a byte read as -1 is stored as
					// 255.
					rxBuffer[rxBufferIndex] = parseInt(input_buffer[k]);
					rxBufferIndex++;
					got13 = 0;
				}
			}
			
			// Decoding waits until the whole input report has been scanned.
			if (gotNewData == 1)
			{
				gotNewData = 0;
				// Byte 0 is the device's power state. It replaces ToPic.PowerOn and the checkbox,
				// so the next request repeats what the device reported.
				ToPic.PowerOn = rxBuffer[0];
				if (ToPic.PowerOn == 1)
					cbxPowerOn.setSelected(true);
				else
					cbxPowerOn.setSelected(false);
				
				// The 16-bit fields are high byte first, so bytes 0x01 and 0x2C give 256 + 44 =
				// 300.
				PowerUsage = (rxBuffer[1] << 8) + rxBuffer[2];
				DCount = (rxBuffer[3] << 8) + rxBuffer[4];
				DFreq = (rxBuffer[5] << 8) + rxBuffer[6];
				lblCountFreq.setText("Count: " + DCount + "  Freq: " + DFreq + "Hz");
				
				// samples are 4 bytes each from index 7: A low, B low, A/B high bits, digital inputs
				if (askedDataPoints < MAXDATALEN)
				{
					// shift old samples left and append the new ones at the end
					arrayCopy(dataA, askedDataPoints, dataA, 0, MAXDATALEN - askedDataPoints);
					arrayCopy(dataB, askedDataPoints, dataB, 0, MAXDATALEN - askedDataPoints);
					arrayCopy(dataD1, askedDataPoints, dataD1, 0, MAXDATALEN - askedDataPoints);
					arrayCopy(dataD2, askedDataPoints, dataD2, 0, MAXDATALEN - askedDataPoints);
					arrayCopy(dataD3, askedDataPoints, dataD3, 0, MAXDATALEN - askedDataPoints);
					arrayCopy(dataD4, askedDataPoints, dataD4, 0, MAXDATALEN - askedDataPoints);
					j = 0;
					// Example with 5 points: entries 5–749 move to 0–744, and samples j = 0–4 fill
					// entries 745–749.
					for (int k = MAXDATALEN - askedDataPoints; k < MAXDATALEN; k++)
					{
						// A has 10 bits: its low byte plus bits 2–3 of the third byte, moved up to
						// bits 8–9. A low byte of 0x34 with a third byte of 0x09 gives 52 + (0x08
						// << 6) = 564. B uses bits 0–1, so a low byte of 0x10 gives 16 + 256 =
						// 272.
						dataA[k] = rxBuffer[7 + j*4] + ((rxBuffer[9 + j*4] & 0x0C) << 6);
						dataB[k] = rxBuffer[8 + j*4] + ((rxBuffer[9 + j*4] & 0x03) << 8);
						// The digital inputs are inverted, so a set bit reads as 0. For example, a
						// byte of 0x12 gives D4 0, D3 1, D2 1 and D1 0.
						dataD4[k] = ((rxBuffer[10 + j*4] & 0x02) >> 1) ^ 1;
						dataD3[k] = ((rxBuffer[10 + j*4] & 0x04) >> 2) ^ 1;
						dataD2[k] = ((rxBuffer[10 + j*4] & 0x08) >> 3) ^ 1;
						dataD1[k] = ((rxBuffer[10 + j*4] & 0x10) >> 4) ^ 1;
						j++;
					}
				}
				else
				{
					// At 750 points the capture replaces the trace. With dataIndex at 0 it fills
					// entries 0–749, taking sample n from rxBuffer[7 + 4n].
					for (int n = dataIndex; n < askedDataPoints + dataIndex; n++)
					{
						dataA[n] = rxBuffer[7 + n*4] + ((rxBuffer[9 + n*4] & 0x0C) << 6);
						dataB[n] = rxBuffer[8 + n*4] + ((rxBuffer[9 + n*4] & 0x03) << 8);
						dataD4[n] = ((rxBuffer[10 + n*4] & 0x02) >> 1) ^ 1;
						dataD3[n] = ((rxBuffer[10 + n*4] & 0x04) >> 2) ^ 1;
						dataD2[n] = ((rxBuffer[10 + n*4] & 0x08) >> 3) ^ 1;
						dataD1[n] = ((rxBuffer[10 + n*4] & 0x10) >> 4) ^ 1;
					}
				}
				
				if (stopAfterNextFill == 1)
				{
					// Ends a single sweep. With Freeze selected, draw stops asking until the 5 s
					// timeout.
					optFreeze.setSelected(true);
					stopAfterNextFill = 0;
				}
				// Re-arms draw's request check and restarts the 5 s timeout.
				readyToAsk = 1;
				lastPacketTime = millis();
			}
		}
				}
                catch(Exception e) 
				{
				    if(picConnected)
                    {	
	                  e.printStackTrace();
                    }
					// The loop keeps running after a failure, so the next pass tries again.
					println("Cannot Read From Device");
				}	
			}
		}
	  }	
}


public static void main(String[] args)
{
  // Starts the sketch by its class name, with the given window background colour.
  PApplet.main(new String[] { "--bgcolor=#F0F0F0", "NUScope_2012" });
}

}
