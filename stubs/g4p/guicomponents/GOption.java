// Stand-in for G4P's guicomponents: an option button; a click selects it, clears the one selected
// before in its group and calls the sketch's handleOptionEvents(selected, deselected).
package guicomponents;

import processing.core.PApplet;

public class GOption extends GComponent {
  GOptionGroup group;
  boolean selected = false;

  public GOption(PApplet app, String text, int x, int y, int width) {
    super(app, text, x, y, width, 18);
  }

  // Set from code: no handler is called.
  public void setSelected(boolean selected) {
    if (selected && group != null)
      for (GOption o : group.options)
        o.selected = false;
    this.selected = selected;
  }

  public boolean isSelected() {
    return selected;
  }

  void press(int mx, int my) {
    if (selected)
      return;
    GOption before = group == null ? null : group.selected();
    setSelected(true);
    fire("handleOptionEvents", GOption.class, this, before);
  }

  void draw() {
    app.stroke(colour(2));
    app.fill(255);
    app.ellipse(x + 7, y + 9, 10, 10);
    if (selected) {
      app.fill(colour(2));
      app.ellipse(x + 7, y + 9, 5, 5);
    }
    label(text, x + 15, y + 8, PApplet.LEFT);
  }
}
