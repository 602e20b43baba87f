// Stand-in for G4P's guicomponents: a line of text, with a border and a filled background if set.
package guicomponents;

import processing.core.PApplet;

public class GLabel extends GComponent {
  int border;
  boolean opaque = false;

  public GLabel(PApplet app, String text, int x, int y, int width, int height) {
    super(app, text, x, y, width, height);
  }

  public void setBorder(int border) {
    this.border = border;
  }

  public void setOpaque(boolean opaque) {
    this.opaque = opaque;
  }

  public void setText(String text) {
    this.text = text;
  }

  void draw() {
    box(text, y, opaque, border > 0, false);
  }
}
