package com.tools.netgel.netx;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTabHost;

import java.net.InetAddress;

import enums.PageType;
import types.IpVersion;

import app.netx.AppComponent;
import app.netx.AppLog;

/**
 * Ping screen with IPv4 and IPv6 tabs. It passes the target to PingFragment through the static
 * target and ipVersion fields.
 */
public class PingActivity extends BaseFragmentActivity
{
    private String ipv4Address;
    private ImageView startButton, stopButton;
    private ProgressBar progressBar;
    private String resolvedAddress = null;
    /**
     * Shared with the resolver thread in startPing, which is joined before either is read;
     * resolveFailed tells whether resolvedAddress holds an address or an error message.
     */
    private Boolean resolveFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipv4_ipv6);

        settings = AppComponent.getInstance(this);
        theme = settings.getThemeColors();
        String selectedLanguage = settings.getLanguage();

        applyThemeAndLocale(theme, selectedLanguage);

        Intent intent = getIntent();
        // PageType.LinearLayout means the screen was opened for a given "ipv4" address. Input is
        // disabled and only the IPv4 tab is used.
        PageType pageType = (PageType) intent.getSerializableExtra("pageType");
        ipv4Address = (String) intent.getSerializableExtra("ipv4");

        TextView textViewMessage = findViewById(R.id.textViewMessage);
        textViewMessage.setVisibility(View.VISIBLE);
        textViewMessage.setText(getResources().getString(R.string.run_ping));
        textViewMessage.setTextColor(theme.messageTextColor);

        EditText editTextHostOrIp = findViewById(R.id.editTextHostOrIp);
        editTextHostOrIp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editTextHostOrIp.setSingleLine();

        FragmentTabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // Each tab gets its own Bundle, so the first tab keeps isIPv4 true.
        Bundle args = new Bundle();
        args.putBoolean("isIPv4", true);
        tabHost.addTab(tabHost.newTabSpec("IPv4").setIndicator("IPv4"), PingFragment.class, args);
        args = new Bundle();
        args.putBoolean("isIPv4", false);
        tabHost.addTab(tabHost.newTabSpec("IPv6").setIndicator("IPv6"), PingFragment.class, args);

        TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.setDividerDrawable(null);

        // Restyles the tabs on every switch and, in fixed-address mode, resets the shared target.
        tabHost.setOnTabChangedListener(tabId -> onTabChanged(tabHost, tabWidget, pageType, editTextHostOrIp, tabId));

        styleTabs(tabHost, tabWidget);

        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(theme.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        LinearLayout linearLayout = findViewById(R.id.linearLayoutMain);
        linearLayout.setBackgroundColor(theme.backgroundColor);

        LinearLayout toolbarLayout = findViewById(R.id.linearLayout);
        toolbarLayout.setBackgroundColor(theme.primaryColor);

        ImageView imageView = findViewById(R.id.imageViewBack);
        imageView.setOnClickListener(this::onBackClick);

        startButton = findViewById(R.id.imageViewStart);
        startButton.setOnClickListener(v -> startPing(editTextHostOrIp, tabHost, textViewMessage, v));

        stopButton = findViewById(R.id.imageViewStop);
        stopButton.setOnClickListener(v -> stopPing(textViewMessage, v));

        if (pageType == PageType.LinearLayout)
        {
            editTextHostOrIp.setEnabled(false);
            tabHost.setVisibility(View.VISIBLE);
            textViewMessage.setVisibility(View.INVISIBLE);
            if (ipv4Address != null)
            {
                // The shared target is set before the tabs are shown, and the start button is
                // hidden because a ping is treated as running.
                PingFragment.target = ipv4Address;
                PingFragment.ipVersion = IpVersion.v4;
                editTextHostOrIp.setText(ipv4Address);
                startButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
            // Index 1 is the IPv6 tab, following the addTab order above.
            tabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
        }
        else
        {
            editTextHostOrIp.setEnabled(true);
            PingFragment.target = null;
            tabHost.setVisibility(View.INVISIBLE);
            textViewMessage.setVisibility(View.VISIBLE);
        }
    }

    private void onTabChanged(FragmentTabHost tabHost, TabWidget tabWidget, PageType pageType, EditText editTextHostOrIp, String tabId)
    {
        styleTabs(tabHost, tabWidget);

        if (pageType == PageType.LinearLayout)
        {
            // Only tab 0 resets target and ipVersion to the given IPv4 address; the text box then
            // shows whatever PingFragment.target holds.
            if (tabHost.getCurrentTab() == 0)
            {
                PingFragment.target = ipv4Address;
                PingFragment.ipVersion = IpVersion.v4;
            }
            editTextHostOrIp.setText(PingFragment.target);
            startButton.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void onBackClick(View v)
    {
        finish();
    }

    private void startPing(EditText editTextHostOrIp, FragmentTabHost tabHost, TextView textViewMessage, View v)
    {
        try
        {
            AppLog.log("PingActivity.onCreate.imageViewStart:", "Start ping command");

            String resolvedIP, value = editTextHostOrIp.getText().toString();

            // Cleared before each start so the result of an earlier run is not read as this one's.
            resolvedAddress = null;
            resolveFailed = false;

            // Only an exactly empty string is rejected; blanks are passed to the resolver.
            if (value.equals(""))
            {
                Toast.makeText(v.getContext(), getResources().getString(R.string.insert_host_ip), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // First hide the soft keyboard if visible
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // The name lookup runs on its own thread because network access on the main thread
                // throws. The caller waits for it to end.
                Thread ipCheckThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            InetAddress ip = InetAddress.getByName(value);
                            resolvedAddress = ip.getHostAddress();
                        }
                        catch (Exception e)
                        {
                            resolveFailed = true;
                            // On failure the exception message is stored and becomes the toast
                            // text.
                            resolvedAddress = e.getMessage();
                        }
                    }
                };

                ipCheckThread.start();
                ipCheckThread.join();

                if (resolveFailed)
                {
                    Toast.makeText(v.getContext(), resolvedAddress, Toast.LENGTH_SHORT).show();
                    return;
                }

                resolvedIP = resolvedAddress;

                PingFragment.target = resolvedIP;
                tabHost.setVisibility(View.VISIBLE);
                textViewMessage.setVisibility(View.INVISIBLE);
                startButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                // The IPv4 and IPv6 checks are independent. Only the IPv4 branch calls startPing
                // directly, on the fragment tagged "IPv4"; the IPv6 branch just switches to tab 1
                // and shows it.
                if (settings.isIPv4(resolvedIP))
                {
                    PingFragment.ipVersion = IpVersion.v4;
                    tabHost.setCurrentTab(0);
                    ((tabHost.getTabWidget()).getChildAt(0)).setVisibility(View.VISIBLE);
                    ((tabHost.getTabWidget()).getChildAt(1)).setVisibility(View.GONE);
                    PingFragment pingFragment = (PingFragment) getSupportFragmentManager().findFragmentByTag("IPv4");
                    if (pingFragment != null)
                        pingFragment.startPing(resolvedIP, PingFragment.ipVersion);
                }

                if (settings.isIPv6(resolvedIP))
                {
                    PingFragment.ipVersion = IpVersion.v6;
                    tabHost.setCurrentTab(1);
                    ((tabHost.getTabWidget()).getChildAt(1)).setVisibility(View.VISIBLE);
                    ((tabHost.getTabWidget()).getChildAt(0)).setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e)
        {
            AppLog.log("PingActivity.onCreate.imageViewStart ERROR:", e.getMessage());
        }
    }

    private void stopPing(TextView textViewMessage, View v)
    {
        AppLog.log("PingActivity.onCreate.imageViewStop:", "Stop ping command");

        textViewMessage.setVisibility(View.INVISIBLE);
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);

        // The fragment of the tab on show (IPv4 or IPv6) is told to stop.
        PingFragment pingFragment = (PingFragment) getSupportFragmentManager().findFragmentByTag(((FragmentTabHost) findViewById(R.id.tabHost)).getCurrentTabTag());
        if (pingFragment != null)
            pingFragment.stopPing();
    }

    /**
     * Returns the controls to the idle state: start visible, stop hidden, progress gone.
     */
    void resetButtons()
    {
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // The menu key is consumed with no action, and back closes this screen directly.
            case KeyEvent.KEYCODE_MENU:
                return true;

            case KeyEvent.KEYCODE_BACK:
                PingActivity.this.finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
