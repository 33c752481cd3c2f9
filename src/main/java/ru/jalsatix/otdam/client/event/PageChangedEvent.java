package ru.jalsatix.otdam.client.event;

/**
 * Posted when the main screen switches to the page at this drawer position.
 */
public class PageChangedEvent {

    private final int position;

    public PageChangedEvent(int position) {
        this.position = position;
    }
}
