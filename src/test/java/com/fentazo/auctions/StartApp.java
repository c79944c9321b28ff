package com.fentazo.auctions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the launcher activity on the server replacement; prints what the screen shows and
 * saves it as target/screen.png. Run it with mvn -B test -Dtest=StartApp; the plain test run
 * leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTestBase {

    @Test
    public void start() throws Exception {
        LotQueryActivity activity = Robolectric.setupActivity(LotQueryActivity.class);
        GridView grid = activity.findViewById(R.id.list);
        waitFor(() -> grid.getChildCount() > 0);
        System.out.println("== " + activity.getTitle() + " " + text(activity.findViewById(R.id.lots_header)));
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println(text(grid.getChildAt(i)));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/screen.png");
    }
}
