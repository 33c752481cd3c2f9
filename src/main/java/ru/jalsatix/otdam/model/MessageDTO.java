/*
 * Serializable chat message: id, sender and recipient ids, text, creation time and place id, each
 * boxed and null until set. The class only stores values and checks nothing, so a null id or time
 * must be handled by whoever reads it.
 */
package ru.jalsatix.otdam.model;

import java.io.Serializable;

public class MessageDTO implements Serializable {

    private Long id;
    private Long from;
    private Long to;
    private String text;
    private Long createTime;
    private Long placeId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getPlaceId() {
        return placeId;
    }

    public void setPlaceId(Long placeId) {
        this.placeId = placeId;
    }
}
