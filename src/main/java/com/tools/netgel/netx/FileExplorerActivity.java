package com.tools.netgel.netx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.netx.AppComponent;
import app.netx.AppLog;
import enums.FileType;

/**
 * Picker rooted at the NetX folder in the app's documents directory. Tapping a selectable file
 * returns RESULT_OK with "path" (the directory) and "fileName" extras.
 */
public class FileExplorerActivity extends BaseFragmentActivity
{
    private static class FileEntry implements Comparable<FileEntry>
    {
        private final String name;
        private final String description;
        private final String path;
        private final int iconRes;
        private final EntryType type;

        FileEntry(String name, String description, String path, int iconRes, EntryType type)
        {
            super();
            this.name = name;
            this.description = description;
            this.path = path;
            this.iconRes = iconRes;
            this.type = type;
        }

        /**
         * Orders rows by name, ignoring case. A null name on this side throws
         * IllegalArgumentException. The ".." row is added after sorting, so it is never compared.
         */
        @Override
        public int compareTo(FileEntry o)
        {
            if(this.name != null)
                return this.name.toLowerCase().compareTo(o.getName().toLowerCase());
            else
                throw new IllegalArgumentException();
        }

        public String getDescription()
        {
            return description;
        }

        EntryType getType()
        {
            return type;
        }

        int getIconRes()
        {
            return iconRes;
        }

        public String getPath()
        {
            return path;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * None rows are listed but ignore taps. Up is the ".." parent row.
     */
    private enum EntryType { None, Up, Directory, File }

    private class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder>
    {
        private final Context context;
        private final List<FileEntry> entries;

        FileListAdapter(Context context, List<FileEntry> entries)
        {
            super();
            this.context = context;
            this.entries = entries;
        }

        @Override
        public int getItemCount()
        {
            return entries.size();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        public FileEntry getEntry(int pos)
        {
            return entries.get(pos);
        }

        class FileViewHolder extends RecyclerView.ViewHolder
        {
            View itemView;
            CardView cardView;
            LinearLayout container;
            ImageView icon;
            TextView nameText;
            TextView detailText;

            FileViewHolder(View v)
            {
                super(v);
                itemView = v;
                cardView = v.findViewById(R.id.cardView);
                container = v.findViewById(R.id.linearLayout);
                icon = v.findViewById(R.id.fileImageView);
                nameText = v.findViewById(R.id.fileTextView);
                detailText = v.findViewById(R.id.itemTextView);
            }
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, int position)
        {
            FileEntry entry = getEntry(position);

            holder.cardView.setCardBackgroundColor(theme.backgroundColor);
            holder.container.setBackgroundResource(theme.itemBackgroundResource);
            // The handler keeps the position it was bound with. Each navigation swaps in a new
            // adapter, so positions always refer to the list being shown.
            holder.container.setOnClickListener(view -> onItemClick(position, view));

            holder.icon.setColorFilter(theme.iconColor);
            holder.icon.setImageResource(entry.getIconRes());
            holder.nameText.setText(entry.getName());
            holder.nameText.setTextColor(theme.primaryColor);
            holder.detailText.setText(entry.getDescription());
            holder.detailText.setTextColor(theme.textColorSecondary);
        }

        private void onItemClick(int position, View view)
        {
            // Reads from the activity's current adapter, which is this one while its rows are on
            // screen.
            FileEntry entry = adapter.getEntry(position);

            if (entry != null)
            {
                // Navigating stays on this screen and rebuilds the list. A ".." row's path is
                // f.getParent(), which is null only at the filesystem root.
                if ((entry.getType() == EntryType.Directory) || (entry.getType() == EntryType.Up))
                {
                    if (entry.getPath() != null)
                    {
                        currentDir = new File(entry.getPath());
                        // Going up labels the path with the parent folder's name.
                        if (entry.getName().equals(".."))
                            pathView.setText(currentDir.getName());
                        else
                            pathView.setText(entry.getName());
                        fillFileChooser(currentDir);
                        return;
                    }
                }
                else if (entry.getType() == EntryType.File)
                {
                    Intent returnIntent = new Intent();
                    // The directory and the file name are returned separately, so the caller must
                    // join them.
                    returnIntent.putExtra("path", currentDir.toString());
                    returnIntent.putExtra("fileName", entry.getName());
                    setResult(RESULT_OK, returnIntent);
                }
                else
                    return;

                // Reached after a File result is set, and also for a directory row with a null
                // path, which closes without a result.
                finish();
            }
        }

        @NonNull @Override
        public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new FileViewHolder(LayoutInflater.from(context).inflate(R.layout.file, parent, false));
        }
    }

    private RecyclerView fileList;
    private TextView pathView;

    private File currentDir;

    private FileListAdapter adapter;

    /**
     * Replaced by the "fileType" intent extra in onCreate. If the extra is missing this becomes
     * null, and then only folders and .txt files are listed.
     */
    private FileType fileType = FileType.None;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_explorer);

