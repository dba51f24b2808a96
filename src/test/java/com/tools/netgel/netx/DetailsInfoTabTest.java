/*
 * Tests the info tab of the device details page. It covers the values shown and masked, copying
 * rows to the clipboard, editing the MAC address, Wake-on-LAN, SSH shutdown and sleep, the
 * monitoring toggle, and the page shown for this phone. Each test resets the AppComponent, builds
 * the main screen and opens a device made through DetailsPages, then clicks views in tab 0 and
 * checks texts, toasts, dialogs and what the database stored. Network actions go to endpoints the
 * test owns: a loopback UDP socket for the magic packet and a DetailsSshServer for SSH.
 */
package com.tools.netgel.netx;

import static app.devicedetails.DetailsPages.device;
import static app.devicedetails.DetailsPages.mainScreen;
import static app.devicedetails.DetailsPages.open;
import static app.devicedetails.DetailsPages.tab;
import static app.devicedetails.DetailsPages.text;
import static app.devicedetails.DetailsPages.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import app.devicedetails.DetailsPages;
import app.devicedetails.DetailsSshServer;
import app.netx.AppComponent;
import app.netx.AppComponentReset;
import app.netx.NetworkDatabase;
import models.NetworkDevice;

@RunWith(RobolectricTestRunner.class)
public class DetailsInfoTabTest {
    @Before
    public void resetAppComponent() {
        AppComponentReset.reset();
    }

    /**
     * Reloads the device from the database by id within its network, so checks see what was
     * persisted, not the in-memory object; get throws if the device is not stored.
     */
    private static NetworkDevice stored(MainActivity activity, NetworkDevice device) {
        NetworkDatabase db = AppComponent.getInstance(activity).getNetworkDatabase();
        return db.getNetworkDevices(device.getNetworkId()).stream().filter(d -> d.getId() == device.getId()).findFirst().get();
    }

