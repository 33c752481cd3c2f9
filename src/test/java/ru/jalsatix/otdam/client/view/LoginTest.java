package ru.jalsatix.otdam.client.view;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void startWithoutPersonOpensLoginWaitingForToken() throws Exception {
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());

        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class, next).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.google_sign_in_button).getVisibility());
    }
}
