// Stand-in for Google Play services (common.api): a marker for an API a GoogleApiClient is built
// with (LocationServices.API, Auth.GOOGLE_SIGN_IN_API).
package com.google.android.gms.common.api;

public final class Api {
}
