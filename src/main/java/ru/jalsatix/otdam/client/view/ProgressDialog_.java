/*
 * Subclass of ProgressDialog that inflates dialog_progress when the parent supplies no view, binds
 * progressBar after onViewCreated, then calls the parent's init. A builder creates instances that
 * carry arguments. contentView_ lives from onCreateView to onDestroyView, and view lookups outside
 * that span return null.
 */
package ru.jalsatix.otdam.client.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.jalsatix.otdam.client.R;

public final class ProgressDialog_
    extends ProgressDialog
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public<T extends View> T internalFindViewById(int id) {
        // Returns null instead of throwing when there is no view, for example after onDestroyView.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment returns no view by default, so the layout is normally inflated here;
        // attachToRoot is false because the fragment manager attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.dialog_progress, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // With progressBar cleared, setProgress only stores the value until the next view is
        // bound.
        progressBar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens after the view exists, so the lookup of progress_bar in onViewChanged
        // can succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ProgressDialog_.FragmentBuilder_ builder() {
        return new ProgressDialog_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        progressBar = hasViews.internalFindViewById(R.id.progress_bar);
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ProgressDialog_.FragmentBuilder_, ProgressDialog>
    {


        @Override
        public ProgressDialog build() {
            // Builds this subclass rather than ProgressDialog, so view binding and init take
            // place; args is the builder's bundle.
            ProgressDialog_ fragment_ = new ProgressDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
