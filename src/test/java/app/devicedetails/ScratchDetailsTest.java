package app.devicedetails;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.tools.netgel.netx.MainActivity;
import com.tools.netgel.netx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import app.netx.AppComponent;
import models.NetworkDevice;

@RunWith(RobolectricTestRunner.class)
public class ScratchDetailsTest {
    @Test
    public void scratch() {
        long t1=System.currentTimeMillis();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("setup ms=" + (System.currentTimeMillis()-t1));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("devices=" + activity.getDevices().size() + " net=" + AppComponent.getInstance(activity).getCurrentNetwork());
        NetworkDevice device = new NetworkDevice(19, new ArrayList<>(Arrays.asList("127.0.0.1")), "AA:BB:CC:00:11:22", 5);
        activity.getDevices().add(device);
        androidx.recyclerview.widget.RecyclerView rv = activity.findViewById(R.id.networkDeviceListView);
        rv.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        System.out.println("rows=" + rv.getChildCount());
        long t0=System.currentTimeMillis();
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        System.out.println("click ms=" + (System.currentTimeMillis()-t0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        System.out.println("idle ms=" + (System.currentTimeMillis()-t0));
        System.out.println("tabhost=" + NetworkActivity.tabHosts);
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.viewpager);
        System.out.println("pager vis=" + pager.getVisibility() + " frags=" + activity.getSupportFragmentManager().getFragments());
    }
}
