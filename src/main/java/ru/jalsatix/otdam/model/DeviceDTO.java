/*
 * Serializable record of a device: its id, pass code, registration id, owning person, coordinates
 * and tags. The numeric fields are boxed and start null, so an unset person or position reads as
 * null rather than zero. A RequestDTO carries one of these alongside each payload.
 */
package ru.jalsatix.otdam.model;

import java.io.Serializable;
import java.util.List;

public class DeviceDTO implements Serializable {

    private Long id;
    private String passCode;
    private String regId;
    private Long personId;
    /**
     * Null means no position is set; 0.0 would be a real point on the map.
     */
    private Double latitude;
    private Double longitude;
    private List<String> tags;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPassCode() {
        return passCode;
    }

    public void setPassCode(String passCode) {
        this.passCode = passCode;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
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

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
