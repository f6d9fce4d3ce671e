package com.fenvelix.projectbox.android.pocketbooth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way its host would and shows its first screen: `mvn -q test -Dtest=BoothStart`.
 * It does only the host's part (device, launcher, display); the app's own classes do the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class BoothStart {

    @Test
    public void start() throws Exception {
        Host.device();
        ActivityController<? extends Activity> controller = Host.launch();
        Host.display(controller);
        Activity activity = controller.get();

        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File png = new File("target/booth-start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + "; photo button "
                + (activity.findViewById(R.id.PhotoStartButton).isEnabled() ? "enabled" : "disabled")
                + "; screenshot " + png);
    }
}
