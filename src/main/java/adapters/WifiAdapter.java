/*
 * Binds each scan entry of a shared list to a card showing SSID, signal, BSSID with its vendor,
 * channel with band, and the capability string, all coloured from the current theme. The adapter
 * reads the caller's list directly, so the caller's changes and clear act on the rows shown. A tap
 * starts WifiNetworkDetailsActivity with the tapped entry.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.tools.netgel.netx.R;
import com.tools.netgel.netx.WifiNetworkDetailsActivity;

import java.util.ArrayList;

import app.netx.AppComponent;
import enums.FrequencyBand;
import models.ScanEntry;
import theme.ThemeColors;

/**
 * Shows the activity's list of scan entries, one card per access point. clear empties that same
 * list, and a tap opens the access point's details.
 */
public class WifiAdapter extends RecyclerView.Adapter<WifiAdapter.WifiViewHolder> {

    private final Context context;

    /**
     * The caller's own list, not a copy; getItemCount and onBindViewHolder read it at call time.
     */
    private final ArrayList<ScanEntry> items;

    private final AppComponent settings;

    public WifiAdapter(Context context, ArrayList<ScanEntry> items, AppComponent settings) {
        this.context = context;
        this.items = items;
        this.settings = settings;
    }

    /**
     * Only empties the list; no change is signalled to the RecyclerView here, so the caller has to
     * notify the adapter afterwards.
     */
    public void clear() {
        items.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(WifiViewHolder holder, int position) {
        ScanEntry item = items.get(position);
        ScanResult scanResult = item.getScanResult();
        ThemeColors theme = settings.getThemeColors();

        // Theme colours are set on every bind because holders are reused.
        holder.cardView.setCardBackgroundColor(theme.backgroundColor);

        holder.ssidView.setText(scanResult.SSID);
        holder.ssidView.setTextColor(theme.accentColor);

        // ScanResult.level is the received signal in dBm, so -67 shows as "-67 dBm".
        holder.signalView.setText(scanResult.level + " dBm");
        holder.signalView.setTextColor(theme.textColor);

        // Upper case keeps the shown BSSID uniform; findVendor upper-cases again on its own.
        String bssid = scanResult.BSSID.toUpperCase();
        String vendor = settings.findVendor(bssid);
        // With a known OUI the row reads "AA:BB:CC:11:22:33 - vendor"; without one, just the bare
        // BSSID.
        holder.bssidView.setText(vendor != null ? bssid + " - " + vendor : bssid);
        holder.bssidView.setTextColor(theme.textColor);

        // Any band other than GHz5 or GHz6 is shown as 2.4 GHz.
        String band = "2.4 GHz";
        if (item.getBand() == FrequencyBand.GHz5)
            band = "5 GHz";
        else if (item.getBand() == FrequencyBand.GHz6)
            band = "6 GHz";
        holder.channelView.setText(context.getString(R.string.wifi_channel, item.getChannel(), band));
        holder.channelView.setTextColor(theme.textColorSecondary);

        holder.securityView.setText(scanResult.capabilities);
        holder.securityView.setTextColor(theme.textColorSecondary);

        // The listener is replaced on every bind, so a reused holder opens the entry it currently
        // shows.
        holder.itemView.setOnClickListener(v -> openDetails(item));
    }

    private void openDetails(ScanEntry item) {
        Intent intent = new Intent(context, WifiNetworkDetailsActivity.class);
        // The whole ScanEntry travels in the intent under the key "wifiNetwork".
        intent.putExtra("wifiNetwork", item);
        context.startActivity(intent);
    }

    @Override
    public WifiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // so the root's layout parameters are kept.
        return new WifiViewHolder(LayoutInflater.from(context).inflate(R.layout.wifi_network, parent, false));
    }

    /**
     * Looks up the row's views once per holder, so binds only set text and colours.
     */
    static class WifiViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView ssidView;
        TextView signalView;
        TextView bssidView;
        TextView channelView;
        TextView securityView;

        WifiViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            ssidView = itemView.findViewById(R.id.textViewSSID);
            signalView = itemView.findViewById(R.id.textViewSignal);
            bssidView = itemView.findViewById(R.id.textViewBSSID);
            channelView = itemView.findViewById(R.id.textViewChannel);
            securityView = itemView.findViewById(R.id.textViewSecurity);
        }
    }
}
