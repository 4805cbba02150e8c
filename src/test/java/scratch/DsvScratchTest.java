package scratch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DsvScratchTest {
    @Test
    public void centres() {
        Activity a = Robolectric.setupActivity(Activity.class);
        DiscreteScrollView dsv = new DiscreteScrollView(a, null);
        List<Integer> seen = new ArrayList<>();
        dsv.addOnItemChangedListener((RecyclerView.ViewHolder h, int p) -> seen.add(p));
        dsv.setOffscreenItems(1);
        dsv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
                TextView v = new TextView(p.getContext());
                v.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT));
                return new RecyclerView.ViewHolder(v) {};
            }
            public void onBindViewHolder(RecyclerView.ViewHolder h, int p) { ((TextView) h.itemView).setText("" + p); }
            public int getItemCount() { return 3; }
        });
        a.setContentView(dsv);
        shadowOf(getMainLooper()).idle();
        System.out.println("w=" + dsv.getWidth() + " seen=" + seen + " children=" + dsv.getChildCount());
        for (int i = 0; i < dsv.getChildCount(); i++) System.out.println(" child " + dsv.getChildAdapterPosition(dsv.getChildAt(i)) + " left=" + dsv.getChildAt(i).getLeft());
        dsv.smoothScrollToPosition(2);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("seen=" + seen);
        for (int i = 0; i < dsv.getChildCount(); i++) System.out.println(" child " + dsv.getChildAdapterPosition(dsv.getChildAt(i)) + " left=" + dsv.getChildAt(i).getLeft());
        dsv.scrollToPosition(1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("seen=" + seen);
        for (int i = 0; i < dsv.getChildCount(); i++) System.out.println(" child " + dsv.getChildAdapterPosition(dsv.getChildAt(i)) + " left=" + dsv.getChildAt(i).getLeft());
        DiscreteScrollView d2 = new DiscreteScrollView(a, null);
        d2.setAdapter(dsv.getAdapter());
        d2.scrollToPosition(2);
        a.setContentView(d2);
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < d2.getChildCount(); i++) System.out.println(" d2 child " + d2.getChildAdapterPosition(d2.getChildAt(i)) + " left=" + d2.getChildAt(i).getLeft());
    }
}
