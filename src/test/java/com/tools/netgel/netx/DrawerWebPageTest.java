/*
 * Checks AboutActivity's UrlCheckTask with a local HttpServer: a reachable URL opens WebActivity
 * on that URL, a 404 shows the help toast, and a refused connection shows the privacy toast. The
 * server listens on a free loopback port. It answers 200 only for /help and 404 for every other
 * path, always with no body. check runs the task on the thread pool and polls the main looper
 * until a page start or a toast appears.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.netx.AppComponentReset;

@RunWith(RobolectricTestRunner.class)
public class DrawerWebPageTest
{
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception
    {
        AppComponentReset.reset();
        // Port 0 lets the system choose a free port. base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length -1 sends headers with no body, since only the status code matters.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/help") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /** Runs the check from an activity and waits (bounded) until it opened a page or showed a toast. */
    private static AboutActivity check(String url, boolean helpPage) throws InterruptedException
    {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        activity.new UrlCheckTask(url, helpPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Stops as soon as a toast or a started activity exists, or after 500 rounds of 20 ms.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null && shadowOf(activity).peekNextStartedActivity() == null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void reachableUrlOpensWebActivityOnThatUrl() throws Exception
    {
        // startUrl is static, so it is set before the check runs.
        WebActivity.startUrl = base + "/help";
        AboutActivity activity = check(WebActivity.startUrl, true);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertNull(ShadowToast.getLatestToast());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        // The WebView is looked up as the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(base + "/help", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void webActivityShowsTheCheckedUrlEvenAfterALaterTapChangedStartUrl() throws Exception
    {
        AboutActivity activity = check(base + "/help", true);
        // The static field now differs from the checked URL, so the later assertion passes only if
        // the started intent carries the URL itself.
        WebActivity.startUrl = "https://privacy-policy.example/";

        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(base + "/help", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void notFoundShowsTheHelpToast() throws Exception
    {
        AboutActivity activity = check(base + "/missing", true);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_help_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noAnswerShowsThePrivacyToast() throws Exception
    {
        int port;
        // Opening and then closing a ServerSocket yields a port where nothing listens, so the
        // request is refused.
        try (ServerSocket closed = new ServerSocket(0))
        {
            port = closed.getLocalPort();
        }
        // false selects the privacy-policy toast instead of the help toast.
        AboutActivity activity = check("http://127.0.0.1:" + port + "/privacy", false);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_privacy_policy_available), ShadowToast.getTextOfLatestToast());
    }
}
