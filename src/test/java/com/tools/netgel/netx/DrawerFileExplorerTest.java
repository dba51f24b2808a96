/*
 * Checks FileExplorerActivity's listing, folder navigation and returned result in Import and
 * Restore modes. setUp builds a fixed tree under the NetX folder. start launches the screen with a
 * fileType extra and idles the main looper so the list is filled. The text and click helpers idle
 * again before reading view holders, because RecyclerView binds rows only on layout. Picking a
 * suitable file finishes with RESULT_OK plus path and fileName extras. The back button finishes
 * with RESULT_CANCELED and no intent.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import enums.FileType;
import app.netx.AppComponentReset;

@RunWith(RobolectricTestRunner.class)
public class DrawerFileExplorerTest
{
    /**
     * The NetX folder the explorer opens at. The Import test compares the returned path extra
     * against it.
     */
    private File root;

    @Before
    public void setUp() throws IOException
    {
        AppComponentReset.reset();
        Context context = RuntimeEnvironment.getApplication();
        root = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "NetX");
        // One mkdirs call creates NetX, sub and deeper together. assertTrue stops the test early
        // if the call reports that it created nothing.
        assertTrue(new File(root, "sub/deeper").mkdirs());
        // Resulting tree: NetX holds sub, data.csv, notes.txt and backup.db. sub holds a.txt and
        // deeper, and deeper holds b.txt. So sub counts 2 items and deeper 1.
        write(new File(root, "sub/a.txt"));
        write(new File(root, "sub/deeper/b.txt"));
        write(new File(root, "data.csv"));
        write(new File(root, "notes.txt"));
        write(new File(root, "backup.db"));
    }

    private static void write(File f) throws IOException
    {
        try (FileWriter w = new FileWriter(f))
        {
            w.write("x");
        }
    }

    private static Activity start(FileType fileType)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorerActivity.class);
        intent.putExtra("fileType", fileType);
        Activity activity = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(Activity activity)
    {
        return activity.findViewById(R.id.listView);
    }

    private static String text(Activity activity, int position, int id)
    {
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition gives null for a row not laid out, so reading an
        // unbound position fails with a NullPointerException.
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int position)
    {
        shadowOf(Looper.getMainLooper()).idle();
        // The click goes to the row's linearLayout child rather than to itemView itself.
        list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.linearLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String path(Activity activity)
    {
        return ((TextView) activity.findViewById(R.id.textViewPath)).getText().toString();
    }

    @Test
    public void importListsFoldersAndFilesNavigatesAndReturnsTheCsv()
    {
        Activity activity = start(FileType.Import);

        // Root: the folder first with its count, then the files by name; no ".." and no .db.
        assertEquals("NetX", path(activity));
        // Three rows at the root in Import mode: sub, data.csv and notes.txt. backup.db is
        // filtered out.
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("sub", text(activity, 0, R.id.fileTextView));
        assertEquals("2 items", text(activity, 0, R.id.itemTextView));
        assertEquals("data.csv", text(activity, 1, R.id.fileTextView));
        assertEquals("notes.txt", text(activity, 2, R.id.fileTextView));

        // A .txt file is listed but cannot be picked.
        click(activity, 2);
        assertFalse(activity.isFinishing());

        click(activity, 0);
        assertEquals("sub", path(activity));
        // Below the root, the first row is "..", which moves every entry down one position.
        assertEquals("..", text(activity, 0, R.id.fileTextView));
        assertEquals("deeper", text(activity, 1, R.id.fileTextView));
        assertEquals("1 item", text(activity, 1, R.id.itemTextView));
        assertEquals("a.txt", text(activity, 2, R.id.fileTextView));

        // ".." goes up one level at a time and names the folder it reaches.
        click(activity, 1);
        assertEquals("deeper", path(activity));
        click(activity, 0);
        assertEquals("sub", path(activity));
        click(activity, 0);
        assertEquals("NetX", path(activity));
        assertEquals(3, list(activity).getAdapter().getItemCount());

        // Back at the root, row 1 is data.csv, and picking it ends the screen.
        click(activity, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // path is the absolute folder and fileName the bare name, which together locate the file.
        assertEquals(root.getAbsolutePath(), result.getStringExtra("path"));
        assertEquals("data.csv", result.getStringExtra("fileName"));
    }

    @Test
    public void restoreListsDatabaseFilesAndBackClosesWithoutResult()
    {
        Activity activity = start(FileType.Restore);

        // In Restore mode backup.db takes data.csv's place. notes.txt is still listed in both
        // modes.
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("sub", text(activity, 0, R.id.fileTextView));
        assertEquals("backup.db", text(activity, 1, R.id.fileTextView));
        assertEquals("notes.txt", text(activity, 2, R.id.fileTextView));

        activity.findViewById(R.id.imageViewBack).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
