package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.widgets.CustomBottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start run: launches the app as the launcher does, prints its first screen and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlitteStartTest {

    @Test
    public void startShowsFirstTappWithBottomNavigation() throws Exception {
        SlitteActivity activity = AppTestSupport.start();

        NewURLFragment fragment = (NewURLFragment) activity.getNavigationManager().getCurrentFragment();
        String loaded = shadowOf(fragment.getWebView()).getLastLoadedUrl();
        assertEquals("https://tapps.backend.example/news?davidSiteId=12345-67890", loaded);

        CustomBottomNavigationView navigation = activity.getCustomBottomNavigationView();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < navigation.getChildCount(); i++) {
            names.append(i == 0 ? "" : ", ").append(navigation.getMenuItemAt(i).getTitle());
        }
        assertEquals("News, Events, Contact", names.toString());
        assertTrue(activity.getSupportActionBar().isShowing());

        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws when the decor view has no width or height, so the window
        // must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First tapp loaded: " + loaded);
        System.out.println("Bottom navigation: " + names);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
