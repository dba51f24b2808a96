/*
 * Runs the port settings screen: a RecyclerView lists the ports from settings, a floating menu
 * toggles an edit mode that offers add and reset-to-defaults, and long-pressing rows builds a
 * selection that the delete icon removes after confirmation. Add and modify use the same dialog
 * layout. Their save handlers and the delete path write to networkDatabase on the UI thread, read
 * the rows back with getAllPorts, store that map in settings, then clear and refill the adapter
 * through reloadPorts. Reset does its database work on a background thread while a dot animation
 * plays, and ends with a local broadcast whose receiver refills the list. The static animating
 * flag links each row's long-click and click handlers, and selectedPorts decides which menu icon
 * shows.
 */
package com.tools.netgel.netx;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.TreeMap;

import app.netx.AppComponent;
import app.netx.AppLog;
import model.Port;

/**
 * Lists the configured ports and lets the user add, modify, delete selected ports, or reset to
 * defaults. Every change is written to networkDatabase and then read back into settings.
 */
public class PortSettingsActivity extends BaseFragmentActivity {

    // Set by a long click so that the click event following it is ignored.
    public static Boolean animating = false;

    /**
     * Action string shared by the reset thread's broadcast and the receiver's IntentFilter. Only
     * that receiver makes the list visible again after showLoading, so both sides must use this
     * exact value.
     */
    public final String actionPortRefresh = "com.tools.netgel.netx.ACTION_PORT_REFRESH";

    /**
     * Registered in onCreate and unregistered in onDestroy. It is kept as a field so that the same
     * receiver instance is removed.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PortSettingsBroadcastReceiver portRefreshReceiver;

    /**
     * Ports chosen by long click, keyed by port number rather than by id. The TreeMap makes
     * deletion run in ascending number order. Emptied by reloadPorts.
     */
    private final Map<Integer,Port> selectedPorts = new TreeMap<>();

    /**
     * Holds its own copy of the ports map. Changes appear in the list only after clearPorts
     * followed by reloadPorts.
     */
    private PortAdapter adapter;

    /**
     * portList and loadingText swap visibility: showLoading hides the list and shows the text, and
     * the refresh receiver reverses that. The text's visibility is also the stop condition for
     * animateLoading.
     */
    private RecyclerView portList;
    private TextView loadingText;

    /**
     * Menu views assigned in setupMenu. They must be set before reloadPorts, selectPort, the
     * edit-mode methods or applyRipple touch them.
     */
    private LinearLayout addPortLayout;
    private LinearLayout resetLayout;
    private ImageView editImage;
    private ImageView deleteImage;
    private CardView menuCard;

    /**
     * True while the menu frame shows the edit color and the close icon. Only enterEditMode and
     * exitEditMode change it.
     */
    private boolean editMode = false;

