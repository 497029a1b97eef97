/*
 * Checks that ColumnGridLayoutManager changes its span count from the laid-out width in landscape
 * and keeps the count it was given in portrait, with Robolectric qualifiers setting orientation
 * and screen size.
 */
package did.chicapps.jamesarthur;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Three columns asked for in a recycler 1000 px wide, attached to a window and laid out.
     */
    private int spanCountInAWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        // Fixed at 1000 px wide whatever the screen; at mdpi one dp is one pixel.
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1000, 100));
        // Runs the queued layout pass so the span count is read after the recycler has been
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1000dp-h600dp-land-mdpi")
    public void inLandscapeColumnsComeClosestToThePortraitWidthPerColumn() {
        // Portrait would give 600 px / 3 = 200 px a column; 1000 px / 5 = 200 px comes closest.
        assertEquals(5, spanCountInAWindow());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port-mdpi")
    public void inPortraitTheCountStays() {
        // Portrait keeps the 3 columns asked for even though the recycler is 1000 px wide.
        assertEquals(3, spanCountInAWindow());
    }
}
