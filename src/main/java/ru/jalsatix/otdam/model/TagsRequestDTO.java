/*
 * Serializable request holding a single tag string, null until set.
 */
package ru.jalsatix.otdam.model;

import java.io.Serializable;

public class TagsRequestDTO implements Serializable {

    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
