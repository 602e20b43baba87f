// Stand-in for G4P's guicomponents: a drop-down list; a click opens it over the controls below, a
// click on an entry selects it and calls the sketch's handleComboEvents(combo).
package guicomponents;

import processing.core.PApplet;

public class GCombo extends GComponent {
  String[] options;
  int rowsShown;
  int selected = 0;

  public GCombo(PApplet app, String[] options, int rowsShown, int x, int y, int width) {
    super(app, null, x, y, width, 20);
    this.options = options;
    this.rowsShown = rowsShown;
  }

  public void setSelected(int index) {
    selected = index;
  }

  public int selectedIndex() {
    return selected;
  }

  public String selectedText() {
    return options[selected];
  }

  void press(int mx, int my) {
    G4P.open = this;
  }

  // With the list open, any click closes it; a click on an entry also selects that entry.
  void pick(int mx, int my) {
    G4P.open = null;
    int row = (my - y) / height - 1;
    if (mx >= x && mx < x + width && my >= y + height && row < rows()) {
      selected = row;
      fire("handleComboEvents", GCombo.class, this);
    }
  }

  int rows() {
    return Math.min(rowsShown, options.length);
  }

  void draw() {
    box(options[selected] + "  v", y, true, true, false);
  }

  void drawList() {
    for (int i = 0; i < rows(); i++)
      box(options[i], y + (i + 1) * height, true, true, false);
  }
}