    /**
     * Negative button of the delete confirmation. It closes the dialog and leaves the selection as
     * it is.
     */
    private static void dismissAlert(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Hides the list and shows the loading text at its first frame, then starts the dot animation
     * thread, which keeps running until the text is hidden again.
     */
    private void showLoading() {
        portList.setVisibility(View.INVISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(getResources().getString(R.string.port_loading));
        animateLoading(loadingText,getResources().getString(R.string.port_loading));
    }

    /**
     * Positive button of the reset dialog. The database and settings work runs off the UI thread.
     * The UI is restored only through the refresh broadcast, which PortSettingsBroadcastReceiver
     * handles by showing the list and refilling the adapter.
     */
    private void resetPortsInBackground(DialogInterface dialog, int id) {
        // Called from a dialog button, so this is already the UI thread and runOnUiThread runs the
        // lambda at once. The list is therefore hidden before the worker thread starts.
        runOnUiThread(() -> showLoading());
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The order matters: all rows are deleted first, then the defaults are
                    // inserted, then the rows are read back. Settings end up holding what
                    // getAllPorts returns, not the default map itself.
                    networkDatabase.deleteAllPorts();
                    Map<Integer,Port> ports = settings.getDefaultPorts();
                    networkDatabase.insertPorts(ports);
                    ports = networkDatabase.getAllPorts();
                    settings.savePorts(ports);
                    // Sent only if every step above succeeded. If any step throws, the catch below
                    // prints the trace, and the loading text stays visible with the list hidden.
                    Intent intent = new Intent(actionPortRefresh);
                    localBroadcastManager.sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        // The dialog is dismissed right away and does not wait for the thread.
        dialog.dismiss();
    }

    private static void dismissResetAlert(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Cancel handler of the modify dialog. Nothing is written.
     */
    private static void dismissModifyDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Save handler of the modify dialog. If settings already contain port.id, the port keeps its
     * number, gets the new name and description, and is updated. Otherwise a new Port is built
     * from all three fields and inserted. In both cases the database rows are read back into
     * settings, the adapter is rebuilt, and the dialog closes with a toast.
     */
    private void saveModifiedPort(EditText portNumberEditText,
                                  EditText portNameEditText,
                                  EditText portDescriptionEditText,
                                  Port port, Dialog dialog, View view) {
        // String.valueOf turns each Editable into plain text. The number text is read here, but
        // only the insert branch parses it.
        String portNumberValue = String.valueOf(portNumberEditText.getText());
        String portNameValue = String.valueOf(portNameEditText.getText());
        String portDescriptionValue = String.valueOf(portDescriptionEditText.getText());
        synchronized (settings.getPorts().values()) {
            if (settings.getPorts().containsKey(port.id)) {
                port.setName(portNameValue);
                port.setDescription(portDescriptionValue);
                networkDatabase.update(port);
            } else {
                port = new Port(Integer.parseInt(portNumberValue), portNameValue, portDescriptionValue);
                networkDatabase.insert(port);
            }
            // If this read fails, settings keep their previous map, and the adapter below is still
            // rebuilt from that map.
            try {
                Map<Integer, Port> ports = networkDatabase.getAllPorts();
                settings.savePorts(ports);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // clearPorts must come first. addPorts only puts entries, so deleted ports would
            // otherwise stay in the list.
            adapter.clearPorts();
            reloadPorts();
        }
        dialog.dismiss();
        Toast.makeText(view.getContext(), this.getResources().getString(R.string.port_modify), Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the floating menu and the add and reset rows, colors them from theme, and wires
     * their listeners. Each of the add and reset rows pairs a text card with an image card. The
     * touch listeners keep both halves in the same pressed state, and a click opens the matching
     * dialog.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupMenu(FrameLayout portMenuFrameLayout) {
        menuCard = findViewById(R.id.portMenuCardView);
        menuCard.setCardBackgroundColor(theme.accentColor);
        editImage = findViewById(R.id.editImageView);
        // The edit and delete icons are tinted white over the accent-colored menu card, whatever
        // the theme's icon color is.
        editImage.setColorFilter(getResources().getColor(R.color.white,null));
        editImage.setOnClickListener(view -> onEditClick(portMenuFrameLayout,view));
        deleteImage = findViewById(R.id.deleteImageView);
        deleteImage.setColorFilter(getResources().getColor(R.color.white,null));
        deleteImage.setOnClickListener(view -> onDeleteClick(view));
        CardView portMenuCardView = findViewById(R.id.addPortTextCardView);
        portMenuCardView.setCardBackgroundColor(theme.cardColor);
        TextView addPortTextView = findViewById(R.id.addPortTextView);
        addPortTextView.setTextColor(theme.textColor);
        addPortTextView.setBackgroundResource(theme.itemBackgroundResource);
        CardView addPortImageCardView = findViewById(R.id.addPortImageCardView);
        addPortImageCardView.setCardBackgroundColor(theme.cardColor);
        ImageView addPortImageView = findViewById(R.id.addPortImageView);
        addPortImageView.setColorFilter(theme.iconColor);
        addPortImageView.setBackgroundResource(theme.itemBackgroundResource);
        addPortLayout = findViewById(R.id.addPortLinearLayout);
        addPortLayout.setOnTouchListener((view, event) -> onAddTouch(addPortTextView,addPortImageView,view,event));
        addPortLayout.setOnClickListener(view -> onAddClick(portMenuFrameLayout,view));
        CardView resetToDefaultTextCardView = findViewById(R.id.resetToDefaultTextCardView);
        resetToDefaultTextCardView.setCardBackgroundColor(theme.cardColor);
        TextView resetToDefaultTextView = findViewById(R.id.resetToDefaultTextView);
        resetToDefaultTextView.setTextColor(theme.textColor);
        resetToDefaultTextView.setBackgroundResource(theme.itemBackgroundResource);
        CardView resetToDefaultImageCardView = findViewById(R.id.resetToDefaultImageCardView);
        resetToDefaultImageCardView.setCardBackgroundColor(theme.cardColor);
        ImageView resetToDefaultImageView = findViewById(R.id.resetToDefaultImageView);
        resetToDefaultImageView.setColorFilter(theme.iconColor);
        resetToDefaultImageView.setBackgroundResource(theme.itemBackgroundResource);
        resetLayout = findViewById(R.id.resetToDefaultLinearLayout);
        resetLayout.setOnTouchListener((view, event) -> onResetTouch(resetToDefaultTextView,resetToDefaultImageView,view,event));
        resetLayout.setOnClickListener(view -> onResetClick(portMenuFrameLayout,view));
    }

    /**
     * Tints the menu frame, turns the edit icon into a close icon, and disables add and reset. The
     * next tap on that icon goes through onEditClick to exitEditMode, which undoes each step.
     */
    private void enterEditMode(FrameLayout portMenuFrameLayout) {
        portMenuFrameLayout.setBackgroundColor(theme.editModeColor);
        editImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.close,null));
        settings.disableView(addPortLayout);
        settings.disableView(resetLayout);
        editMode = true;
    }

    /**
     * Fills the adapter from settings and redraws every row. Callers clear the adapter first. The
     * selection is emptied here, so the menu falls back to the edit icon with delete hidden.
     */
    private void reloadPorts() {
        synchronized (settings.getPorts()) {
            adapter.addPorts(settings.getPorts());
        }
        // Rows rebind on the next layout pass, after selectedPorts.clear() below has run. Each row
        // therefore comes back showing its number, not the check.
        adapter.notifyDataSetChanged();
        selectedPorts.clear();
        menuCard.setVisibility(View.VISIBLE);
        editImage.setVisibility(View.VISIBLE);
        deleteImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Removes a port from the selection by number. While any ports remain selected, the delete
     * icon stays. When the map becomes empty, the edit icon returns. Example: with 22 and 80
     * selected, deselecting 80 keeps delete visible, and deselecting 22 next swaps back to edit.
     */
    private void removeSelection(Port port) {
        selectedPorts.remove(port.getNumber());
        menuCard.setVisibility(View.VISIBLE);
        editImage.setVisibility(View.INVISIBLE);
        deleteImage.setVisibility(View.VISIBLE);
        if (selectedPorts.values().size() == 0) {
            editImage.setVisibility(View.VISIBLE);
            deleteImage.setVisibility(View.INVISIBLE);
        }
        // Also clears the long-click guard, so the next tap is handled normally.
        animating = false;
    }

    /**
     * Deletes each selected port from networkDatabase, then reads the remaining rows back into
     * settings and rebuilds the list. That rebuild also clears the selection.
     */
    private void deleteSelectedPorts() {
        // Works from the Port objects captured when each row was long-pressed. Each delete runs on
        // the UI thread.
        for(Port port:selectedPorts.values()) {
            networkDatabase.delete(port);
        }
        synchronized (settings.getPorts().values()) {
            try {
                Map<Integer, Port> ports = networkDatabase.getAllPorts();
                settings.savePorts(ports);
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter.clearPorts();
            reloadPorts();
        }
        selectedPorts.clear();
    }

    // Cycles trailing dots on the text while the view stays visible.
    private void animateLoading(TextView loadingTextView, String loadingText) {
        // The loop reads the view's text and visibility from this background thread, but it sets
        // text only through runOnUiThread.
        Thread thread = new Thread() {
            private static void setLoadingText(TextView loadingTextView, String loadingText) {
                loadingTextView.setText(loadingText);
            }

            @Override
            public void run() {
                try {
                    // Visibility is checked only after each one-second sleep. The thread can
                    // therefore make one more pass after the text is hidden, and that pass's
                    // update can still land on the hidden view.
                    while(loadingTextView.getVisibility() == View.VISIBLE) {
                        Thread.sleep(1000);
                        // With loadingText written as X, the cycle is "X" → " X." → "  X.." → "
                        // X..." → "X". Each step adds one leading space and one trailing dot. Any
                        // other current text leaves newText as plain X, which restarts the cycle.
                        String newText = loadingText;
                        if (loadingTextView.getText().equals(loadingText)) {
                            newText = " " + loadingText+".";
                        } else {
                            if (loadingTextView.getText().equals(" " + loadingText+".")) {
                                newText = "  " + loadingText+"..";
                            } else {
                                if (loadingTextView.getText().equals("  " +
                                        loadingText+"..")) {
                                    newText = "   "+loadingText+"...";
                                } else {
                                    if (loadingTextView.getText().equals("   " +
                                            loadingText + "...")) {
                                        newText = loadingText;
                                    }
                                }
                            }
                        }
                        // The lambda needs an effectively final copy, because newText is
                        // reassigned above.
                        String newTextToSet = newText;
                        runOnUiThread(() -> setLoadingText(loadingTextView, newTextToSet));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Builds the add dialog from dialog_port with empty fields and themes each view. Save goes to
     * onSaveClick and Cancel goes to dismissAddDialog. Any exception while building is logged
     * through AppLog, and the dialog is not shown.
     */
    private void showAddPortDialog() {
        try {
            Dialog addDialog = new Dialog(this);
            addDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            addDialog.setContentView(R.layout.dialog_port);
            // Guarded because getWindow can return null. The transparent background replaces the
            // default dialog frame.
            if (addDialog.getWindow() != null) {
                addDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            ImageView addPortImageView = addDialog.findViewById(R.id.imageViewIcon);
            addPortImageView.setColorFilter(getApplicationContext().getResources().getColor(R.color.white, null));
            addPortImageView.setBackgroundColor(theme.accentColor);
            LinearLayout linearLayout = addDialog.findViewById(R.id.linearLayoutMain);
            linearLayout.setBackgroundColor(theme.cardColor);
            TextView portNumberTextView = addDialog.findViewById(R.id.textViewPortNumberDialog);
            portNumberTextView.setTextColor(theme.textColor);
            EditText portNumberEditText = addDialog.findViewById(R.id.editTextPortNumberValueDialog);
            portNumberEditText.setTextColor(theme.textColor);
            portNumberEditText.setHintTextColor(theme.hintTextColor);
            portNumberEditText.setBackgroundResource(theme.editTextBackground);
            TextView portNameTextView = addDialog.findViewById(R.id.textViewPortNameDialog);
            portNameTextView.setTextColor(theme.textColor);
            EditText portNameEditText = addDialog.findViewById(R.id.editTextPortNameValueDialog);
            portNameEditText.setSingleLine(true);
            portNameEditText.setTextColor(theme.textColor);
            portNameEditText.setHintTextColor(theme.hintTextColor);
            portNameEditText.setBackgroundResource(theme.editTextBackground);
            TextView portCommentTextView = addDialog.findViewById(R.id.textViewPortDescriptionDialog);
            portCommentTextView.setTextColor(theme.textColor);
            EditText portDescriptionEditText = addDialog.findViewById(R.id.editTextPortDescriptionValueDialog);
            portDescriptionEditText.setSingleLine(true);
            portDescriptionEditText.setTextColor(theme.textColor);
            portDescriptionEditText.setHintTextColor(theme.hintTextColor);
            portDescriptionEditText.setBackgroundResource(theme.editTextBackground);
            CardView borderSaveButtonCardView = addDialog.findViewById(R.id.borderSaveCardView);
            borderSaveButtonCardView.setCardBackgroundColor(theme.accentColor);
            CardView saveButtonCardView = addDialog.findViewById(R.id.saveCardView);
            saveButtonCardView.setCardBackgroundColor(theme.accentColor);
            // Save does not dismiss the dialog by itself. onSaveClick leaves it open on invalid or
            // duplicate input, so the user can correct the number.
            saveButtonCardView.setOnClickListener(view -> onSaveClick(portNumberEditText,portNameEditText,portDescriptionEditText,addDialog,view));
            ImageView saveImageView = addDialog.findViewById(R.id.saveImageView);
            saveImageView.setColorFilter(getApplicationContext().getResources().getColor(R.color.white, null));
            TextView saveTextView = addDialog.findViewById(R.id.saveTextView);
            saveTextView.setTextColor(getApplicationContext().getResources().getColor(R.color.white, null));
            CardView borderCancelCardView = addDialog.findViewById(R.id.borderCancelCardView);
            borderCancelCardView.setCardBackgroundColor(theme.accentColor);
            CardView cancelCardView = addDialog.findViewById(R.id.cancelCardView);
            cancelCardView.setCardBackgroundColor(theme.cardColor);
            cancelCardView.setOnClickListener(view -> dismissAddDialog(addDialog,view));
            LinearLayout cancelLinearLayout = addDialog.findViewById(R.id.cancelLinearLayout);
            cancelLinearLayout.setBackgroundResource(theme.itemBackgroundResource);
            ImageView cancelImageView = addDialog.findViewById(R.id.cancelImageView);
            cancelImageView.setColorFilter(theme.accentColor);
            TextView cancelTextView = addDialog.findViewById(R.id.cancelTextView);
            cancelTextView.setTextColor(theme.accentColor);
            addDialog.show();
        } catch (Exception e) {
            AppLog.log("PortSettingsActivity.showAddPortDialog",e.getMessage());
        }
    }

    /**
     * Confirmation for deleting the selection. Delete calls onConfirmDelete, and Cancel only
     * dismisses.
     */
    private void showDeleteDialog() {
        try {
            AlertDialog.Builder alertDeleteDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            alertDeleteDialog.setTitle(R.string.delete);
            alertDeleteDialog.setMessage(R.string.are_you_sure_delete_selected_ports);
            alertDeleteDialog.setIcon(R.drawable.rubbish);
            alertDeleteDialog.setPositiveButton(R.string.delete, (dialog, id) -> onConfirmDelete(dialog,id));
            alertDeleteDialog.setNegativeButton(R.string.cancel, (dialog, id) -> dismissAlert(dialog, id));
            AlertDialog deleteDialog = alertDeleteDialog.create();
            if (deleteDialog.getWindow() != null) {
                deleteDialog.getWindow().setBackgroundDrawableResource(theme.dialogBackgroundResource);
            }
            // The icon and buttons are styled after show(), because AlertDialog creates those
            // views only then. Before show(), findViewById and getButton can give null, hence the
            // null checks.
            deleteDialog.show();
            ImageView imageView = deleteDialog.findViewById(android.R.id.icon);
            if (imageView != null) {
                // These sizes are raw pixels: a 60x60 icon with a 30 px gap on its right. Its
                // physical size therefore varies with screen density.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(60, 60);
                layoutParams.setMargins(0, 0, 30, 0);
                imageView.setLayoutParams(layoutParams);
                // SRC_IN keeps the icon's shape and paints all of it white.
                imageView.setColorFilter(getResources().getColor(R.color.white,null), PorterDuff.Mode.SRC_IN);
            }
            TextView buttonCancel = deleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (buttonCancel != null) {
                buttonCancel.setTextColor(getResources().getColor(R.color.white, null));
            }
            TextView buttonDelete = deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (buttonDelete != null) {
                buttonDelete.setTextColor(getResources().getColor(R.color.white,null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("MainActivity.showAlertDialogDeletePorts",e.getMessage());
        }
    }

    /**
     * Built the same way as showDeleteDialog. Yes starts resetPortsInBackground, and Cancel calls
     * dismissResetAlert.
     */
    private void showResetDialog() {
        try {
            AlertDialog.Builder alertResetDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            alertResetDialog.setTitle(R.string.resetToDefaults);
            alertResetDialog.setMessage(R.string.are_you_sure_reset_to_default);
            alertResetDialog.setIcon(R.drawable.reset);
            alertResetDialog.setPositiveButton(android.R.string.yes, (dialog, id) -> resetPortsInBackground(dialog,id));
            alertResetDialog.setNegativeButton(android.R.string.cancel, (dialog, id) -> dismissResetAlert(dialog,id));
            AlertDialog resetDialog = alertResetDialog.create();
            if (resetDialog.getWindow() != null) {
                resetDialog.getWindow().setBackgroundDrawableResource(theme.dialogBackgroundResource);
            }
            resetDialog.show();
            ImageView imageView = resetDialog.findViewById(android.R.id.icon);
            if (imageView != null) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(60, 60);
                layoutParams.setMargins(0, 0, 30, 0);
                imageView.setLayoutParams(layoutParams);
                imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
            TextView buttonCancel = resetDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (buttonCancel != null) {
                buttonCancel.setTextColor(getResources().getColor(R.color.white, null));
            }
            TextView buttonReset = resetDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (buttonReset != null) {
                buttonReset.setTextColor(getResources().getColor(R.color.white, null));
            }
        } catch (Exception e) {
            AppLog.log("PortSettingsActivity.showResetToDefaultDialog",e.getMessage());
        }
    }

    /**
     * Uses the same layout as showAddPortDialog, prefilled from port. Save hands the original Port
     * object to saveModifiedPort, which chooses between update and insert.
     */
    private void showModifyPortDialog(Port port) {
        try {
            Dialog modifyDialog = new Dialog(this);
            modifyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            modifyDialog.setContentView(R.layout.dialog_port);
            if (modifyDialog.getWindow() != null) {
                modifyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            ImageView portImageView = modifyDialog.findViewById(R.id.imageViewIcon);
            portImageView.setColorFilter(getApplicationContext().getResources().getColor(R.color.white,null));
            portImageView.setBackgroundColor(theme.accentColor);
            LinearLayout linearLayout = modifyDialog.findViewById(R.id.linearLayoutMain);
            linearLayout.setBackgroundColor(theme.cardColor);
            TextView portNumberTextView = modifyDialog.findViewById(R.id.textViewPortNumberDialog);
            portNumberTextView.setTextColor(theme.textColor);
            EditText portNumberEditText = modifyDialog.findViewById(R.id.editTextPortNumberValueDialog);
            portNumberEditText.setTextColor(theme.textColor);
            portNumberEditText.setHintTextColor(theme.hintTextColor);
            portNumberEditText.setBackgroundResource(theme.editTextBackground);
            // The number field stays editable, but saveModifiedPort ignores its value when port is
            // already in settings.
            portNumberEditText.setText(String.valueOf(port.getNumber()));
            TextView portNameTextView = modifyDialog.findViewById(R.id.textViewPortNameDialog);
            portNameTextView.setTextColor(theme.textColor);
            EditText portNameEditText = modifyDialog.findViewById(R.id.editTextPortNameValueDialog);
            portNameEditText.setSingleLine(true);
            portNameEditText.setTextColor(theme.textColor);
            portNameEditText.setHintTextColor(theme.hintTextColor);
            portNameEditText.setBackgroundResource(theme.editTextBackground);
            portNameEditText.setText(port.getName());
            TextView portDescriptionTextView = modifyDialog.findViewById(R.id.textViewPortDescriptionDialog);
            portDescriptionTextView.setTextColor(theme.textColor);
            EditText portDescriptionEditText = modifyDialog.findViewById(R.id.editTextPortDescriptionValueDialog);
            portDescriptionEditText.setSingleLine(true);
            portDescriptionEditText.setTextColor(theme.textColor);
            portDescriptionEditText.setHintTextColor(theme.hintTextColor);
            portDescriptionEditText.setBackgroundResource(theme.editTextBackground);
            portDescriptionEditText.setText(port.getDescription());
            CardView borderSaveCardView = modifyDialog.findViewById(R.id.borderSaveCardView);
            borderSaveCardView.setCardBackgroundColor(theme.accentColor);
            CardView saveCardView = modifyDialog.findViewById(R.id.saveCardView);
            saveCardView.setCardBackgroundColor(theme.accentColor);
            saveCardView.setOnClickListener(view -> saveModifiedPort(portNumberEditText,portNameEditText,portDescriptionEditText,port,modifyDialog,view));
            ImageView saveImageView = modifyDialog.findViewById(R.id.saveImageView);
            saveImageView.setColorFilter(getApplicationContext().getResources().getColor(R.color.white, null));
            TextView saveTextView = modifyDialog.findViewById(R.id.saveTextView);
            saveTextView.setTextColor(getApplicationContext().getResources().getColor(R.color.white, null));
            CardView borderCancelCardView = modifyDialog.findViewById(R.id.borderCancelCardView);
            borderCancelCardView.setCardBackgroundColor(theme.accentColor);
            CardView cancelCardView = modifyDialog.findViewById(R.id.cancelCardView);
            cancelCardView.setCardBackgroundColor(theme.cardColor);
            cancelCardView.setOnClickListener(view -> dismissModifyDialog(modifyDialog,view));
            LinearLayout cancelLinearLayout = modifyDialog.findViewById(R.id.cancelLinearLayout);
            cancelLinearLayout.setBackgroundResource(theme.itemBackgroundResource);
            ImageView cancelImageView = modifyDialog.findViewById(R.id.cancelImageView);
            cancelImageView.setColorFilter(theme.accentColor);
            TextView cancelTextView = modifyDialog.findViewById(R.id.cancelTextView);
            cancelTextView.setTextColor(theme.accentColor);
            modifyDialog.show();
        } catch (Exception e) {
            AppLog.log("PortSettingsActivity.showModifyPortDialog",e.getMessage());
        }
    }

    /**
     * Accepts a decimal integer from 0 to 65535 inclusive. "443" passes. "65536" and "-1" fail the
     * range check. "" and "8o" make parseInt throw, and the caught exception leaves the result
     * false.
     */
    private boolean isValidPort(String portString) {
        boolean isValid = false;
        try {
            int portNumber = Integer.parseInt(portString);
            if (portNumber>=0 && portNumber<=65535) {
                isValid = true;
            }
        } catch (Exception e) {
            // ignore
        }
        return isValid;

    }

    /**
     * Adds or overwrites the entry for this port number, so long-pressing a selected row again
     * still leaves one entry. The delete icon replaces the edit icon.
     */
    private void selectPort(Port port) {
        selectedPorts.put(port.getNumber(), port);
        menuCard.setVisibility(View.VISIBLE);
        editImage.setVisibility(View.INVISIBLE);
        deleteImage.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes enterEditMode: the frame becomes transparent, the edit icon returns, and add and
     * reset are enabled again. Calling it outside edit mode just reapplies the same state.
     */
    private void exitEditMode(FrameLayout portsMenuFrameLayout) {
        portsMenuFrameLayout.setBackgroundColor(getResources().getColor(R.color.transparent,null));
        editImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit,null));
        settings.enableView(addPortLayout);
        settings.enableView(resetLayout);
        editMode = false;
    }

    /**
     * Compares by port number, matching how selectPort and removeSelection key the map.
     */
    private Boolean isPortSelected(Port port) {
        return selectedPorts.containsKey(port.getNumber());
    }

    /**
     * The same image view serves as both the edit icon and the close icon, so this one listener
     * toggles both ways.
     */
    private void onEditClick(FrameLayout portsMenuFrameLayout, View view) {
        if (editMode) {
            exitEditMode(portsMenuFrameLayout);
        } else {
            enterEditMode(portsMenuFrameLayout);
        }
    }

    /**
     * Only selectPort and removeSelection, while ports remain selected, make the delete icon
     * visible.
     */
    private void onDeleteClick(View view) {
        showDeleteDialog();
    }

    /**
     * A touch listener runs before the layout's own touch handling, so isPressed reflects the
     * state left by earlier events. Returning false lets the layout go on to process the touch and
     * fire its click listener.
     */
    private boolean onAddTouch(TextView addTextView, ImageView addImageView, View view, MotionEvent event) {
        if (addPortLayout.isPressed()) {
            addTextView.setPressed(true);
            addImageView.setPressed(true);
        } else {
            addTextView.setPressed(false);
            addImageView.setPressed(false);
        }
        return false;
    }

    /**
     * Opens the add dialog and leaves edit mode. Any exception is printed and logged.
     */
    private void onAddClick(FrameLayout portsMenuFrameLayout, View view) {
        try {
            showAddPortDialog();
            exitEditMode(portsMenuFrameLayout);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("MainActivity.managePortMenu.addPortLinearLayout",e.getMessage());
        }
    }

    /**
     * Mirrors the pressed state onto the reset row's text and image, the same way onAddTouch does
     * for the add row.
     */
    private boolean onResetTouch(TextView resetTextView, ImageView resetImageView, View view, MotionEvent event) {
        if (resetLayout.isPressed()) {
            resetTextView.setPressed(true);
            resetImageView.setPressed(true);
        } else {
            resetTextView.setPressed(false);
            resetImageView.setPressed(false);
        }
        return false;
    }

    /**
     * Opens the reset confirmation and leaves edit mode. The reset itself waits for the Yes
     * button.
     */
    private void onResetClick(FrameLayout portsMenuFrameLayout, View view) {
        try {
            showResetDialog();
            exitEditMode(portsMenuFrameLayout);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("MainActivity.managePortMenu.resetToDefaultLinearLayout",e.getMessage());
        }
    }

    /**
     * Toolbar back arrow. Finishing leads to onDestroy, which unregisters the receiver.
     */
    private void onBackClick(View view) {
        finish();
    }

    /**
     * Save handler of the add dialog. It validates the number, rejects a number already present in
     * settings, inserts the new port, reloads settings from the database and rebuilds the list.
     * Example: with 22 and 80 stored, entering 80 shows the already-present toast and returns with
     * the dialog open. Entering 8080 inserts it and closes the dialog.
     */
    private void onSaveClick(EditText portNumberEditText,
                             EditText portNameEditText,
                             EditText portDescriptionEditText,
                             Dialog addDialog,
                             View view) {
        String portNumberValue = String.valueOf(portNumberEditText.getText());
        String portNameValue = String.valueOf(portNameEditText.getText());
        String portDescriptionValue = String.valueOf(portDescriptionEditText.getText());
        if (!isValidPort(portNumberValue)) {
            Toast.makeText(view.getContext(),this.getResources().getString(R.string.port_no_valid), Toast.LENGTH_SHORT).show();
        } else {
            // Scans every stored port and compares port numbers, inside the same lock object the
            // modify and delete paths use.
            synchronized (settings.getPorts().values()) {
                for (Port registeredPort:settings.getPorts().values()) {
                    if (registeredPort.getNumber() == Integer.parseInt(portNumberValue)) {
                        Toast.makeText(view.getContext(),this.getResources().getString(R.string.port_already_present), Toast.LENGTH_SHORT).show();
                        // Returning here releases the lock and skips the dismiss and success toast
                        // below.
                        return;
                    }
                }
                Port port = new Port(Integer.parseInt(portNumberValue),portNameValue,portDescriptionValue);
                networkDatabase.insert(port);
                try {
                    Map<Integer,Port> ports = networkDatabase.getAllPorts();
                    settings.savePorts(ports);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.clearPorts();
                reloadPorts();
            }
            addDialog.dismiss();
            Toast.makeText(view.getContext(),this.getResources().getString(R.string.port_add), Toast.LENGTH_SHORT).show();
        }
    }

    private static void dismissAddDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Positive button of the delete dialog. AlertDialog closes itself after a button click, so no
     * dismiss is needed here.
     */
    private void onConfirmDelete(DialogInterface dialog, int id) {
        deleteSelectedPorts();
    }

    /**
     * The order matters here. Settings, the database and the theme are loaded before any view is
     * themed. The receiver is registered before a reset can broadcast. setupMenu assigns the menu
     * fields that the adapter path and applyRipple rely on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_port_settings);
        settings = AppComponent.getInstance(this);
        networkDatabase = settings.getNetworkDatabase();
        theme = settings.getThemeColors();
        String language = settings.getLanguage();
        applyThemeAndLocale(theme,language);
        // The local broadcast stays inside the app, and this filter accepts only the refresh
        // action.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(actionPortRefresh);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        portRefreshReceiver = new PortSettingsBroadcastReceiver();
        localBroadcastManager.registerReceiver(portRefreshReceiver,intentFilter);
        FrameLayout portMenuFrameLayout = findViewById(R.id.portMenu);
        setupMenu(portMenuFrameLayout);
        LinearLayout toolbarLayout = findViewById(R.id.linearLayout);
        toolbarLayout.setBackgroundColor(theme.accentColor);
        ImageView imageViewBack = findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(view -> onBackClick(view));
        // Loads ports from networkDatabase when settings have none yet. This must happen before
        // the adapter is built, because the adapter copies settings.getPorts().
        if (settings.getPorts() == null) {
            try {
                Map<Integer, Port> ports = networkDatabase.getAllPorts();
                settings.savePorts(ports);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        RelativeLayout portSettingsRelativeLayout = findViewById(R.id.relativeLayout);
        portSettingsRelativeLayout.setBackgroundColor(theme.cardColor);
        // The adapter copies settings.getPorts() into its own map at this point.
        adapter = new PortAdapter(this,settings.getPorts(),portMenuFrameLayout);
        portList = findViewById(R.id.portSettingListView);
        portList.setBackgroundColor(theme.cardColor);
        portList.setAdapter(adapter);
        portList.setLayoutManager(new LinearLayoutManager(this));
        loadingText = findViewById(R.id.textViewLoad);
        loadingText.setTextColor(theme.hintTextColor);
        // Ripples go onto the layouts found in setupMenu, so these calls must stay after it.
        settings.applyRipple(addPortLayout);
        settings.applyRipple(resetLayout);
    }

    @Override
    protected void onDestroy() {
        // Once the receiver is unregistered, a reset still running on its thread sends its
        // broadcast to no receiver here.
        localBroadcastManager.unregisterReceiver(portRefreshReceiver);
        // Without the receiver's refresh, this ends a running loading animation loop.
        loadingText.setVisibility(View.INVISIBLE);
        super.onDestroy();
    }

    /**
     * Receives the refresh sent by resetPortsInBackground. LocalBroadcastManager delivers on the
     * main thread, so views are touched directly here.
     */
    private class PortSettingsBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (actionPortRefresh.equals(intent.getAction())) {
                    AppLog.log("PortSettingsActivity.PortSettingsBroadcastReceiver.onReceive","ACTION_PORT_REFRESH");
                    // Reverses showLoading. Hiding the text also ends the animateLoading loop at
                    // its next check.
                    portList.setVisibility(View.VISIBLE);
                    loadingText.setVisibility(View.INVISIBLE);
                    adapter.clearPorts();
                    reloadPorts();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log("PortSettingsBroadcastReceiver.onReceive",e.getMessage());
            }
        }
    }

    /**
     * RecyclerView adapter over a private TreeMap copy keyed by port id, so rows appear in
     * ascending id order. Row clicks and long clicks call back into the activity's selection and
     * dialog methods.
     */
    private class PortAdapter extends RecyclerView.Adapter<PortAdapter.PortViewHolder> {

        private final Map<Integer,Port> ports;
        private final FrameLayout portMenuFrameLayout;
        private final Context context;

        /**
         * putAll copies the entries into the new map. Later changes to the settings map reach the
         * list only when clearPorts and addPorts run.
         */
        PortAdapter(Context context, Map<Integer,Port> items, FrameLayout frameLayout) {
            this.context = context;
            ports = new TreeMap<>();
            ports.putAll(items);
            this.portMenuFrameLayout = frameLayout;
        }

        /**
         * Handles a click on a row. A tap on an unselected row opens the modify dialog and leaves
         * edit mode. A tap on a selected row deselects it and shows the number again instead of
         * the check. Right after a long click, animating is true, both branches are skipped, and
         * the flag is reset.
         */
        private void handleClick(Port port, PortViewHolder holder, View v) {
            if (!animating) {
                if (!isPortSelected(port)) {
                    showModifyPortDialog(port);
                    exitEditMode(portMenuFrameLayout);
                } else {
                    removeSelection(port);
                    holder.numberText.setVisibility(View.VISIBLE);
                    holder.checkCard.setVisibility(View.INVISIBLE);
                }
            }
            PortSettingsActivity.animating = false;
        }

        /**
         * Handles a long click on a row. It hides the check, flips the number out over 250 ms,
         * then shows the check card while the number flips back, and records the port in the
         * selection. step names the stage reached, so a logged failure says where the sequence
         * stopped.
         */
        private boolean handleLongClick(PortViewHolder holder, Port port, View v) {
            String step = "";
            try {
                animating = true;
                holder.checkCard.setVisibility(View.INVISIBLE);
                step = "flipIcon";
                ObjectAnimator flipIcon0 = ObjectAnimator.ofFloat(holder.numberText, "rotationY", 0, 90);
                flipIcon0.setDuration(250);
                if (!flipIcon0.isStarted()) {
                    flipIcon0.start();
                }
                step = "flipIcon listener";
                // The listener is added after start(), but onAnimationEnd still arrives because
                // the flip finishes on a later frame.
                flipIcon0.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        //Empty
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // At 90 degrees the number is edge-on, so hiding it here is not visible.
                        // The reverse flip uses the default duration and turns the now-invisible
                        // view back to 0.
                        holder.numberText.setVisibility(View.INVISIBLE);
                        AppLog.log("PortAdapter.onBindViewHolder.setOnLongClickListener.onAnimationEnd", "flipIcon1");
                        ObjectAnimator flipIcon1 = ObjectAnimator.ofFloat(holder.numberText, "rotationY", 90, 0);
                        if (!flipIcon1.isStarted()) {
                            flipIcon1.start();
                        }
                        holder.checkCard.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        //Not Used
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        //Not Used
                    }
                });
                step = "flipCheck";
                // Runs alongside the number flip: the check card and its image each turn from 0 to
                // 180 degrees over 500 ms, twice the number's 250 ms.
                ObjectAnimator flipCheck0 = ObjectAnimator.ofFloat(holder.checkCard, "rotationY", 0, 180);
                flipCheck0.setDuration(500);
                if (!flipCheck0.isStarted()) {
                    flipCheck0.start();
                }
                step = "flipCheck1";
                ObjectAnimator flipCheck1 = ObjectAnimator.ofFloat(holder.checkImage, "rotationY", 0, 180);
                flipCheck1.setDuration(500);
                if (!flipCheck1.isStarted()) {
                    flipCheck1.start();
                }
                step = "addPortToDelete";
                // The selection is recorded before the flips end, so the menu switches to the
                // delete icon immediately.
                selectPort(port);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log("PortAdapter.onBindViewHolder.setOnLongClickListener", step+": "+e.getMessage());
            }
            // Returning false leaves the long click unconsumed, so lifting the finger still
            // delivers a click. handleClick then sees animating set and only resets it.
            return false;
        }

        @Override
        public void onBindViewHolder(PortViewHolder holder, int position) {
            final Port port = getPort(position);
            // A null port leaves the holder showing whatever it held before.
            if (port != null) {

                holder.numberText.setText(String.valueOf(port.getNumber()));
                holder.numberText.setTextColor(theme.accentColor);

                holder.nameText.setText(port.getName());
                holder.nameText.setTextColor(theme.textColor);

                holder.descriptionText.setText(port.getDescription());
                holder.descriptionText.setTextColor(theme.textColor);

                if (isPortSelected(port)) {
                    holder.numberText.setVisibility(View.INVISIBLE);
                    holder.checkCard.setVisibility(View.VISIBLE);
                } else {
                    holder.numberText.setVisibility(View.VISIBLE);
                    holder.checkCard.setVisibility(View.INVISIBLE);
                }

                holder.cardView.setCardBackgroundColor(theme.cardColor);
                holder.rowLayout.setBackgroundResource(theme.itemBackgroundResource);
                holder.rowLayout.setOnLongClickListener(v -> handleLongClick(holder, port, v));
                holder.rowLayout.setOnClickListener(v -> handleClick(port, holder, v));
            }
        }

        @Override
        public PortViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is false because RecyclerView adds the item view itself. The parent is
            // still passed so that the row layout's params apply.
            return new PortViewHolder(inflater.inflate(R.layout.port,
                    parent, false));
        }

        @Override
        public int getItemCount() {
            // Counts the private copy, which is the same map getPort indexes.
            return ports.values().size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Keys by port.id, so a port whose id is already present replaces the old entry rather
         * than adding a second row.
         */
        void addPorts(Map<Integer, Port> ports) {
            for (Port port:ports.values()) {
                this.ports.put(port.id,port);
            }
        }

        void clearPorts() {
            this.ports.clear();
        }

        /**
         * Copies the values to an array on each call and indexes it, so position i is the i-th
         * port in ascending id order. With ids 3, 7 and 9, position 1 gives the port with id 7.
         */
        public Port getPort(int position) {
            return (Port)ports.values().toArray()[position];
        }

        /**
         * Looks up a row's views once per inflated layout. The check card gets the accent color
         * here, because that color is the same for every row.
         */
        class PortViewHolder extends RecyclerView.ViewHolder {

            TextView numberText, nameText, descriptionText;

            CardView cardView;
            CardView checkCard;
            ImageView checkImage;

            LinearLayout rowLayout;

            View itemView;

            PortViewHolder(View view) {
                super(view);
                itemView = view;
                cardView = view.findViewById(R.id.cardView);
                checkCard = itemView.findViewById(R.id.checkImageCardView);
                checkCard.setCardBackgroundColor(theme.accentColor);
                checkImage = itemView.findViewById(R.id.checkImageView);
                rowLayout = view.findViewById(R.id.linearLayout);
                numberText = view.findViewById(R.id.textViewPortNumber);
                nameText = view.findViewById(R.id.textViewPortName);
                descriptionText = view.findViewById(R.id.textViewPortDescription);
            }
        }
    }
}
