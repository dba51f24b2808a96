/*
 * Shows a device's tools page with a Ping row and a Port scan row, themed from AppComponent's
 * colours. When the page has a parent fragment, it asks that parent to load the device and then
 * reads it back. Each row's click starts an activity with the device's first IP address under the
 * extra key "ipv4" and PageType.LinearLayout under "pageType".
 */
package app.devicedetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.tools.netgel.netx.PingActivity;
import com.tools.netgel.netx.PortScanActivity;
import com.tools.netgel.netx.R;

import models.NetworkDevice;
import theme.ThemeColors;

import app.netx.AppComponent;

import enums.PageType;

public class NetworkDeviceToolsFragment extends Fragment
{
    /**
     * Starts the ping screen for the device's first address. The device must have at least one
     * address, because reading index 0 of an empty list throws and nothing here catches it.
     */
    private void openPingActivity(NetworkDevice networkDevice, View v)
    {
        Intent intent = new Intent(v.getContext(), PingActivity.class);
        intent.putExtra("ipv4", networkDevice.getIpAddresses().get(0));
        intent.putExtra("pageType", PageType.LinearLayout);
        startActivity(intent);
    }


    /**
     * Same intent shape as openPingActivity, aimed at the port scan screen.
     */
    private void openPortScanActivity(NetworkDevice networkDevice, View v)
    {
        Intent intent = new Intent(v.getContext(), PortScanActivity.class);
        intent.putExtra("ipv4", networkDevice.getIpAddresses().get(0));
        intent.putExtra("pageType", PageType.LinearLayout);
        startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_network_device_details_tools, container, false);
        // Only the theme is taken from AppComponent; this page stores no fields between calls.
        ThemeColors theme = AppComponent.getInstance(view.getContext()).getThemeColors();

        // Get views
        // Card
        CardView cardViewScrollView = view.findViewById(R.id.cardViewScrollView);
        cardViewScrollView.setCardBackgroundColor(theme.backgroundColor);
        // LinearLayouts
        View oneView = view.findViewById(R.id.oneView);
        LinearLayout linearLayoutPing = view.findViewById(R.id.linearLayoutPing);
        LinearLayout linearLayoutPortScan = view.findViewById(R.id.linearLayoutPortScan);
        // Ping
        TextView textViewPing = view.findViewById(R.id.textViewPing);
        ImageView imageViewPing = view.findViewById(R.id.imageViewPing);
        // Port scan
        TextView textViewPortScan = view.findViewById(R.id.textViewPortScan);
        ImageView imageViewPortScan = view.findViewById(R.id.imageViewStartPortScan);

        // Set theme
        // LinearLayout
        oneView.setBackgroundColor(theme.dividerColor);
        linearLayoutPing.setBackgroundResource(theme.itemBackgroundResource);
        linearLayoutPortScan.setBackgroundResource(theme.itemBackgroundResource);
        // Ping
        textViewPing.setTextColor(theme.textColor);
        imageViewPing.setColorFilter(theme.accentColor);
        // Port scan
        textViewPortScan.setTextColor(theme.textColor);
        imageViewPortScan.setColorFilter(theme.accentColor);

        // Get the device being shown
        if(getParentFragment() != null)
        {
            ((NetworkActivity) getParentFragment()).loadNetworkDevice();
            // The parent is cast to NetworkActivity, and the device is read only after
            // loadNetworkDevice has run on it. Both row listeners capture this one object as it is
            // at this point.
            NetworkDevice networkDevice = ((NetworkActivity) getParentFragment()).getNetworkDevice();
            // Listeners are set only with a parent fragment; otherwise both rows do nothing.
            linearLayoutPing.setOnClickListener(v -> openPingActivity(networkDevice, v));
            linearLayoutPortScan.setOnClickListener(v -> openPortScanActivity(networkDevice, v));
        }

        return view;
    }
}