        settings = AppComponent.getInstance(this);
        theme = settings.getThemeColors();
        String selectedLanguage = settings.getLanguage();

        applyThemeAndLocale(theme, selectedLanguage);

        Intent intent = getIntent();
        fileType = (FileType) intent.getSerializableExtra("fileType");

        LinearLayout linearLayout = findViewById(R.id.linearLayoutMain);
        linearLayout.setBackgroundColor(theme.backgroundColor);

        LinearLayout toolbarLayout = findViewById(R.id.linearLayout);
        toolbarLayout.setBackgroundColor(theme.primaryColor);

        ImageView imageView = findViewById(R.id.imageViewBack);
        imageView.setOnClickListener(this::onBackClick);

        pathView = findViewById(R.id.textViewPath);
        fileList = findViewById(R.id.listView);
        // adapter is still null here. fillFileChooser below creates and attaches the first real
        // adapter.
        fileList.setAdapter(adapter);
        fileList.setBackgroundColor(theme.backgroundColor);

        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getApplicationContext());
        fileList.setLayoutManager(recyclerViewLayoutManager);

        // Set the current directory to the NetX folder inside the documents folder
        currentDir = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath() + "/NetX");
        pathView.setText(currentDir.getName());
        fillFileChooser(currentDir);
    }

    private void onBackClick(View v)
    {
        finish();
    }

    /**
     * Shows the folders of f, then its files, each group sorted by name. A ".." row is added first
     * unless f is the NetX root. When listFiles returns null (missing or unreadable directory),
     * nothing but that row appears.
     */
    private void fillFileChooser(File f)
    {
        File[] fList = f.listFiles();
        setTitle("Current Dir: " + f.getName());

        List<FileEntry> dirs = new ArrayList<>();
        List<FileEntry> files = new ArrayList<>();

        try
        {
            if (fList != null)
            {
                for (File file : fList)
                {
                    if (file.isDirectory())
                    {
                        File[] children = file.listFiles();
                        int itemCount = 0;
                        if (children != null)
                            itemCount = children.length;
                        String itemsList = String.valueOf(itemCount);
                        // Only one takes the singular word: 1 gives "1 item", while 0 and 3 give
                        // "0 items" and "3 items".
                        if (itemCount == 1)
                            itemsList += " " + getResources().getString(R.string.item);
                        else
                            itemsList += " " + getResources().getString(R.string.items);
                        dirs.add(new FileEntry(file.getName(), itemsList, file.getAbsolutePath(), R.drawable.folder, EntryType.Directory));
                    }
                    else
                    {
                        // Text files are shown for every fileType but are not selectable (None).
                        // Only all-lower or all-upper suffixes match, so "a.Txt" is skipped.
                        if (file.getName().endsWith(".txt") || file.getName().endsWith(".TXT"))
                        {
                            files.add(new FileEntry(file.getName(), file.length() + " " + getResources().getString(R.string.size), file.getAbsolutePath(), R.drawable.document, EntryType.None));
                        }

                        // Import makes .csv files selectable and Restore makes .db files
                        // selectable. A name can end with only one of these suffixes, so no file
                        // is added twice.
                        if (fileType == FileType.Import)
                        {
                            if (file.getName().endsWith(".csv") || file.getName().endsWith(".CSV"))
                            {
                                files.add(new FileEntry(file.getName(), file.length() + " " + getResources().getString(R.string.size), file.getAbsolutePath(), R.drawable.csv, EntryType.File));
                            }
                        }

                        if (fileType == FileType.Restore)
                        {
                            if (file.getName().endsWith(".db") || file.getName().endsWith(".DB"))
                            {
                                files.add(new FileEntry(file.getName(), file.length() + " " + getResources().getString(R.string.size), file.getAbsolutePath(), R.drawable.database_outline, EntryType.File));
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            AppLog.log("FileExplorerActivity.fillFileChooser", e.getMessage());
        }
        Collections.sort(dirs);
        Collections.sort(files);
        dirs.addAll(files);
        // The root is compared by path string, ignoring case. Leaving out ".." there keeps the
        // user from climbing above NetX.
        if (!f.getAbsolutePath().equalsIgnoreCase(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath() + "/NetX"))
            dirs.add(0, new FileEntry("..", "", f.getParent(), R.drawable.empty, EntryType.Up));

        // A new adapter is built on every call instead of updating the old one's list.
        adapter = new FileListAdapter(FileExplorerActivity.this, dirs);

        fileList.setAdapter(adapter);
    }
}
