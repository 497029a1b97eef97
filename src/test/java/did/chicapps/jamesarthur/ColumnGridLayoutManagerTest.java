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
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1000, 100));
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land-mdpi")
    public void inLandscapeColumnsComeClosestToTheScreensWidthPerColumn() {
        // 470 px / 3 = 156 px a column; 1000 px / 6 = 166 px comes closest.
        assertEquals(6, spanCountInAWindow());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port-mdpi")
    public void inPortraitTheCountStays() {
        assertEquals(3, spanCountInAWindow());
    }
}
