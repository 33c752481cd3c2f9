/*
 * Subclass that sets ChatDao's context and REST service fields; getInstance_ returns a new
 * instance on every call, and rebind swaps the context and resolves the REST service again.
 */
package ru.jalsatix.otdam.client.dao;

import android.content.Context;

import ru.jalsatix.otdam.client.service.RestService_;

public final class ChatDao_
    extends ChatDao
{

    private Context context_;

    private ChatDao_(Context context) {
        context_ = context;
        init_();
    }

    public static ChatDao_ getInstance_(Context context) {
        return new ChatDao_(context);
    }

    private void init_() {
        restService = RestService_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
