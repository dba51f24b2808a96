/*
 * Runs a repeating ping against one host, showing each reply as a row in a list and then a summary
 * of counts and round-trip statistics when the run stops. startPing resets the list and the
 * summary, then starts PingTask, which calls the system ping or ping6 command for one packet at a
 * time, with a one-second pause after each successful reply. Each reply's text output is parsed
 * into a PingResult row and into the shared PingStats and rttSamples. Rows are added to
 * pingResults only on the UI thread, and PingAdapter reads that same list. stopPing clears the
 * running flag, cancels the task and computes total time, average and standard deviation from
 * rttSamples before filling the summary views, and onDestroyView always calls it.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import types.IpVersion;
import model.PingResult;
import model.PingStats;
import theme.ThemeColors;
import app.netx.AppComponent;
import app.netx.AppLog;

public class PingFragment extends Fragment {

    /**
     * Host for the next run; onCreateView reads it and starts pinging at once when it is non-null.
     */
    public static String target;
    /**
     * Chooses between ping6 and ping for the run that onCreateView starts.
     */
    static IpVersion ipVersion;
    private RecyclerView pingList;
    private TextView transmittedValue;
    private TextView receivedValue;
    private TextView lossValue;
    private TextView timeValue;
    private TextView errorsValue;
    private TextView minValue;
    private TextView maxValue;
    private TextView avgValue;
    private TextView stdDevValue;
    private ScrollView scrollView;

    private PingAdapter adapter;
    /**
     * Backing list shared with PingAdapter; it is changed only on the UI thread, cleared in
     * startPing and added to through runOnUiThread.
     */
    private List<PingResult> pingResults;
    private ThemeColors theme;
    /**
     * Holds totals, loss, errors and min/max, which PingTask fills on its worker thread and
     * stopPing reads; startPing replaces it with a fresh object for each run.
     */
    private PingStats stats;
    /**
     * Loop flag for PingTask; it is volatile so that a write from the UI thread in stopPing is
     * seen by the worker's loop test. The worker also clears it itself when a ping fails.
     */
    private volatile Boolean running = false;
    private PingTask pingTask = null;
    /**
     * Round-trip times in ms, one for each reply carrying time=; a copy-on-write list because the
     * worker adds to it while stopPing may iterate it on the UI thread.
     */
    private List<Double> rttSamples;
    /**
     * Set by doInBackground at the start of the loop, not by startPing; stopPing measures the
     * run's total time from it.
     */
    private long startTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ping_ipv4_ipv6, container, false);

        this.theme = AppComponent.getInstance(view.getContext()).getThemeColors();

        final LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
        linearLayout.setBackgroundColor(theme.backgroundColor);

        pingResults = new ArrayList<PingResult>();
        adapter = new PingAdapter(view.getContext(), pingResults);

        pingList = view.findViewById(R.id.pingListView);
        pingList.setBackgroundColor(theme.backgroundColor);
        pingList.setAdapter(adapter);
        pingList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        pingList.setVisibility(View.INVISIBLE);

        scrollView = view.findViewById(R.id.scrollView);

        scrollView.setBackgroundColor(theme.backgroundColor);
        ((TextView) view.findViewById(R.id.textViewPacketsTrasmitted)).setTextColor(theme.labelTextColor);
        transmittedValue = view.findViewById(R.id.textViewPacketsTrasmittedValue);
        transmittedValue.setTextColor(theme.valueTextColor);
        ((TextView) view.findViewById(R.id.textViewPacketsReceived)).setTextColor(theme.labelTextColor);
        receivedValue = view.findViewById(R.id.textViewPacketsReceivedValue);
        receivedValue.setTextColor(theme.secondaryValueColor);
        ((TextView) view.findViewById(R.id.textViewPacketsLoss)).setTextColor(theme.labelTextColor);
        lossValue = view.findViewById(R.id.textViewPacketsLossValue);
        lossValue.setTextColor(theme.secondaryValueColor);
        ((TextView) view.findViewById(R.id.textViewTime)).setTextColor(theme.labelTextColor);
        timeValue = view.findViewById(R.id.textViewTimeValue);
        timeValue.setTextColor(theme.valueTextColor);
        view.findViewById(R.id.oneView).setBackgroundColor(theme.dividerColor);
        view.findViewById(R.id.twoView).setBackgroundColor(theme.dividerColor);
        ((TextView) view.findViewById(R.id.textViewErrors)).setTextColor(theme.labelTextColor);
        errorsValue = view.findViewById(R.id.textViewErrorsValue);
        errorsValue.setTextColor(theme.secondaryValueColor);
        ((TextView) view.findViewById(R.id.textViewMin)).setTextColor(theme.labelTextColor);
        minValue = view.findViewById(R.id.textViewMinValue);
        minValue.setTextColor(theme.valueTextColor);
        ((TextView) view.findViewById(R.id.textViewMax)).setTextColor(theme.labelTextColor);
        maxValue = view.findViewById(R.id.textViewMaxValue);
        maxValue.setTextColor(theme.valueTextColor);
        ((TextView) view.findViewById(R.id.textViewAvg)).setTextColor(theme.labelTextColor);
        avgValue = view.findViewById(R.id.textViewAvgValue);
        avgValue.setTextColor(theme.valueTextColor);
        ((TextView) view.findViewById(R.id.textViewStdDev)).setTextColor(theme.labelTextColor);
        stdDevValue = view.findViewById(R.id.textViewStdDevValue);
        stdDevValue.setTextColor(theme.valueTextColor);

        if (target != null)
            startPing(target, ipVersion);

        return view;
    }

    /**
     * Resets the list and every summary value to "-" and swaps the summary for the live list
     * before the task starts, so nothing from a previous run stays visible. It must run after
     * onCreateView, since it uses the views and the adapter created there.
     */
    void startPing(String host, IpVersion ipVersion) {
        try {
            pingResults.clear();
            adapter.notifyDataSetChanged();
            this.running = true;
            this.pingList.setVisibility(View.VISIBLE);
            this.scrollView.setVisibility(View.GONE);

            this.stats = new PingStats();
            this.transmittedValue.setText("-");
            this.receivedValue.setText("-");
            this.lossValue.setText("-");
            this.timeValue.setText("-");
            this.errorsValue.setText("-");
            this.minValue.setText("-");
            this.maxValue.setText("-");
            this.avgValue.setText("-");
            this.stdDevValue.setText("-");

            LinkedBlockingQueue<Runnable> worksQueue = new LinkedBlockingQueue<>(80);
            ThreadPoolExecutor threadExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, worksQueue);
            this.pingTask = new PingTask(host, ipVersion);
            this.pingTask.executeOnExecutor(threadExecutor);
            // A new executor per run holds just this task; shutdown() right after submitting it
            // rejects further work but lets the running ping loop continue until it ends.
            threadExecutor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("PingActivity.startPing ERROR:", e.getMessage());
        }
    }

    /**
     * Ends the run and shows the summary. cancel(true) interrupts the worker's one-second sleep so
     * the loop sees running=false promptly; a ping already in progress may still finish, but
     * doInBackground drops its row because it checks running again.
     */
    void stopPing() {
        try {
            this.running = false;
            if (this.pingTask != null) {
                this.pingTask.cancel(true);
            }
            this.pingList.setVisibility(View.GONE);
            this.scrollView.setVisibility(View.VISIBLE);

            long endTime = System.currentTimeMillis();
            long totalTime = endTime - startTime;
            // Total time covers the whole run, pauses included; for example, a start at 1000 and a
            // stop at 4500 give 3500 ms.
            stats.setTime((int) totalTime);

            // average and standard deviation
            double sum = 0;
            for (Double num : this.rttSamples) {
                sum = sum + num;
            }
            // A zero sum, from no samples or from all-0 ms replies, leaves average and deviation
            // unset, so their views keep "-"; this also keeps the division below away from a size
            // of 0.
            if (sum != 0) {
                Double average = sum / (this.rttSamples.size());
                // HALF_UP at two places rounds the mean; for example, samples 10, 20 and 31 give
                // 20.333…, shown as 20.33.
                Double avg = new BigDecimal(average).setScale(2, RoundingMode.HALF_UP).doubleValue();
                stats.setAvg(avg);

                double sumOfSquares = 0;
                for (Double num : this.rttSamples) {
                    sumOfSquares = sumOfSquares + (num - average) * (num - average);
                }
                // Population standard deviation, dividing by n rather than n-1: samples 10 and 20
                // have mean 15 and squared deviations 25 and 25, so the result is sqrt(50/2) =
                // 5.0.
                double stdDevAns = Math.sqrt(sumOfSquares / this.rttSamples.size());
                Double stdDev = new BigDecimal(stdDevAns).setScale(2, RoundingMode.HALF_UP).doubleValue();
                stats.setStdDev(stdDev);

            }

            if (stats.getTransmitted() != null)
                this.transmittedValue.setText(String.valueOf(stats.getTransmitted()));
            if (stats.getReceived() != null)
                this.receivedValue.setText(String.valueOf(stats.getReceived()));
            if (stats.getLoss() != null)
                this.lossValue.setText(stats.getLoss() + "%");
            if (stats.getTime() != null)
                this.timeValue.setText(stats.getTime() + " ms");
            // Errors stay "-" when they are zero as well as when they are unset.
            if (stats.getErrors() != null && stats.getErrors() != 0)
                this.errorsValue.setText(String.valueOf(stats.getErrors()));
            if (stats.getMin() != null)
                this.minValue.setText(stats.getMin() + " ms");
            if (stats.getMax() != null)
                this.maxValue.setText(stats.getMax() + " ms");
            if (stats.getAvg() != null)
                this.avgValue.setText(stats.getAvg() + " ms");
            if (stats.getStdDev() != null)
                this.stdDevValue.setText(String.valueOf(stats.getStdDev()));

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("PingActivity.stopPing ERROR:", e.getMessage());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the fragment always stops the run and fills in the summary.
        stopPing();
    }

    /**
     * Worker loop that pings the host one packet at a time until running goes false or a ping
     * fails. It writes to the fragment's stats and rttSamples directly and hands rows and list
     * refreshes to the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class PingTask extends AsyncTask<Void, Void, Void> {
        private final String host;
        private final IpVersion ipVersion;

        PingTask(String host, IpVersion ipVersion) {
            this.host = host;
            this.ipVersion = ipVersion;
        }

        /**
         * Runs one single-packet ping and turns its output into one PingResult, updating stats and
         * rttSamples along the way. It returns success false only when the host is blank, starts
         * with a dash, or the command prints nothing. A reply, an error reply or a timeout returns
         * success true. After an exception it returns whatever result was built before it, which
         * is null if no line had been parsed yet.
         */
        private PingResult ping(String host, Integer sequence, List<Double> rttSamples, IpVersion ipVersion) {
            PingResult result = null;
            try {
                String address = host.trim();
                // A host beginning with "-" is refused, so ping never reads it as an option
                // instead of an address.
                if (address.isEmpty() || address.startsWith("-")) {
                    return new PingResult(host, "", "Ping request could not find host", "Check the name and try again", false);
                }
                // The command is passed as an array, so the host is one argument and no shell
                // parses it. Because -c 1 sends a single packet, every reply carries icmp_seq=1,
                // whatever sequence number the row shows.
                String[] cmd = {ipVersion == IpVersion.v6 ? "ping6" : "ping", "-c", "1", address};
                Process p = Runtime.getRuntime().exec(cmd);
                // Output is read only after the process has exited.
                p.waitFor();

                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;

                // no output means host not found
                if (reader.readLine() == null) {
                    result = new PingResult(host, "", "Ping request could not find host", "Check the name and try again", false);
                }

                // The readLine above also consumes ping's first header line, so the loop's first
                // line (i == 0) is the reply line, a blank line on timeout, or an error line.
                int i = 0;
                while ((line = reader.readLine()) != null) {
                    AppLog.log("PingActivity.PingTask.isPing:", line);

                    // only the first reply line is parsed
                    if (i == 0) {
                        if (!line.equals("")) {
                            String from = "";
                            if (line.contains("from")) {
                                from = line.split("from")[1];
                                from = from.substring(0, from.lastIndexOf(":"));
                            }
                            // Capitalised "From" marks an error reply; the address runs up to
                            // " icmp_seq".
                            if (line.contains("From"))
                                from = line.split("From")[1].split(" icmp_seq")[0];

                            // In the example, the text before "bytes" is "64 " and ttl= gives
                            // "117".
                            String bytes = "";
                            if (line.contains("bytes"))
                                bytes = line.split("bytes")[0];

                            String ttl = "";
                            if (line.contains("ttl"))
                                ttl = line.split("ttl=")[1].split(" ")[0];

                            String time = "";
                            if (line.contains("time")) {
                                // time keeps the rest of the line, "12.3 ms", for display, while
                                // rtt is only the number, 12.3, which feeds the samples and
                                // min/max.
                                time = line.split("time=")[1];
                                String rtt = time.split(" ")[0];
                                rttSamples.add(Double.valueOf(rtt));

                                // Min and max start unset and take the first sample, then move
                                // only when a later sample is lower or higher.
                                if (stats.getMin() != null) {
                                    if (stats.getMin() > Double.valueOf(rtt).doubleValue())
                                        stats.setMin(Double.valueOf(rtt));
                                } else
                                    stats.setMin(Double.valueOf(rtt));
                                if (stats.getMax() != null) {
                                    if (stats.getMax() < Double.valueOf(rtt).doubleValue())
                                        stats.setMax(Double.valueOf(rtt));
                                } else
                                    stats.setMax(Double.valueOf(rtt));
                            }

                            String response;
                            // A line with none of bytes, ttl or time is an error reply. Its text
                            // after "icmp_seq=1", minus the leading space, becomes the response,
                            // e.g. "Destination Host Unreachable".
                            if (bytes.equals("") && time.equals("") && ttl.equals(""))
                                response = line.contains("icmp_seq=1") ? line.split("icmp_seq=1")[1].substring(1) : "";
                            else
                                response = "bytes=" + bytes + ", TTL=" + ttl;

                            result = new PingResult(from.trim(), time, "ICMP sequence=" + sequence, response, true);
                        } else {
                            // A blank first line is how a timeout shows; it is still recorded as
                            // success, so the loop goes on.
                            result = new PingResult("Request timed out", "", "ICMP sequence=" + sequence, "No reply", true);
                        }

                        i++;
                    }

                    // packet loss percentage
                    if (line.contains(",")) {
                        // The summary line is the one with commas, so each ping adds one to
                        // transmitted, e.g. "1 packets transmitted, 0 received, +1 errors, 100%
                        // packet loss, time 0ms".
                        stats.setTransmitted(stats.getTransmitted() + 1);
                        String[] split = line.split(", ");
                        for (String l : split) {
                            if (l.contains("received")) {
                                String[] data = l.split(" ");
                                AppLog.log("PingActivity.PingTask.isPing:", l);
                                // The count before " received" is added, so "1 received" adds 1.
                                stats.setReceived(stats.getReceived() + Integer.parseInt(data[0]));
                            }
                            if (l.contains("errors")) {
                                AppLog.log("PingActivity.PingTask.isPing:", l);
                                // The leading "+" of "+1 errors" is dropped before parsing.
                                String error = l.split(" ")[0].substring(1);
                                if (stats.getErrors() != null)
                                    stats.setErrors(stats.getErrors() + Integer.parseInt(error));
                                else
                                    stats.setErrors(Integer.valueOf(error));
                            }
                        }
                        // Loss is recomputed from the running totals; for example, 4 transmitted
                        // and 3 received give 100 - 300/4 = 25.
                        stats.setLoss(100 - stats.getReceived() * 100 / stats.getTransmitted());
                    }
                }

                p.destroy();
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log("PingActivity.PingTask.isPing ERROR:", e.getMessage());
            }

            return result;
        }

        private void onPingFinished() {
            // Tells the hosting PingActivity to reset its buttons, skipped once the fragment is no
            // longer attached.
            if (getActivity() != null)
                ((PingActivity) getActivity()).resetButtons();
        }

        private void refreshAdapter() {
            adapter.notifyDataSetChanged();

            pingList.scrollToPosition(adapter.getItemCount() - 1);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A fresh list for each run, so averages from a previous run are not mixed in.
                rttSamples = new CopyOnWriteArrayList<>();

                startTime = System.currentTimeMillis();
                // i is the sequence number shown in each row, starting at 1; the loop runs until
                // running is cleared, either here or by stopPing.
                for (int i = 1; running; i++) {
                    PingResult result = this.ping(host, i, rttSamples, ipVersion);

                    // Re-checking running drops a result that finished after stopPing.
                    if (result != null && running) {
                        // The add goes through the UI thread's queue, so the refresh posted below
                        // runs after it.
                        if (getActivity() != null) getActivity().runOnUiThread(() -> pingResults.add(result));

                        // A failed ping (host not found) ends the run by itself and resets the
                        // activity's buttons, but unlike stopPing it does not fill in the summary.
                        if (!result.isSuccess()) {
                            running = false;
                            if (pingTask != null) {
                                pingTask.cancel(true);
                            }

                            if (getActivity() != null) getActivity().runOnUiThread(this::onPingFinished);
                        }

                        if (getActivity() != null) getActivity().runOnUiThread(this::refreshAdapter);

                        // Only successful pings wait a second; a null result from an exception
                        // loops straight into the next ping.
                        if (result.isSuccess()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log("PingActivity.PingTask.doInBackground ERROR:", e.getMessage());
            }
            return null;
        }
    }

    /**
     * Shows pingResults as cards; items is that same list, so rows added on the UI thread appear
     * after notifyDataSetChanged.
     */
    private class PingAdapter extends RecyclerView.Adapter<PingAdapter.PingViewHolder> {

        private final Context context;

        private final List<PingResult> items;

        PingAdapter(Context context, List<PingResult> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since rows are only appended or cleared.
            return position;
        }

        public PingResult getItem(int position) {
            return items.get(position);
        }

        @Override
        public void onBindViewHolder(PingAdapter.PingViewHolder holder, int position) {
            PingResult item = getItem(position);

            // Colors come from the fragment's theme and are applied on every bind.
            holder.cardView.setCardBackgroundColor(theme.backgroundColor);

            holder.fromView.setText(item.getFrom());
            holder.fromView.setTextColor(theme.valueTextColor);

            holder.timeView.setText(item.getTime());
            holder.timeView.setTextColor(theme.secondaryValueColor);

            holder.sequenceView.setText(item.getSequence());
            holder.sequenceView.setTextColor(theme.valueTextColor);

            holder.resultView.setText(item.getResult());
            holder.resultView.setTextColor(theme.valueTextColor);
        }

        @Override
        public PingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PingViewHolder(LayoutInflater.from(context).inflate(R.layout.ping, parent, false));
        }

        class PingViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            CardView cardView;
            TextView fromView;
            TextView timeView;
            TextView sequenceView;
            TextView resultView;

            PingViewHolder(View view) {
                super(view);
                this.itemView = view;
                cardView = itemView.findViewById(R.id.cardView);
                fromView = itemView.findViewById(R.id.textViewFrom);
                timeView = itemView.findViewById(R.id.textViewTime);
                sequenceView = itemView.findViewById(R.id.textViewSequence);
                resultView = itemView.findViewById(R.id.textViewPingResult);
            }
        }
    }
}
