/*
 * Starts the main activity under Robolectric at a fixed screen size, prints the visible texts of
 * its window and of each open dialog, and saves a composite screenshot. Each dialog is laid out by
 * hand and drawn centred over a dimmed copy of the screen.
 */
package cn.ixralio.stats;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: `mvn -Pstart test` opens MainActivity under Robolectric, prints the
 * visible texts of its window and of any dialog shown, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        View window = activity.getWindow().getDecorView();
        System.out.println("== MainActivity ==");
        print(window);
        // The bitmap takes the laid-out size of the decor view, so the screenshot matches the
        // configured screen.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        window.draw(canvas);
        // Only dialogs still showing are printed and drawn, each over everything drawn before it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View decor = dialog.getWindow().getDecorView();
            System.out.println("== dialog ==");
            print(decor);
            // The dialog is measured exactly 9/10 of the window width and at most the window
            // height; an 800 px window gives 720 px.
            decor.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
            // The dim is painted over the whole canvas before each dialog, so stacked dialogs
            // darken what lies beneath.
            canvas.drawColor(0x66000000);
            canvas.save();
            // An x offset of width/20 centres the 9/10-wide dialog: 40 + 720 + 40 = 800; y centres
            // it by its measured height.
            canvas.translate(window.getWidth() / 20f, (window.getHeight() - decor.getMeasuredHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        // The relative path resolves against the working directory of the run.
        File output = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(output)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + output.getAbsolutePath());
    }

    private static void print(View view) {
        // isShown also checks ancestors, so a hidden subtree is skipped as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint in brackets instead of its text.
            if (text.getText().length() > 0) System.out.println(text.getText());
            else if (view instanceof EditText && text.getHint() != null) System.out.println("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order, so the output follows the view
            // tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
