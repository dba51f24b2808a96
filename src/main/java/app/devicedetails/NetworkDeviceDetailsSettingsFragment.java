/*
 * Shows a device's remote-access settings page with two rows, Wake-on-LAN and SSH, each with a
 * local and an internet status icon coloured by whether the stored settings are complete.
 * onCreateView gets the store and theme from AppComponent, takes the device from the parent
 * fragment, and wires each row to open a themed dialog prefilled from that device. A dialog's Save
 * button copies the fields back onto the same device object, parses the port fields, writes the
 * device to the store, refreshes the four icons and closes. A bad port shows a toast and leaves
 * the dialog open. Both dialogs write the same internet address field on the device.
 */
package app.devicedetails;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.tools.netgel.netx.R;

import models.NetworkDevice;
import theme.ThemeColors;

import app.netx.AppComponent;
import app.netx.AppLog;
import app.netx.NetworkDatabase;

public class NetworkDeviceDetailsSettingsFragment extends Fragment
{
    /**
     * Set in onCreateView before any listener exists; both save methods write the edited device
     * through it.
     */
    private NetworkDatabase deviceStore;
    /**
     * Theme colours and backgrounds used for the page, the dialogs and the icon tints; also set in
     * onCreateView.
     */
    private ThemeColors theme;
    /**
     * The four status icon fields are assigned only when onCreateView finds a parent fragment and
     * a device type other than 1. updateStatusIcons reads all four, so it must run only after that
     * assignment.
     */
    private ImageView localWolStatusIcon;
    private ImageView localSSHStatusIcon;
    private ImageView internetWolStatusIcon;
    private ImageView internetSSHStatusIcon;


    /**
     * The hide-MAC setting is read at click time, not when the page is built.
     */
    private void onWakeOnLanClick(NetworkDevice networkDevice, AppComponent appComponent, View v)
    {
        showWakeOnLanDialog(v, networkDevice, appComponent.getHideMacAddress());
    }


    /**
     * Opens the SSH dialog for the device captured when the row listener was set; unlike the
     * Wake-on-LAN row, no app setting is read.
     */
    private void onSshClick(NetworkDevice networkDevice, View v)
    {
        showSshDialog(v, networkDevice);
    }


    /**
     * Copies the SSH dialog fields onto the device and saves it, keeping the dialog open if either
     * port field does not parse. Steps run in field order, so a failed port check returns after
     * the earlier setters have already changed the in-memory device. In that case nothing reaches
     * the store and the icons are not refreshed.
     */
    private void saveSshSettings(NetworkDevice networkDevice, EditText editTextUsername, EditText editTextPassword, EditText editTextLctIpv4, EditText editTextLctSsh, EditText editTextInternetIpv4, EditText editTextInternetSsh, Dialog dialog, View viewLast)
    {
        // String.valueOf turns the field's Editable into plain text; username and password are
        // stored as typed, empty values included.
        networkDevice.setSshUsername(String.valueOf(editTextUsername.getText()));
        networkDevice.setSshPassword(String.valueOf(editTextPassword.getText()));
        String networkDeviceDefaultIpv4 = networkDevice.getSshLocalIpAddress();
        if(String.valueOf(editTextLctIpv4.getText()).isEmpty())
        {
            editTextLctIpv4.setText(networkDeviceDefaultIpv4);
        }
        networkDevice.setSshLocalIpAddress(String.valueOf(editTextLctIpv4.getText()));
        try
        {
            // Integer.parseInt accepts only a plain decimal integer: "22" gives 22, while "", "
            // 22" or "ssh" throw NumberFormatException. No range check is made, so 0, 70000 or -1
            // are accepted, and -1 then gives the close icon in updateStatusIcons.
            networkDevice.setSshLocalPort(Integer.parseInt(editTextLctSsh.getText().toString()));
        }
        catch (NumberFormatException e)
        {
            Toast.makeText(viewLast.getContext(), "Local port number is not valid.", Toast.LENGTH_SHORT).show();
            // The field is reset to the port the device still holds and the method returns before
            // saving, so the user can correct it in the still-open dialog.
            editTextLctSsh.setText(String.valueOf(networkDevice.getSshLocalPort()));
            return;
        }
        // The internet address has no empty-field fallback. It is the same device field the
        // Wake-on-LAN dialog writes, so saving here also changes what that dialog shows and
        // checks.
        networkDevice.setInternetIpAddress(String.valueOf(editTextInternetIpv4.getText()));
        try
        {
            networkDevice.setSshInternetPort(Integer.parseInt(editTextInternetSsh.getText().toString()));
        }
        catch (NumberFormatException e)
        {
            Toast.makeText(viewLast.getContext(), "Remote port number is not valid.", Toast.LENGTH_SHORT).show();
            // Same reset-and-return as for the local port; by this point the local address, local
            // port and internet address are already set on the device object.
            editTextInternetSsh.setText(String.valueOf(networkDevice.getSshInternetPort()));
            return;
        }
        // Only reached when both ports parse: the device is written, the icons are recomputed from
        // the updated object, and then the dialog closes.
        deviceStore.updateNetworkDevice(networkDevice);
        updateStatusIcons(networkDevice);
        dialog.dismiss();
    }