    @Test
    public void showsTheDeviceMasksTheMacAndCopiesRows() {
        MainActivity activity = mainScreen().get();
        NetworkDatabase db = AppComponent.getInstance(activity).getNetworkDatabase();
        db.setHideMacAddress(1); // as the settings page stores it
        NetworkDevice device = device(activity, "A4:5E:60:00:00:01", "127.0.0.10", "127.0.0.11");
        device.setVendor("Acme");
        device.setHostName("printer.lan");
        device.setNetBiosName("PRINTER");
        View info = tab(open(activity, device), 0);

        // The address is split into everything up to the last dot and the last octet; the second
        // address appears in the more-addresses row.
        assertEquals("127.0.0.", text(info, R.id.textViewNetworkDeviceIpAddressValueFirstPart));
        assertEquals("10", text(info, R.id.textViewNetworkDeviceIpAddressValueLastPart));
        assertEquals("127.0.0.11", text(info, R.id.textViewNetworkDeviceMoreIpAddressValue));
        // The shown MAC is masked, yet copying the row below still puts the real MAC on the
        // clipboard.
        assertEquals("XX:XX:XX:XX:XX:XX", text(info, R.id.textViewNetworkDeviceMACAddressValue));
        assertEquals("Acme", text(info, R.id.textViewNetworkDeviceVendorValue));
        assertEquals("printer.lan", text(info, R.id.textViewNetworkDeviceHostNameValue));
        assertEquals("PRINTER", text(info, R.id.textViewNetworkDeviceNetBiosNameValue));
        // No Bonjour name was set, so the row shows a dash.
        assertEquals("-", text(info, R.id.textViewNetworkDeviceBonjourNameValue));
        assertEquals("Not monitored", text(info, R.id.textViewNetworkDeviceStatusValue));
        // No SSH settings: only Wake-on-LAN is offered.
        assertEquals(View.GONE, info.findViewById(R.id.shutdownCardView).getVisibility());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        info.findViewById(R.id.linearLayoutMACAddress).performClick();
        assertEquals("A4:5E:60:00:00:01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("MAC address copied", ShadowToast.getTextOfLatestToast());
        info.findViewById(R.id.linearLayoutIPAddress).performClick();
        assertEquals("127.0.0.10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void editedMacIsCheckedAndStored() {
        MainActivity activity = mainScreen().get();
        NetworkDevice device = device(activity, "A4:5E:60:00:00:02", "127.0.0.12");
        View info = tab(open(activity, device), 0);

        info.findViewById(R.id.imageViewEditMAC).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText mac = dialog.findViewById(R.id.editTextMACAddressValueDialog);
        assertEquals("A4:5E:60:00:00:02", mac.getText().toString());
        // Only five groups, so saving is refused and the dialog stays open.
        mac.setText("A4:5E:60:00:00");
        dialog.findViewById(R.id.saveCardView).performClick();
        assertEquals("The MAC address is not valid.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        mac.setText("A4:5E:60:00:00:99");
        dialog.findViewById(R.id.saveCardView).performClick();
        assertEquals("Changes saved.", ShadowToast.getTextOfLatestToast());
        // A valid MAC closes the dialog and updates both the tab and the stored device.
        assertFalse(dialog.isShowing());
        assertEquals("A4:5E:60:00:00:99", text(info, R.id.textViewNetworkDeviceMACAddressValue));
        assertEquals("A4:5E:60:00:00:99", stored(activity, device).getMacAddress());
    }

    @Test
    public void wakeOnLanSendsTheMagicPacketToTheConfiguredAddress() throws Exception {
        MainActivity activity = mainScreen().get();
        NetworkDevice device = device(activity, "A4:5E:60:00:00:03", "127.0.0.13");
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The 10 s timeout makes receive fail instead of hanging if no packet arrives.
            socket.setSoTimeout(10000);
            device.setWolLocalIpAddress("127.0.0.1");
            device.setWolLocalPort(socket.getLocalPort());
            View info = tab(open(activity, device), 0);
            info.findViewById(R.id.wakeOnLANImageView).performClick();

            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            socket.receive(packet);
            // A magic packet is 6 bytes of 0xFF followed by the MAC 16 times: 6 + 16 × 6 = 102
            // bytes; the loop copies it at offsets 6, 12 and so on up to 96.
            byte[] expected = new byte[102];
            Arrays.fill(expected, 0, 6, (byte) 0xFF);
            for (int i = 6; i < 102; i += 6) {
                System.arraycopy(new byte[]{(byte) 0xA4, 0x5E, 0x60, 0, 0, 3}, 0, expected, i, 6);
            }
            assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
            // The toast is waited for because it appears only after the send completes, off the
            // main thread.
            waitUntil(() -> "WOL message has been sent.".equals(ShadowToast.getTextOfLatestToast()));

            // Away from the device's network the internet address and port are used.
            AppComponent.getInstance(activity).getCurrentNetwork().setConnected(false);
            // The local port is moved away from the test socket, so a packet arriving there proves
            // the internet address and port were used.
            device.setWolLocalPort(9);
            device.setInternetIpAddress("127.0.0.1");
            device.setWolInternetPort(socket.getLocalPort());
            info.findViewById(R.id.wakeOnLANImageView).performClick();
            socket.receive(packet);
            assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
        }
    }

    @Test
    public void shutdownAndSleepLogInDetectLinuxAndSendItsCommand() throws Exception {
        MainActivity activity = mainScreen().get();
        // SSH goes to the SSH local address set on the Settings tab, not to the scanned address.
        NetworkDevice device = device(activity, "A4:5E:60:00:00:04", "127.0.0.14");
        // try-with-resources stops the server even when an assertion fails.
        try (DetailsSshServer server = new DetailsSshServer()) {
            device.setSshUsername(DetailsSshServer.USER);
            device.setSshPassword(DetailsSshServer.PASSWORD);
            device.setSshLocalIpAddress("127.0.0.1");
            device.setSshLocalPort(server.getPort());
            View info = tab(open(activity, device), 0);

            info.findViewById(R.id.shutdownImageView).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The SSH work runs in the background, so the test waits for the power command to be
            // recorded.
            waitUntil(() -> server.commands.contains("echo 's3cret' | sudo -S shutdown -h now"));
            // The first command is uname, used to detect Linux; the power command then pipes the
            // password into sudo -S.
            assertEquals("uname", server.commands.get(0));
            assertEquals("Shutdown command has been sent.", ShadowToast.getTextOfLatestToast());

            info.findViewById(R.id.sleepImageView).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> server.commands.contains("echo 's3cret' | sudo -S pm-suspend"));
            assertEquals("Sleep command has been sent.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void monitoringToggleIsStoredAndTheMainIndicatorFollows() {
        MainActivity activity = mainScreen().get();
        NetworkDevice device = device(activity, "A4:5E:60:00:00:05", "127.0.0.15");
        View info = tab(open(activity, device), 0);
        ImageView icon = info.findViewById(R.id.imageViewStatus);

        info.findViewById(R.id.linearLayoutStatus).performClick();
        assertEquals("Monitoring enabled.", ShadowToast.getTextOfLatestToast());
        assertEquals("Monitored", text(info, R.id.textViewNetworkDeviceStatusValue));
        assertEquals(R.drawable.monitored, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Once monitoring is on, the main screen's details indicator becomes visible, and it turns
        // invisible again when monitoring is switched off.
        assertEquals(View.VISIBLE, activity.questionDetailsImage.getVisibility());
        assertEquals(Boolean.TRUE, stored(activity, device).getMonitored());

        info.findViewById(R.id.linearLayoutStatus).performClick();
        assertEquals("Not monitored", text(info, R.id.textViewNetworkDeviceStatusValue));
        assertEquals(R.drawable.no_moitored, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, activity.questionDetailsImage.getVisibility());
        assertEquals(Boolean.FALSE, stored(activity, device).getMonitored());
    }

    @Test
    public void thisPhoneShowsModelBuildAndroidAndSdk() {
        MainActivity activity = mainScreen().get();
        // The phone is the device getAndroidDevice returns for the current network's id.
        NetworkDevice phone = AppComponent.getInstance(activity).getAndroidDevice(AppComponent.getInstance(activity).getCurrentNetwork().getId());
        View info = tab(open(activity, phone), 0);
        assertEquals(View.VISIBLE, info.findViewById(R.id.linearLayoutMyDevice).getVisibility());
        // The action buttons are hidden for the phone, and the model, build, Android and SDK rows
        // show the Build values.
        assertEquals(View.GONE, info.findViewById(R.id.linearLayoutButtons).getVisibility());
        assertEquals(Build.MODEL, text(info, R.id.textViewMyNetworkDeviceModelCodeValue));
        assertEquals(Build.DISPLAY, text(info, R.id.textViewMyNetworkDeviceBuildVersionValue));
        assertEquals(Build.VERSION.RELEASE, text(info, R.id.textViewMyNetworkDeviceAndroidVersionValue));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), text(info, R.id.textViewMyNetworkDeviceSDKVersionValue));
    }
}
