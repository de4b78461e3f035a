/*
 * Stand-in for SpinnerViewPop's list item (the SpinnerViewPop demo library), which no registry
 * here serves; in the package the app's imports name. An entry of the popup list: the name shown,
 * its value, and whether it is the chosen one.
 */
package model;

public class SpinnerItem {
    private String name;
    private String value;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
