// The app's start: LaunchActivity run in Robolectric, its host here, against the server stand-in.
// Run it with the README's start command; the normal test run leaves it out.
package com.cyvavo.vipcard.stub;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShopServer server = new ShopServer(Paths.get("stubs/server/data"));
        server.pointAppHere();
        try {
            Intent next = Host.launch(true);
            @SuppressWarnings("unchecked")
            Activity screen = Host.start(next, (Class<Activity>) Class.forName(next.getComponent().getClassName()));
            List<String> texts = new ArrayList<>();
            Host.texts(screen.getWindow().getDecorView(), texts);
            System.out.println("VipCard reached " + screen.getClass().getSimpleName() + ", showing:");
            for (String text : texts) {
                System.out.println("  " + text);
            }
        } finally {
            server.stop();
        }
    }
}
