package com.tt.egorus;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tt.egorus.view.activity.MainActivity;

import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServers;

/**
 * The app's start for a person to look at (README): the stand-ins run, MainActivity starts from
 * the launcher, and target/app-start.png and target/app-start.log show the screen and the log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServers.start();
        // Robolectric's log output goes to the log file, with autoflush on.
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/app-start.log"), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settled means the progress bar is gone and either a dialog is up or the country code
        // spinner has its adapter.
        Await.until("the start to settle", () -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && (ShadowDialog.getLatestDialog() != null || ((android.widget.Spinner) activity.findViewById(R.id.country_code_spinner)).getAdapter() != null));
        View screen = activity.getWindow().getDecorView();
        // A bitmap the size of the window's root view, which is drawn into below.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Centres the dialog: with a 1080 px wide screen and an 800 px wide dialog the shift
            // is 140 px, and the same is done vertically.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
