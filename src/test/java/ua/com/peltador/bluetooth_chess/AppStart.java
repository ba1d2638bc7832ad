/*
 * Walks the app's first launch in a Robolectric sandbox. The main looper's clock is advanced by
 * hand so that timed transitions fire. Each started intent is then followed into a newly built
 * activity until the main menu is reached. Its visible texts go to standard output and its drawn
 * decor view goes to a PNG file.
 */
package ua.com.peltador.bluetooth_chess;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ua.com.peltador.bluetooth_chess.ui.auth.LogoActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a first-time user does (not part of the test run; see README): the splash runs out, the main
 * menu sends the signed-out user to sign-in, the guest sign-in leads back to the main menu, whose texts are printed
 * and which is drawn to target/main-menu.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity logo = Robolectric.setupActivity(LogoActivity.class);
        // The splash gets 600 ms of looper time, a 300 ms real-time pause, then 1500 ms more
        // before its started intent is read.
        idle(600);
        Thread.sleep(300);
        idle(1500);
        Activity main = next(logo);
        // If the first main screen is already finishing, it has passed the user on, so sign-in is
        // opened and its guest button is used to reach the next main screen.
        if (main.isFinishing()) {
            Activity signIn = next(main);
            signIn.findViewById(R.id.guestSignInButton).performClick();
            idle(100);
            main = next(signIn);
        }
        System.out.println("Screen: " + main.getClass().getName());
        View root = main.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, and the class's NATIVE graphics mode is
        // what makes draw put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-menu.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Takes the intent most recently started by the app, which must exist or getComponent throws.
     * It then creates, starts and resumes that activity and runs 100 ms of main-looper work.
     */
    private static Activity next(Activity from) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println(from.getClass().getSimpleName() + " opened " + intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(intentClass(intent), intent).setup().get();
        idle(100);
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> intentClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Moves the paused main looper's clock forward by the given time, running each task due within
     * it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Depth-first walk of the view tree that prints every shown TextView with non-empty text,
     * buttons included since they extend TextView.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
