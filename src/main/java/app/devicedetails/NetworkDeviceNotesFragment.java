/*
 * Inflates the device notes screen and tints its cards, text field and save icon from the app's
 * theme colors. When the fragment has a parent, it reads the device from that parent and fills the
 * field with the stored notes. Tapping save copies the edited text onto that same device object
 * and writes it through the network database.
 */
package app.devicedetails;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.tools.netgel.netx.R;

import app.netx.AppComponent;
import app.netx.AppLog;
import app.netx.NetworkDatabase;
import models.NetworkDevice;
import theme.ThemeColors;

public class NetworkDeviceNotesFragment extends Fragment {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The third argument is false because the fragment framework attaches the returned view to
        // the container itself.
        View rootView = inflater.inflate(R.layout.fragment_network_device_details_notes, container, false);

	    Context ctx = rootView.getContext();
        AppComponent appComponent = AppComponent.getInstance(ctx);

        NetworkDatabase networkDatabase = appComponent.getNetworkDatabase();
        ThemeColors themeColors = appComponent.getThemeColors();

        // Card View
        CardView cardViewScrollView = rootView.findViewById(R.id.cardViewScrollView);
        cardViewScrollView.setCardBackgroundColor(themeColors.cardColor);

        // Device Notes
        EditText deviceNotesEditText = rootView.findViewById(R.id.editTextNotes);
        deviceNotesEditText.setTextColor(themeColors.textColor);
        deviceNotesEditText.setHintTextColor(themeColors.hintTextColor);

        // Menu
        CardView notesMenuCardView = rootView.findViewById(R.id.notesMenuCardView);
        notesMenuCardView.setCardBackgroundColor(themeColors.menuBackgroundColor);

        // Save Image
        ImageView saveImageView = rootView.findViewById(R.id.saveImageView);
	    saveImageView.setColorFilter(getResources().getColor(R.color.white, null));

	    // Without a parent fragment the notes field stays empty and the save icon gets no click
	    // listener.
	    if ( getParentFragment() != null ) {
		    // Device
		    NetworkDevice networkDevice = ((NetworkActivity) getParentFragment()).getNetworkDevice();
		    // The field shows whatever notes the device object held when the view was created;
		    // later changes to the device made elsewhere are not reloaded here.
		    deviceNotesEditText.setText(networkDevice.getNotes());

		    // On Click Listener
		    saveImageView.setOnClickListener(view -> saveNotes(networkDevice, deviceNotesEditText, networkDatabase, view));
	    }

        return rootView;

    }

    /**
     * The device passed in is changed in place, so the parent's copy sees the new notes even
     * before the database update runs.
     */
    private void saveNotes(NetworkDevice device, EditText deviceNotesEditText, NetworkDatabase networkDatabase, View view) {

	    try {

		    device.setNotes(deviceNotesEditText.getText().toString());
		    // If this update throws, the device already holds the new text, but no toast is shown
		    // and the catch block only logs.
		    networkDatabase.updateNetworkDevice(device);

		    Toast.makeText(view.getContext(), getResources().getString(R.string.changes_saved), Toast.LENGTH_SHORT).show();

	    } catch (Exception e) {
		    e.printStackTrace();
		    AppLog.log("NetworkDeviceDetailsNotesFragment.manageNetworkMenu.saveImageView.onClick", e.getMessage());
	    }

    }

}
