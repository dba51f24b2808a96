/*
 * Base activity that, in main mode, wraps a subclass's content layout in a side navigation drawer.
 * The drawer items open other screens, expand and collapse groups of tools and data actions,
 * export and import CSV data, and back up or restore the database. A subclass picks the content
 * layout and mode through setContentLayout before onCreate runs. onCreate then loads settings,
 * database and theme, themes each drawer item and inserts the inflated content as the drawer's
 * first child. Backup and restore run on worker threads and report back through local broadcasts,
 * which an inner receiver turns into toasts and, after a restore, an app restart. Outside main
 * mode no drawer is found, and the drawer helpers check for null and do nothing.
 */
package com.tools.netgel.netx;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.netx.AppComponent;
import app.netx.AppLog;

import com.tools.netgel.netx.utils.components.SpinnerWithClick;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import theme.ThemeColors;

import enums.FileType;
import enums.PageType;

public class BaseDrawerFragmentActivity extends BaseFragmentActivity {

    /**
     * Obtained in onCreate. Worker threads send their results through it and the receiver below
     * listens on it, so results come back to the main thread.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Registered in onCreate for the four action strings and unregistered in onDestroy.
     */
    private BaseDrawerFragmentReceiver baseDrawerFragmentReceiver;
    /**
     * Stays null unless mainMode was set before onCreate, which is why every drawer helper checks
     * it before use.
     */
    private DrawerLayout drawerLayout;
    /**
     * The drawer panel that openDrawerHideKeyboard passes to openDrawer.
     */
    private LinearLayout drawerLinearLayout;
    /**
     * Assigned only in main mode; protected so subclasses can reach these drawer rows.
     */
    protected LinearLayout connectionInfoLinearLayout, wifiScanLinearLayout, networkToolsLinearLayout;
    protected Toast toast;

    /**
     * Action names shared by the worker threads that send results and the IntentFilter built in
     * onCreate. A sender and the filter must use the same string or the result never reaches the
     * receiver.
     */
    private final String actionBackupSuccess = "com.tools.netgel.netx.ACTION_BACKUP_SUCCESS",
            actionBackupFail = "com.tools.netgel.netx.ACTION_BACKUP_FAIL",
            actionRestoreSuccess = "com.tools.netgel.netx.ACTION_RESTORE_SUCCESS",
            actionRestoreFail = "com.tools.netgel.netx.ACTION_RESTORE_FAIL";

    /**
     * Layout resource inflated into the drawer in onCreate; it is read only when mainMode is true.
     */
    private int contentLayoutId;

    /**
     * backPending is written by BackThread on its own thread and read elsewhere, so the field is
     * volatile to make each write visible. mainMode is set by setContentLayout and read in
     * onCreate.
     */
    protected volatile boolean backPending = false, mainMode = false;

    /**
     * Click handler that ignores which button was pressed; used for the restore dialog's cancel
     * button.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Starts a VIEW intent on a market URI for this app's package, then closes the rating dialog.
     */
    private static void openMarket(Context context, final Dialog dialog, View v) {
        Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tools.netgel.netx"));
        context.startActivity(openIntent);
        dialog.dismiss();
    }

    /**
     * The rating dialog's "no" button. It stores dontshowagain, which makes checkRateDialog return
     * at once on later launches. commit writes synchronously, so the flag is saved before the
     * dialog goes away. A null editor only dismisses the dialog.
     */
    private static void suppressRateDialog(final SharedPreferences.Editor editor, Dialog dialog, View v) {
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        dialog.dismiss();
    }

