// Stand-in for the cunoraz tagview library: one tag shown in a TagView.
package com.cunoraz.tagview;

public class Tag {

    public final String text;

    public Tag(String text) {
        this.text = text;
    }
}
