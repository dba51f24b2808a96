/*
 * Shows the stored details of one network device and offers actions on it, using the Network and
 * NetworkDevice that onCreateView takes from the parent NetworkActivity. onCreateView also sets
 * the shared fields (settings, database, theme, network, device), so it must run before any other
 * method here. Wake-on-LAN and the sleep and shutdown actions take the device's local address when
 * the network is connected, and its internet address otherwise. Sleep and shutdown pass from a
 * confirmation dialog to a thread and then a single-thread executor, which runs uname over SSH to
 * pick an OS-specific command and sends it in a second SSH session. Background work reports back
 * through runOnUiThread toasts, while MAC edits and the monitored flag are written through
 * NetworkDatabase.
 */
package com.tools.netgel.netx;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.devicedetails.NetworkActivity;

import models.AndroidDevice;
import models.Network;
import models.NetworkDevice;
import theme.ThemeColors;

import app.netx.AppComponent;
import app.netx.AppLog;
import app.netx.NetworkDatabase;

import enums.OperatingSystem;

public class NetworkDeviceDetailsFragment extends Fragment {

    /**
     * Set in onCreateView and used for MAC validation, MAC byte parsing, the database, the theme
     * and the hide-MAC setting.
     */
    private AppComponent appSettings;
    /**
     * Taken from the parent NetworkActivity; isConnected() decides whether the local or the
     * internet address is used for SSH and Wake-on-LAN.
     */
    private Network network;
    private NetworkDatabase deviceRepository;
    /**
     * The device shown here. The UI methods use it without a null check; only the background
     * runnables test it for null.
     */
    private NetworkDevice device;
    private ThemeColors themeColors;

    /**
     * Runs the shutdown request on a new thread. A connected network uses the local SSH address
     * and port. Otherwise the internet address is used only when it is set and its SSH port is not
     * -1. When neither applies, nothing is sent and no message appears.
     */
    private void onShutdownConfirmed(DialogInterface dialog, int which) {
        // Thread context
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    if (device != null) {
                        if (network.isConnected()){
                            executePowerCommandAsync(device.getSshLocalIpAddress(),
                                    device.getSshLocalPort(),
                                    device.getSshUsername(),
                                    device.getSshPassword(), "shutdown");
                        } else {
                            // -1 marks an SSH internet port that is not configured, so the command
                            // is skipped rather than sent to an invalid port.
                            if (device.getInternetIpAddress() != null && device.getSshInternetPort() != -1) {
                                executePowerCommandAsync(device.getInternetIpAddress(),
                                        device.getSshInternetPort(),
                                        device.getSshUsername(),
                                        device.getSshPassword(), "shutdown");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        // The dialog closes at once; the thread keeps running whether or not the command succeeds.
        dialog.dismiss();
    }

    /**
     * Closes the dialog without sending anything; static because it touches no fragment state.
     */
    private static void onShutdownCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Same flow as onShutdownConfirmed, but passes the mode "sleep" to executePowerCommand, which
     * maps it to an OS-specific suspend command.
     */
    private void onSleepConfirmed(DialogInterface dialog, int which) {
        // Thread context
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    if (device != null) {
                        if (network.isConnected()){
                            executePowerCommandAsync(device.getSshLocalIpAddress(),
                                    device.getSshLocalPort(),
                                    device.getSshUsername(),
                                    device.getSshPassword(), "sleep");
                        } else {
                            // As in the shutdown path, the internet route needs both an address
                            // and a port other than -1.
                            if (device.getInternetIpAddress() != null && device.getSshInternetPort() != -1) {
                                executePowerCommandAsync(device.getInternetIpAddress(),
                                        device.getSshInternetPort(),
                                        device.getSshUsername(),
                                        device.getSshPassword(), "sleep");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        dialog.dismiss();
    }

    /**
     * Closes the sleep dialog without sending anything.
     */
    private static void onSleepCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Handles the Save button of the MAC dialog. An invalid MAC only shows an error toast and
     * leaves the dialog open for another try. A valid MAC updates the model, saves it, updates the
     * details label and closes the dialog. Any exception is logged and leaves the dialog open.
     */
    private void saveMacAddress(EditText editText, TextView textView, Dialog dialog, View v) {
        try {

            Toast toast;
            String mac = editText.getText().toString();

            if (!appSettings.isValidMacAddress(mac)) {
                toast = Toast.makeText(v.getContext(), getResources().getString(R.string.mac_address_no_valid), Toast.LENGTH_SHORT);
            } else {
                // The model is changed before updateMacAddress because the repository receives the
                // device object, not the string.
                device.setMacAddress(mac);
                deviceRepository.updateMacAddress(device);

                // Writes the real value to the label, even when onCreateView masked it because of
                // the hide-MAC setting.
                textView.setText(mac);

                dialog.dismiss();

                toast = Toast.makeText(v.getContext(), getResources().getString(R.string.changes_saved), Toast.LENGTH_SHORT);
            }

            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("MainActivity.showModifyNetworkDialog.saveCardView.onClick", e.getMessage());
        }
    }

    /**
     * Closes the MAC dialog without saving; the view argument is unused and only fits the
     * click-listener shape.
     */
    private static void closeEditMacDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Copies plain text under the label "text". If the clipboard service is unavailable, nothing
     * is copied and no toast appears.
     */
    private void copyToClipboard(Context context, String copy, String toastText) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", copy);

        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the themed shutdown confirmation: Yes goes to onShutdownConfirmed and Cancel only
     * dismisses.
     */
    private void showShutdownDialog(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext(), R.style.AlertDialogTheme);

        alertDialogBuilder.setTitle(R.string.shutdown_mode);
        alertDialogBuilder.setMessage(R.string.are_you_sure_shutdown);
        alertDialogBuilder.setIcon(R.drawable.shutdown);
        alertDialogBuilder.setPositiveButton(android.R.string.yes, (dialog, which) -> onShutdownConfirmed(dialog, which));
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> NetworkDeviceDetailsFragment.onShutdownCancelled(dialog, which));

        // Create the AlertDialog object
        AlertDialog dialog = alertDialogBuilder.create();

        // We define the border
        if (dialog.getWindow() != null) {
            // Uses the theme's dialog background resource in place of the default window
            // background.
            dialog.getWindow().setBackgroundDrawableResource(themeColors.dialogBackgroundResource);
        }

        // show() must come before getButton, because AlertDialog creates its buttons only once the
        // dialog is shown; before that getButton returns null.
        dialog.show();

        TextView button_no = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button_no != null) {
            button_no.setTextColor(view.getContext().getResources().getColor(R.color.white, null));
        }
        TextView button_yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button_yes != null) {
            button_yes.setTextColor(view.getContext().getResources().getColor(R.color.white, null));
        }
    }

    /**
     * Same structure as showShutdownDialog, but Yes goes to onSleepConfirmed.
     */
    private void showSleepDialog(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext(), R.style.AlertDialogTheme);

        alertDialogBuilder.setTitle(R.string.sleep_mode);
        alertDialogBuilder.setMessage(R.string.are_you_sure_sleep);
        alertDialogBuilder.setIcon(R.drawable.sleep);
        alertDialogBuilder.setPositiveButton(android.R.string.yes, (dialog, which) -> onSleepConfirmed(dialog, which));
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> NetworkDeviceDetailsFragment.onSleepCancelled(dialog, which));

        // Create the AlertDialog object
        AlertDialog dialog = alertDialogBuilder.create();

        // We define the border
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(themeColors.dialogBackgroundResource);
        }

