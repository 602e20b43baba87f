/*
 * Each test reaches the sketch through the fields it exposes. Device takes the place of the scope:
 * it records every packet the sketch's listener writes and feeds it input reports built by frame
 * and reports. request and reply raise sendData and then wait on the listener's write and read
 * calls. The sketch, its window and the temporary folder are shared by all tests, and useDevice
 * resets only the command and the device, so control states left by one test carry into the next.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.codeminders.hidapi.HIDDevice;

import guicomponents.GComponent;

import processing.core.PApplet;
import processing.event.MouseEvent;

// Runs the sketch in its window as main does, on the stand-in scope; after setup the tests drive
// draw and the mouse themselves, and most hand the listener a device of their own.
public class NUScopeTest {
  static NUScope_2012 sketch;
  /**
   * The device the sketch opened during setup, kept here because useDevice replaces pic before
   * every test.
   */
  static HIDDevice scope;
  /**
   * Passed to the sketch as its sketch path, so screenshot.png and data.csv are looked for here.
   */
  static File folder;
  Device device;

  /**
   * The helpers wait in loops with no limit of their own, so a listener that stops reading or
   * writing would hang a test; this rule fails the test after 30 seconds instead.
   */
  @Rule
  public Timeout timeout = Timeout.seconds(30);

  // Records the listener's writes and hands it the reports queued by a test.
  static class Device extends HIDDevice {
    /**
     * Each packet is cloned, so the recorded bytes stay as written even if the caller reuses its
     * buffer.
     */
    LinkedBlockingQueue<byte[]> writes = new LinkedBlockingQueue<byte[]>();
    LinkedBlockingQueue<byte[]> reports = new LinkedBlockingQueue<byte[]>();
    /**
     * Incremented on the listener's thread at the start of every read and polled from the test
     * thread, hence volatile.
     */
    volatile int reads = 0;

    Device() {
      super(0);
    }

    public int write(byte[] data) {
      writes.add(data.clone());
      return data.length;
    }

    /**
     * Waits up to the given timeout for a queued report and returns 0 if none comes. A report is
     * copied over the front of data only, so a short one leaves the rest of data unchanged, and 64
     * is returned whatever its length.
     */
    public int readTimeout(byte[] data, int milliseconds) {
      reads++;
      byte[] report = null;
      try {
        report = reports.poll(milliseconds, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e) {
      }
      if (report == null)
        return 0;
      System.arraycopy(report, 0, data, 0, report.length);
      return 64;
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    folder = Files.createTempDirectory("nuscope").toFile();
    sketch = new NUScope_2012() {
      public void setup() {
        super.setup();
        // noLoop comes after super.setup, so the sketch's own setup, which connects to the scope,
        // runs in full first.
        noLoop();
      }
    };
    PApplet.runSketch(new String[] { "--sketch-path=" + folder, "NUScope_2012" }, sketch);
    // frameCount stays 0 until Processing has run setup, so this waits for setup to finish before
    // pic is read.
    while (sketch.frameCount == 0)
      Thread.sleep(10);
    scope = sketch.pic;
  }

  @Before
  public void useDevice() throws Exception {
    // The arguments are in the order the listener packs them: power on, both sensitivities 0, 5
    // points at sample rate 5333, and the function, digital and trigger settings all 0.
    sketch.ToPic = sketch.new NUScopeCommand(1, 0, 0, 5, 5333, 0, 0, 0, 0, 0, 0);
    device = new Device();
    sketch.pic = device;
    // reads grows at the start of each call, so a count of 2 means the first call on this device
    // has returned and the listener has come back to poll it again.
    while (device.reads < 2)
      Thread.sleep(1);
  }

  static void mouse(int action, int x, int y) {
    // While the sketch is not looping, Processing handles a posted event at once, so a test can
    // assert right after a click.
    sketch.postEvent(new MouseEvent(null, 0, action, 0, x, y, PApplet.LEFT, 1));
  }

  static void click(int x, int y) {
    mouse(MouseEvent.PRESS, x, y);
    mouse(MouseEvent.RELEASE, x, y);
  }

  // Raises sendData as draw does and returns the packet the listener writes.
  byte[] request() throws Exception {
    // Cleared so the packet returned is the one this request causes; poll gives null if nothing
    // comes within 5 seconds.
    device.writes.clear();
    sketch.sendData = 1;
    return device.writes.poll(5, TimeUnit.SECONDS);
  }

  // Hands the reports to the listener and waits until it has decoded them all.
  void reply(byte[]... reports) throws Exception {
    for (byte[] r : reports)
      device.reports.add(r);
    while (!device.reports.isEmpty())
      Thread.sleep(1);
    // The call that took the last report was already counted, so waiting for one more call shows
    // that it returned before the asserts run.
    int seen = device.reads;
    while (device.reads <= seen)
      Thread.sleep(1);
  }

  // A framed reply as the scope sends it: 0x0D 0x00, the payload with 0x0D doubled, 0x0D 0xFF.
  static List<Integer> frame(int... payload) {
    // For example, frame(1, 0x0D) gives 0x0D 0x00 0x01 0x0D 0x0D 0x0D 0xFF.
    List<Integer> out = new ArrayList<Integer>(List.of(0x0D, 0x00));
    for (int b : payload) {
      if (b == 0x0D)
        out.add(0x0D);
      out.add(b);
    }
    out.addAll(List.of(0x0D, 0xFF));
    return out;
  }

  // Input reports of 64 bytes: byte 0 the count, the data in bytes 1 to count-1.
  static byte[][] reports(List<Integer> data) {
    // (size + 62) / 63 rounds up to whole reports of 63 data bytes. For example, 70 bytes make two
    // reports with counts 64 and 8, and an empty list makes none.
    byte[][] out = new byte[(data.size() + 62) / 63][64];
    for (int i = 0; i < data.size(); i++) {
      out[i / 63][0] = (byte) (Math.min(63, data.size() - i / 63 * 63) + 1);
      out[i / 63][i % 63 + 1] = (byte) (int) data.get(i);
    }
    return out;
  }

  @Test
  public void connectsToTheScopeAndPlotsItsReply() throws Exception {
    assertTrue(sketch.picConnected);
    sketch.pic = scope;
    // The scope sends nothing unasked, so each request must be sent while no reply is coming.
    for (int i = 0; i < 2; i++) {
      // Zeroed so that the wait below ends only when a newly decoded reply sets it.
      sketch.lastPacketTime = 0;
      sketch.sendData = 1;
      while (sketch.lastPacketTime == 0)
        Thread.sleep(1);
    }
    // The command has function type 0, so the scope's A reads 0 V, which is 512 counts at
    // mid-scale, and its D1 reads low.
    assertEquals(512, sketch.dataA[749]);
    assertEquals(0, sketch.dataD1[749]);
    assertEquals(1, sketch.readyToAsk);
  }

  @Test
  public void drawAsksEveryThirdFrameAfterAReplyUnlessFrozen() throws Exception {
    // A reply has just come and readyToAsk is 1, so only the freeze state and the frame count
    // decide whether draw asks.
    sketch.lastPacketTime = sketch.millis();
    sketch.readyToAsk = 1;
    sketch.frame = 0;
    click(870, 110);
    for (int i = 0; i < 5; i++)
      sketch.draw();
    assertEquals(1, sketch.readyToAsk);
    // After unfreezing, the frame count restarts from 0, and the third draw is the one expected to
    // send a request and clear readyToAsk.
    click(870, 70);
    sketch.frame = 0;
    sketch.draw();
    sketch.draw();
    assertEquals(1, sketch.readyToAsk);
    sketch.draw();
    assertEquals(0, sketch.readyToAsk);
    assertNotNull(device.writes.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void listenerFramesTheSettingsWithTheirEscapes() throws Exception {
    // Power 1, SensA 2 and SensB 3 pack into 1<<6 | 2<<3 | 3 = 0x53. The 13 points go as 0x00 0x0D
    // with the 0x0D doubled, and 2667 is 0x0A6B. The first two bytes are the report number, 0, and
    // the index of the last byte, 19.
    sketch.ToPic = sketch.new NUScopeCommand(1, 2, 3, 13, 2667, 1, 4, 2, 3, 1, 200);
    byte[] w = request();
    int[] expected = { 0, 19, 0x0D, 0x00, 0x53, 0x00, 0x0D, 0x0D, 0x0A, 0x6B, 1, 0, 4, 2, 0, 3, 1, 200, 0x0D, 0xFF };
    for (int i = 0; i < expected.length; i++)
      assertEquals("byte " + i, expected[i], w[i] & 0xFF);
  }

  @Test
  public void replyScrollsInFieldsAndSamples() throws Exception {
    // The reply is a 7-byte head (power 0, usage 0x012C = 300, count 0x000D = 13, frequency 50)
    // followed by 4 bytes per sample: A's low byte, B's low byte, A's high bits times 4 plus B's
    // high bits, and a digital byte. For example, 0x80 0xFF 0x0D gives A = 3*256+128 = 896 and B =
    // 1*256+255 = 511.
    sketch.ToPic.NumDataPoints = 2;
    request();
    // Selected first so the reply's power byte, 0, can be seen clearing both the box and PowerOn.
    sketch.cbxPowerOn.setSelected(true);
    // The trace scrolls left by the number of new points, so after two points this 77 must end up
    // at index 0.
    sketch.dataA[2] = 77;
    // A 896 and B 511 with D1 high, then A 0 and B 1023 with D4 high
    reply(reports(frame(0, 0x01, 0x2C, 0x00, 0x0D, 0x00, 50, 0x80, 0xFF, 0x0D, 0x0E, 0x00, 0xFF, 0x03, 0x1C)));
    assertFalse(sketch.cbxPowerOn.isSelected());
    assertEquals(0, sketch.ToPic.PowerOn);
    assertEquals(300, sketch.PowerUsage);
    assertEquals(13, sketch.DCount);
    assertEquals(50, sketch.DFreq);
    assertEquals(77, sketch.dataA[0]);
    assertArrayEquals(new int[] { 896, 0 }, new int[] { sketch.dataA[748], sketch.dataA[749] });
    assertArrayEquals(new int[] { 511, 1023 }, new int[] { sketch.dataB[748], sketch.dataB[749] });
    assertArrayEquals(new int[] { 1, 0 }, new int[] { sketch.dataD1[748], sketch.dataD1[749] });
    assertEquals(0, sketch.dataD2[748]);
    assertEquals(1, sketch.dataD4[749]);
  }

  @Test
  public void fullSweepReplacesTheTrace() throws Exception {
    sketch.ToPic.NumDataPoints = 750;
    request();
    // Only each sample's A low byte is set, to n % 200, so A equals it with no high bits. The
    // values of 13 (at n = 13, 213, 413, 613) are escaped by frame.
    int[] payload = new int[7 + 750 * 4];
    for (int n = 0; n < 750; n++)
      payload[7 + n * 4] = n % 200;
    reply(reports(frame(payload)));
    assertEquals(0, sketch.dataA[0]);
    assertEquals(749 % 200, sketch.dataA[749]);
  }

  @Test
  public void decoderKeepsEscapesAcrossReportsAndRestartsOnAStartMarker() throws Exception {
    sketch.ToPic.NumDataPoints = 1;
    request();
    List<Integer> packet = frame(1, 0, 100, 0, 7, 0, 0, 0x0D, 0x22, 0x00, 0x1E);
    // The cut puts 9 9 9 and a 0x0D ahead of the packet's 0x00, so the two join into its start
    // marker, and the doubled 0x0D of A's 13 falls across two reports. The third report has count
    // 0, and its bytes 0x0D 0x00 5 5 lie past that count.
    reply(new byte[][] {
      reports(List.of(9, 9, 9, 0x0D))[0],
      reports(packet.subList(1, 10))[0],
      { 0, 0x0D, 0x00, 5, 5 },
      reports(packet.subList(10, packet.size()))[0] });
    assertEquals(100, sketch.PowerUsage);
    assertEquals(7, sketch.DCount);
    assertEquals(13, sketch.dataA[749]);
    assertEquals(0x22, sketch.dataB[749]);
  }

  @Test
  public void singleSweepFreezesAfterOneReply() throws Exception {
    // The click at 870,70 unfreezes, as in the draw test, before single sweep is chosen.
    click(870, 70);
    click(870, 90);
    assertEquals(1, sketch.stopAfterNextFill);
    sketch.ToPic.NumDataPoints = 1;
    request();
    reply(reports(frame(1, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0x1E)));
    assertTrue(sketch.optFreeze.isSelected());
    assertEquals(0, sketch.stopAfterNextFill);
  }

  @Test
  public void sensitivityAndTimeBaseSetTheCommand() {
    click(10, 60);
    assertEquals(1, sketch.ToPic.SensA);
    assertTrue(sketch.optTriggerSensA.isVisible());
    click(870, 280);
    assertEquals(2667, sketch.ToPic.SampleRate);
    assertEquals(750, sketch.ToPic.NumDataPoints);
  }

  @Test
  public void switchingOffATriggersChannelDropsTheTriggerToOff() {
    // A sensitivity choice for A makes the A trigger option available, and 990,160 selects it; the
    // click at 10,20 then turns A off.
    click(10, 40);
    click(990, 160);
    assertTrue(sketch.sdrTriggerA.isVisible());
    assertTrue(sketch.optTrigARising.isVisible());
    click(10, 20);
    assertFalse(sketch.optTriggerSensA.isVisible());
    assertFalse(sketch.sdrTriggerA.isVisible());
    assertTrue(sketch.optTriggerOff.isSelected());
  }

  @Test
  public void uncheckingADigitalTriggerChannelDropsTheTriggerToOff() {
    // setSelected from code calls no handler, so the D1 trigger option's visibility is set by hand
    // to match a checked D1.
    sketch.cbxD1.setSelected(true);
    sketch.optTriggerD1.setVisible(true);
    click(990, 200);
    assertTrue(sketch.sdrTriggerD1.isVisible());
    click(10, 540);
    assertFalse(sketch.optTriggerD1.isVisible());
    assertFalse(sketch.sdrTriggerD1.isVisible());
    assertTrue(sketch.optTriggerOff.isSelected());
  }

  @Test
  public void powerCheckboxSetsThePowerBit() throws Exception {
    sketch.cbxPowerOn.setSelected(true);
    sketch.ToPic.PowerOn = 1;
    sketch.ToPic.SensA = 0;
    sketch.ToPic.SensB = 0;
    click(870, 12);
    // Byte 4 is the first payload byte after the report number, the index and 0x0D 0x00. With both
    // sensitivities 0 it is just the power bit times 64, so 0 shows that the click cleared it.
    assertEquals(0, request()[4]);
  }

  @Test
  public void printSavesTheScreen() throws Exception {
    File shot = new File(folder, "screenshot.png");
    click(940, 625);
    // The file is expected only once draw has run after the click.
    sketch.draw();
    assertTrue(shot.length() > 0);
  }

  @Test
  public void comboChoicesReachThePacket() throws Exception {
    click(990, 290);
    click(990, 350);
    click(990, 315);
    click(990, 395);
    click(990, 345);
    click(990, 405);
    click(990, 370);
    click(990, 470);
    byte[] w = request();
    // With 5 points and rate 5333 (0x14D5), none of the earlier bytes is escaped. So bytes 9 to 14
    // are function type, function frequency high and low, digital type, and digital frequency high
    // and low.
    assertArrayEquals(new int[] { 2, 0, 3, 2, 0, 4 }, new int[] { w[9], w[10], w[11], w[12], w[13], w[14] });
  }

  @Test
  public void triggerChoiceAndLevelReachThePacket() throws Exception {
    click(10, 40);
    click(990, 160);
    // Bytes 15 and 16 are trigger type and level: type 1 with level 64 before the drag, and level
    // 100 after the slider is dragged down 35 pixels.
    assertArrayEquals(new byte[] { 1, 64 }, Arrays.copyOfRange(request(), 15, 17));
    mouse(MouseEvent.PRESS, 95, 70);
    mouse(MouseEvent.DRAG, 95, 105);
    mouse(MouseEvent.RELEASE, 95, 105);
    assertArrayEquals(new byte[] { 1, 100 }, Arrays.copyOfRange(request(), 15, 17));
    click(10, 20);
    assertEquals(0, request()[15]);
  }

  @Test
  public void countAndFrequencyShowAfterAReply() throws Exception {
    sketch.ToPic.NumDataPoints = 1;
    request();
    // The count is 0x0102 = 258 and the frequency 50. The label's text is read by reflection
    // because the control offers no getter.
    reply(reports(frame(1, 0, 100, 0x01, 0x02, 0, 50, 0, 0, 0, 0x1E)));
    Field text = GComponent.class.getDeclaredField("text");
    text.setAccessible(true);
    assertEquals("Count: 258  Freq: 50Hz", text.get(sketch.lblCountFreq));
  }

  @Test
  public void saveWritesThePlottedSamples() throws Exception {
    sketch.ToPic.NumDataPoints = 1;
    request();
    // One sample, A 5 and B 6, with digital byte 0x0E, which the earlier reply test shows as D1
    // high.
    reply(reports(frame(1, 0, 100, 0, 0, 0, 0, 5, 6, 0, 0x0E)));
    click(860, 625);
    List<String> lines = Files.readAllLines(new File(folder, "data.csv").toPath());
    assertEquals(751, lines.size());
    assertEquals("A,B,D1,D2,D3,D4", lines.get(0));
    assertEquals("5,6,1,0,0,0", lines.get(750));
  }
}
