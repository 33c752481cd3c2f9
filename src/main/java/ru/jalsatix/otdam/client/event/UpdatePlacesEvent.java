package ru.jalsatix.otdam.client.event;

import ru.jalsatix.otdam.model.PlaceDTO;

/**
 * Asks the map to reload its places; with a place, to show that place.
 */
public class UpdatePlacesEvent {

    private PlaceDTO place;

    public UpdatePlacesEvent() {
    }

    public UpdatePlacesEvent(PlaceDTO place) {
        this.place = place;
    }

    public PlaceDTO getPlace() {
        return place;
    }
}
