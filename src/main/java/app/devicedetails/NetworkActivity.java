/*
 * Builds one device page. It finds its device in MainActivity's device list by the MAC and IP
 * passed in its arguments. It then sets up a tab host whose five tab fragments read that device
 * and the current network back through the DeviceDetailsHost methods. Each page registers its tab
 * host in the static map under its page index when its view is created, and removes it again when
 * the view is destroyed.
 */
package app.devicedetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.tools.netgel.netx.MainActivity;
import com.tools.netgel.netx.NetworkDeviceDetailsFragment;
import com.tools.netgel.netx.R;

import java.util.HashMap;
import java.util.Map;

import app.netx.AppComponent;
import models.Network;
import models.NetworkDevice;

/**
 * One page of the main screen's device pager. Its own tab host, on the child fragment manager,
 * holds the five device tabs, which reach this page through getParentFragment().
 */
public class NetworkActivity extends Fragment implements DeviceDetailsHost
{
    /**
     * The tab host of each page by page index. MainActivity switches the page's tabs through it.
     */
    public static final Map<Integer, FragmentTabHost> tabHosts = new HashMap<>();
    /**
     * Stays null when no device matched on the first load.
     */
    private NetworkDevice networkDevice;
    private FragmentTabHost tabHost;


    /**
     * The arguments survive fragment recreation, so onCreateView and onDestroyView can read the
     * MAC, IP and page index again.
     */
    public static NetworkActivity newInstance(String macAddress, String ipAddress, int pageIndex)
    {
        NetworkActivity fragment = new NetworkActivity();
        Bundle args = new Bundle();
        args.putString("macAddress", macAddress);
        args.putString("ipAddress", ipAddress);
        args.putInt("pageIndex", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Takes the device with this page's MAC (and first IP, if several share the MAC) from the main
     * screen's list. When none matches, as after the MAC was edited, the device already held stays.
     */
    public void loadNetworkDevice()
    {
        String macAddress = requireArguments().getString("macAddress");
        String ipAddress = requireArguments().getString("ipAddress");
        NetworkDevice found = null;
        // requireActivity must be MainActivity; any other activity makes the cast throw
        // ClassCastException.
        for (NetworkDevice device : ((MainActivity) requireActivity()).getDevices())
        {
            // The first device with the MAC is taken; a later one with that MAC replaces it only
            // if it also holds the IP. Example: A and B share the MAC and the IP is B's, so A is
            // found and then B replaces it; if neither holds the IP, A stays.
            if (device.getMacAddress().equals(macAddress) && (found == null || device.getIpAddresses().contains(ipAddress)))
            {
                found = device;
            }
        }
        if (found != null)
        {
            networkDevice = found;
        }
    }


    @Override
    public NetworkDevice getNetworkDevice()
    {
        return networkDevice;
    }


    @Override
    public Network getNetwork()
    {
        // Each call goes through getInstance, which also re-reads the settings from the database.
        return AppComponent.getInstance(requireContext()).getCurrentNetwork();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_network_device, container, false);
        // The tabs read the device while they are created, so it is loaded first.
        loadNetworkDevice();

        // The order is the tab index MainActivity uses: 0 Info, 1 Tools, 2 Monitor, 3 Notes, 4 Settings.
        tabHost = view.findViewById(R.id.pageTabHost);
        // The tab fragments are added with null arguments; they take the device and network from
        // this page instead.
        tabHost.setup(requireContext(), getChildFragmentManager(), android.R.id.tabcontent);
        tabHost.addTab(tabHost.newTabSpec("Info").setIndicator("Info"), NetworkDeviceDetailsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("Tools").setIndicator("Tools"), NetworkDeviceToolsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("Monitor").setIndicator("Monitor"), DeviceDetailsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("Notes").setIndicator("Notes"), NetworkDeviceNotesFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("Settings").setIndicator("Settings"), NetworkDeviceDetailsSettingsFragment.class, null);
        tabHosts.put(requireArguments().getInt("pageIndex"), tabHost);

        return view;
    }


    @Override
    public void onDestroyView()
    {
        // The two-argument Map.remove below deletes the entry only while it still maps to this
        // tabHost.
        super.onDestroyView();
        // A newer page with the same index may have replaced this entry already.
        tabHosts.remove(requireArguments().getInt("pageIndex"), tabHost);
    }
}
