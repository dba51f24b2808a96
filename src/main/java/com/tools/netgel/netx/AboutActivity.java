package com.tools.netgel.netx;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.netx.AppComponent;
import app.netx.AppLog;

public class AboutActivity extends BaseFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Must be assigned before the build line below, which takes its locale from these
        // settings.
        settings = AppComponent.getInstance(this);

       // Tinting the status bar is cosmetic; on failure it is logged and the texts are still
       // filled in.
       try
        {

            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.cff00796B, null));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLog.log("AboutActivity.onCreate", e.getMessage());
        }

        TextView textViewVersion = findViewById(R.id.textViewVersion);
        String version = getResources().getString(R.string.version) + " 10.1.0.0";
        textViewVersion.setText(version);

        TextView textViewBuild = findViewById(R.id.textViewBuild);
        // Fixed build time in milliseconds since the epoch, formatted as "d MMMM y" in the app's
        // locale so the month name follows the chosen language.
        Date buildDate = new Date(1677370808034L);

        String buildStr = getResources().getString(R.string.build) + " " + new SimpleDateFormat("d MMMM y", settings.getLocale()).format(buildDate);

        textViewBuild.setText(buildStr);
    }
}
