/*
 * Serializable person with id, display name and photo URL; UserActivity shows the name as the
 * title and loads the photo only when it is not null.
 */
package ru.jalsatix.otdam.model;

import java.io.Serializable;

public class PersonDTO implements Serializable {

    private Long id;
    private String name;
    private String photo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
