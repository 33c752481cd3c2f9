// Stand-in for Google Play services (auth): entry point of Google sign-in. The sign-in intent
// names the sign-in action; the account is read from the result intent the sign-in screen sends
// back (String extras "idToken", "displayName", "photoUrl"); without an id token the sign-in
// failed ("Sign-in cancelled"). Sign-out always succeeds.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final String ACTION_GOOGLE_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** Status code of a cancelled sign-in. */
    public static final int SIGN_IN_CANCELLED = 12501;

    public static final Api GOOGLE_SIGN_IN_API = new Api();

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_GOOGLE_SIGN_IN);
        }

        @Override
        @SuppressWarnings("deprecation") // Bundle.get: the photo may come as a String or a Uri
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            Bundle extras = data != null ? data.getExtras() : null;
            String idToken = extras != null ? extras.getString("idToken") : null;
            if (idToken == null) {
                return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "Sign-in cancelled"));
            }
            Object photo = extras.get("photoUrl");
            Uri photoUrl = photo instanceof Uri ? (Uri) photo
                    : photo != null ? Uri.parse(photo.toString()) : null;
            GoogleSignInAccount account =
                    new GoogleSignInAccount(idToken, extras.getString("displayName"), photoUrl);
            return new GoogleSignInResult(account, new Status(Status.SUCCESS_CODE, null));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<>(new Status(Status.SUCCESS_CODE, null));
        }
    };

    private Auth() {
    }
}