    /**
     * The rating dialog's reminder button only dismisses. launch_count and the first-launch date
     * stay as they are, so the dialog comes back on the next launch that passes the check.
     */
    private static void dismissRateReminder(final Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Confirmation dialog for a database backup. Any exception while building or showing it is
     * printed and logged, and nothing else happens.
     */
    private void showDatabaseBackupDialog(View v) {
        try {

            androidx.appcompat.app.AlertDialog.Builder backupAlertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
            backupAlertDialogBuilder.setTitle(R.string.backup);
            backupAlertDialogBuilder.setMessage(R.string.database_backup_message);
            backupAlertDialogBuilder.setIcon(R.drawable.db_backup);
            // The positive button starts the background backup; the negative one goes to
            // cancelDialog, which only dismisses.
            backupAlertDialogBuilder.setPositiveButton(R.string.backup, (dialog, i) -> BaseDrawerFragmentActivity.this.backupDatabaseInBackground(dialog, i));
            backupAlertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, i) -> cancelDialog(dialog, i));
            androidx.appcompat.app.AlertDialog backupAlertDialog = backupAlertDialogBuilder.create();

            // getWindow can return null, so the themed background is set only when a window
            // exists.
            if (backupAlertDialog.getWindow() != null) {
                backupAlertDialog.getWindow().setBackgroundDrawableResource(theme.dialogBackgroundResource);
            }

            // The icon and buttons are looked up after show() because AlertDialog creates those
            // views only when it is shown. The null checks cover a dialog without them.
            backupAlertDialog.show();
            ImageView backupImageView = backupAlertDialog.findViewById(android.R.id.icon);

            if (backupImageView != null)
                backupImageView.setColorFilter(getResources().getColor(R.color.white, null), PorterDuff.Mode.SRC_IN);

            TextView negativeTextView = backupAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

            if (negativeTextView != null) {
                negativeTextView.setTextColor(getResources().getColor(R.color.white, null));
            }

            TextView positiveTextView = backupAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

            if (positiveTextView != null) {
                positiveTextView.setTextColor(getResources().getColor(R.color.white, null));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.log("BaseDrawerFragmentActivity.showAlertDialogDatabaseBackupToSD", ex.getMessage());
        }
    }

    /**
     * Same styling as the backup dialog. path and fileName come from the file explorer result with
     * request code 2. The positive button's lambda captures them for restoreDatabaseInBackground.
     */
    private void showDatabaseRestoreDialog(final String path, final String fileName) {
        try {

            androidx.appcompat.app.AlertDialog.Builder restoreAlertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
            restoreAlertDialogBuilder.setTitle(R.string.restore);
            restoreAlertDialogBuilder.setMessage(R.string.database_restore_message);
            restoreAlertDialogBuilder.setIcon(R.drawable.db_restore);
            restoreAlertDialogBuilder.setPositiveButton(R.string.restore, (dialog, i) -> BaseDrawerFragmentActivity.this.restoreDatabaseInBackground(path, fileName, dialog, i));
            restoreAlertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, i) -> BaseDrawerFragmentActivity.dismissDialog(dialog, i));
            androidx.appcompat.app.AlertDialog restoreAlertDialog = restoreAlertDialogBuilder.create();

            if (restoreAlertDialog.getWindow() != null) {
                restoreAlertDialog.getWindow().setBackgroundDrawableResource(theme.dialogBackgroundResource);
            }

            restoreAlertDialog.show();
            ImageView restoreImageView = restoreAlertDialog.findViewById(android.R.id.icon);

            if (restoreImageView != null)
                restoreImageView.setColorFilter(getResources().getColor(R.color.white, null), PorterDuff.Mode.SRC_IN);

            TextView negativeTextView = restoreAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

            if (negativeTextView != null) {
                negativeTextView.setTextColor(getResources().getColor(R.color.white, null));
            }

            TextView positiveTextView = restoreAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

