/*
 * Login screen that shows the Google and VK buttons once a GCM registration id is stored, either
 * on resume or when a TokenRefreshEvent arrives. Each sign-in path gets a provider token, wraps it
 * with a DeviceDTO built for this device in a RequestDTO, and sends it through
 * restService.authDevice on a serial background thread. A reply that carries a pass code stores
 * the device, person and map location in PrefsUtil and opens MainActivity_. A null reply or a
 * missing pass code resets the stored person and re-registers the device through updateDevice.
 * Started with REVOKE_AUTH, the screen makes the same server call with a null token and signs the
 * stored provider out, and a shared progress dialog covers each flow.
 */
package ru.jalsatix.otdam.client.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import ru.jalsatix.otdam.client.R;
import ru.jalsatix.otdam.client.event.TokenRefreshEvent;
import ru.jalsatix.otdam.client.service.RestService;
import ru.jalsatix.otdam.client.util.CommonUtil;
import ru.jalsatix.otdam.client.util.DeviceBuilder;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.model.AuthDTO;
import ru.jalsatix.otdam.model.DeviceDTO;
import ru.jalsatix.otdam.model.RequestDTO;

@EActivity(R.layout.activity_login)
public class LoginActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Boolean extra set to true on the MainActivity_ intent by authSuccess.
     */
    public static final String INITIAL_LOAD = "INITIAL_LOAD";

    /**
     * Boolean extra read in init. When true, the stored auth system is revoked: VK from onStart,
     * Google from onConnected.
     */
    public static final String REVOKE_AUTH = "REVOKE_AUTH";

    private static final String TAG = LoginActivity.class.getName();

    /**
     * Request code for the Google sign-in intent. onActivityResult checks it only when VK did not
     * handle the result.
     */
    private static final int RC_SIGN_IN = 0;

    private static final int RC_GET_TOKEN = 1;

    public static final int REQUEST_AUTH = 2;

    private static String VK_TOKEN_KEY = "VK_ACCESS_TOKEN";

    /**
     * VK permissions requested at login. The email returned with the token is forwarded in the
     * AuthDTO.
     */
    private static String VK_SCOPE[] = new String[]{"email"};

    public static final String GOOGLE = "GOOGLE";

    public static final String VK = "VK";

    @Bean
    RestService restService;

    private GoogleApiClient mGoogleApiClient;

    @ViewById(R.id.textViewSignIn)
    TextView textViewSignIn;

    @ViewById(R.id.google_sign_in_button)
    SignInButton googleLoginButton;

    @ViewById(R.id.vk_sign_in_button)
    Button vkLoginButton;

    @ViewById(R.id.textViewGcmReg)
    TextView textViewGcmReg;

    @ViewById(R.id.progressBarGcmReg)
    ProgressBar progressBarGcmReg;

    /**
     * Copied from the intent in init, and cleared only in onConnected on the Google path.
     */
    private boolean revokeAuth = false;

    /**
     * The most recently shown dialog. Each startProgressDialog replaces it, so stopProgressDialog
     * dismisses only the latest one.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
    }

    @AfterViews
    void init() {

        // The VK SDK must be initialized before VKSdk.login or VKSdk.onActivityResult are used.
        VKSdk.initialize(this);

        // The ID token is required because requestGoogleAuthToken sends getIdToken() to the
        // server. Profile and email provide the display name and photo stored on success.
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and reports
        // failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        revokeAuth = getIntent().getBooleanExtra(REVOKE_AUTH, false);

    }

    private void waitForGcmRegId() {
        // If a reg id is already stored, the buttons appear at once. Otherwise they stay hidden
        // until a TokenRefreshEvent arrives.
        if (PrefsUtil.get().getRegId() != null) {
            showSignInButtons();
        }
    }

    private void showSignInButtons() {
        googleLoginButton.setVisibility(View.VISIBLE);
        vkLoginButton.setVisibility(View.VISIBLE);
        textViewSignIn.setVisibility(View.VISIBLE);
        textViewGcmReg.setVisibility(View.GONE);
        progressBarGcmReg.setVisibility(View.GONE);
    }

    /**
     * MAIN thread mode makes the visibility changes run on the UI thread even when the event is
     * posted from a background thread.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onTokenRefreshEvent(TokenRefreshEvent event) {
        showSignInButtons();
    }

    @Click(R.id.google_sign_in_button)
    void onGoogleSignInButtonClick() {
        // The dialog is closed by a failed Google result, by a rejected server reply, or by
        // authSuccess.
        startProgressDialog();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Click(R.id.vk_sign_in_button)
    void onVkSignInButtonClick() {
        // The VK outcome comes back through onActivityResult.
        VKSdk.login(this, VK_SCOPE);
        startProgressDialog();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // VKSdk.onActivityResult returns true when it consumed the result as a VK login, so the
        // Google branch runs only for other results. On success the VK token and email go on to
        // requestVkUser.
        if (!VKSdk.onActivityResult(requestCode, responseCode, intent, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                requestVkUser(res.accessToken, res.email);
            }

            @Override
            public void onError(VKError error) {
                stopProgressDialog();
                // An error without a message only closes the dialog.
                if (error.errorMessage != null) {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setMessage(error.errorMessage)
                            .show();
                }
            }
        })) {
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                handleGoogleSignInResult(result);
                // Connecting again after sign-in lets onConnected run its pending Google revoke.
                if (!mGoogleApiClient.isConnecting()) {
                    mGoogleApiClient.connect();
                }
            }
        }
    }

    private void handleGoogleSignInResult(GoogleSignInResult result) {

        Log.d(TAG, "handleGoogleSignInResult:" + result.isSuccess());

        if (result.isSuccess()) {

            GoogleSignInAccount googleAccount = result.getSignInAccount();

            requestGoogleAuthToken(googleAccount);

        } else {
            // A failed result with no status message closes the dialog without a toast.
            if (result.getStatus().getStatusMessage() != null) {
                Toast.makeText(this, "Google auth failed: " +
                                result.getStatus().getStatusMessage(),
                        Toast.LENGTH_LONG).show();
            }
            stopProgressDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The returned availability code is not used.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        // Registered in onStart and unregistered in onStop, so token events reach this screen only
        // while it is started.
        EventBus.getDefault().register(this);

        mGoogleApiClient.connect();

        // A VK revoke needs no API client, so it starts here. A Google revoke waits for
        // onConnected because signOut needs a connected client.
        if (revokeAuth && VK.equals(PrefsUtil.get().getAuthSystem())) {
            revokeAuth();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so a reg id stored while the screen was paused still
        // shows the buttons.
        waitForGcmRegId();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The flag is cleared so later reconnects do not repeat the revoke.
        if (revokeAuth && GOOGLE.equals(PrefsUtil.get().getAuthSystem())) {
            revokeAuth = false;
            revokeAuth();
        }
    }

    /**
     * The "authDevice" serial is shared with requestVkAuthToken, so only one auth request runs at
     * a time.
     */
    @Background(serial = "authDevice")
    void requestGoogleAuthToken(GoogleSignInAccount googleAccount) {

        RequestDTO<AuthDTO> requestDTO = new RequestDTO<AuthDTO>();

        DeviceDTO currentDevice = new DeviceBuilder(this).build();
        requestDTO.setDevice(currentDevice);

        AuthDTO authDTO = new AuthDTO();
        authDTO.setToken(googleAccount.getIdToken());
        authDTO.setAuthSystem(AuthDTO.AuthSystem.GOOGLE);
        requestDTO.setPayload(authDTO);

        DeviceDTO device = restService.authDevice(requestDTO);

        // A null device or a missing pass code counts as rejection. The device id is set to 0, the
        // stored person is reset, and updateDevice may store a new id and pass code if the server
        // returns them.
        if (device == null || device.getPassCode() == null) {

            PrefsUtil.get().setDeviceId(0L);

            revokeGoogleAuth(currentDevice);
            updateDevice();
            stopProgressDialog();
        }

        else {
            googleAuthSuccess(device, googleAccount);
        }

    }

    @UiThread
    void googleAuthSuccess(DeviceDTO device, GoogleSignInAccount googleAccount) {

        String personName = googleAccount.getDisplayName();
        Uri personImage = googleAccount.getPhotoUrl();

        PrefsUtil.get().setDeviceId(device.getId());
        PrefsUtil.get().setPersonId(device.getPersonId());
        PrefsUtil.get().setAuthSystem(GOOGLE);
        PrefsUtil.get().setPassCode(device.getPassCode());
        PrefsUtil.get().setPersonName(personName);
        // The photo URL gets "&sz=" followed by CommonUtil.dpToPx(48, ...). It is null when the
        // account has no photo.
        PrefsUtil.get().setPersonPhoto(personImage != null ? personImage.toString() + "&sz=" +
                CommonUtil.dpToPx(48, getApplicationContext()) : null
        );

        // Done before save() so the camera and location are written together with the identity
        // fields.
        updateSavedLocation(device);

        PrefsUtil.get().save();

        authSuccess();
    }

    private void requestVkUser(final String token, final String email) {

        // Without a token, neither the VK profile request nor the server request is made.
        if (token == null) {
            return;
        }

        // Fetches the current user's id, names, large photo and domain to fill the AuthDTO.
        VKRequest request = VKApi.users().get(VKParameters.from("fields", "photo_max,domain"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

                try {

                    // The first element of the "response" array is taken as the signed-in user. A
                    // missing field throws JSONException, which is handled below.
                    JSONObject user = response.json.getJSONArray("response").getJSONObject(0);

                    RequestDTO<AuthDTO> requestDTO = new RequestDTO<AuthDTO>();

                    DeviceDTO currentDevice = new DeviceBuilder(LoginActivity.this).build();
                    requestDTO.setDevice(currentDevice);

                    AuthDTO authDTO = new AuthDTO();
                    authDTO.setToken(token);
                    authDTO.setAuthSystem(AuthDTO.AuthSystem.VK);
                    authDTO.setAuthId(user.getString("id"));
                    authDTO.setUserName(user.getString("first_name") + " "
                            + user.getString("last_name"));
                    // A "?" is appended to the photo URL, the same suffix vkAuthSuccess adds.
                    authDTO.setUserPhoto(user.getString("photo_max") + "?");
                    authDTO.setUserUrl("https://vk.com/" + user.getString("domain"));
                    authDTO.setEmail(email);
                    requestDTO.setPayload(authDTO);

                    // Hands the request to the serial background thread, leaving this VK callback.
                    requestVkAuthToken(requestDTO, currentDevice);

                } catch (JSONException e) {
                    // JSON errors are only logged and close the progress. No auth request is sent.
                    Crashlytics.logException(e);
                    stopProgressDialog();
                }
            }

            @Override
            public void onError(VKError error) {
                stopProgressDialog();
                new AlertDialog.Builder(LoginActivity.this)
                        .setMessage(error.errorMessage)
                        .show();
            }
        });

    }

    /**
     * The VK counterpart of requestGoogleAuthToken, with the same rejection handling and the same
     * "authDevice" serial.
     */
    @Background(serial = "authDevice")
    void requestVkAuthToken(RequestDTO<AuthDTO> requestDTO, DeviceDTO currentDevice) {

        DeviceDTO device = restService.authDevice(requestDTO);

        if (device == null || device.getPassCode() == null) {

            PrefsUtil.get().setDeviceId(0L);

            revokeVkAuth(currentDevice);
            updateDevice();
            stopProgressDialog();
        }

        else {
            vkAuthSuccess(device);
        }

    }

    @UiThread
    void vkAuthSuccess(final DeviceDTO device) {

        // A second profile request supplies the name and photo sizes. Prefs are written only when
        // the parsed list is non-empty.
        VKRequest request = VKApi.users().get(VKParameters.from("fields", "photo_100,photo_200"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                @SuppressWarnings(value = "unchecked")
                VKList<VKApiUserFull> parsedModel = (VKList<VKApiUserFull>) response.parsedModel;
                if (!parsedModel.isEmpty()) {
                    VKApiUserFull user = parsedModel.iterator().next();

                    PrefsUtil.get().setDeviceId(device.getId());
                    PrefsUtil.get().setPersonId(device.getPersonId());
                    PrefsUtil.get().setPassCode(device.getPassCode());
                    PrefsUtil.get().setAuthSystem(VK);
                    PrefsUtil.get().setPersonName(user.first_name + " " + user.last_name);
                    // photo_200 is preferred and photo_100 is the fallback, each with a "?"
                    // suffix.
                    PrefsUtil.get().setPersonPhoto(user.photo_200 != null ? user.photo_200 + "?" : user.photo_100 + "?");

                    updateSavedLocation(device);

                    PrefsUtil.get().save();

                    authSuccess();
                }
            }
            @Override
            public void onError(VKError error) {
                stopProgressDialog();
                new AlertDialog.Builder(LoginActivity.this)
                        .setMessage(error.errorMessage)
                        .show();
            }
        });
    }

    /**
     * Runs on serial "revokeAuth". startProgressDialog is posted to the UI thread, so it is safe
     * to call from here.
     */
    @Background(serial = "revokeAuth")
    void revokeAuth() {

        startProgressDialog();

        DeviceDTO currentDevice = new DeviceBuilder(this).build();

        if (GOOGLE.equals(PrefsUtil.get().getAuthSystem())) {

            RequestDTO<AuthDTO> requestDTO = new RequestDTO<AuthDTO>();
            requestDTO.setDevice(currentDevice);

            AuthDTO authDTO = new AuthDTO();
            // Sent with a null token under the stored auth system. The reply decides which
            // device's pass code resetDevice keeps.
            authDTO.setToken(null);
            authDTO.setAuthSystem(AuthDTO.AuthSystem.GOOGLE);
            requestDTO.setPayload(authDTO);

            DeviceDTO device = restService.authDevice(requestDTO);

            // On rejection, the locally built device is used for the reset, and the device is then
            // re-registered.
            if (device == null || device.getPassCode() == null) {

                PrefsUtil.get().setDeviceId(0L);

                revokeGoogleAuth(currentDevice);
                updateDevice();
                stopProgressDialog();
            }

            else {
                revokeGoogleAuth(device);
            }

        }

        else if (VK.equals(PrefsUtil.get().getAuthSystem())) {

            RequestDTO<AuthDTO> requestDTO = new RequestDTO<AuthDTO>();
            requestDTO.setDevice(currentDevice);

            AuthDTO authDTO = new AuthDTO();
            authDTO.setToken(null);
            authDTO.setAuthSystem(AuthDTO.AuthSystem.VK);
            requestDTO.setPayload(authDTO);

            DeviceDTO device = restService.authDevice(requestDTO);

            if (device == null || device.getPassCode() == null) {

                PrefsUtil.get().setDeviceId(0L);

                revokeVkAuth(currentDevice);
                updateDevice();
                stopProgressDialog();
            }

            else {
                revokeVkAuth(device);
            }

        }

    }

    @UiThread
    void revokeGoogleAuth(DeviceDTO device) {

        resetDevice(device);

        // signOut needs a connected client. Without one, the dialog is closed directly and no
        // sign-out happens.
        if (mGoogleApiClient.isConnected()) {

            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            stopProgressDialog();
                        }
                    });

        } else {
            stopProgressDialog();
        }

    }

    @UiThread
    void revokeVkAuth(DeviceDTO device) {
        resetDevice(device);
        stopProgressDialog();
    }

    @UiThread
    void startProgressDialog() {
        // A show can fail, for example with an IllegalStateException when the fragment manager has
        // already saved its state.
        try {
            progressDialog = new ProgressDialog_();
            progressDialog.show(getSupportFragmentManager(), "userProgressDialog");
        } catch (Exception e) {
            // failures are ignored
        }
    }

    @UiThread
    void stopProgressDialog() {
        try {
            // Null before any dialog has been shown.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // failures are ignored
        }
    }

    private void authSuccess() {

        stopProgressDialog();

        Intent intent = new Intent(this, MainActivity_.class);
        intent.putExtra(INITIAL_LOAD, true);
        startActivity(intent);

        // Finishing removes the login screen from the back stack.
        finish();
    }

    private void updateDevice() {

        // A blocking REST call, reached here only from the background methods.
        DeviceDTO device = restService.updateDevice(new DeviceBuilder(this).build());

        // The id and pass code are both required. Otherwise the stored prefs stay unchanged.
        if (device != null && device.getId() != null && device.getPassCode() != null) {

            PrefsUtil.get().setDeviceId(device.getId());
            PrefsUtil.get().setPassCode(device.getPassCode());

            updateSavedLocation(device);

            PrefsUtil.get().save();
        }
    }

    private void updateSavedLocation(DeviceDTO device) {
        // Both coordinates are required. The camera is stored at the map's default zoom on that
        // point.
        if (device.getLatitude() != null && device.getLongitude() != null) {

            LatLng latLng = new LatLng(device.getLatitude(), device.getLongitude());
            PrefsUtil.get().setCameraPosition(CameraPosition.fromLatLngZoom(latLng,
                    FragmentMap.DEFAULT_ZOOM));
            PrefsUtil.get().setLastKnownLocation(latLng);

        }
    }

    /**
     * Clears the person, auth system, name and photo, but keeps the pass code from the given
     * device. The device id is not changed here, so the rejection paths set it to 0 beforehand.
     */
    private void resetDevice(DeviceDTO device) {

        PrefsUtil.get().setPersonId(0L);
        PrefsUtil.get().setAuthSystem(null);
        PrefsUtil.get().setPersonName(null);
        PrefsUtil.get().setPersonPhoto(null);
        PrefsUtil.get().setPassCode(device.getPassCode());

        PrefsUtil.get().save();

    }

}
