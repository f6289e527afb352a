/*
 * Builds a PicItemGridAdapter in a plain Activity and checks how it lays out its tiles. Each added
 * picture gets a tile, and an upload tile always comes last, so two pictures give a count of 3.
 * Only the position passed to updateChecked shows the checked mark. Removing index 0 shifts "b" to
 * the front and drops the count to 2.
 */
package soldeza.soft.ytsl.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import soldeza.soft.ytsl.R;
import soldeza.soft.ytsl.utils.SquareLayout;

@RunWith(RobolectricTestRunner.class)
public class PicItemGridAdapterTest {

    @Test
    public void gridShowsPicturesTheCheckedMarkAndTheUploadTileLast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GridView grid = new GridView(activity);
        PicItemGridAdapter adapter = new PicItemGridAdapter(activity);
        adapter.addItem("a", "file:///sdcard/a.jpg");
        adapter.addItem("b", "file:///sdcard/b.jpg");
        // Marks the second picture. The first picture and the upload tile must keep the mark
        // hidden.
        adapter.updateChecked(1);

        assertEquals(3, adapter.getCount());
        View first = adapter.getView(0, null, grid);
        View second = adapter.getView(1, null, grid);
        View upload = adapter.getView(2, null, grid);
        assertTrue(first instanceof SquareLayout);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.checked).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.checked).getVisibility());
        assertEquals(View.INVISIBLE, upload.findViewById(R.id.checked).getVisibility());

        // After the removal the list holds only "b", so the count is one picture plus the upload
        // tile.
        adapter.removeItemAt(0);
        assertEquals("b", adapter.getPathList().get(0).text);
        assertEquals(2, adapter.getCount());
    }
}
