/*
 * Puts a DetachingRecyclerView with a three-item adapter into a live activity's content. It then
 * checks that taking the list out of the view tree leaves it with no adapter.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterWhenItLeavesTheWindow() {
        // setup() takes the activity through to resume, so its content is attached to a window and
        // a view added there is attached as well. Only an attached view receives the detach
        // callback when it is removed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The anonymous subclass is needed because ViewHolder is abstract, and a plain
                // View is enough since onBindViewHolder binds nothing.
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the list detaches it from the window, and after that the adapter is null.
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