    /**
     * Closes the dialog without reading any field, so the device object and the store stay as they
     * were.
     */
    private static void dismissSshDialog(Dialog dialog, View v)
    {
        dialog.dismiss();
    }


    /**
     * Same flow as saveSshSettings for the Wake-on-LAN fields: local address with fallback, local
     * port, shared internet address, internet port, then save, refresh and close. There is no
     * username or password.
     */
    private void saveWakeOnLanSettings(NetworkDevice networkDevice, EditText editTextLctIpv4, EditText editTextLctWol, EditText editTextInternetIpv4, EditText editTextInternetWol, Dialog dialog, View viewLast)
    {
        // An empty local field is refilled with the stored Wake-on-LAN local address before being
        // read back, so clearing the field does not erase the saved address.
        String networkDeviceDefaultIpv4 = networkDevice.getWolLocalIpAddress();
        if(String.valueOf(editTextLctIpv4.getText()).isEmpty())
        {
            editTextLctIpv4.setText(networkDeviceDefaultIpv4);
        }
        networkDevice.setWolLocalIpAddress(String.valueOf(editTextLctIpv4.getText()));
        try
        {
            // A port that fails Integer.parseInt shows a toast, restores the stored value and
            // returns; by then the local address is already set on the device object but not
            // saved.
            networkDevice.setWolLocalPort(Integer.parseInt(editTextLctWol.getText().toString()));
        }
        catch (NumberFormatException e)
        {
            Toast.makeText(viewLast.getContext(), "Local port number is not valid.", Toast.LENGTH_SHORT).show();
            editTextLctWol.setText(String.valueOf(networkDevice.getWolLocalPort()));
            return;
        }
        // Writes the shared internet address, the same field that saveSshSettings sets.
        networkDevice.setInternetIpAddress(String.valueOf(editTextInternetIpv4.getText()));
        try
        {
            networkDevice.setWolInternetPort(Integer.parseInt(editTextInternetWol.getText().toString()));
        }
        catch (NumberFormatException e)
        {
            Toast.makeText(viewLast.getContext(), "Remote port number is not valid.", Toast.LENGTH_SHORT).show();
            editTextInternetWol.setText(String.valueOf(networkDevice.getWolInternetPort()));
            return;
        }
        // Saving, refreshing the icons and closing happen only when both ports parsed.
        deviceStore.updateNetworkDevice(networkDevice);
        updateStatusIcons(networkDevice);
        dialog.dismiss();
    }


    /**
     * Closes the Wake-on-LAN dialog without touching the device.
     */
    private static void dismissWakeOnLanDialog(Dialog dialog, View v)
    {
        dialog.dismiss();
    }


