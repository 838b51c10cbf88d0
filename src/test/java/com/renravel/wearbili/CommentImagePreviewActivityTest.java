package com.renravel.wearbili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

/** The picture preview's index, prev/next limits, close and the empty list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w384dp-h384dp-round")
public class CommentImagePreviewActivityTest extends StandInTest {
    /**
     * Joins the label text, prev's enabled flag and next's enabled flag with spaces; for example,
     * index 1 of 3 gives "2 / 3 true true".
     */
    private static String state(CommentImagePreviewActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvPreviewIndex)).getText() + " "
                + activity.findViewById(R.id.btnPreviewPrev).isEnabled() + " "
                + activity.findViewById(R.id.btnPreviewNext).isEnabled();
    }

    @Test
    public void pagesBetweenTheEndsAndCloses() throws Exception {
        String base = standIn.baseUrl() + "img/pic-500102-";
        // EXTRA_INDEX is zero-based: 1 selects the second of the three URLs, which is why the
        // label starts at 2 / 3.
        Intent intent = new Intent().putStringArrayListExtra(CommentImagePreviewActivity.EXTRA_URLS,
                new ArrayList<>(Arrays.asList(base + "1.png", base + "2.png", base + "3.png")))
                .putExtra(CommentImagePreviewActivity.EXTRA_INDEX, 1);
        CommentImagePreviewActivity activity = Robolectric.buildActivity(CommentImagePreviewActivity.class, intent).setup().get();
        Button prev = activity.findViewById(R.id.btnPreviewPrev);
        Button next = activity.findViewById(R.id.btnPreviewNext);
        assertEquals("2 / 3 true true", state(activity));
        // The image loads off the main thread, so the screenshot waits until the ImageView holds a
        // drawable.
        Screens.idleUntil(() -> ((ImageView) activity.findViewById(R.id.ivPreviewImage)).getDrawable() != null);
        Screens.savePng(activity.getWindow().getDecorView(), "comment_image_preview");

        next.performClick();
        assertEquals("3 / 3 true false", state(activity));
        // A second next on the last picture leaves the state unchanged; the index neither wraps
        // nor runs past the end.
        next.performClick();
        assertEquals("3 / 3 true false", state(activity));
        prev.performClick();
        // Two prev clicks from the third picture reach the first, where prev is disabled and next
        // is enabled again.
        prev.performClick();
        assertEquals("1 / 3 false true", state(activity));

        activity.findViewById(R.id.btnPreviewBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyListShowsItsText() {
        // Started with no intent extras, so there is no URL list; the label shows the empty text
        // and both buttons stay disabled.
        CommentImagePreviewActivity activity = Robolectric.setupActivity(CommentImagePreviewActivity.class);
        assertEquals("暂无图片 false false", state(activity));
    }
}
