/*
 * Supplies the device details screen's empty page: it only inflates a fixed layout and holds no
 * state or listeners.
 */
package app.devicedetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tools.netgel.netx.R;

public class NetworkDeviceEmptyFragment extends Fragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false lets the fragment system attach the view to the container itself.
        return inflater.inflate(R.layout.fragment_network_device_details_empty, container, false);
    }
}
