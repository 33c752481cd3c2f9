/*
 * Serializable notice from one id to another that names a set of message ids. The set is null
 * until it is set, and because it is a Set, a repeated id counts once.
 */
package ru.jalsatix.otdam.model;

import java.io.Serializable;
import java.util.Set;

public class NotifyMessageDTO implements Serializable {

    private Long from;
    private Long to;
    private Set<Long> messagesId;

    public Long getFrom() {
        return from;
    }

    public void setFrom(Long from) {
        this.from = from;
    }

    public Long getTo() {
        return to;
    }

    public void setTo(Long to) {
        this.to = to;
    }

    public Set<Long> getMessagesId() {
        return messagesId;
    }

    public void setMessagesId(Set<Long> messagesId) {
        this.messagesId = messagesId;
    }
}
