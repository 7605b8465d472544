package eye.vodel.common.screen;

import eye.util.event.HandlerRegistration;
import eye.util.event.handler.BeforeSelectionEvent;
import eye.util.event.handler.SelectionEvent;
import eye.vodel.Vodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.ValueListChangedEvent;

import java.util.List;

/**
 * a vodel that provides the abstraction for the line of tabs for container
 * selection.
 *
 */
public class TabBarVodel<V> extends Vodel implements ValueChangeEvent.HasValueChangeHandlers,
        SelectionEvent.HasSelectionHandlers<Integer>, BeforeSelectionEvent.HasBeforeSelectionHandlers<Integer>,
        ValueListChangedEvent.HasValueListChangeHandlers<V> {
    /**
     * Starts at 0, so the first tab counts as selected before any call.
     */
    private int selected;

    /** parallel to choices; just for the tab labels, if any */
    private List<String> labels;

    private List<V> choices;
    private List<String> styles;

    @Override
    public HandlerRegistration addBeforeSelectionHandler(BeforeSelectionEvent.BeforeSelectionHandler<Integer> handler) {
        return addHandler(handler, BeforeSelectionEvent.BeforeSelectionHandler.class);
    }

    @Override
    public HandlerRegistration addSelectionHandler(SelectionEvent.SelectionHandler<Integer> handler) {
        return addHandler(handler, SelectionEvent.TYPE);
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeEvent.ValueChangeHandler handler) {
        return addHandler(handler, ValueChangeEvent.ValueChangeHandler.class);
    }

    /**
     * will be fired when the choices are set
     */
    @Override
    public HandlerRegistration addValueListChangedHandler(
            ValueListChangedEvent.ValueListChangedHandler handler) {
        return addHandler(handler, ValueListChangedEvent.TYPE);
    }

    public List<V> getChoices() {
        return choices;
    }

    /**
     * used to get the tab label - humanized
     *
     * @return
     */
    public List<String> getLabels() {
        return labels;
    }

    public int getSelectedIndex() {
        return selected;
    }

    public V getSelectedItem() {
        return choices.get(getSelectedIndex());
    }

    public List<String> getStyles() {
        return styles;
    }

    public final void setChoices(List<String> labels, List<V> choices) {
        setChoices(labels, choices, null);
    }

    /**
     * Provide a label for the tab that is not just the key string, and optionally a style to apply
     * to each tab - may be null (and is in most cases)
     *
     * @param labels
     * @param choices
     * @param styles
     *            may be null
     */
    public void setChoices(List<String> labels, List<V> choices, List<String> styles) {
        // Labels, and styles when given, must match choices one to one. The lists are stored as
        // given, not copied.
        assert choices.size() == labels.size();
        assert styles == null || styles.size() == choices.size();
        assert labels != styles;

        this.choices = choices;
        this.labels = labels;
        this.styles = styles;
        new ValueListChangedEvent().fireOn(this);
    }

    public void setSelectedIndex(int selected, boolean fireSelectionHandlers) {
        // Throws when no tabs are defined. choices is null until setChoices runs.
        if (choices.size() == 0) {
            throw new IllegalStateException("Cannot select an index before tabs are defined");
        }
        // Re-selecting the current index fires no events, even when handlers are requested.
        if (selected == this.selected) {
            return;
        }
        this.selected = selected;
        // The value change always fires; SelectionEvent fires only when requested.
        new ValueChangeEvent(fireSelectionHandlers).fireOn(this);
        if (fireSelectionHandlers) {
            SelectionEvent.fire(this, selected);
        }
    }

    /**
     * make a selection by the name of the target vodels
     *
     * @param choice
     */
    public void setSelectedItem(String choice) {
        // The string must equal one of the choices; selecting this way never fires selection
        // handlers.
        int selected = choices.indexOf(choice);
        assert selected != -1 : "key " + choice + " not a legal choice in " + choices;
        setSelectedIndex(selected, false);
    }

}
