package ru.jalsatix.otdam.client;

import android.app.Application;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vk.sdk.VKSdk;

import ru.jalsatix.otdam.client.background.RegistrationIntentService;
import ru.jalsatix.otdam.client.util.PrefsUtil;
import ru.jalsatix.otdam.client.util.SmileyParser;

/**
 * The start: stored state, the image loader, the smiley parser and the VK SDK (which must be set
 * up here), then push registration.
 */
public class ClientApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PrefsUtil.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        SmileyParser.init(this);
        VKSdk.initialize(this);
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
