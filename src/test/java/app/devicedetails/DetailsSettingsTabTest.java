/*
 * Tests the SSH and Wake-on-LAN dialogs of the Settings tab (index 4). A save with an invalid port
 * must show a toast, keep the dialog open and write nothing. A corrected save must close the
 * dialog, store every field and switch the tab's status icons from close to check. Each test
 * creates a single device, so the database's first device on that network is the saved state.
 */
package app.devicedetails;

import static app.devicedetails.DetailsPages.device;
import static app.devicedetails.DetailsPages.mainScreen;
import static app.devicedetails.DetailsPages.open;
import static app.devicedetails.DetailsPages.tab;
import static app.devicedetails.DetailsPages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tools.netgel.netx.MainActivity;
import com.tools.netgel.netx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.netx.AppComponent;
import app.netx.AppComponentReset;
import app.netx.NetworkDatabase;
import models.NetworkDevice;

@RunWith(RobolectricTestRunner.class)
public class DetailsSettingsTabTest {
    @Before
    public void resetAppComponent() {
        AppComponentReset.reset();
    }

    /**
     * Reads the device back from the database; get(0) works because each test stores exactly one
     * device on its network.
     */
    private static NetworkDevice stored(MainActivity activity, NetworkDevice device) {
        return AppComponent.getInstance(activity).getNetworkDatabase().getNetworkDevices(device.getNetworkId()).get(0);
    }

    /**
     * The drawable resource id the icon was created from, as recorded by Robolectric's drawable
     * shadow.
     */
    private static int icon(View settings, int id) {
        return shadowOf(((ImageView) settings.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void type(Dialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    @Test
    public void sshDialogRefusesABadPortThenStoresItsValues() {
        MainActivity activity = mainScreen().get();
        NetworkDevice device = device(activity, "A4:5E:60:00:03:01", "127.0.0.41");
        View settings = tab(open(activity, device), 4);
        // Before any SSH settings exist, the local SSH status shows the close icon.
        assertEquals(R.drawable.close, icon(settings, R.id.imageViewLocalSSH));

        settings.findViewById(R.id.linearLayoutSSH).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog fills the local address from the device's first IP and the port from the
        // default 22.
        assertEquals("127.0.0.41", text(dialog.getWindow().getDecorView(), R.id.editTextLocalIPAddressValueDialog));
        assertEquals("22", text(dialog.getWindow().getDecorView(), R.id.editTextLocalSSHPortValueDialog));
        type(dialog, R.id.editTextUsernameValueDialog, "admin");
        type(dialog, R.id.editTextPasswordValueDialog, "pw");
        // "22a" is not an integer, so this save must be rejected.
        type(dialog, R.id.editTextLocalSSHPortValueDialog, "22a");
        dialog.findViewById(R.id.saveCardView).performClick();
        assertEquals("Local port number is not valid.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A rejected save writes nothing, so the stored username is still null.
        assertNull(stored(activity, device).getSshUsername());

        // The second save uses the same open dialog, which still holds the username and password
        // entered above.
        type(dialog, R.id.editTextLocalSSHPortValueDialog, "2222");
        type(dialog, R.id.editTextInternetIPAddressValueDialog, "198.51.100.7");
        dialog.findViewById(R.id.saveCardView).performClick();
        assertFalse(dialog.isShowing());
        NetworkDevice saved = stored(activity, device);
        assertEquals("admin", saved.getSshUsername());
        assertEquals("pw", saved.getSshPassword());
        assertEquals("127.0.0.41", saved.getSshLocalIpAddress());
        assertEquals(2222, saved.getSshLocalPort());
        assertEquals("198.51.100.7", saved.getInternetIpAddress());
        assertEquals(R.drawable.check, icon(settings, R.id.imageViewLocalSSH));
        // The internet SSH icon becomes a check too once an internet address is stored.
        assertEquals(R.drawable.check, icon(settings, R.id.imageViewInternetSSH));
    }

    @Test
    public void sshDialogKeepsTheStoredLocalAddress() {
        MainActivity activity = mainScreen().get();
        NetworkDevice device = device(activity, "A4:5E:60:00:03:03", "127.0.0.43");
        device.setSshLocalIpAddress("127.0.0.50");
        View settings = tab(open(activity, device), 4);
        settings.findViewById(R.id.linearLayoutSSH).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.saveCardView).performClick();
        assertEquals("127.0.0.50", stored(activity, device).getSshLocalIpAddress());
    }

    @Test
    public void wakeOnLanDialogRefusesABadPortThenStoresItsValues() {
        MainActivity activity = mainScreen().get();
        NetworkDatabase db = AppComponent.getInstance(activity).getNetworkDatabase();
        // With the hide-MAC setting set to 1, the dialog shows a masked MAC address.
        db.setHideMacAddress(1); // as the settings page stores it
        NetworkDevice device = device(activity, "A4:5E:60:00:03:02", "127.0.0.42");
        View settings = tab(open(activity, device), 4);
        assertEquals(R.drawable.close, icon(settings, R.id.imageViewLocalWOL));

        settings.findViewById(R.id.linearLayoutWakeOnLAN).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("XX:XX:XX:XX:XX:XX", text(dialog.getWindow().getDecorView(), R.id.textViewMACAddressValueDialog));
        type(dialog, R.id.editTextLocalIPAddressValueDialog, "127.0.0.255");
        type(dialog, R.id.editTextLocalWOLPortValueDialog, "7");
        type(dialog, R.id.editTextInternetIPAddressValueDialog, "198.51.100.8");
        // An empty remote port must be rejected like a malformed one.
        type(dialog, R.id.editTextInternetWOLPortValueDialog, "");
        dialog.findViewById(R.id.saveCardView).performClick();
        assertEquals("Remote port number is not valid.", ShadowToast.getTextOfLatestToast());
        // The valid local port 7 is not saved on its own, so a rejected save stores no field at
        // all.
        assertEquals(9, stored(activity, device).getWolLocalPort());

        type(dialog, R.id.editTextInternetWOLPortValueDialog, "4009");
        dialog.findViewById(R.id.saveCardView).performClick();
        assertFalse(dialog.isShowing());
        NetworkDevice saved = stored(activity, device);
        assertEquals("127.0.0.255", saved.getWolLocalIpAddress());
        assertEquals(7, saved.getWolLocalPort());
        // The WoL dialog writes the same internetIpAddress field the SSH dialog uses, so saving
        // either one replaces the other's address.
        assertEquals("198.51.100.8", saved.getInternetIpAddress());
        assertEquals(4009, saved.getWolInternetPort());
        assertEquals(R.drawable.check, icon(settings, R.id.imageViewLocalWOL));
        assertEquals(R.drawable.check, icon(settings, R.id.imageViewInternetWOL));
    }
}
