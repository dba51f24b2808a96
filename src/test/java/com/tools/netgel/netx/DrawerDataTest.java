/*
 * Drives the drawer's data menu end to end: CSV export and import, and database backup and
 * restore, against the real network database. It reuses startMain and idleUntil from
 * DrawerMenuTest. Output files land in the NetX folder under the app's documents directory. The
 * pick helper does not run the file explorer: it checks the intent the main screen sent and feeds
 * a chosen file straight back. The confirm helper presses the dialog's positive button and waits
 * for the worker's toast. A successful import or restore finishes the main activity and starts a
 * new one, which assertRestarted verifies.
 */
package com.tools.netgel.netx;

import static com.tools.netgel.netx.DrawerMenuTest.idleUntil;
import static com.tools.netgel.netx.DrawerMenuTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.netx.AppComponent;
import app.netx.AppComponentReset;
import app.netx.NetworkDatabase;
import enums.FileType;
import model.Port;

@RunWith(RobolectricTestRunner.class)
public class DrawerDataTest
{
    @Before
    public void resetAppComponent()
    {
        // Clears the shared AppComponent before every test, so database() looks it up afresh
        // within each test.
        AppComponentReset.reset();
    }

    private static NetworkDatabase database()
    {
        return AppComponent.getInstance(RuntimeEnvironment.getApplication()).getNetworkDatabase();
    }

    /**
     * Linear search over all stored ports by number. It returns null when none matches, which the
     * restore test relies on to prove a port added after the backup is gone.
     */
    private static Port port(int number)
    {
        for (Port port : database().getAllPorts().values())
            if (port.getNumber() == number)
                return port;
        return null;
    }

    /** The only file in the NetX folder with this suffix. */
    private static File netXFile(String suffix)
    {
        // listFiles keeps only names with the suffix. The count check fails the test if export or
        // backup wrote no file or more than one, so callers always get exactly the file just
        // written.
        File[] files = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "NetX").listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(1, files.length);
        return files[0];
    }

    /** Taps the item, checks the file explorer it opens, and returns the given file as its pick. */
    private static void pick(MainActivity activity, int itemId, int requestCode, FileType fileType, File file)
    {
        activity.findViewById(itemId).performClick();
        // Takes the explorer start the click queued, so its target class, request code and
        // fileType extra can be checked.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileExplorerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // In these tests, Import always pairs with request code 1 and Restore with request code 2.
        assertEquals(fileType, started.intent.getSerializableExtra("fileType"));
        Intent result = new Intent().putExtra("path", file.getParent()).putExtra("fileName", file.getName());
        // Clearing toasts before the result is delivered means the latest toast afterwards comes
        // from handling this pick, not from an earlier step.
        ShadowToast.reset();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        // Runs the main-thread work queued by handling the result before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the backup or restore dialog and waits for the worker's toast. */
    private static void confirm() throws InterruptedException
    {
        ShadowToast.reset();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed job finishes off the main thread, so this polls until a toast appears,
        // within idleUntil's time limit.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
    }

    private static void assertRestarted(MainActivity activity)
    {
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exportWritesCsvAndImportReadsItBackAndRestarts() throws Exception
    {
        MainActivity activity = startMain();
        database().insert(new Port(4242, "answer", "test port"));
        // Unfolds the data submenu so its four items become clickable.
        activity.findViewById(R.id.manageNetworkDataLinearLayout).performClick();

        activity.findViewById(R.id.exportDataToCSVTextView).performClick();
        // Export shows its toast without any waiting, so it is checked right after the click.
        assertEquals(activity.getString(R.string.exportCSV_success), ShadowToast.getTextOfLatestToast());
        File csv = netXFile(".csv");

        // A CSV in the same folder with foreign content. Importing it must fail with a toast and
        // must leave the main activity running.
        File bad = new File(csv.getParent(), "bad.csv");
        try (FileWriter writer = new FileWriter(bad))
        {
            writer.write("not,a,netx,file\n");
        }
        pick(activity, R.id.importDataFromCSVTextView, 1, FileType.Import, bad);
        assertEquals(activity.getString(R.string.importCSV_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Removing the port first means a successful import visibly brings it back.
        database().delete(port(4242));
        pick(activity, R.id.importDataFromCSVTextView, 1, FileType.Import, csv);
        assertEquals(activity.getString(R.string.importCSV_success), ShadowToast.getTextOfLatestToast());
        assertEquals("answer", port(4242).getName());
        assertRestarted(activity);
    }

    @Test
    public void backupWritesDbAndRestoreBringsItBackAndRestarts() throws Exception
    {
        MainActivity activity = startMain();
        database().insert(new Port(4242, "answer", "test port"));
        activity.findViewById(R.id.manageNetworkDataLinearLayout).performClick();

        activity.findViewById(R.id.backupDBTextView).performClick();
        confirm();
        assertEquals(activity.getString(R.string.database_backup_success), ShadowToast.getTextOfLatestToast());
        File backup = netXFile(".db");

        // Makes the database differ from the backup in both directions. The restore must bring
        // back 4242 and drop 4343.
        database().delete(port(4242));
        database().insert(new Port(4343, "later", "added after the backup"));
        pick(activity, R.id.restoreDBTextView, 2, FileType.Restore, backup);
        confirm();
        assertEquals(activity.getString(R.string.database_restore_success), ShadowToast.getTextOfLatestToast());
        assertEquals("answer", port(4242).getName());
        assertEquals(null, port(4343));
        assertRestarted(activity);
    }

    @Test
    public void aClosedMainScreenNoLongerRestartsAfterARestore() throws Exception
    {
        // A main activity already taken through its whole lifecycle to destroyed. The restore must
        // restart only the live screen and leave this one unfinished.
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        MainActivity activity = startMain();
        activity.findViewById(R.id.manageNetworkDataLinearLayout).performClick();
        activity.findViewById(R.id.backupDBTextView).performClick();
        confirm();

        // Restores the backup made just above. Only the restart behaviour is checked here, not
        // port contents.
        pick(activity, R.id.restoreDBTextView, 2, FileType.Restore, netXFile(".db"));
        confirm();
        assertRestarted(activity);
        assertFalse(closed.isFinishing());
    }
}