        // Shown before the buttons are looked up, for the same reason as in the shutdown dialog.
        dialog.show();

        TextView button_no = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button_no != null) {
            button_no.setTextColor(view.getContext().getResources().getColor(R.color.white, null));
        }
        TextView button_yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button_yes != null) {
            button_yes.setTextColor(view.getContext().getResources().getColor(R.color.white, null));
        }
    }

    /**
     * Builds the custom MAC edit dialog, filled with the device's current MAC. The textView
     * argument is the label that saveMacAddress updates after a valid save.
     */
    private void showEditMacDialog(View view, TextView textView) {
        // CustomDialog instantiation
        Dialog dialog = new Dialog(view.getContext());

        // We remove the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout must be set before any findViewById call on the dialog, or those lookups
        // return null.
        dialog.setContentView(R.layout.dialog_modify_mac);

        // We set a transparent background
        if (dialog.getWindow() != null) {
            // A transparent window lets the layout's own backgrounds and card corners show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // We recover the contents
        ImageView imageViewIcon = dialog.findViewById(R.id.imageViewIcon);
        imageViewIcon.setColorFilter(view.getContext().getResources().getColor(R.color.white, null));
        imageViewIcon.setBackgroundColor(themeColors.accentColor);

        LinearLayout linearLayoutMain = dialog.findViewById(R.id.linearLayoutMain);
        linearLayoutMain.setBackgroundColor(themeColors.backgroundColor);

        TextView textViewMACAddressDialog = dialog.findViewById(R.id.textViewMACAddressDialog);
        textViewMACAddressDialog.setTextColor(themeColors.textColor);

        // EditText from MAC address
        EditText editTextMACAddressValueDialog = dialog.findViewById(R.id.editTextMACAddressValueDialog);
        // Starts from the stored MAC, not the label text, so the real value appears even when the
        // details screen masks it.
        editTextMACAddressValueDialog.setText(device.getMacAddress());
        editTextMACAddressValueDialog.setTextColor(themeColors.textColor);
        editTextMACAddressValueDialog.setHintTextColor(themeColors.hintTextColor);
        editTextMACAddressValueDialog.setBackgroundResource(themeColors.editTextBackground);

        // Save button
        CardView borderSaveCardView = dialog.findViewById(R.id.borderSaveCardView);
        borderSaveCardView.setCardBackgroundColor(themeColors.accentColor);
        CardView saveCardView = dialog.findViewById(R.id.saveCardView);
        saveCardView.setCardBackgroundColor(themeColors.accentColor);
        // Save validates and saves through saveMacAddress; the dialog stays open when the input is
        // rejected.
        saveCardView.setOnClickListener(v -> saveMacAddress(editTextMACAddressValueDialog, textView, dialog, v));
        ImageView saveImageView = dialog.findViewById(R.id.saveImageView);
        saveImageView.setColorFilter(view.getContext().getResources().getColor(R.color.white, null));
        TextView saveTextView = dialog.findViewById(R.id.saveTextView);
        saveTextView.setTextColor(view.getContext().getResources().getColor(R.color.white, null));

        // Cancel button
        CardView borderCancelCardView = dialog.findViewById(R.id.borderCancelCardView);
        borderCancelCardView.setCardBackgroundColor(themeColors.accentColor);
        CardView cancelCardView = dialog.findViewById(R.id.cancelCardView);
        cancelCardView.setCardBackgroundColor(themeColors.backgroundColor);
        // Cancel closes the dialog and discards the edited text.
        cancelCardView.setOnClickListener(v -> NetworkDeviceDetailsFragment.closeEditMacDialog(dialog, v));
        LinearLayout cancelLinearLayout = dialog.findViewById(R.id.cancelLinearLayout);
        cancelLinearLayout.setBackgroundResource(themeColors.itemBackgroundResource);
        ImageView cancelImageView = dialog.findViewById(R.id.cancelImageView);
        cancelImageView.setColorFilter(themeColors.accentColor);
        TextView cancelTextView = dialog.findViewById(R.id.cancelTextView);
        cancelTextView.setTextColor(themeColors.accentColor);

        // We display the result
        dialog.show();
    }

    /**
     * Opens a password SSH session, runs one command over an exec channel and returns its stdout
     * lines in a fixed array of 50 entries. It returns null on a JSch or I/O failure, so callers
     * can tell a failure (null) apart from a command that printed nothing (all entries "").
     */
    private String[] runSshCommand(String username, String password, String ipAddress, int port, String command) {
        String[] lines = new String[50];
        Session session = null;

        try {
            // We create a SSH session
            JSch jsch;
            jsch = new JSch();
            session = jsch.getSession(username, ipAddress, port);
            session.setPassword(password);

            // We open the SSH session
            Properties config = new Properties();
            // With this setting JSch connects without the host key being present in a known-hosts
            // list.
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();

            // We create a channel type Exec
            Channel channel = session.openChannel("exec");

            // We get the data return
            BufferedReader in = new BufferedReader(new InputStreamReader(channel.getInputStream()));
            ((ChannelExec) channel).setCommand(command);
            // The reader was created from the channel's input stream before connect, so output is
            // captured from the first byte.
            channel.connect();
            int i = 0;
            String msg = "";
            // Pre-filling with "" means unused entries, including lines[0] when the command prints
            // nothing, are empty strings rather than null; executePowerCommand relies on this.
            Arrays.fill(lines, msg);

            // readLine returns null at end of stream, which comes when the remote command closes
            // its output.
            while ((msg = in.readLine()) != null) {
                lines[i] = msg;

                i++;
            }

            // We close the SSH sessions
            channel.disconnect();
            session.disconnect();
        } catch (JSchException | IOException e) {
            e.printStackTrace();
            // null tells the caller that the connection or the read failed.
            lines = null;
            // We close the SSH session, and with it its channel
            if (session != null) {
                // Disconnecting the session also closes any channel opened on it.
                session.disconnect();
            }
        }

        return lines;
    }

    /**
     * Submits executePowerCommand to a new single-thread executor. shutdown() stops new tasks but
     * lets the queued one finish, after which the executor's thread ends. The arguments are
     * reordered to match executePowerCommand(user, password, address, port, mode).
     */
    private void executePowerCommandAsync(String ipAddress, int port, String username, String password, String mode) {
        try {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> executePowerCommand(username, password, ipAddress, port, mode));
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same executor pattern as executePowerCommandAsync, reordering the arguments to
     * sendMagicPacket(mac, ip, port).
     */
    private void sendWakeOnLanAsync(String ip, String mac, int port) {
        try {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> sendMagicPacket(mac, ip, port));
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a Toast, so it must run on the UI thread; background callers post it with
     * runOnUiThread.
     */
    private void showToast(String message){
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    // Quotes a value so that a POSIX shell passes it on unchanged
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each inner quote into '"'"' (close, a
        // double-quoted quote, reopen). For example it's becomes 'it'"'"'s'. A null value becomes
        // the word null through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
    }
    
    /**
     * Runs uname over SSH and maps its first line: "Linux" gives Linux, "Darwin" gives Mac, and an
     * empty line (no stdout output) gives Windows. Any other output, or a failed connection,
     * leaves os null, so no command is chosen and nothing is sent. A mode other than sleep,
     * shutdown or restart also sends nothing.
     */
    private void executePowerCommand(String user, String password, String address, int port, String mode) {
        String commandStr = null;
        String outputStr = null;
        OperatingSystem os = null;

        try {
            // We retrieve the operating system corresponding to the device
            String[] lines = runSshCommand(user, password, address, port, "uname");

            // A non-null result always has 50 entries, so this test in effect only rejects the
            // null returned on failure.
            if (lines != null && lines.length > 0) {
                // lines[0] is never null here, because runSshCommand pre-fills the array, so the
                // switch on a String cannot meet a null.
                switch (lines[0]) {
                    case "Linux":
                        os = OperatingSystem.Linux;
                        break;

                    case "Darwin":
                        os = OperatingSystem.Mac;
                        break;

                    case "":
                        os = OperatingSystem.Windows;
                        break;
                }
            }

            // We validate the Sleep mode
            if (mode.equals("sleep")) {
                if (os == OperatingSystem.Windows) {
                    commandStr = "rundll32.exe powrprof.dll,SetSuspendState 0,1,0";
                }
                if (os == OperatingSystem.Linux) {
                    // For Linux we need the sudo
                    commandStr = "echo " + shellQuote(password) + " | sudo -S pm-suspend";
                }
                if (os == OperatingSystem.Mac) {
                    commandStr = "pmset sleepnow";
                }

                // The message is set even when os is null; the check further down needs both a
                // message and a command before anything is sent.
                outputStr = "Sleep command has been sent.";
            }

            // We validate the Shutdown mode
            if (mode.equals("shutdown")) {
                if (os == OperatingSystem.Windows) {
                    commandStr = "Shutdown.exe -s -t 00";
                }
                if (os == OperatingSystem.Linux) {
                    // For Linux we need the sudo
                    commandStr = "echo " + shellQuote(password) + " | sudo -S shutdown -h now";
                }
                if (os == OperatingSystem.Mac) {
                    // Mac shutdown uses the same sudo shutdown command as Linux, unlike Mac sleep,
                    // which uses pmset.
                    commandStr = "echo " + shellQuote(password) + " | sudo -S shutdown -h now";
                }

                outputStr = "Shutdown command has been sent.";
            }

            // We validate the Restart mode
            if (mode.equals("restart")) {
                if (os == OperatingSystem.Windows) {
                    commandStr = "Shutdown.exe -r -t 00";
                }
                if (os == OperatingSystem.Linux) {
                    // For Linux we need the sudo
                    commandStr = "echo " + shellQuote(password) + " | sudo -S shutdown -r now";
                }
                if (os == OperatingSystem.Mac) {
                    commandStr = "echo " + shellQuote(password) + " | sudo -S shutdown -r now";
                }

                outputStr = "Reboot command has been sent.";
            }

            // We display a message, when a command was chosen for the system
            if (outputStr != null && commandStr != null) {
                if (getActivity() != null){
                    // The lambda can only capture an effectively final local, and outputStr is
                    // assigned more than once, so it is copied first.
                    String finalOutputStr = outputStr;
                    // The toast is posted before the command runs, so it reports that the command
                    // was sent, not that it succeeded.
                    getActivity().runOnUiThread(() -> showToast(finalOutputStr));
                }

                // We send the command
                runSshCommand(user, password, address, port, commandStr);
            }
        } catch (Exception e) {
            // Any failure, including one in the uname step, is only logged.
            AppLog.log("SSHTask.doInBackground", e.getMessage());
        }
    }

    private void showWolSentToast(){
        Toast.makeText(getActivity(), "WOL message has been sent.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a Wake-on-LAN magic packet: six 0xFF bytes followed by the MAC repeated 16 times,
     * sent as one UDP datagram. For a 6-byte MAC the size is 16 * 6 + 6 = 102 bytes. The copy loop
     * writes at offsets 6, 12 and so on up to 96, which is 16 copies that fill the array exactly.
     */
    private void sendMagicPacket(String mac, String ip, int port) {
        DatagramSocket datagramSocket = null;
        try {
            // The MAC string is turned into raw bytes by AppComponent; the packet layout follows
            // that array's length.
            byte[] macBytes = appSettings.getMacAddressBytes(mac);

            int bytesSize = 16 * macBytes.length + 6;

            // Magic packet declaration
            byte[] bytes = new byte[bytesSize];
            for (int i = 0; i < 6; i++) {
                bytes[i] = (byte) 0xff;
            }

            // The step equals the MAC length, so each copy starts right after the previous one.
            for (int i = 6; i < bytes.length; i += macBytes.length) {
                System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
            }

            // Magic packet
            InetAddress inetAddress = InetAddress.getByName(ip);
            DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length, inetAddress, port);

            // We define a UDP socket
            datagramSocket = new DatagramSocket();

            // We send the packet
            datagramSocket.send(datagramPacket);

            // We display a message
            if (getActivity() != null){
                // A toast must be created on the UI thread, so it is posted to the activity; it is
                // skipped when the fragment is detached.
                getActivity().runOnUiThread(this::showWolSentToast);
            }

            // We close the socket
            datagramSocket.close();
        } catch (Exception e) {
            // The socket is closed here too, so a failed send or lookup does not leave it open.
            e.printStackTrace();
            AppLog.log("WakeOnLANTask.doInBackground", e.getMessage());
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
    }

    /**
     * Opens the MAC editor and passes along the label to update after a save.
     */
    private void onEditMacClicked(TextView textView, View view) {
        showEditMacDialog(view, textView);
    }

    /**
     * Sends Wake-on-LAN from a new thread, which hands the work to sendWakeOnLanAsync's executor.
     * A connected network uses the local WOL address and port with no further check. The internet
     * route needs an internet address and a WOL port other than -1, otherwise nothing is sent.
     */
    private void wakeOnLan(View view) {
        // Thread context
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    if (device != null) {
                        if (network.isConnected()) {
                            // We send the wake on lan command
                            sendWakeOnLanAsync(device.getWolLocalIpAddress(), device.getMacAddress(), device.getWolLocalPort());
                        } else {
                            // We send the wake on lan command
                            if (device.getInternetIpAddress() != null && device.getWolInternetPort() != -1) {
                                // Uses the stored MAC, so any change saved through the edit dialog
                                // takes effect here.
                                sendWakeOnLanAsync(device.getInternetIpAddress(), device.getMacAddress(), device.getWolInternetPort());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Flips the monitored flag and saves it. A null flag counts as not monitored, so the first tap
     * sets it to true. The host activity of the parent fragment must be MainActivity, because the
     * cast otherwise throws.
     */
    private void toggleNotifications(ImageView imageView, TextView textView, View view) {
        if (device.getMonitored() != null) {
            // Unboxing is safe here because the enclosing test has already ruled out null.
            boolean isMonitored = device.getMonitored();
            if (isMonitored) {
                imageView.setImageResource(R.drawable.no_moitored);

                ((MainActivity) getParentFragment().requireActivity()).questionDetailsImage.setVisibility(View.INVISIBLE);

                textView.setText(R.string.registered_device);
                device.setMonitored(false);
                deviceRepository.updateMonitored(device);

                Toast.makeText(view.getContext(), getResources().getString(R.string.notifications_disabled), Toast.LENGTH_SHORT).show();

                // Returning here keeps the code below, which enables monitoring, from running
                // after monitoring was just disabled.
                return;
            }
        }
        imageView.setImageResource(R.drawable.monitored);

        ((MainActivity) getParentFragment().requireActivity()).questionDetailsImage.setVisibility(View.VISIBLE);

        textView.setText(R.string.unknown_device);
        // The model is changed before updateMonitored because the repository receives the device
        // object.
        device.setMonitored(true);
        deviceRepository.updateMonitored(device);

        Toast.makeText(view.getContext(), getResources().getString(R.string.notifications_enabled), Toast.LENGTH_SHORT).show();
    }

    private void copyNetBiosName(View view) {
        // A null NetBIOS name is passed on to ClipData as is; the "-" placeholder shown in the
        // view is never copied.
        copyToClipboard(view.getContext(), device.getNetBiosName(),
                getResources().getString(R.string.netBiosName) + " "
                        + getResources().getString(R.string.copied));
    }

    private void copyNetBiosDomain(View view) {
        copyToClipboard(view.getContext(), device.getNetBiosDomain(),
                getResources().getString(R.string.netBiosDomain) + " "
                        + getResources().getString(R.string.copied));
    }

    private void copyHostName(View view) {
        copyToClipboard(view.getContext(), device.getHostName(),
                getResources().getString(R.string.hostName) + " "
                        + getResources().getString(R.string.copied));
    }

    private void copyBonjourName(View view) {
        copyToClipboard(view.getContext(), device.getMdnsName(),
                getResources().getString(R.string.bonjourName) + " "
                        + getResources().getString(R.string.copied));
    }

    private void copyIpAddress(View view) {
        // Copies the two address parts joined, matching the two text views that show them.
        copyToClipboard(view.getContext(), device.getIpAddressFirstPart() + device.getIpAddressLastPart(),
                getResources().getString(R.string.ipAddress) + " "
                        + getResources().getString(R.string.copied));
    }

    private void copyMacAddress(View view) {
        // Copies the stored MAC, even when the display is masked by the hide-MAC setting.
        copyToClipboard(view.getContext(), device.getMacAddress(),
                getResources().getString(R.string.macAddress) + " "
                        + getResources().getString(R.string.copied));
    }

    private void copyVendor(View view) {
        // A null vendor is passed on as is; the "-" placeholder is never copied.
        copyToClipboard(view.getContext(), device.getVendor(),
                getResources().getString(R.string.vendor) + " "
                        + getResources().getString(R.string.copied));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment machinery attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_network_device_details_info, container, false);

        // We retrieve the repository
        appSettings = AppComponent.getInstance(view.getContext());
        // The shared fields are set here, and every listener set up below depends on them.
        deviceRepository = appSettings.getNetworkDatabase();

        // We retrieve the theme color
        themeColors = appSettings.getThemeColors();

        // We retrieve the network object
        if (getParentFragment() != null) {
            // Without a parent fragment, network and device stay null, and device is dereferenced
            // below without a check.
            network = ((NetworkActivity) getParentFragment()).getNetwork();
            device = ((NetworkActivity) getParentFragment()).getNetworkDevice();
        }

        // We initialize the text colors and background colors
        CardView cardViewScrollView = view.findViewById(R.id.cardViewScrollView);
        cardViewScrollView.setCardBackgroundColor(themeColors.backgroundColor);

        TextView textViewNetworkDeviceIPAddress = view.findViewById(R.id.textViewNetworkDeviceIpAddress);
        textViewNetworkDeviceIPAddress.setTextColor(themeColors.labelTextColor);
        TextView textViewNetworkDeviceIPAddressValueFirstPart = view.findViewById(R.id.textViewNetworkDeviceIpAddressValueFirstPart);
        textViewNetworkDeviceIPAddressValueFirstPart.setTextColor(themeColors.textColor);
        TextView textViewNetworkDeviceIPAddressValueLastPart = view.findViewById(R.id.textViewNetworkDeviceIpAddressValueLastPart);
        textViewNetworkDeviceIPAddressValueLastPart.setTextColor(themeColors.accentColor);

        TextView textViewNetworkDeviceMACAddress = view.findViewById(R.id.textViewNetworkDeviceMACAddress);
        textViewNetworkDeviceMACAddress.setTextColor(themeColors.labelTextColor);
        TextView textViewNetworkDeviceMACAddressValue = view.findViewById(R.id.textViewNetworkDeviceMACAddressValue);
        textViewNetworkDeviceMACAddressValue.setTextColor(themeColors.textColor);
        ImageView imageViewEditMAC = view.findViewById(R.id.imageViewEditMAC);
        imageViewEditMAC.setColorFilter(themeColors.accentColor);
        imageViewEditMAC.setOnClickListener(v -> onEditMacClicked(textViewNetworkDeviceMACAddressValue, v));

        TextView textViewNetworkDeviceVendor = view.findViewById(R.id.textViewNetworkDeviceVendor);
        textViewNetworkDeviceVendor.setTextColor(themeColors.labelTextColor);
        TextView textViewNetworkDeviceVendorValue = view.findViewById(R.id.textViewNetworkDeviceVendorValue);
        textViewNetworkDeviceVendorValue.setTextColor(themeColors.textColor);

        TextView textViewNetworkDeviceNetBios = view.findViewById(R.id.textViewNetworkDeviceNetBios);
        textViewNetworkDeviceNetBios.setTextColor(themeColors.labelTextColor);
        TextView textViewNetworkDeviceNetBiosNameValue = view.findViewById(R.id.textViewNetworkDeviceNetBiosNameValue);
        textViewNetworkDeviceNetBiosNameValue.setTextColor(themeColors.accentColor);
        TextView textViewNetworkDeviceNetBiosDomainValue = view.findViewById(R.id.textViewNetworkDeviceNetBiosDomainValue);
        textViewNetworkDeviceNetBiosDomainValue.setTextColor(themeColors.accentColor);

        TextView textViewNetworkDeviceHostName = view.findViewById(R.id.textViewNetworkDeviceHostName);
        textViewNetworkDeviceHostName.setTextColor(themeColors.labelTextColor);
        TextView textViewNetworkDeviceHostNameValue = view.findViewById(R.id.textViewNetworkDeviceHostNameValue);
        textViewNetworkDeviceHostNameValue.setTextColor(themeColors.accentColor);

        TextView textViewNetworkDeviceBonjourName = view.findViewById(R.id.textViewNetworkDeviceBonjourName);
        textViewNetworkDeviceBonjourName.setTextColor(themeColors.labelTextColor);
        TextView textViewNetworkDeviceBonjourNameValue = view.findViewById(R.id.textViewNetworkDeviceBonjourNameValue);
        textViewNetworkDeviceBonjourNameValue.setTextColor(themeColors.accentColor);

        TextView textViewNetworkDeviceStatus = view.findViewById(R.id.textViewNetworkDeviceStatus);
        textViewNetworkDeviceStatus.setTextColor(themeColors.labelTextColor);
        TextView textViewNetworkDeviceStatusValue = view.findViewById(R.id.textViewNetworkDeviceStatusValue);
        textViewNetworkDeviceStatusValue.setTextColor(themeColors.textColor);

        LinearLayout linearLayoutMyDevice = view.findViewById(R.id.linearLayoutMyDevice);

        LinearLayout linearLayoutButtons = view.findViewById(R.id.linearLayoutButtons);

        LinearLayout linearLayoutStatus = view.findViewById(R.id.linearLayoutStatus);
        ImageView imageViewStatus = view.findViewById(R.id.imageViewStatus);

        LinearLayout linearLayoutNetBios = view.findViewById(R.id.linearLayoutNetBIOS);

        LinearLayout linearLayoutHostName = view.findViewById(R.id.linearLayoutHostName);

        LinearLayout linearLayoutBonjourName = view.findViewById(R.id.linearLayoutBonjourName);

        // If this device is not our mobile
        if (device.getDeviceType() != 1) {
            CardView wakeOnLANCardView = view.findViewById(R.id.wakeOnLANCardView);
            wakeOnLANCardView.setCardBackgroundColor(themeColors.accentColor);
            ImageView imageViewWakeOnLAN = view.findViewById(R.id.wakeOnLANImageView);
            // Wake-on-LAN is always offered for these devices; sleep and shutdown depend on the
            // SSH settings checked below.
            imageViewWakeOnLAN.setOnClickListener(this::wakeOnLan);

            CardView sleepCardView = view.findViewById(R.id.sleepCardView);
            ImageView imageViewSleep = view.findViewById(R.id.sleepImageView);
            imageViewSleep.setOnClickListener(this::showSleepDialog);

            CardView shutdownCardView = view.findViewById(R.id.shutdownCardView);
            ImageView imageViewShutdown = view.findViewById(R.id.shutdownImageView);
            imageViewShutdown.setOnClickListener(this::showShutdownDialog);

            linearLayoutMyDevice.setVisibility(View.GONE);
            linearLayoutButtons.setVisibility(View.VISIBLE);

            // Sleep and shutdown start hidden and are shown only when the condition below holds.
            sleepCardView.setVisibility(View.GONE);
            shutdownCardView.setVisibility(View.GONE);

            // Sleep and shutdown need the SSH settings
            if (device.getSshUsername() != null && !device.getSshUsername().equals("") &&
                    device.getSshPassword() != null && !device.getSshPassword().equals("") &&
                    ((device.getSshLocalIpAddress() != null && device.getSshLocalPort() != -1) ||
                            (device.getInternetIpAddress() != null && !device.getInternetIpAddress().equals("") && device.getSshInternetPort() != -1))) {
                // Reached when a non-empty SSH username and password exist, plus either a local
                // SSH address with a port other than -1 or a non-empty internet address with an
                // SSH internet port other than -1.
                sleepCardView.setVisibility(View.VISIBLE);
                shutdownCardView.setVisibility(View.VISIBLE);
            }

            // Monitored status
            if (device.getMonitored() != null && device.getMonitored()) {
                textViewNetworkDeviceStatusValue.setText(R.string.unknown_device);
                imageViewStatus.setImageResource(R.drawable.monitored);
            } else {
                textViewNetworkDeviceStatusValue.setText(R.string.registered_device);
            }

            // We force the display
            linearLayoutStatus.setVisibility(View.VISIBLE);
            // A tap flips the flag through toggleNotifications, which updates this icon and text
            // in place.
            linearLayoutStatus.setOnClickListener(v -> toggleNotifications(imageViewStatus, textViewNetworkDeviceStatusValue, v));

            // NetBios
            if (device.getNetBiosName() != null && !device.getNetBiosName().isEmpty()) {
                textViewNetworkDeviceNetBiosNameValue.setText(device.getNetBiosName());
            } else {
                // "-" is shown for a missing or empty value.
                textViewNetworkDeviceNetBiosNameValue.setText("-");
            }
            if (device.getNetBiosDomain() != null && !device.getNetBiosDomain().isEmpty()) {
                textViewNetworkDeviceNetBiosDomainValue.setText(device.getNetBiosDomain());
            } else {
                textViewNetworkDeviceNetBiosDomainValue.setText("-");
            }
            // The copy listeners copy the stored values, not the text shown, so a missing name
            // copies null rather than "-".
            textViewNetworkDeviceNetBiosNameValue.setOnClickListener(v -> copyNetBiosName(v));
            textViewNetworkDeviceNetBiosDomainValue.setOnClickListener(v -> copyNetBiosDomain(v));

            // Update according to the result
            if (device.getSshUsername() != null && !device.getSshUsername().equals("") &&
                    device.getSshPassword() != null && !device.getSshPassword().equals("") &&
                    ((device.getSshLocalIpAddress() != null && device.getSshLocalPort() != -1) ||
                            (device.getInternetIpAddress() != null && !device.getInternetIpAddress().equals("") && device.getSshInternetPort() != -1))) {
                sleepCardView.setVisibility(View.VISIBLE);
                shutdownCardView.setVisibility(View.VISIBLE);
            } else {
                sleepCardView.setVisibility(View.GONE);
                shutdownCardView.setVisibility(View.GONE);
            }
        } else {
            // The device-info block replaces the action buttons, the status row and the NetBIOS
            // row for this device type.
            linearLayoutMyDevice.setVisibility(View.VISIBLE);

            linearLayoutButtons.setVisibility(View.GONE);

            // We select if we force the display or not
            linearLayoutStatus.setVisibility(View.GONE);

            // We select if we force the display or not
            linearLayoutNetBios.setVisibility(View.GONE);

            TextView textViewNetworkDeviceModelCode = view.findViewById(R.id.textViewMyNetworkDeviceModelCode);
            textViewNetworkDeviceModelCode.setTextColor(themeColors.labelTextColor);
            TextView textViewNetworkDeviceModelCodeValue = view.findViewById(R.id.textViewMyNetworkDeviceModelCodeValue);
            textViewNetworkDeviceModelCodeValue.setTextColor(themeColors.accentColor);

            TextView textViewNetworkBuildVersion = view.findViewById(R.id.textViewMyNetworkBuildVersion);
            textViewNetworkBuildVersion.setTextColor(themeColors.labelTextColor);
            TextView textViewNetworkBuildVersionValue = view.findViewById(R.id.textViewMyNetworkDeviceBuildVersionValue);
            textViewNetworkBuildVersionValue.setTextColor(themeColors.accentColor);

            TextView textViewNetworkDeviceAndroidVersion = view.findViewById(R.id.textViewMyNetworkDeviceAndroidVersion);
            textViewNetworkDeviceAndroidVersion.setTextColor(themeColors.labelTextColor);
            TextView textViewNetworkDeviceAndroidVersionValue = view.findViewById(R.id.textViewMyNetworkDeviceAndroidVersionValue);
            textViewNetworkDeviceAndroidVersionValue.setTextColor(themeColors.accentColor);

            TextView textViewNetworkDeviceSDKVersion = view.findViewById(R.id.textViewMyNetworkDeviceSDKVersion);
            textViewNetworkDeviceSDKVersion.setTextColor(themeColors.labelTextColor);
            TextView textViewNetworkDeviceSDKVersionValue = view.findViewById(R.id.textViewMyNetworkDeviceSDKVersionValue);
            textViewNetworkDeviceSDKVersionValue.setTextColor(themeColors.accentColor);

            // These casts require device to be an AndroidDevice, which the device-type test above
            // assumes.
            textViewNetworkDeviceModelCodeValue.setText(((AndroidDevice) device).getModelCode());
            textViewNetworkBuildVersionValue.setText(((AndroidDevice) device).getBuildVersion());
            textViewNetworkDeviceAndroidVersionValue.setText(((AndroidDevice) device).getAndroidVersion());
            textViewNetworkDeviceSDKVersionValue.setText(((AndroidDevice) device).getSdkVersion());
        }

        // Hostname
        if (device.getHostName() != null && !device.getHostName().isEmpty()) {
            textViewNetworkDeviceHostNameValue.setText(device.getHostName());
        } else {
            textViewNetworkDeviceHostNameValue.setText("-");
        }
        // The listener is on the whole row, while the copy uses the stored host name.
        linearLayoutHostName.setOnClickListener(v -> copyHostName(v));

        // Bonjour name
        if (device.getMdnsName() != null && !device.getMdnsName().isEmpty()) {
            textViewNetworkDeviceBonjourNameValue.setText(device.getMdnsName());
        } else {
            textViewNetworkDeviceBonjourNameValue.setText("-");
        }
        linearLayoutBonjourName.setOnClickListener(v -> copyBonjourName(v));

        LinearLayout linearLayoutIPAddress = view.findViewById(R.id.linearLayoutIPAddress);
        textViewNetworkDeviceIPAddressValueFirstPart.setText(device.getIpAddressFirstPart());
        textViewNetworkDeviceIPAddressValueLastPart.setText(device.getIpAddressLastPart());
        linearLayoutIPAddress.setOnClickListener(v -> copyIpAddress(v));

        TextView textViewNetworkDeviceMoreIPAddressValue = view.findViewById(R.id.textViewNetworkDeviceMoreIpAddressValue);
        textViewNetworkDeviceMoreIPAddressValue.setTextColor(themeColors.textColor);

        // Copied into a new ArrayList so the loop works on its own list, not on the list the
        // device returned.
        List<String> ips = new ArrayList<>(device.getIpAddresses());

        StringBuilder ipsStr = new StringBuilder();
        int lastIndex = 0;
        // Entry 0 is skipped and the rest are joined with newlines, with no newline after the
        // last. For example, [a, b, c] gives "b\nc".
        for (int i = 0, s = ips.size(); i < s; i++) {
            String ip = ips.get(i);

            if (i != 0) {
                lastIndex = s - 1;

                ipsStr.append(ip);

                if (i != lastIndex) {
                    ipsStr.append("\n");
                }
            }
        }

        textViewNetworkDeviceMoreIPAddressValue.setVisibility(View.VISIBLE);

        // Empty when the device has zero or one address, so the extra-address view is hidden.
        if (ipsStr.toString().equals("")) {
            textViewNetworkDeviceMoreIPAddressValue.setVisibility(View.GONE);
        }

        textViewNetworkDeviceMoreIPAddressValue.setText(ipsStr.toString());

        LinearLayout linearLayoutMACAddress = view.findViewById(R.id.linearLayoutMACAddress);
        textViewNetworkDeviceMACAddressValue.setText(device.getMacAddress());
        linearLayoutMACAddress.setOnClickListener(v -> copyMacAddress(v));

        // A setting value of 1 masks only the displayed text; the copy listener still copies the
        // real MAC.
        if (appSettings.getHideMacAddress() == 1) {
            textViewNetworkDeviceMACAddressValue.setText("XX:XX:XX:XX:XX:XX");
        }

        LinearLayout linearLayoutVendor = view.findViewById(R.id.linearLayoutVendor);
        // Only null gets the "-" placeholder; an empty vendor string is shown as empty.
        if (device.getVendor() != null) {
            textViewNetworkDeviceVendorValue.setText(device.getVendor());
        } else {
            textViewNetworkDeviceVendorValue.setText("-");
        }
        linearLayoutVendor.setOnClickListener(v -> copyVendor(v));

        // The same view, with all listeners attached, is returned for the fragment to display.
        return view;
    }
}
