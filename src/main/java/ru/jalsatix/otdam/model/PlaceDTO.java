/*
 * Serializable place with owner, name, description, tags, coordinates, radius, images, expiration
 * time and an auth hash. Equality and hashing read only id, so every other field can differ
 * between equal places. All fields start null.
 */
package ru.jalsatix.otdam.model;

import java.io.Serializable;
import java.util.List;

/**
 * A place to give things away. Places are equal by id, as map markers and tile sets key them.
 */
public class PlaceDTO implements Serializable {

    private Long id;
    private Long personId;
    private String name;
    private String description;
    /**
     * Lists are kept by reference: the getter returns the same list that was set, so a caller's
     * changes show in the place.
     */
    private List<String> tags;
    private Double latitude;
    private Double longitude;
    private Long radius;
    private List<PlaceImageDTO> images;
    private Long expirationTime;
    private String authHash;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Long getRadius() {
        return radius;
    }

    public void setRadius(Long radius) {
        this.radius = radius;
    }

    public List<PlaceImageDTO> getImages() {
        return images;
    }

    public void setImages(List<PlaceImageDTO> images) {
        this.images = images;
    }

    public Long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(Long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public String getAuthHash() {
        return authHash;
    }

    public void setAuthHash(String authHash) {
        this.authHash = authHash;
    }

    @Override
    public boolean equals(Object o) {
        // Example: two places with id 7 are equal even with different names. With a null id,
        // equals is false for every argument, the same object included, so such a place added to a
        // HashSet is not found by contains.
        return o instanceof PlaceDTO && id != null && id.equals(((PlaceDTO) o).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0; otherwise the Long's hash is used, so equal ids always give equal
        // hashes.
        return id != null ? id.hashCode() : 0;
    }
}
