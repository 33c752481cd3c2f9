/*
 * Exercises the sign-in flow. Device registration runs through RegistrationIntentService, which
 * stores a registration token and a server device id in the preferences. LoginActivity_ keeps its
 * sign-in buttons hidden until that has happened. Google and VK results are fed back through
 * Robolectric shadows, and the tests check what ends up in the preferences and on the server: the
 * person tied to the device, auth system, name and photo URL. They also check failure toasts and
 * alerts, the progress dialog closing, and sign-out untying the person while the login screen
 * stays open.
 */
package ru.jalsatix.otdam.client.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.vk.sdk.VKAccessToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.jalsatix.otdam.client.AppTest;
import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.background.RegistrationIntentService;
import ru.jalsatix.otdam.client.service.RestService_;
import ru.jalsatix.otdam.client.util.DeviceBuilder;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.model.AuthDTO;
import ru.jalsatix.otdam.model.DeviceDTO;
import ru.jalsatix.otdam.model.RequestDTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void startWithoutPersonOpensLoginWaitingForToken() throws Exception {
        // With no signed-in person, the main activity immediately starts LoginActivity_.
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());

        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class, next).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.google_sign_in_button).getVisibility());

        // The registration service that the main activity started is taken from the application
        // shadow and run by hand. Only after it runs do the sign-in buttons become visible.
        Intent service = shadowOf(main.get().getApplication()).getNextStartedService();
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        String token = PrefsUtil.get().getRegId();
        assertNotNull(token);
        assertEquals(View.VISIBLE, login.findViewById(R.id.google_sign_in_button).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.vk_sign_in_button).getVisibility());
        // Device registration is asynchronous; the server device must carry the same token stored
        // locally.
        waitFor(() -> PrefsUtil.get().getDeviceId() != null);
        assertEquals(token, server.getDevice(PrefsUtil.get().getDeviceId()).getRegId());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void googleSignInStoresPersonAndOpensMain() throws Exception {
        LoginActivity_ login = registeredLogin();
        Long deviceId = PrefsUtil.get().getDeviceId();
        googleResult(login, new Intent().putExtra("idToken", "g1").putExtra("displayName", "Ann")
                .putExtra("photoUrl", "https://otdam.example/a?id=1"));
        waitFor(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        // A fresh sign-in asks the main activity for an initial load through the INITIAL_LOAD
        // extra.
        assertTrue(main.getBooleanExtra(LoginActivity.INITIAL_LOAD, false));

        // PrefsUtil is initialised again so the values are read back through a fresh instance.
        PrefsUtil.init(login);
        PrefsUtil prefs = PrefsUtil.get();
        assertEquals(server.getDevice(deviceId).getPersonId(), Long.valueOf(prefs.getPersonId()));
        assertEquals(deviceId, prefs.getDeviceId());
        assertEquals(LoginActivity.GOOGLE, prefs.getAuthSystem());
        assertEquals("Ann", prefs.getPersonName());
        assertEquals("https://otdam.example/a?id=1&sz=96", prefs.getPersonPhoto());
    }

    @Test
    public void googleSignInFailuresStayOnLogin() throws Exception {
        LoginActivity_ login = registeredLogin();
        // An empty result intent makes sign-in fail with a "Sign-in cancelled" toast.
        googleResult(login, new Intent());
        assertEquals("Google auth failed: Sign-in cancelled", ShadowToast.getTextOfLatestToast());

        // A device id the server does not know produces the device_not_found toast. The test then
        // waits until the stored device id names a device the server has. No person is stored and
        // the login screen stays open.
        PrefsUtil.get().setDeviceId(99L);
        googleResult(login, new Intent().putExtra("idToken", "g1"));
        waitFor(() -> server.getDevice(PrefsUtil.get().getDeviceId()) != null);
        assertEquals(login.getString(R.string.device_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, PrefsUtil.get().getPersonId());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void vkSignInTiesDeviceToVkPerson() throws Exception {
        LoginActivity_ login = registeredLogin();
        // The VK button starts VKServiceActivity for a result and shows the progress dialog tagged
        // "userProgressDialog".
        login.findViewById(R.id.vk_sign_in_button).performClick();
        Intent vk = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.vk.sdk.VKServiceActivity", vk.getComponent().getClassName());
        // Back closes the progress dialog.
        waitFor(() -> progress(login) != null);
        progress(login).getDialog().onBackPressed();
        waitFor(() -> progress(login) == null);

        // VK's user request fails here: its alert shows and the progress dialog closes.
        login.findViewById(R.id.vk_sign_in_button).performClick();
        VKAccessToken.tokenFromUrlString("access_token=vk1&user_id=42").save();
        shadowOf(login).receiveResult(vk, Activity.RESULT_OK, new Intent());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        waitFor(() -> progress(login) == null);
        AlertDialog userAlert = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.vk_sign_in_button).performClick();

        // Builds by hand the VK auth request the activity would send after a successful user
        // lookup, and passes it straight to requestVkAuthToken.
        DeviceDTO device = new DeviceBuilder(login).build();
        RequestDTO<AuthDTO> request = new RequestDTO<>();
        request.setDevice(device);
        AuthDTO auth = new AuthDTO();
        auth.setAuthSystem(AuthDTO.AuthSystem.VK);
        auth.setToken("vk1");
        auth.setAuthId("42");
        auth.setUserName("Ivan Petrov");
        request.setPayload(auth);
        login.requestVkAuthToken(request, device);
        // The server ties the device to a new person named after the VK user name in the request.
        waitFor(() -> server.getDevice(device.getId()).getPersonId() != null);
        Long personId = server.getDevice(device.getId()).getPersonId();
        assertEquals("Ivan Petrov", RestService_.getInstance_(login).getPerson(personId).getName());
        // The photo request to VK fails too, which also closes the progress dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != userAlert);
        waitFor(() -> progress(login) == null);
    }

    /**
     * Returns null when no fragment is registered under that tag, which is how the waits detect
     * the dialog closing.
     */
    private static DialogFragment progress(LoginActivity_ login) {
        return (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("userProgressDialog");
    }

    @Test
    public void signOutUntiesPersonAndStaysOnLogin() throws Exception {
        for (String system : new String[]{LoginActivity.GOOGLE, LoginActivity.VK}) {
            signIn("Ann");
            PrefsUtil.get().setAuthSystem(system);
            Long deviceId = PrefsUtil.get().getDeviceId();
            LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class,
                    new Intent().putExtra(LoginActivity.REVOKE_AUTH, true)).setup().get();
            waitFor(() -> PrefsUtil.get().getPersonId() == 0);
            assertNull(server.getDevice(deviceId).getPersonId());
            PrefsUtil.init(login);
            assertEquals(0, PrefsUtil.get().getPersonId());
            assertNull(PrefsUtil.get().getAuthSystem());
            assertFalse(login.isFinishing());
            assertEquals(View.VISIBLE, login.findViewById(R.id.google_sign_in_button).getVisibility());
        }
    }

    /**
     * Runs registration directly with an empty intent and waits for the device id before building
     * the login screen, so the sign-in buttons are already visible.
     */
    private LoginActivity_ registeredLogin() throws Exception {
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();
        waitFor(() -> PrefsUtil.get().getDeviceId() != null);
        return Robolectric.buildActivity(LoginActivity_.class, new Intent()).setup().get();
    }

    /**
     * Clicks the Google button and answers the started activity with RESULT_OK every time.
     * Failures are therefore expressed only through the extras of result.
     */
    private static void googleResult(LoginActivity_ login, Intent result) {
        login.findViewById(R.id.google_sign_in_button).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, result);
    }
}
