/*
 * Loads a person by the id in the ChatActivity.PERSON extra on a background thread, then shows the
 * name, window title and photo on the main thread. init starts the load once views are bound. A
 * missing extra becomes id 0, which is passed to getPerson as it is. A null reply leaves the
 * screen unchanged.
 */
package ru.jalsatix.otdam.client.view;

import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.service.RestService;
import ru.jalsatix.otdam.model.PersonDTO;

/**
 * The profile of the person given in the ChatActivity.PERSON extra: name and photo.
 */
@EActivity(R.layout.activity_user)
public class UserActivity extends AppCompatActivity {

    @ViewById(R.id.user_name)
    TextView nameView;

    @ViewById(R.id.user_photo)
    ImageView photoView;

    @Bean
    RestService restService;

    @AfterViews
    void init() {
        loadPerson(getIntent().getLongExtra(ChatActivity.PERSON, 0));
    }

    @Background
    void loadPerson(long personId) {
        // Network call; @Background keeps it off the main thread.
        PersonDTO person = restService.getPerson(personId);
        if (person != null) {
            showPerson(person);
        }
    }

    @UiThread
    void showPerson(PersonDTO person) {
        nameView.setText(person.getName());
        setTitle(person.getName());
        // With no photo URL, the image view keeps whatever the layout gave it.
        if (person.getPhoto() != null) {
            ImageLoader.getInstance().displayImage(person.getPhoto(), photoView);
        }
    }
}
