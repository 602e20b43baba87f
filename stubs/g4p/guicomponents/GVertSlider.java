// Stand-in for G4P's guicomponents: a vertical slider whose value runs from min at the top to max
// at the bottom as its thumb is dragged.
package guicomponents;

import processing.core.PApplet;

public class GVertSlider extends GComponent {
  int value, min, max;

  public GVertSlider(PApplet app, int x, int y, int width, int height) {
    super(app, null, x, y, width, height);
  }

  public void setLimits(int initial, int min, int max) {
    value = initial;
    this.min = min;
    this.max = max;
  }

  public int getValue() {
    return value;
  }

  void press(int mx, int my) {
    G4P.dragging = this;
  }

  // A drag that changes the value calls the sketch's handleSliderEvents(slider).
  void drag(int my) {
    int before = value;
    value = PApplet.constrain(min + Math.round((my - y) * (max - min) / (float) height), min, max);
    if (value != before)
      fire("handleSliderEvents", GVertSlider.class, this);
  }

  void draw() {
    app.stroke(colour(2));
    app.fill(colour(0));
    app.rect(x, y, width, height);
    app.fill(255);
    app.rect(x, y + (value - min) * (height - 4) / (max - min), width, 4);
  }
}
