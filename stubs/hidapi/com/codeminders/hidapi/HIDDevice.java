// Stand-in for hidapi and the USB scope, which is not on these machines. It speaks the sketch's
// framed protocol and computes every reply from the last command it received: A and B read the
// function generator, D1 reads the digital output, D2-D4 read low.
package com.codeminders.hidapi;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;

public class HIDDevice {
  static final int[] HZ = { 1, 5, 10, 50, 100 };
  static final double[] VOLTS_PER_DIV = { 1, 0.5, 0.25, 0.1 };
  protected long peer;
  int[] rx = new int[64];
  int rxIndex = 0;
  boolean got13 = false;
  String lastCommand = "";
  ArrayDeque<byte[]> reports = new ArrayDeque<byte[]>();
  long due = 0;
  // the scope's 40 MHz sample clock, which runs on from one reply to the next
  long tick = 0;
  int dCount = 0;
  int d1Before = 0;

  protected HIDDevice(long peer) {
    this.peer = peer;
  }

  public void enableBlocking() throws IOException {
  }

  public String getProductString() throws IOException {
    return "Stand-in scope";
  }

  // Byte 0 is the report number, byte 1 the index of the last byte. 0x0D 0x00 starts a packet,
  // 0x0D 0xFF ends it and 0x0D 0x0D is a literal 0x0D.
  public int write(byte[] data) throws IOException {
    for (int k = 2; k <= data[1]; k++) {
      int b = data[k] & 0xFF;
      if (got13) {
        got13 = false;
        if (b == 0x00)
          rxIndex = 0;
        else if (b == 0xFF)
          answer();
        else if (b == 0x0D)
          rx[rxIndex++] = b;
      }
      else if (b == 0x0D)
        got13 = true;
      else
        rx[rxIndex++] = b;
    }
    return data.length;
  }

  void answer() {
    int power = rx[0] >> 6 & 1, sensA = rx[0] >> 3 & 7, sensB = rx[0] & 7;
    int points = rx[1] << 8 | rx[2], rate = rx[3] << 8 | rx[4];
    int fnType = rx[5], fnFreq = rx[6] << 8 | rx[7];
    int digType = rx[8], digFreq = rx[9] << 8 | rx[10];
    String command = "PowerOn " + power + ", SensA " + sensA + ", SensB " + sensB + ", NumDataPoints " + points
        + ", SampleRate " + rate + ", FnType " + fnType + ", FnFreq " + fnFreq + ", DigType " + digType
        + ", DigFreq " + digFreq + ", TrigType " + rx[11] + ", TrigLevel " + rx[12];
    if (!command.equals(lastCommand))
      System.out.println("Scope command: " + command);
    lastCommand = command;

    ArrayList<Integer> samples = new ArrayList<Integer>();
    for (int n = 0; n < points; n++) {
      double t = tick / 40e6;
      double volts = fnType == 0 ? 0 : wave(fnType, t * HZ[fnFreq] % 1);
      int a = counts(volts, sensA), b = counts(volts, sensB);
      int d1 = digType == 2 ? (t * HZ[digFreq] % 1 < 0.5 ? 1 : 0) : digType;
      if (d1 == 1 && d1Before == 0)
        dCount++;
      d1Before = d1;
      samples.add(a & 0xFF);
      samples.add(b & 0xFF);
      samples.add((a >> 8) << 2 | b >> 8);
      samples.add((d1 == 1 ? 0 : 0x10) | 0x0E);
      tick += rate;
    }
    int usage = power == 0 ? 0 : fnType == 0 ? 100 : 120;
    int dFreq = digType == 2 ? HZ[digFreq] : 0;
    int[] head = { power, usage >> 8, usage & 0xFF, dCount >> 8 & 0xFF, dCount & 0xFF, dFreq >> 8, dFreq & 0xFF };

    ArrayList<Integer> out = new ArrayList<Integer>();
    out.add(0x0D);
    out.add(0x00);
    for (int i = 0; i < head.length + samples.size(); i++) {
      int b = i < head.length ? head[i] : samples.get(i - head.length);
      if (b == 0x0D)
        out.add(0x0D);
      out.add(b);
    }
    out.add(0x0D);
    out.add(0xFF);
    // 64-byte input reports: byte 0 is the count, the data stands in bytes 1 to count-1
    for (int i = 0; i < out.size(); i += 63) {
      byte[] report = new byte[64];
      int len = Math.min(63, out.size() - i);
      report[0] = (byte) (len + 1);
      for (int k = 0; k < len; k++)
        report[k + 1] = (byte) (int) out.get(i + k);
      reports.add(report);
    }
    // the reply is due once the samples are taken, at 25 ns a tick
    due = System.nanoTime() + 25L * rate * points;
  }

  static double wave(int fnType, double phase) {
    if (fnType == 1)
      return Math.sin(2 * Math.PI * phase);
    if (fnType == 2)
      return phase < 0.5 ? 1 : -1;
    return phase < 0.5 ? 4 * phase - 1 : 3 - 4 * phase;
  }

  // 100 counts a division about mid-scale, 512, clipped to 10 bits
  static int counts(double volts, int sens) {
    return Math.max(0, Math.min(1023, (int) Math.round(512 + volts / VOLTS_PER_DIV[sens] * 100)));
  }

  // Waits up to the timeout for the next report. The scope sends nothing unasked, so with no reply
  // pending this returns 0 once the timeout has passed.
  public int readTimeout(byte[] data, int milliseconds) {
    long wait = reports.isEmpty() ? milliseconds : Math.max(0, (due - System.nanoTime()) / 1000000);
    try {
      Thread.sleep(Math.min(wait, milliseconds));
    }
    catch (InterruptedException e) {
      return 0;
    }
    if (reports.isEmpty() || due > System.nanoTime())
      return 0;
    System.arraycopy(reports.poll(), 0, data, 0, 64);
    return data.length;
  }
}
