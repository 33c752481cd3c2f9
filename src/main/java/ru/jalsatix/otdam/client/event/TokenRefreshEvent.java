package ru.jalsatix.otdam.client.event;

/**
 * Posted once the push token is stored.
 */
public class TokenRefreshEvent {
}
