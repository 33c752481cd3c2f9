/*
 * Maps the chat table: one row per other person, keyed by that person's id, with display name,
 * photo and last update time, plus the messages that point back here through their chat_id column.
 */
package ru.jalsatix.otdam.client.dao.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A chat with one other person, whose id is the chat's id.
 */
@DatabaseTable(tableName = "chat")
public class Chat {

    /**
     * The id is assigned by the caller, not generated, so saving with an existing person id
     * addresses that same row.
     */
    @DatabaseField(id = true)
    private Long personId;

    @DatabaseField
    private String personName;

    @DatabaseField
    private String personPhoto;

    @DatabaseField
    private Date lastUpdate;

    /**
     * Filled by OrmLite when a chat is read from the database, with messages ordered by their date
     * column; there is no setter.
     */
    @ForeignCollectionField(orderColumnName = "date")
    private ForeignCollection<Message> messages;

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonPhoto() {
        return personPhoto;
    }

    public void setPersonPhoto(String personPhoto) {
        this.personPhoto = personPhoto;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public ForeignCollection<Message> getMessages() {
        return messages;
    }
}
