/*
 * Checks that text typed in the Notes tab (index 3) and saved reaches storage. A second main
 * screen then shows it again when the device is loaded back from the database. No reset runs
 * between the two main screens, so the database written by the first is the one the second reads.
 */
package app.devicedetails;

import static app.devicedetails.DetailsPages.device;
import static app.devicedetails.DetailsPages.mainScreen;
import static app.devicedetails.DetailsPages.open;
import static app.devicedetails.DetailsPages.tab;
import static app.devicedetails.DetailsPages.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.tools.netgel.netx.MainActivity;
import com.tools.netgel.netx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.netx.AppComponent;
import app.netx.AppComponentReset;
import models.NetworkDevice;

@RunWith(RobolectricTestRunner.class)
public class DetailsNotesTabTest {
    @Before
    public void resetAppComponent() {
        AppComponentReset.reset();
    }

    @Test
    public void notesAreSavedAndReadBackAfterReopening() {
        MainActivity activity = mainScreen().get();
        NetworkDevice device = device(activity, "A4:5E:60:00:02:01", "127.0.0.31");
        // Tab 3 is Notes in the tag order used by tab().
        View notes = tab(open(activity, device), 3);
        ((EditText) notes.findViewById(R.id.editTextNotes)).setText("Rack 2, port 14");
        notes.findViewById(R.id.saveImageView).performClick();
        assertEquals("Changes saved.", ShadowToast.getTextOfLatestToast());

        // A new main screen with the device as stored.
        MainActivity reopened = mainScreen().get();
        // The device's network holds only this one device, so get(0) is the stored copy rather
        // than the object edited above.
        NetworkDevice stored = AppComponent.getInstance(reopened).getNetworkDatabase().getNetworkDevices(device.getNetworkId()).get(0);
        // Opening the stored copy means the notes text can only have come from storage.
        assertEquals("Rack 2, port 14", text(tab(open(reopened, stored), 3), R.id.editTextNotes));
    }
}
