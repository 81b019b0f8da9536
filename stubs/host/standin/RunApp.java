/*
 * The start: runs the app the way Android would, under Robolectric (its host here), with the
 * stand-ins. It starts the stand-in servers, grants the permissions a user would grant, launches
 * IntroActivity, lets its 500 ms pass so MainActivity opens and loads the first chart, prints the
 * title and the list's rows, and saves a picture of the screen as target/main-screen.png.
 * Not a test: run it by name, mvn -B test -Dtest=RunApp (see README).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.selderex.aos.wowmusic.R;
import com.selderex.aos.wowmusic.activitys.IntroActivity;
import com.selderex.aos.wowmusic.activitys.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp
{
    @Test
    public void run() throws Exception
    {
        StandIns.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(intro).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        ExpandableListView list = main.findViewById(R.id.listView);
        for (int i = 0; i < 500 && list.getChildCount() == 0; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Screen: " + main.getTitle() + (intro.isFinishing() ? " (the intro has closed)" : ""));
        for (int i = 0; i < list.getChildCount(); i++)
        {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            System.out.println("  " + row.toString().trim());
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/main-screen.png");
    }

    private static void texts(View view, StringBuilder row)
    {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
        {
            row.append(((TextView) view).getText()).append("  ");
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
