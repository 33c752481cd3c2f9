/*
 * Dialog fragment that keeps a progress value which may be set before or after its progress bar
 * exists. init copies the stored value onto the bar once views are bound, and setProgress updates
 * the bar directly when it is present.
 */
package ru.jalsatix.otdam.client.view;

import android.support.v4.app.DialogFragment;
import android.widget.ProgressBar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.jalsatix.otdam.client.R;

/**
 * A dialog with a progress bar from 0 to 100, shown while signing in and uploading photos.
 */
@EFragment(R.layout.dialog_progress)
public class ProgressDialog extends DialogFragment {

    @ViewById(R.id.progress_bar)
    ProgressBar progressBar;

    private int progress;

    @AfterViews
    void init() {
        progressBar.setProgress(progress);
    }

    /**
     * A null bar means views are not bound yet or were destroyed; the stored value is applied by
     * the next init.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }
}
