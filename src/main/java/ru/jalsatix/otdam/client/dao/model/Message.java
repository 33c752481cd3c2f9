/*
 * Maps the message table: each row belongs to one Chat through the chat_id foreign column and
 * keeps the server id, sender, text, date, status code and an optional place id and name.
 */
package ru.jalsatix.otdam.client.dao.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One chat message. messageId is the server's id; status is 0 sending, 10 sent, 20 viewed, 30
 * error for own messages, and -10 received, -20 reported read for the other person's.
 */
@DatabaseTable(tableName = "message")
public class Message {

    /**
     * Local row id generated by the database, independent of messageId, which is a nullable Long.
     */
    @DatabaseField(generatedId = true)
    private Long id;

    /**
     * Only the chat's id is stored in chat_id; a Message read back holds a Chat filled with just
     * that id unless it is refreshed.
     */
    @DatabaseField(foreign = true, columnName = "chat_id")
    private Chat chat;

    @DatabaseField
    private Long messageId;

    @DatabaseField
    private Long from;

    @DatabaseField
    private String text;

    /**
     * Chat sorts its messages by this column.
     */
    @DatabaseField
    private Date date;

    /**
     * A plain int, so a message saved without setting it holds 0.
     */
    @DatabaseField
    private int status;

    @DatabaseField
    private Long placeId;

    @DatabaseField
    private String placeName;

    /**
     * There is no getter; set the chat before saving so chat_id is written.
     */
    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getFrom() {
        return from;
    }

    public void setFrom(Long from) {
        this.from = from;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Long getPlaceId() {
        return placeId;
    }

    public void setPlaceId(Long placeId) {
        this.placeId = placeId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }
}
