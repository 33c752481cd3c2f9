// Stand-in for the cunoraz tagview library: a horizontal row of tags, one TextView per tag
// showing its text; a tap on one reports the tag and its position to the listener.
package com.cunoraz.tagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagView extends LinearLayout {

    public interface OnTagClickListener {
        void onTagClick(Tag tag, int position);
    }

    private final List<Tag> tags = new ArrayList<>();
    private OnTagClickListener listener;

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    /** The tags shown, in order (read-only). */
    public List<Tag> getTags() {
        return Collections.unmodifiableList(tags);
    }

    public void addTags(String[] texts) {
        if (texts == null) {
            return;
        }
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        for (String text : texts) {
            final Tag tag = new Tag(text);
            final int position = tags.size();
            tags.add(tag);
            TextView view = new TextView(getContext());
            view.setText(text);
            view.setPadding(padding, padding, padding, padding);
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTagClick(tag, position);
                    }
                }
            });
            addView(view);
        }
    }
}