    private void updateStatusIcons(NetworkDevice networkDevice)
    {
        // Local Wake-on-LAN needs a non-empty address, like the other three checks.
        if(networkDevice.getWolLocalIpAddress() != null && !networkDevice.getWolLocalIpAddress().equals("") && !(networkDevice.getWolLocalPort() == -1))
        {
            localWolStatusIcon.setImageResource(R.drawable.check);
            localWolStatusIcon.setColorFilter(theme.accentColor);
        }
        else
        {
            localWolStatusIcon.setImageResource(R.drawable.close);
            localWolStatusIcon.setColorFilter(theme.colorError);
        }

        // Internet Wake-on-LAN pairs the shared internet address with the Wake-on-LAN internet
        // port.
        if(networkDevice.getInternetIpAddress() != null && !networkDevice.getInternetIpAddress().equals("") && !(networkDevice.getWolInternetPort() == -1))
        {
            internetWolStatusIcon.setImageResource(R.drawable.check);
            internetWolStatusIcon.setColorFilter(theme.accentColor);
        }
        else
        {
            internetWolStatusIcon.setImageResource(R.drawable.close);
            internetWolStatusIcon.setColorFilter(theme.colorError);
        }

        // Both SSH icons also need a non-empty username and password, so a missing password marks
        // local and internet SSH incomplete even when address and port are set.
        if(networkDevice.getSshUsername() != null && !networkDevice.getSshUsername().equals("") && networkDevice.getSshPassword() != null && !networkDevice.getSshPassword().equals("") && networkDevice.getSshLocalIpAddress() != null && !networkDevice.getSshLocalIpAddress().equals("") && !(networkDevice.getSshLocalPort() == -1))
        {
            localSSHStatusIcon.setImageResource(R.drawable.check);
            localSSHStatusIcon.setColorFilter(theme.accentColor);
        }
        else
        {
            localSSHStatusIcon.setImageResource(R.drawable.close);
            localSSHStatusIcon.setColorFilter(theme.colorError);
        }

        // Internet SSH combines the credentials with the shared internet address and the SSH
        // internet port.
        if(networkDevice.getSshUsername() != null && !networkDevice.getSshUsername().equals("") && networkDevice.getSshPassword() != null && !networkDevice.getSshPassword().equals("") && networkDevice.getInternetIpAddress() != null && !networkDevice.getInternetIpAddress().equals("") && !(networkDevice.getSshInternetPort() == -1))
        {
            internetSSHStatusIcon.setImageResource(R.drawable.check);
            internetSSHStatusIcon.setColorFilter(theme.accentColor);
        }
        else
        {
            internetSSHStatusIcon.setImageResource(R.drawable.close);
            internetSSHStatusIcon.setColorFilter(theme.colorError);
        }
    }


