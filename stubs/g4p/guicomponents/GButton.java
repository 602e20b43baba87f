// Stand-in for G4P's guicomponents: a button; a click sets eventType to 769 and calls the sketch's
// handleButtonEvents(button).
package guicomponents;

import processing.core.PApplet;

public class GButton extends GComponent {
  public int eventType;
  int border, textAlign;

  public GButton(PApplet app, String text, int x, int y, int width, int height) {
    super(app, text, x, y, width, height);
  }

  public void setBorder(int border) {
    this.border = border;
  }

  // 1 centres the text; any other value puts it on the left.
  public void setTextAlign(int align) {
    textAlign = align;
  }

  void press(int mx, int my) {
    eventType = 769;
    fire("handleButtonEvents", GButton.class, this);
  }

  void draw() {
    box(text, y, true, border > 0, textAlign == 1);
  }
}
