// Stand-in for G4P's guicomponents: a group of options of which one at a time is selected.
package guicomponents;

import java.util.ArrayList;

public class GOptionGroup {
  ArrayList<GOption> options = new ArrayList<GOption>();

  public void addOption(GOption option) {
    options.add(option);
    option.group = this;
  }

  public void setSelected(GOption option) {
    option.setSelected(true);
  }

  GOption selected() {
    for (GOption o : options)
      if (o.selected)
        return o;
    return null;
  }
}
