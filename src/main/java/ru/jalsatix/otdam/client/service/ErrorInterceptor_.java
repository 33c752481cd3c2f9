/*
 * Creates a new ErrorInterceptor on every getInstance_ call and copies the given Context into its
 * inherited context field before returning it.
 */
package ru.jalsatix.otdam.client.service;

import android.content.Context;

public final class ErrorInterceptor_
    extends ErrorInterceptor
{

    private Context context_;

    private ErrorInterceptor_(Context context) {
        context_ = context;
        init_();
    }

    public static ErrorInterceptor_ getInstance_(Context context) {
        return new ErrorInterceptor_(context);
    }

    private void init_() {
        context = context_;
    }

}