    /**
     * Builds, themes, prefills and shows the SSH dialog. Every step runs inside one try block and
     * show is the last call, so any exception along the way, such as an empty address list, is
     * logged and no dialog appears.
     */
    private void showSshDialog(View view, NetworkDevice networkDevice)
    {
        try
        {
            // The dialog uses the clicked view's context; the title bar must be removed before
            // setContentView is called.
            final Dialog dialog = new Dialog(view.getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_ssh);
            if (dialog.getWindow() != null)
            {
                // A transparent window background means only the layout's own backgrounds are
                // drawn.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }


            // Views
            ImageView imageViewSsh = dialog.findViewById(R.id.imageViewIcon);
            imageViewSsh.setColorFilter(view.getContext().getResources().getColor(R.color.white, null));
            imageViewSsh.setBackgroundColor(theme.accentColor);
            LinearLayout linearLayoutMain = dialog.findViewById(R.id.linearLayoutMain);
            linearLayoutMain.setBackgroundColor(theme.backgroundColor);
            TextView textViewDeviceName = dialog.findViewById(R.id.textViewDeviceNameDialog);
            textViewDeviceName.setTextColor(theme.textColor);
            TextView textViewDeviceNameValue = dialog.findViewById(R.id.textViewDeviceNameValueDialog);
            textViewDeviceNameValue.setTextColor(theme.textColor);
            TextView textViewUsername = dialog.findViewById(R.id.textViewUsernameDialog);
            textViewUsername.setTextColor(theme.textColor);
            EditText editTextUsername = dialog.findViewById(R.id.editTextUsernameValueDialog);
            editTextUsername.setTextColor(theme.textColor);
            editTextUsername.setHintTextColor(theme.hintTextColor);
            editTextUsername.setBackgroundResource(theme.editTextBackground);
            TextView textViewPass = dialog.findViewById(R.id.textViewPassDialog);
            textViewPass.setTextColor(theme.textColor);
            EditText editTextPass = dialog.findViewById(R.id.editTextPasswordValueDialog);
            editTextPass.setTextColor(theme.textColor);
            editTextPass.setHintTextColor(theme.hintTextColor);
            editTextPass.setBackgroundResource(theme.editTextBackground);
            TextView textViewLctConf = dialog.findViewById(R.id.textViewLocalConfigurationDialog);
            textViewLctConf.setTextColor(theme.accentColor);
            TextView textViewLctIP = dialog.findViewById(R.id.textViewLocalIPAddressDialog);
            textViewLctIP.setTextColor(theme.textColor);
            EditText editTextLctIP = dialog.findViewById(R.id.editTextLocalIPAddressValueDialog);
            editTextLctIP.setTextColor(theme.textColor);
            editTextLctIP.setHintTextColor(theme.hintTextColor);
            editTextLctIP.setBackgroundResource(theme.editTextBackground);
            TextView textViewLctSSH = dialog.findViewById(R.id.textViewLocalSSHPortDialog);
            textViewLctSSH.setTextColor(theme.textColor);
            EditText editTextLctSSH = dialog.findViewById(R.id.editTextLocalSSHPortValueDialog);
            editTextLctSSH.setTextColor(theme.textColor);
            editTextLctSSH.setHintTextColor(theme.hintTextColor);
            editTextLctSSH.setBackgroundResource(theme.editTextBackground);
            TextView textViewInternetConf = dialog.findViewById(R.id.textViewInternetConfigurationDialog);
            textViewInternetConf.setTextColor(theme.accentColor);
            TextView textViewInternetIP = dialog.findViewById(R.id.textViewInternetIPAddressDialog);
            textViewInternetIP.setTextColor(theme.textColor);
            EditText editTextInternetIP = dialog.findViewById(R.id.editTextInternetIPAddressValueDialog);
            editTextInternetIP.setTextColor(theme.textColor);
            editTextInternetIP.setHintTextColor(theme.hintTextColor);
            editTextInternetIP.setBackgroundResource(theme.editTextBackground);
            TextView textViewInternetSSH = dialog.findViewById(R.id.textViewInternetSSHPortDialog);
            textViewInternetSSH.setTextColor(theme.textColor);
            EditText editTextInternetSSH = dialog.findViewById(R.id.editTextInternetSSHPortValueDialog);
            editTextInternetSSH.setTextColor(theme.textColor);
            editTextInternetSSH.setHintTextColor(theme.hintTextColor);
            editTextInternetSSH.setBackgroundResource(theme.editTextBackground);

            // Shows the custom name when one is set, otherwise the default name.
            textViewDeviceNameValue.setText(networkDevice.getCustomName() != null ? networkDevice.getCustomName() : networkDevice.getDefaultName());
            editTextUsername.setText(networkDevice.getSshUsername());
            editTextPass.setText(networkDevice.getSshPassword());
            // The field is prefilled from the stored SSH local address, or from the first IPv4
            // address while none is stored. An empty list then throws here and is caught below.
            editTextLctIP.setText(networkDevice.getSshLocalIpAddress() != null ? networkDevice.getSshLocalIpAddress() : networkDevice.getIpAddresses().get(0));
            // Ports are shown as their integer text, so a port stored as -1 appears as "-1".
            editTextLctSSH.setText(String.valueOf(networkDevice.getSshLocalPort()));
            editTextInternetIP.setText(networkDevice.getInternetIpAddress());
            editTextInternetSSH.setText(String.valueOf(networkDevice.getSshInternetPort()));


            final CardView saveCardViewBorder = dialog.findViewById(R.id.borderSaveCardView);
            saveCardViewBorder.setCardBackgroundColor(theme.accentColor);
            final CardView saveCardView = dialog.findViewById(R.id.saveCardView);
            saveCardView.setCardBackgroundColor(theme.accentColor);
            // The save listener captures the edit fields, so saveSshSettings reads their contents
            // at click time. It also captures the same device object, so a saved change is seen
            // the next time either dialog opens.
            saveCardView.setOnClickListener(viewLast -> saveSshSettings(
                    networkDevice,
                    editTextUsername,
                    editTextPass,
                    editTextLctIP,
                    editTextLctSSH,
                    editTextInternetIP,
                    editTextInternetSSH,
                    dialog,
                    viewLast
            ));
            final ImageView saveImageView = dialog.findViewById(R.id.saveImageView);
            saveImageView.setColorFilter(view.getContext().getResources().getColor(R.color.white, null));
            final TextView saveTextView = dialog.findViewById(R.id.saveTextView);
            saveTextView.setTextColor(view.getContext().getResources().getColor(R.color.white, null));
            final CardView cancelCardViewBorder = dialog.findViewById(R.id.borderCancelCardView);
            cancelCardViewBorder.setCardBackgroundColor(theme.accentColor);
            final CardView cancelCardView = dialog.findViewById(R.id.cancelCardView);
            cancelCardView.setCardBackgroundColor(theme.backgroundColor);
            // Cancel only dismisses the dialog; text typed into the fields is dropped with it.
            cancelCardView.setOnClickListener(viewLast -> dismissSshDialog(dialog, viewLast));
            final LinearLayout cancelLinearLayout = dialog.findViewById(R.id.cancelLinearLayout);
            cancelLinearLayout.setBackgroundResource(theme.itemBackgroundResource);
            final ImageView cancelImageView = dialog.findViewById(R.id.cancelImageView);
            cancelImageView.setColorFilter(theme.accentColor);
            final TextView cancelTextView = dialog.findViewById(R.id.cancelTextView);
            cancelTextView.setTextColor(theme.accentColor);

            dialog.show();
        }
        catch (Exception e)
        {
            // The failure is printed and sent to AppLog under the method name; the page stays as
            // it was.
            e.printStackTrace();
            AppLog.log("NetworkDeviceDetailsSettingsFragment.showSshDialog", e.getMessage());
        }
    }


    /**
     * Builds the Wake-on-LAN dialog the same way as showSshDialog, with a read-only MAC address
     * line in place of the credential fields. hideMacAddress is the value AppComponent held when
     * the row was clicked.
     */
    private void showWakeOnLanDialog(View view, NetworkDevice networkDevice, int hideMacAddress)
    {
        try
        {
            final Dialog dialog = new Dialog(view.getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_wake_on_lan);
            if (dialog.getWindow() != null)
            {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }


            // Views
            ImageView imageViewWol = dialog.findViewById(R.id.imageViewIcon);
            imageViewWol.setColorFilter(view.getContext().getResources().getColor(R.color.white, null));
            imageViewWol.setBackgroundColor(theme.accentColor);
            LinearLayout linearLayoutMain = dialog.findViewById(R.id.linearLayoutMain);
            linearLayoutMain.setBackgroundColor(theme.backgroundColor);
            TextView textViewDeviceName = dialog.findViewById(R.id.textViewDeviceNameDialog);
            textViewDeviceName.setTextColor(theme.textColor);
            TextView textViewDeviceNameValue = dialog.findViewById(R.id.textViewDeviceNameValueDialog);
            textViewDeviceNameValue.setTextColor(theme.textColor);
            TextView textViewMacAddress = dialog.findViewById(R.id.textViewMACAddressDialog);
            textViewMacAddress.setTextColor(theme.textColor);
            TextView textViewMacAddressValue = dialog.findViewById(R.id.textViewMACAddressValueDialog);
            textViewMacAddressValue.setTextColor(theme.textColor);
            TextView textViewLctConf = dialog.findViewById(R.id.textViewLocalConfigurationDialog);
            textViewLctConf.setTextColor(theme.accentColor);
            TextView textViewLctIP = dialog.findViewById(R.id.textViewLocalIPAddressDialog);
            textViewLctIP.setTextColor(theme.textColor);
            EditText editTextLctIP = dialog.findViewById(R.id.editTextLocalIPAddressValueDialog);
            editTextLctIP.setTextColor(theme.textColor);
            editTextLctIP.setHintTextColor(theme.hintTextColor);
            editTextLctIP.setBackgroundResource(theme.editTextBackground);
            TextView textViewLctWol = dialog.findViewById(R.id.textViewLocalWOLPortDialog);
            textViewLctWol.setTextColor(theme.textColor);
            EditText editTextLctWol = dialog.findViewById(R.id.editTextLocalWOLPortValueDialog);
            editTextLctWol.setTextColor(theme.textColor);
            editTextLctWol.setHintTextColor(theme.hintTextColor);
            editTextLctWol.setBackgroundResource(theme.editTextBackground);
            TextView textViewInternetConf = dialog.findViewById(R.id.textViewInternetConfigurationDialog);
            textViewInternetConf.setTextColor(theme.accentColor);
            TextView textViewInternetIP = dialog.findViewById(R.id.textViewInternetIPAddressDialog);
            textViewInternetIP.setTextColor(theme.textColor);
            EditText editTextInternetIP = dialog.findViewById(R.id.editTextInternetIPAddressValueDialog);
            editTextInternetIP.setTextColor(theme.textColor);
            editTextInternetIP.setHintTextColor(theme.hintTextColor);
            editTextInternetIP.setBackgroundResource(theme.editTextBackground);
            TextView textViewInternetWol = dialog.findViewById(R.id.textViewInternetWOLPortDialog);
            textViewInternetWol.setTextColor(theme.textColor);
            EditText editTextInternetWol = dialog.findViewById(R.id.editTextInternetWOLPortValueDialog);
            editTextInternetWol.setTextColor(theme.textColor);
            editTextInternetWol.setHintTextColor(theme.hintTextColor);
            editTextInternetWol.setBackgroundResource(theme.editTextBackground);

            textViewDeviceNameValue.setText(networkDevice.getCustomName() != null ? networkDevice.getCustomName() : networkDevice.getDefaultName());
            textViewMacAddressValue.setText(networkDevice.getMacAddress());
            // When hideMacAddress is 1, the displayed MAC is replaced with a masked placeholder. The
            // device's MAC itself is not changed.
            if(hideMacAddress == 1)
            {
                textViewMacAddressValue.setText("XX:XX:XX:XX:XX:XX");
            }
            // The local address is prefilled only from the stored Wake-on-LAN local address, with
            // no fallback to the device's IP list as in the SSH dialog.
            editTextLctIP.setText(networkDevice.getWolLocalIpAddress());
            editTextLctWol.setText(String.valueOf(networkDevice.getWolLocalPort()));
            editTextInternetIP.setText(networkDevice.getInternetIpAddress());
            editTextInternetWol.setText(String.valueOf(networkDevice.getWolInternetPort()));


            final CardView saveCardViewBorder = dialog.findViewById(R.id.borderSaveCardView);
            saveCardViewBorder.setCardBackgroundColor(theme.accentColor);
            final CardView saveCardView = dialog.findViewById(R.id.saveCardView);
            saveCardView.setCardBackgroundColor(theme.accentColor);
            // Save passes the four edit fields and the dialog to saveWakeOnLanSettings; the MAC
            // line is display-only and is never saved.
            saveCardView.setOnClickListener(viewLast -> saveWakeOnLanSettings(
                    networkDevice,
                    editTextLctIP,
                    editTextLctWol,
                    editTextInternetIP,
                    editTextInternetWol,
                    dialog,
                    viewLast
            ));
            final ImageView saveImageView = dialog.findViewById(R.id.saveImageView);
            saveImageView.setColorFilter(view.getContext().getResources().getColor(R.color.white, null));
            final TextView saveTextView = dialog.findViewById(R.id.saveTextView);
            saveTextView.setTextColor(view.getContext().getResources().getColor(R.color.white, null));
            final CardView cancelCardViewBorder = dialog.findViewById(R.id.borderCancelCardView);
            cancelCardViewBorder.setCardBackgroundColor(theme.accentColor);
            final CardView cancelCardView = dialog.findViewById(R.id.cancelCardView);
            cancelCardView.setCardBackgroundColor(theme.backgroundColor);
            cancelCardView.setOnClickListener(viewLast -> dismissWakeOnLanDialog(dialog, viewLast));
            final LinearLayout cancelLinearLayout = dialog.findViewById(R.id.cancelLinearLayout);
            cancelLinearLayout.setBackgroundResource(theme.itemBackgroundResource);
            final ImageView cancelImageView = dialog.findViewById(R.id.cancelImageView);
            cancelImageView.setColorFilter(theme.accentColor);
            final TextView cancelTextView = dialog.findViewById(R.id.cancelTextView);
            cancelTextView.setTextColor(theme.accentColor);

            // Reached only after every view was found and filled; an earlier exception lands in
            // the catch below.
            dialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLog.log("NetworkDeviceDetailsSettingsFragment.showWakeOnLANDialog", e.getMessage());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    /**
     * Inflates the settings page, stores the database and theme in fields for the later click
     * handlers, and themes the static rows. When a parent fragment exists, it also hooks up the
     * rows and status icons for that parent's device.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_network_device_details_settings, container, false);
        // deviceStore and theme must be set here, before the listeners below can fire, because the
        // dialogs and save methods read them.
        AppComponent appComponent = AppComponent.getInstance(view.getContext());
        deviceStore = appComponent.getNetworkDatabase();
        theme = appComponent.getThemeColors();

        // Get views
        // Card
        CardView cardViewScrollView = view.findViewById(R.id.cardViewScrollView);
        cardViewScrollView.setCardBackgroundColor(theme.backgroundColor);
        // LinearLayouts
        View oneView = view.findViewById(R.id.oneView);
        oneView.setBackgroundColor(theme.dividerColor);
        LinearLayout linearLayoutWakeOnLan = view.findViewById(R.id.linearLayoutWakeOnLAN);
        linearLayoutWakeOnLan.setBackgroundResource(theme.itemBackgroundResource);
        LinearLayout linearLayoutSsh = view.findViewById(R.id.linearLayoutSSH);
        linearLayoutSsh.setBackgroundResource(theme.itemBackgroundResource);
        // WOL
        TextView textViewWakeOnLan = view.findViewById(R.id.textViewNetworkDeviceWakeOnLAN);
        textViewWakeOnLan.setTextColor(theme.accentColor);
        TextView textViewLctWol = view.findViewById(R.id.textViewLocalWOL);
        textViewLctWol.setTextColor(theme.textColor);
        TextView textViewInternetWol = view.findViewById(R.id.textViewInternetWOL);
        textViewInternetWol.setTextColor(theme.textColor);
        // SSH
        TextView textViewSsh = view.findViewById(R.id.textViewNetworkDeviceSSH);
        textViewSsh.setTextColor(theme.accentColor);
        TextView textViewLctSSH = view.findViewById(R.id.textViewLocalSSH);
        textViewLctSSH.setTextColor(theme.textColor);
        TextView textViewInternetSSH = view.findViewById(R.id.textViewInternetSSH);
        textViewInternetSSH.setTextColor(theme.textColor);

        // Without a parent fragment, the rows get no click listeners and the status icons keep their
        // layout defaults.
        if(getParentFragment() != null)
        {
            // The parent fragment is cast to NetworkActivity, so a parent of any other type throws
            // ClassCastException here. Unlike the tools page, loadNetworkDevice is not called
            // first.
            NetworkDevice networkDevice = ((NetworkActivity) getParentFragment()).getNetworkDevice();
            // A device type of 1 returns the page at once: no row listeners are set, the icon
            // fields stay unassigned and the icons keep their layout defaults.
            if(networkDevice.getDeviceType() == 1)
            {
                return view;
            }
            // The icons are looked up before updateStatusIcons runs, because it reads all four
            // fields.
            localWolStatusIcon = view.findViewById(R.id.imageViewLocalWOL);
            internetWolStatusIcon = view.findViewById(R.id.imageViewInternetWOL);
            linearLayoutWakeOnLan.setOnClickListener(v -> onWakeOnLanClick(networkDevice, appComponent, v));
            localSSHStatusIcon = view.findViewById(R.id.imageViewLocalSSH);
            internetSSHStatusIcon = view.findViewById(R.id.imageViewInternetSSH);
            linearLayoutSsh.setOnClickListener(v -> onSshClick(networkDevice, v));
            // Sets the initial state of all four icons from the stored settings; each successful
            // save calls it again.
            updateStatusIcons(networkDevice);
        }

        return view;
    }
}
