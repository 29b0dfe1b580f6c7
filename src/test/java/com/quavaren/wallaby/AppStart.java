package com.quavaren.wallaby;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (not a test; run it with the README's start command): the stub server,
 * then the application and the launcher activity under Robolectric, until the home screen has
 * loaded. Prints the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppRunner.server();
        ActivityController<MainCommonActivity> controller = Robolectric.buildActivity(MainCommonActivity.class).setup();
        MainCommonActivity activity = controller.get();
        AppRunner.waitFor(() -> activity._appConfig != null || activity.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
        long imagesDue = System.currentTimeMillis() + 1500;
        AppRunner.waitFor(() -> System.currentTimeMillis() > imagesDue);
        View root = activity.getWindow().getDecorView();
        System.out.println(AppRunner.describe(root));
        AppRunner.writePng(root, "target/screen.png");
        System.out.println("Screen written to target/screen.png");
    }
}
