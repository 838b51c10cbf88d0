package com.renravel.wearbili;

import android.view.View;
import android.widget.LinearLayout;

import com.renravel.wearbili.standin.ApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches MainActivity under Robolectric against the API
 * stand-in, prints the home screen's visible texts and writes target/screens/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w384dp-h384dp-round")
public class AppStart {
    @Test
    public void start() throws Exception {
        ApiStandIn standIn = ApiStandIn.start();
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            LinearLayout list = activity.findViewById(R.id.videoListContainer);
            // Blocks until background loading has posted at least one row into the list;
            // Screens.idleUntil fails the test after 10 s.
            Screens.idleUntil(() -> list.getChildCount() > 0);
            // Let the covers arrive.
            Thread.sleep(500);
            // A condition that is true at once makes idleUntil run the main looper a single time,
            // draining whatever the cover loads posted during the sleep.
            Screens.idleUntil(() -> true);
            View decor = activity.getWindow().getDecorView();
            for (String text : Screens.visibleTexts(decor)) {
                System.out.println(text);
            }
            System.out.println("screenshot: " + Screens.savePng(decor, "home").getAbsolutePath());
        } finally {
            standIn.stop();
        }
    }
}
