// Stand-in for G4P's guicomponents: what the replacement's controls share, each one a box on the
// applet that draws itself and takes presses.
package guicomponents;

import java.util.Arrays;
import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PFont;

public abstract class GComponent {
  static final HashMap<String, PFont> fonts = new HashMap<String, PFont>();
  PApplet app;
  String text;
  int x, y, width, height;
  int scheme = G4P.scheme;
  boolean visible = true;
  PFont font;

  GComponent(PApplet app, String text, int x, int y, int width, int height) {
    this.app = app;
    this.text = text;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    G4P.add(this);
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setFont(String fontname, int fontsize) {
    String key = fontname + fontsize;
    if (!fonts.containsKey(key))
      fonts.put(key, app.createFont(fontname, fontsize));
    font = fonts.get(key);
  }

  public void setColorScheme(int colorScheme) {
    scheme = colorScheme;
  }

  boolean over(int mx, int my) {
    return mx >= x && mx < x + width && my >= y && my < y + height;
  }

  abstract void draw();

  void press(int mx, int my) {
  }

  int colour(int part) {
    return 0xFF000000 | G4P.SCHEMES[scheme][part];
  }

  void label(String s, float tx, float ty, int align) {
    app.fill(colour(1));
    if (font != null)
      app.textFont(font);
    app.textAlign(align, PApplet.CENTER);
    app.text(s, tx, ty);
  }

  void box(String s, int by, boolean filled, boolean border, boolean centred) {
    if (border)
      app.stroke(colour(2));
    else
      app.noStroke();
    if (filled)
      app.fill(colour(0));
    else
      app.noFill();
    app.rect(x, by, width, height);
    label(s, centred ? x + width / 2 : x + 4, by + height / 2, centred ? PApplet.CENTER : PApplet.LEFT);
  }

  // Calls the sketch's handler; a sketch without one only gets a warning.
  void fire(String handler, Class<?> type, Object... args) {
    Class<?>[] types = new Class<?>[args.length];
    Arrays.fill(types, type);
    try {
      app.getClass().getMethod(handler, types).invoke(app, args);
    }
    catch (NoSuchMethodException e) {
      G4P.warn("the sketch has no " + handler);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
