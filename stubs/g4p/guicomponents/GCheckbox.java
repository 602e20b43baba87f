// Stand-in for G4P's guicomponents: a check box; a click toggles it and calls the sketch's
// handleCheckboxEvents(checkbox).
package guicomponents;

import processing.core.PApplet;

public class GCheckbox extends GComponent {
  boolean selected = false;

  public GCheckbox(PApplet app, String text, int x, int y, int width) {
    super(app, text, x, y, width, 18);
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isSelected() {
    return selected;
  }

  void press(int mx, int my) {
    selected = !selected;
    fire("handleCheckboxEvents", GCheckbox.class, this);
  }

  void draw() {
    app.stroke(colour(2));
    app.fill(255);
    app.rect(x + 2, y + 4, 10, 10);
    if (selected) {
      app.line(x + 2, y + 4, x + 12, y + 14);
      app.line(x + 12, y + 4, x + 2, y + 14);
    }
    label(text, x + 15, y + 8, PApplet.LEFT);
  }
}
