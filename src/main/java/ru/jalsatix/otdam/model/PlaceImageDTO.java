/*
 * Serializable holder for the URL of one place image; the URL is null until set.
 */
package ru.jalsatix.otdam.model;

import java.io.Serializable;

public class PlaceImageDTO implements Serializable {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
