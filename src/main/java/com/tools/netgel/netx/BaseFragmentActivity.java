package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import theme.ThemeColors;

import app.netx.AppComponent;
import app.netx.AppLog;
import app.netx.NetworkDatabase;

/**
 * Base for the app's activities. Subclasses assign settings and theme in onCreate before calling
 * styleTabs, which reads theme.
 */
public class BaseFragmentActivity extends FragmentActivity
{
    protected AppComponent settings;
    protected ThemeColors theme;
    protected NetworkDatabase networkDatabase;

    /**
     * Tints the status bar and, when selectedLanguage is non-null, switches the app locale.
     * "pt-BR" becomes Locale("pt", "BR") and "it" becomes Locale("it"); a string with three parts
     * such as "a-b-c" is passed whole as the language. Errors are logged and not rethrown.
     */
    protected void applyThemeAndLocale(ThemeColors theme, String selectedLanguage)
    {
        try
        {
            Window window = this.getWindow();
            // The status bar color set below only shows once the translucent flag is cleared and
            // the window draws the system bar backgrounds.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(theme.primaryColor);

            if (selectedLanguage != null)
            {
                Locale locale;

                String[] split = selectedLanguage.split("-");
                if (split.length == 2)
                {
                    locale = new Locale(split[0], split[1]);
                }
                else
                    locale = new Locale(selectedLanguage);

                Resources res = getResources();

                // Change locale settings in the app.
                DisplayMetrics dm = res.getDisplayMetrics();
                android.content.res.Configuration conf = res.getConfiguration();
                conf.setLocale(locale);
                // Only resources read after this call use the new locale, so call it before any
                // text is loaded.
                res.updateConfiguration(conf, dm);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLog.log("BaseFragmentActivity.initializeLayoutAndLanguage", e.getMessage());
        }
    }

    /**
     * Call again after every tab change so the selected color follows the current tab. Each
     * indicator must contain an android.R.id.title TextView.
     */
    protected void styleTabs(FragmentTabHost _tabs, TabWidget _tabWidget)
    {
        for (int i = 0; i < _tabWidget.getChildCount(); i++)
        {
            View v = _tabWidget.getChildAt(i);

            TextView tv = v.findViewById (android.R.id.title);
            tv.setTextSize(14);

            int c = theme.tabTextColor;
            if (i == _tabs.getCurrentTab())
                c = theme.selectedTabTextColor;

            tv.setTextColor (c);
            tv.setAllCaps(false);

            v.setBackgroundColor(theme.primaryColor);
        }
    }

    /**
     * Checks the URL on a background thread, then opens WebActivity or shows a "not available"
     * toast.
     */
    @SuppressLint("StaticFieldLeak")
    protected class UrlCheckTask extends AsyncTask<Void, Void, Void>
    {
        private final String url;
        private final Boolean helpPage;

        UrlCheckTask(String url, Boolean helpPage)
        {
            super();
            this.url = url;
            this.helpPage = helpPage;
        }

        private boolean isUrlReachable(String urlString)
        {
            try
            {
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("HEAD");
                int responseCode = urlConnection.getResponseCode();
                urlConnection.disconnect();
                // Any response other than 404 counts as reachable, including server errors. A
                // connection or URL error returns false.
                return responseCode != HttpURLConnection.HTTP_NOT_FOUND;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }

        private void openWebPage()
        {
            Intent intent = new Intent(BaseFragmentActivity.this, WebActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        private void showNotAvailableToast()
        {
            // Chooses between the help message and the privacy-policy message. helpPage is unboxed
            // here, so it must not be null.
            if (helpPage)
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_help_available), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_privacy_policy_available), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Starting an activity and showing a toast are posted to the UI thread because
            // doInBackground runs off it.
            if (isUrlReachable(url))
                BaseFragmentActivity.this.runOnUiThread(this::openWebPage);
            else
                BaseFragmentActivity.this.runOnUiThread(this::showNotAvailableToast);
            return null;
        }
    }

    /**
     * Finishes this activity and relaunches the package's launch activity. If the package has no
     * launch intent, the activity only finishes.
     */
    protected void restartApp()
    {
        this.finish();
        Intent mStartActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (mStartActivity != null)
        {
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
        }
    }
}
