package ru.jalsatix.otdam.client.util;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

/**
 * Selection of several list items while a contextual action runs; selected rows are marked.
 */
public class MultiChoiceHelper<T> {

    private static final int SELECTED_COLOR = 0x6633B5E5;

    private final ListView listView;
    private final Set<T> selected = new HashSet<>();
    private boolean inProgress;

    public MultiChoiceHelper(ListView listView) {
        this.listView = listView;
    }

    public void start() {
        selected.clear();
        inProgress = true;
    }

    /**
     * Ends the selection and unmarks every row.
     */
    public void stop() {
        inProgress = false;
        selected.clear();
        for (int i = 0; i < listView.getChildCount(); i++) {
            listView.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Toggles the item and marks or unmarks its row.
     */
    public void setSelected(View view, T item) {
        boolean isSelected = !selected.remove(item);
        if (isSelected) {
            selected.add(item);
        }
        view.setBackgroundColor(isSelected ? SELECTED_COLOR : Color.TRANSPARENT);
    }

    public Set<T> getSelectedItems() {
        return selected;
    }
}
