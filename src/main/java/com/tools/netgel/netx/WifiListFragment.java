/*
 * Shows scan entries in a vertical RecyclerView, using an adapter supplied to the constructor and
 * colors from the theme fetched in onCreate. updateEmptyView hides the list when the given entries
 * are empty and shows it otherwise.
 */
package com.tools.netgel.netx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import models.ScanEntry;
import theme.ThemeColors;
import app.netx.AppComponent;
import adapters.WifiAdapter;

public class WifiListFragment extends Fragment {
    /**
     * Static, so the list from the most recently created view is the one updateEmptyView changes,
     * whichever instance calls it.
     */
    private static RecyclerView wifiListView;
    private final WifiAdapter adapter;

    private ThemeColors colorTheme;
    /**
     * The adapter comes only through this constructor; the same instance is set on the list each
     * time onCreateView runs.
     */
    public WifiListFragment(WifiAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    /**
     * Does nothing until onCreateView has set wifiListView; a null argument throws.
     */
    void updateEmptyView(ArrayList<ScanEntry> arrEntries) {
        if (wifiListView != null) {
            if (arrEntries.size() == 0) {
                wifiListView.setVisibility(View.GONE);
            } else {
                wifiListView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colorTheme = AppComponent.getInstance(requireContext()).getThemeColors();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wifi_list, container, false);
        wifiListView = rootView.findViewById(R.id.wifiListView);
        wifiListView.setAdapter(adapter);
        wifiListView.setLayoutManager(new LinearLayoutManager(requireContext()));
        wifiListView.setBackgroundColor(colorTheme.backgroundColor);
        return rootView;
    }
}
