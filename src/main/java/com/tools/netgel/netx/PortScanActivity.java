package com.tools.netgel.netx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import enums.PageType;
import model.Port;

import app.netx.AppComponent;
import app.netx.AppLog;

/**
 * Port scan screen: tries a TCP connect to each port of the stored port list on the given host
 * and lists the open ones with their name and description.
 */
public class PortScanActivity extends BaseFragmentActivity
{
    private static final int CONNECT_TIMEOUT = 500;

    private ImageView startButton, stopButton;
    private ProgressBar progressBar;
    private TextView textViewMessage;
    private LinearLayout portListLayout;
    /**
     * The thread of the scan in progress; stopping sets it to null, which ends the scan loop.
     */
    private volatile Thread scanThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_port_scan);

        settings = AppComponent.getInstance(this);
        networkDatabase = settings.getNetworkDatabase();
        theme = settings.getThemeColors();
        String selectedLanguage = settings.getLanguage();

        applyThemeAndLocale(theme, selectedLanguage);

        // Loads the ports from the database when settings have none yet, as PortSettingsActivity
        // does.
        if (settings.getPorts() == null)
        {
            try
            {
                Map<Integer, Port> ports = networkDatabase.getAllPorts();
                settings.savePorts(ports);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        Intent intent = getIntent();
        // PageType.LinearLayout means the screen was opened for a given "ipv4" address: the field
        // is filled and locked and the scan starts at once.
        PageType pageType = (PageType) intent.getSerializableExtra("pageType");
        String ipv4Address = intent.getStringExtra("ipv4");

        textViewMessage = findViewById(R.id.textViewMessage);
        textViewMessage.setText(getResources().getString(R.string.run_port_scan));
        textViewMessage.setTextColor(theme.messageTextColor);

        EditText editTextHostOrIp = findViewById(R.id.editTextHostOrIp);
        editTextHostOrIp.setSingleLine();

        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(theme.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        LinearLayout linearLayout = findViewById(R.id.linearLayoutMain);
        linearLayout.setBackgroundColor(theme.backgroundColor);

        LinearLayout toolbarLayout = findViewById(R.id.linearLayout);
        toolbarLayout.setBackgroundColor(theme.primaryColor);

        portListLayout = findViewById(R.id.linearLayoutPorts);

        ImageView imageView = findViewById(R.id.imageViewBack);
        imageView.setOnClickListener(this::onBackClick);

        startButton = findViewById(R.id.imageViewStart);
        startButton.setOnClickListener(v -> startScan(editTextHostOrIp, v));

        stopButton = findViewById(R.id.imageViewStop);
        stopButton.setOnClickListener(v -> stopScan());

        if (pageType == PageType.LinearLayout && ipv4Address != null)
        {
            editTextHostOrIp.setText(ipv4Address);
            editTextHostOrIp.setEnabled(false);
            startScan(editTextHostOrIp, startButton);
        }
    }

    private void onBackClick(View v)
    {
        finish();
    }

    private void startScan(EditText editTextHostOrIp, View v)
    {
        String value = editTextHostOrIp.getText().toString().trim();
        if (value.equals(""))
        {
            Toast.makeText(v.getContext(), getResources().getString(R.string.insert_host_ip), Toast.LENGTH_SHORT).show();
            return;
        }

        AppLog.log("PortScanActivity.startScan:", "Start port scan of " + value);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // The ports (in number order, as the database returns them) are copied on the UI thread,
        // so the scan reads a fixed list.
        List<Port> ports = new ArrayList<>(settings.getPorts().values());

        portListLayout.removeAllViews();
        textViewMessage.setVisibility(View.GONE);
        startButton.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        scanThread = new Thread(() -> scan(value, ports));
        scanThread.start();
    }

    /**
     * Runs on the scan thread: resolves the host, then connects to each port in turn until the
     * list ends or the scan is stopped.
     */
    private void scan(String host, List<Port> ports)
    {
        try
        {
            InetAddress address = InetAddress.getByName(host);
            for (Port port : ports)
            {
                if (scanThread != Thread.currentThread())
                    return;
                if (isOpen(address, port.getNumber()))
                    runOnUiThread(() -> addPortRow(port));
            }
        }
        catch (Exception e)
        {
            AppLog.log("PortScanActivity.scan ERROR:", e.getMessage());
            runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show());
        }

        if (scanThread == Thread.currentThread())
            runOnUiThread(this::resetButtons);
    }

    private boolean isOpen(InetAddress address, int port)
    {
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private void addPortRow(Port port)
    {
        View row = LayoutInflater.from(this).inflate(R.layout.port_scan, portListLayout, false);

        TextView number = row.findViewById(R.id.textViewPortNumber);
        number.setText(String.valueOf(port.getNumber()));
        number.setTextColor(theme.accentColor);

        TextView name = row.findViewById(R.id.textViewPortName);
        name.setText(port.getName());
        name.setTextColor(theme.textColor);

        TextView description = row.findViewById(R.id.textViewPortDescription);
        description.setText(port.getDescription());
        description.setTextColor(theme.textColorSecondary);

        portListLayout.addView(row);
    }

    private void stopScan()
    {
        AppLog.log("PortScanActivity.stopScan:", "Stop port scan");

        scanThread = null;
        resetButtons();
    }

    /**
     * Returns the controls to the idle state: start visible, stop hidden, progress gone.
     */
    private void resetButtons()
    {
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        scanThread = null;
        super.onDestroy();
    }
}
