// Stand-in for G4P's guicomponents, which no registry serves: a small working replacement with only
// what the sketch calls. G4P holds the shared settings and hands the applet's draw and mouse events
// on to the controls.
package guicomponents;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class G4P {
  // Colour schemes, each a control's fill, text and border colour.
  static final int[][] SCHEMES = {
    {0xE0E0E0, 0x000000, 0x404040}, {0xFFFFFF, 0x000000, 0x808080}, {0xC0D8F0, 0x000000, 0x204080},
    {0xD0F0C0, 0x000000, 0x206020}, {0xF0D0C0, 0x000000, 0x802020}, {0xF0F0C0, 0x000000, 0x606020},
    {0x404040, 0xFFFFFF, 0x000000}, {0x5A2A9A, 0xFFFFFF, 0x000000}
  };
  static int scheme = 0;
  static boolean messages = true;
  static boolean mouseOver = false;
  static int overCursor = PApplet.HAND;
  static PApplet app;
  static final ArrayList<GComponent> controls = new ArrayList<GComponent>();
  static GVertSlider dragging;
  static GCombo open;

  public static void setColorScheme(PApplet papp, int colorScheme) {
    scheme = colorScheme;
  }

  public static void messagesEnabled(boolean enable) {
    messages = enable;
  }

  public static void setMouseOverEnabled(boolean enable) {
    mouseOver = enable;
  }

  public static void cursor(int cursorShape) {
    overCursor = cursorShape;
  }

  static void warn(String message) {
    if (messages)
      System.out.println("G4P: " + message);
  }

  // The first control of an applet registers the controls' draw and mouseEvent with it.
  static void add(GComponent control) {
    if (app != control.app) {
      app = control.app;
      G4P events = new G4P();
      app.registerMethod("draw", events);
      app.registerMethod("mouseEvent", events);
    }
    controls.add(control);
  }

  // Runs after the sketch's draw, so the controls show on top of its panels; an open list goes last.
  public void draw() {
    app.pushStyle();
    for (GComponent c : controls)
      if (c.visible)
        c.draw();
    if (open != null)
      open.drawList();
    app.popStyle();
  }

  public void mouseEvent(MouseEvent e) {
    int x = e.getX(), y = e.getY();
    if (e.getAction() == MouseEvent.PRESS) {
      if (open != null) {
        open.pick(x, y);
        return;
      }
      for (GComponent c : controls)
        if (c.visible && c.over(x, y)) {
          c.press(x, y);
          return;
        }
    }
    else if (e.getAction() == MouseEvent.DRAG && dragging != null)
      dragging.drag(y);
    else if (e.getAction() == MouseEvent.RELEASE)
      dragging = null;
    else if (e.getAction() == MouseEvent.MOVE && mouseOver) {
      boolean over = false;
      for (GComponent c : controls)
        over |= c.visible && c.over(x, y);
      app.cursor(over ? overCursor : PApplet.ARROW);
    }
  }
}
