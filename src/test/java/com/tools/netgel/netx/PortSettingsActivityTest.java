/*
 * Drives the port settings screen through its own views under Robolectric and checks each result
 * both in the RecyclerView rows and in the NetworkDatabase held by AppComponent. setUp resets the
 * shared component before it builds the activity, so every test starts from the default ports, and
 * their count is the baseline for later checks. shownNumbers lays the list out so that every row
 * exists. row and stored find a port by its number, on screen and in storage. save and confirm
 * work the dialogs that the screen opens.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.netx.AppComponent;
import app.netx.AppComponentReset;
import app.netx.NetworkDatabase;
import model.Port;

@RunWith(RobolectricTestRunner.class)
public class PortSettingsActivityTest
{
    private PortSettingsActivity activity;
    private NetworkDatabase database;
    /**
     * Size of the default port list; a fresh start holds exactly this many ports, and every count
     * check is stated relative to it.
     */
    private int defaultCount;

    @Before
    public void setUp()
    {
        // Runs before the activity is built, so the screen and the component fetched below share
        // one reset state rather than ports that a previous test stored.
        AppComponentReset.reset();
        activity = Robolectric.buildActivity(PortSettingsActivity.class).setup().get();
        AppComponent settings = AppComponent.getInstance(activity);
        database = settings.getNetworkDatabase();
        defaultCount = settings.getDefaultPorts().size();
    }

    /** Lays the list out tall enough for every row and returns the rows' number texts, top to bottom. */
    private List<String> shownNumbers()
    {
        RecyclerView list = activity.findViewById(R.id.portSettingListView);
        // A RecyclerView only creates child views for rows that fit its height, so an exact 100000
        // px height makes every port a child; a normal height would leave rows out of the counts
        // and lookups.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 100000);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            numbers.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewPortNumber)).getText().toString());
        }
        return numbers;
    }

    private View row(int number)
    {
        List<String> numbers = shownNumbers();
        RecyclerView list = activity.findViewById(R.id.portSettingListView);
        // indexOf gives -1 for a number with no row, and getChildAt(-1) returns null, so asking
        // for a missing port fails with a NullPointerException.
        return list.getChildAt(numbers.indexOf(String.valueOf(number))).findViewById(R.id.linearLayout);
    }

    private Port stored(int number)
    {
        // Matches on the port's number rather than the map key, and returns null when nothing
        // matches; the deletion and reset checks rely on that null.
        for (Port port : database.getAllPorts().values())
        {
            if (port.getNumber() == number)
            {
                return port;
            }
        }
        return null;
    }

    /** Fills the open port dialog and taps Save. */
    private void save(String number, String name, String description)
    {
        // A refused save leaves this dialog open, so repeated calls keep filling the same dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextPortNumberValueDialog)).setText(number);
        ((EditText) dialog.findViewById(R.id.editTextPortNameValueDialog)).setText(name);
        ((EditText) dialog.findViewById(R.id.editTextPortDescriptionValueDialog)).setText(description);
        dialog.findViewById(R.id.saveCardView).performClick();
    }

    private void confirm()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work that the confirmation posted to the main looper run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRunListsTheDefaultPorts()
    {
        List<String> numbers = shownNumbers();
        assertEquals(defaultCount, numbers.size());
        assertEquals(defaultCount, database.getAllPorts().size());
        assertTrue(numbers.contains("22"));
        View ssh = row(22);
        assertEquals("SSH", ((TextView) ssh.findViewById(R.id.textViewPortName)).getText().toString());
    }

    @Test
    public void addPortStoresAndListsIt()
    {
        activity.findViewById(R.id.addPortLinearLayout).performClick();
        save("7000", "Test", "Test service");

        assertEquals(activity.getString(R.string.port_add), ShadowToast.getTextOfLatestToast());
        assertEquals("Test", stored(7000).getName());
        assertTrue(shownNumbers().contains("7000"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void addPortRefusesNumbersOutsideTheRangeAndDuplicates()
    {
        activity.findViewById(R.id.addPortLinearLayout).performClick();
        // 65536 is one past the top of the range, -1 is below zero and "http" is not a number;
        // each gets the same port_no_valid toast.
        for (String bad : new String[]{"65536", "-1", "http"})
        {
            save(bad, "Bad", "");
            assertEquals(activity.getString(R.string.port_no_valid), ShadowToast.getTextOfLatestToast());
        }
        // 22 is a default port, so this is a duplicate: a different toast, nothing added, the
        // stored name kept and the dialog left open.
        save("22", "Other SSH", "");
        assertEquals(activity.getString(R.string.port_already_present), ShadowToast.getTextOfLatestToast());
        assertEquals(defaultCount, database.getAllPorts().size());
        assertEquals("SSH", stored(22).getName());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Both ends, 0 and 65535, are accepted, so the range is inclusive and the list grows by
        // exactly two rows.
        save("0", "Zero", "");
        save("65535", "Top", "");
        assertNotNull(stored(0));
        assertNotNull(stored(65535));
        assertEquals(defaultCount + 2, shownNumbers().size());
    }

    @Test
    public void modifyPortUpdatesTheDatabaseAndTheRow()
    {
        // A row click opens the add dialog for that port; saving under the same number counts as a
        // change, not a duplicate, so the port count stays at the default.
        row(80).performClick();
        save("80", "Web", "Plain web server");

        assertEquals(activity.getString(R.string.port_modify), ShadowToast.getTextOfLatestToast());
        assertEquals("Web", stored(80).getName());
        assertEquals("Plain web server", stored(80).getDescription());
        View web = row(80);
        assertEquals("Web", ((TextView) web.findViewById(R.id.textViewPortName)).getText().toString());
        assertEquals(defaultCount, database.getAllPorts().size());
    }

    @Test
    public void longPressedPortsAreDeleted()
    {
        for (int number : new int[]{21, 23})
        {
            View row = row(number);
            row.performLongClick();
            // The long press is followed by the click of the same touch, which it swallows.
            row.performClick();
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deleteImageView).getVisibility());

        // Only after the confirmation are 21 and 23 gone, while 22, which lies between them,
        // stays.
        activity.findViewById(R.id.deleteImageView).performClick();
        confirm();

        assertNull(stored(21));
        assertNull(stored(23));
        assertNotNull(stored(22));
        List<String> numbers = shownNumbers();
        assertEquals(defaultCount - 2, numbers.size());
        assertFalse(numbers.contains("21"));
        assertFalse(numbers.contains("23"));
    }

    // The reset runs on a thread of its own and reports back with a local broadcast, which hides
    // the loading text.
    private void awaitReset() throws InterruptedException
    {
        TextView loading = activity.findViewById(R.id.textViewLoad);
        // Polls at most 250 times 20 ms, about 5 s, idling the main looper each time so the
        // broadcast is delivered; if the text still shows after that, the assert below fails.
        for (int i = 0; i < 250 && loading.getVisibility() == View.VISIBLE; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.INVISIBLE, loading.getVisibility());
    }

    @Test
    public void resetRestoresTheDefaultPorts() throws InterruptedException
    {
        // The database is changed without going through the screen, so the reset must both restore
        // default port 22 and drop port 7000.
        database.delete(stored(22));
        database.insert(new Port(7000, "Test", ""));
        activity.findViewById(R.id.resetToDefaultLinearLayout).performClick();
        confirm();

        awaitReset();

        Map<Integer, Port> ports = database.getAllPorts();
        assertEquals(defaultCount, ports.size());
        assertNotNull(stored(22));
        assertNull(stored(7000));
        List<String> numbers = shownNumbers();
        assertEquals(defaultCount, numbers.size());
        assertTrue(numbers.contains("22"));
        assertFalse(numbers.contains("7000"));
    }

    @Test
    public void resetLeavesTheListOfAClosedScreenAlone() throws InterruptedException
    {
        activity.findViewById(R.id.addPortLinearLayout).performClick();
        save("7000", "Test", "");
        // This screen is built after 7000 was saved, so its list holds defaultCount + 1 rows; it
        // is destroyed before the reset starts.
        PortSettingsActivity closed = Robolectric.buildActivity(PortSettingsActivity.class).setup().pause().stop().destroy().get();
        activity.findViewById(R.id.resetToDefaultLinearLayout).performClick();
        confirm();

        awaitReset();
        assertEquals(defaultCount, shownNumbers().size());
        // Its adapter still counts the extra port, so the reset's report reached only the live
        // screen.
        assertEquals(defaultCount + 1, ((RecyclerView) closed.findViewById(R.id.portSettingListView)).getAdapter().getItemCount());
    }
}
