package ru.jalsatix.otdam.client.event;

/**
 * A new hashtag filter for the map and the list; null clears it.
 */
public class PlaceFilterEvent {

    private final String filter;

    public PlaceFilterEvent(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