            if (positiveTextView != null) {
                positiveTextView.setTextColor(getResources().getColor(R.color.white, null));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.log("BaseDrawerFragmentActivity.showAlertDialogDatabaseRestoreFromSD", ex.getMessage());
        }
    }

    /**
     * Builds the rating dialog from dialog_app_rater and colors its parts with the given theme.
     * The editor is kept for the "no" button, which can run after checkRateDialog has already
     * applied the same editor.
     */
    private void showRateDialog(final Context context, final SharedPreferences.Editor editor, final ThemeColors theme) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_app_rater);

            // Transparent window background, so only the layout's own colored views show.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            LinearLayout linearLayoutMain = dialog.findViewById(R.id.linearLayoutMain);
            linearLayoutMain.setBackgroundColor(theme.backgroundColor);
            LinearLayout linearLayoutTitle = dialog.findViewById(R.id.linearLayoutTitle);
            linearLayoutTitle.setBackgroundColor(theme.accentColor);
            TextView textViewDescription = dialog.findViewById(R.id.textViewDescription);
            textViewDescription.setTextColor(theme.textColor);
            TextView rateTextView = dialog.findViewById(R.id.textViewRate);
            rateTextView.setTextColor(theme.accentColor);
            // Each of the three text buttons closes the dialog; only "no" also changes stored
            // state.
            rateTextView.setOnClickListener(v -> BaseDrawerFragmentActivity.openMarket(context, dialog, v));

            TextView noTextView = dialog.findViewById(R.id.textViewNo);
            noTextView.setTextColor(theme.accentColor);
            noTextView.setOnClickListener(v -> suppressRateDialog(editor, dialog, v));

            TextView reminderTextView = dialog.findViewById(R.id.textViewReminder);
            reminderTextView.setTextColor(theme.accentColor);
            reminderTextView.setOnClickListener(v -> dismissRateReminder(dialog, v));
            dialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.log("BaseDrawerFragmentActivity.showRateDialog", ex.getMessage());
        }
    }

    /**
     * Decides whether to offer the rating dialog on this launch. It returns at once once
     * dontshowagain is stored. Otherwise it counts the launch, records the first launch time if
     * none is stored, and shows the dialog when both limits are met. apply runs at the end, after
     * any dialog is shown, so the new count is saved either way.
     */
    private void checkRateDialog(final Context context, final ThemeColors theme) {

        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);

        // Get date of first launch
        long dateFirstLaunch = prefs.getLong("date_firstlaunch", 0);

        // Zero means no first launch has been stored yet, so the current time becomes the start of
        // the waiting period.
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", dateFirstLaunch);
        }

        // Wait at least 3 days after the first launch
        if (launchCount >= 3 && (System.currentTimeMillis() >= dateFirstLaunch + (3 * 24 * 60 * 60 * 1000))) {
            // Example: first launch at time T. On the third launch launchCount is 3, but the
            // dialog appears only if now is at least T + 259,200,000 ms (3 × 24 × 60 × 60 × 1000,
            // which fits in an int). The count keeps rising, so once both conditions hold the
            // dialog shows on every launch until "no" is chosen.
            showRateDialog(context, editor, theme);
        }

        editor.apply();
    }

    /**
     * Runs 200 ms after OpenDrawable. Opens the drawer when there is one, then hides the soft
     * keyboard using the window token of the view that has focus. Keyboard errors are logged, not
     * thrown.
     */
    private void openDrawerHideKeyboard() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(drawerLinearLayout);
        }

        try {
            InputMethodManager mgr = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (mgr != null && getCurrentFocus() != null) {
                mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.log("BaseDrawerFragmentActivity.OpenDrawable.run", ex.getMessage());
        }
    }

    /**
     * The drawer is closed first, so it is not left open behind the network info screen.
     */
    private void openNetworkInfo(View v) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }

        Intent openIntent = new Intent(getBaseContext(), NetworkInfoActivity.class);
        startActivity(openIntent);
    }

    /**
     * Same as openNetworkInfo, for the Wi-Fi networks screen.
     */
    private void openWifiNetworks(View v) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }

        Intent openIntent = new Intent(getBaseContext(), WifiNetworksActivity.class);
        startActivity(openIntent);
    }

    /**
     * Closes the drawer, stores the start page in WebActivity's static startUrl, and runs a
     * UrlCheckTask for that address with true as its second argument.
     */
    private void openHelp(View v) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }

        WebActivity.startUrl = "https://help.example/";
        UrlCheckTask urlCheckTask = new UrlCheckTask(WebActivity.startUrl, true);
        // A new pool is created on every call. With the queue bounded at 80, threads beyond the 60
        // core ones start only once the queue is full. It is shut down once the task is submitted,
        // so its thread ends after the check.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(80));
        urlCheckTask.executeOnExecutor(executor);
        executor.shutdown();
    }

    /**
     * Unlike the top-level drawer items, the ping and port scan rows do not close the drawer
     * before starting their screen.
     */
    private void openPing(View v) {
        Intent openIntent = new Intent(getBaseContext(), PingActivity.class);
        startActivity(openIntent);
    }

    private void openPortScan(View v) {
        Intent openIntent = new Intent(getBaseContext(), PortScanActivity.class);
        startActivity(openIntent);
    }

    /**
     * Toggles the network tools group, using the ping row's visibility as the state. GONE means
     * collapsed: both child rows are shown and the arrow points down. Otherwise both are hidden
     * and the arrow points left for language "ar" and right for any other language.
     */
    private void toggleNetworkTools(TextView pingTextView, ImageView networkToolsArrowImageView, TextView portScanTextView, View v) {
        if (pingTextView.getVisibility() == View.GONE) {
            networkToolsArrowImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down_filled, null));
            pingTextView.setVisibility(View.VISIBLE);
            portScanTextView.setVisibility(View.VISIBLE);
        } else {
            if (settings.getLanguage().equals("ar"))
                networkToolsArrowImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_left_filled, null));
            else
                networkToolsArrowImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_right_filled, null));

            pingTextView.setVisibility(View.GONE);
            portScanTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the CSV export on the calling UI thread and shows a toast for its boolean result. An
     * exception is logged and shows no toast.
     */
    private void exportDataToCsv(View v) {
        try {
            Toast csvToast;

            if (networkDatabase.exportDataToCsv())
                csvToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.exportCSV_success), Toast.LENGTH_SHORT);
            else
                csvToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.exportCSV_failed), Toast.LENGTH_SHORT);

            csvToast.show();

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.log("BaseDrawerFragmentActivity.onCreate.exportDataToCSVTextView.onClick", ex.getMessage());
        }
    }

    /**
     * Request code 1 makes onActivityResult treat the chosen file as a CSV import. FileType.Import
     * is passed to the explorer under the "fileType" extra.
     */
    private void openImportFileExplorer(View v) {
        try {
            Intent importSdCardIntent = new Intent(getBaseContext(), FileExplorerActivity.class);
            importSdCardIntent.putExtra("fileType", FileType.Import);
            startActivityForResult(importSdCardIntent, 1);

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.log("BaseDrawerFragmentActivity.onCreate.importCSVLinearLayout.onClick", ex.getMessage());
        }
    }

    /**
     * Request code 2 makes onActivityResult open the restore confirmation dialog instead of acting
     * at once.
     */
    private void openRestoreFileExplorer(View v) {
        try {
            Intent importSdCardIntent = new Intent(getBaseContext(), FileExplorerActivity.class);
            importSdCardIntent.putExtra("fileType", FileType.Restore);
            startActivityForResult(importSdCardIntent, 2);

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.log("BaseDrawerFragmentActivity.onCreate.restoreDBTextView.onClick", ex.getMessage());
        }
    }

    /**
     * Same toggle as toggleNetworkTools for four rows, with the export row's visibility as the
     * state. All four must be shown or hidden together, or the state check stops matching the
     * other rows.
     */
    private void toggleManageNetworkData(TextView exportDataToCSVTextView, ImageView manageNetworkDataArrowImageView, TextView importDataFromCSVTextView, TextView backupDBTextView, TextView restoreDBTextView, View v) {
        if (exportDataToCSVTextView.getVisibility() == View.GONE) {
            manageNetworkDataArrowImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_down_filled, null));
            exportDataToCSVTextView.setVisibility(View.VISIBLE);
            importDataFromCSVTextView.setVisibility(View.VISIBLE);
            backupDBTextView.setVisibility(View.VISIBLE);
            restoreDBTextView.setVisibility(View.VISIBLE);
        } else {
            if (settings.getLanguage().equals("ar"))
                manageNetworkDataArrowImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_left_filled, null));
            else
                manageNetworkDataArrowImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_right_filled, null));

            exportDataToCSVTextView.setVisibility(View.GONE);
            importDataFromCSVTextView.setVisibility(View.GONE);
            backupDBTextView.setVisibility(View.GONE);
            restoreDBTextView.setVisibility(View.GONE);
        }
    }

    private void openSettings(View v) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }

        Intent openIntent = new Intent(getBaseContext(), SettingsActivity.class);
        startActivity(openIntent);
    }

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread, so it can show toasts
     * for results produced on worker threads. Each action is tested in its own if, so an intent
     * whose action matches none of them is ignored.
     */
    private class BaseDrawerFragmentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (actionBackupSuccess.equals(intent.getAction())) {
                    AppLog.log("BaseDrawerFragmentActivity.BaseDrawerFragmentReceiver.onReceive", "ACTION_BACKUP_SUCCESS");
                    Toast.makeText(context, BaseDrawerFragmentActivity.this.getResources().getString(R.string.database_backup_success), Toast.LENGTH_SHORT).show();
                }

                if (actionBackupFail.equals(intent.getAction())) {
                    AppLog.log("BaseDrawerFragmentActivity.BaseDrawerFragmentReceiver.onReceive", "ACTION_BACKUP_FAIL");
                    Toast.makeText(context, BaseDrawerFragmentActivity.this.getResources().getString(R.string.database_backup_failed), Toast.LENGTH_SHORT).show();
                }

                if (actionRestoreSuccess.equals(intent.getAction())) {
                    AppLog.log("BaseDrawerFragmentActivity.BaseDrawerFragmentReceiver.onReceive", "ACTION_RESTORE_SUCCESS");
                    Toast.makeText(context, BaseDrawerFragmentActivity.this.getResources().getString(R.string.database_restore_success), Toast.LENGTH_SHORT).show();
                    // After a successful restore the app is restarted through restartApp; a failed
                    // restore only shows a toast.
                    BaseDrawerFragmentActivity.this.restartApp();
                }

                if (actionRestoreFail.equals(intent.getAction())) {
                    AppLog.log("BaseDrawerFragmentActivity.BaseDrawerFragmentReceiver.onReceive", "ACTION_RESTORE_FAIL");
                    Toast.makeText(context, BaseDrawerFragmentActivity.this.getResources().getString(R.string.database_restore_failed), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                AppLog.log("BaseDrawerFragmentReceiver.onReceive", ex.getMessage());
            }
        }
    }

    /**
     * Starts the backup on a new thread and closes the dialog without waiting. The thread
     * broadcasts success or fail based on backupDatabase's result. An exception is only printed
     * and sends no broadcast, so in that case no toast appears.
     */
    private void backupDatabaseInBackground(final DialogInterface dialog, int which) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (BaseDrawerFragmentActivity.this.networkDatabase.backupDatabase()) {
                        Intent broadcastIntent = new Intent(actionBackupSuccess);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent(actionBackupFail);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }.start();
        dialog.dismiss();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void restoreDatabaseInBackground(final String path, final String fileName, final DialogInterface dialog, int which) {
        // Same pattern as the backup. A success broadcast leads to an app restart in the receiver,
        // and a thrown exception sends the fail broadcast.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (BaseDrawerFragmentActivity.this.networkDatabase.restoreDatabase(path, fileName)) {
                        Intent broadcastIntent = new Intent(actionRestoreSuccess);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent(actionRestoreFail);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    localBroadcastManager.sendBroadcast(new Intent(actionRestoreFail));
                }

            }
        }.start();
        // The dialog closes at once; the outcome arrives later as a broadcast.
        dialog.dismiss();
    }

    /**
     * Disables the given spinner while the drawer is open and enables it again on close, so it
     * cannot be used behind the drawer. With no drawer, no listener is added.
     */
    protected void addDrawerToggle(final SpinnerWithClick spinner) {
        if (drawerLayout != null) {
            androidx.appcompat.app.ActionBarDrawerToggle drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, R.string.network_description, R.string.network_description) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    spinner.setEnabled(false);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    spinner.setEnabled(true);
                }
            };

            drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    /**
     * In locked-closed mode the user cannot swipe the drawer open, although openDrawer from code
     * still can open it.
     */
    protected void lockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Restores normal opening and closing by swipe.
     */
    protected void unlockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Public, with a single View parameter, so it fits the signature an XML onClick attribute
     * needs. The no-argument Handler posts to the calling thread's looper, deferring
     * openDrawerHideKeyboard by 200 ms.
     */
    public void OpenDrawable(View v) {
        new Handler().postDelayed(() -> BaseDrawerFragmentActivity.this.openDrawerHideKeyboard(), 200);
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Must be called from a subclass's onCreate before super.onCreate, because this class's
     * onCreate reads both values. Only PageType.Main turns on mainMode, and with it the drawer
     * build.
     */
    protected void setContentLayout(int layoutId, PageType pageType) {
        this.contentLayoutId = layoutId;
        this.mainMode = pageType == PageType.Main;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // path and fileName are read from the explorer's result intent.
                String path = data.getStringExtra("path");
                String fileName = data.getStringExtra("fileName");

                try {

                    // Unlike backup and restore, the import runs on the UI thread inside this
                    // callback.
                    if (networkDatabase.importDataFromCsv(path, fileName)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.importCSV_success), Toast.LENGTH_SHORT).show();
                        restartApp();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.importCSV_failed), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppLog.log("BaseDrawerFragmentActivity.onActivityResult", ex.getMessage());
                }
            }
        }

        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                String path = data.getStringExtra("path");
                String fileName = data.getStringExtra("fileName");
                // The database is not changed yet; the user must confirm in the dialog first.
                this.showDatabaseRestoreDialog(path, fileName);
            }
        }
    }

    // Keeps backPending set for about four seconds, then clears it
    protected class BackThread extends Thread {
        public BackThread() {

        }

        /**
         * The loop runs for i = 0, 1, 2, 3, four sleeps of 1000 ms, setting backPending to true
         * before each. An interrupt only ends the current sleep early and the loop goes on, so
         * backPending is still cleared at the end.
         */
        public void run() {
            try {
                for (int i = 0; i <= 3; i++) {
                    BaseDrawerFragmentActivity.this.backPending = true;
                    try {
                        sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                BaseDrawerFragmentActivity.this.backPending = false;

            } catch (Exception ex) {
                ex.printStackTrace();
                AppLog.log("BaseDrawerFragmentActivity.Back.run", ex.getMessage());
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState);

            // One filter lists all four result actions, so a single receiver handles both backup
            // and restore outcomes.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(actionBackupSuccess);
            intentFilter.addAction(actionBackupFail);
            intentFilter.addAction(actionRestoreSuccess);
            intentFilter.addAction(actionRestoreFail);

            localBroadcastManager = LocalBroadcastManager.getInstance(this);
            baseDrawerFragmentReceiver = new BaseDrawerFragmentReceiver();
            localBroadcastManager.registerReceiver(baseDrawerFragmentReceiver, intentFilter);

            // settings, networkDatabase and theme must be assigned before anything below reads
            // them, including the rate dialog and the theming of the drawer items.
            settings = AppComponent.getInstance(this);
            networkDatabase = settings.getNetworkDatabase();
            theme = settings.getThemeColors();
            String language = settings.getLanguage();
            applyThemeAndLocale(theme, language);

            // Only in main mode is the title removed and activity_base set before the findViewById
            // calls. Otherwise no content view is set here and drawerLayout stays null.
            if (mainMode) {
                this.requestWindowFeature(Window.FEATURE_NO_TITLE);
                this.setContentView(R.layout.activity_base);

                // Runs after setContentView and after the theme is loaded, and may show the rating
                // dialog over this screen.
                checkRateDialog(this, theme);

                drawerLayout = findViewById(R.id.drawer_layout);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerLinearLayout = findViewById(R.id.drawerLinearLayout);

                LinearLayout titleLinearLayout = findViewById(R.id.titleLinearLayout);
                titleLinearLayout.setBackgroundColor(theme.backgroundColor);

                ScrollView scrollView = findViewById(R.id.scrollView);
                scrollView.setBackgroundColor(theme.backgroundColor);

                TextView titleTextView = findViewById(R.id.textViewTitle);
                titleTextView.setTextColor(theme.titleTextColor);
                TextView subTitleTextView = findViewById(R.id.textViewSubTitle);
                subTitleTextView.setTextColor(theme.textColor);

                ImageView connectionInfoImageView = findViewById(R.id.connectionInfoImageView);
                connectionInfoImageView.setColorFilter(theme.iconColor);

                TextView connectionInfoTextView = findViewById(R.id.connectionInfoTextView);
                connectionInfoTextView.setText(getResources().getString(R.string.networkInfo));
                connectionInfoTextView.setTextColor(theme.textColor);

                connectionInfoLinearLayout = findViewById(R.id.connectionInfoLinearLayout);
                connectionInfoLinearLayout.setBackgroundResource(theme.itemBackgroundResource);
                connectionInfoLinearLayout.setOnClickListener(this::openNetworkInfo);

                ImageView wifiScanImageView = findViewById(R.id.wifiScanImageView);
                wifiScanImageView.setColorFilter(theme.iconColor);

                TextView wifiScanTextView = findViewById(R.id.wifiScanTextView);
                wifiScanTextView.setText(getResources().getString(R.string.wifiScan));
                wifiScanTextView.setTextColor(theme.textColor);

                wifiScanLinearLayout = findViewById(R.id.wifiScanLinearLayout);
                wifiScanLinearLayout.setBackgroundResource(theme.itemBackgroundResource);
                wifiScanLinearLayout.setOnClickListener(this::openWifiNetworks);

                ImageView networkToolsArrowImageView = findViewById(R.id.networkToolsArrowImageView);
                networkToolsArrowImageView.setColorFilter(theme.iconColor);

                ImageView networkToolsImageView = findViewById(R.id.networkToolsImageView);
                networkToolsImageView.setColorFilter(theme.iconColor);

                TextView networkToolsTextView = findViewById(R.id.networkToolsTextView);
                networkToolsTextView.setText(getResources().getString(R.string.network_tools));
                networkToolsTextView.setTextColor(theme.textColor);

                TextView pingTextView = findViewById(R.id.pingTextView);
                pingTextView.setTextColor(theme.textColor);
                pingTextView.setBackgroundResource(theme.itemBackgroundResource);
                // The child rows start hidden, so the first tap on the group header expands the
                // group.
                pingTextView.setVisibility(View.GONE);
                pingTextView.setOnClickListener(this::openPing);

                TextView portScanTextView = findViewById(R.id.portScanTextView);
                portScanTextView.setTextColor(theme.textColor);
                portScanTextView.setBackgroundResource(theme.itemBackgroundResource);
                portScanTextView.setVisibility(View.GONE);
                portScanTextView.setOnClickListener(this::openPortScan);

                networkToolsLinearLayout = findViewById(R.id.networkToolsLinearLayout);
                networkToolsLinearLayout.setBackgroundResource(theme.itemBackgroundResource);
                networkToolsLinearLayout.setOnClickListener((v) -> toggleNetworkTools(pingTextView, networkToolsArrowImageView, portScanTextView, v));

                ImageView manageNetworkDataArrowImageView = findViewById(R.id.manageNetworkDataArrowImageView);
                manageNetworkDataArrowImageView.setColorFilter(theme.iconColor);

                ImageView manageNetworkDataImageView = findViewById(R.id.manageNetworkDataImageView);
                manageNetworkDataImageView.setColorFilter(theme.iconColor);

                TextView manageNetworkDataTextView = findViewById(R.id.manageNetworkDataTextView);
                manageNetworkDataTextView.setText(getResources().getString(R.string.manageNetworkData));
                manageNetworkDataTextView.setTextColor(theme.textColor);

                TextView exportDataToCSVTextView = findViewById(R.id.exportDataToCSVTextView);
                exportDataToCSVTextView.setTextColor(theme.textColor);
                exportDataToCSVTextView.setBackgroundResource(theme.itemBackgroundResource);
                // The data rows also start hidden, matching the GONE check in
                // toggleManageNetworkData.
                exportDataToCSVTextView.setVisibility(View.GONE);
                exportDataToCSVTextView.setOnClickListener(this::exportDataToCsv);

                TextView importDataFromCSVTextView = findViewById(R.id.importDataFromCSVTextView);
                importDataFromCSVTextView.setTextColor(theme.textColor);
                importDataFromCSVTextView.setBackgroundResource(theme.itemBackgroundResource);
                importDataFromCSVTextView.setVisibility(View.GONE);
                importDataFromCSVTextView.setOnClickListener(this::openImportFileExplorer);

                TextView backupDBTextView = findViewById(R.id.backupDBTextView);
                backupDBTextView.setTextColor(theme.textColor);
                backupDBTextView.setBackgroundResource(theme.itemBackgroundResource);
                backupDBTextView.setVisibility(View.GONE);
                backupDBTextView.setOnClickListener(this::showDatabaseBackupDialog);

                TextView restoreDBTextView = findViewById(R.id.restoreDBTextView);
                restoreDBTextView.setTextColor(theme.textColor);
                restoreDBTextView.setBackgroundResource(theme.itemBackgroundResource);
                restoreDBTextView.setVisibility(View.GONE);
                restoreDBTextView.setOnClickListener(this::openRestoreFileExplorer);

                LinearLayout manageNetworkDataLinearLayout = findViewById(R.id.manageNetworkDataLinearLayout);
                manageNetworkDataLinearLayout.setBackgroundResource(theme.itemBackgroundResource);
                manageNetworkDataLinearLayout.setOnClickListener((v) -> toggleManageNetworkData(exportDataToCSVTextView, manageNetworkDataArrowImageView, importDataFromCSVTextView, backupDBTextView, restoreDBTextView, v));

                ImageView settingsImageView = findViewById(R.id.settingsImageView);
                settingsImageView.setColorFilter(theme.iconColor);

                TextView settingsTextView = findViewById(R.id.settingsTextView);
                settingsTextView.setText(getResources().getString(R.string.settings));
                settingsTextView.setTextColor(theme.textColor);

                LinearLayout settingsLinearLayout = findViewById(R.id.settingsLinearLayout);
                settingsLinearLayout.setBackgroundResource(theme.itemBackgroundResource);
                settingsLinearLayout.setOnClickListener(this::openSettings);

                ImageView helpImageView = findViewById(R.id.helpImageView);
                helpImageView.setColorFilter(theme.iconColor);

                TextView helpTextView = findViewById(R.id.helpTextView);
                helpTextView.setText(getResources().getString(R.string.help));
                helpTextView.setTextColor(theme.textColor);

                LinearLayout helpLinearLayout = findViewById(R.id.helpLinearLayout);
                helpLinearLayout.setBackgroundResource(theme.itemBackgroundResource);
                helpLinearLayout.setOnClickListener(this::openHelp);

                // The content layout is inflated with no parent and added at index 0, because
                // DrawerLayout expects the main content as its first child with the drawer panels
                // after it.
                LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (mInflater != null) {
                    View newContentLayout = mInflater.inflate(contentLayoutId, null, false);

                    if (drawerLayout != null) {
                        drawerLayout.addView(newContentLayout, 0);
                    }
                }
            }

        } catch (Exception ex) {
            // Any failure during setup is only printed; the screen stays as far as it was built.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        localBroadcastManager.unregisterReceiver(baseDrawerFragmentReceiver);
        super.onDestroy();
    }
}
