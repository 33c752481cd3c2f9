package ru.jalsatix.otdam.client.event;

import ru.jalsatix.otdam.model.PlaceDTO;

/**
 * The favourite tags changed; the source place, when there is one, is the place whose marker
 * must be redrawn.
 */
public class TagsChangedEvent {

    private final String tag;

    private PlaceDTO sourcePlace;

    public TagsChangedEvent(String tag) {
        this.tag = tag;
    }

    public PlaceDTO getSourcePlace() {
        return sourcePlace;
    }
}
