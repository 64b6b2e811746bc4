/*
 * Measures AspectRatioImageView under several MeasureSpecs with a 200 x 100 drawable, with and
 * without a ratio cap taken from a named ancestor. It also checks that DetachingRecyclerView drops
 * its adapter when it is removed from the window, and that Glide's manifest parsing yields
 * GlideConfiguration as the single module. Each expected size follows from the 2:1 drawable and
 * the offered specs.
 */
package com.mivorio.dev842139.app975206;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Builds the view in a fresh activity with fit always set; widthRatio, heightRatio and
     * relativeTo are added together only when ratio is non-null, using one ratio for both axes.
     * The drawable gives every case a 2:1 intrinsic shape.
     */
    private static AspectRatioImageView image(String fit, String ratio, String relativeTo) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (ratio != null) {
            builder.addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio)
                    .addAttribute(R.attr.relativeTo, relativeTo);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableOnTheAxesItsAttributesName() {
        // Fit on width with a fixed 300 and an open height gives 300 / 2 = 150 high.
        AspectRatioImageView width = image("width", null, null);
        width.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        // Fit on height with a fixed 150 gives 150 * 2 = 300 wide.
        AspectRatioImageView height = image("height", null, null);
        height.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), exactly(150));
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(150, height.getMeasuredHeight());

        // Fitting both in 400 x 100 makes the height bind: 100 * 2 = 200 wide, which stays inside
        // 400.
        AspectRatioImageView both = image("width|height", null, null);
        both.measure(exactly(400), exactly(100));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    /** The view inside a 400 x 400 ancestor that its attributes name. */
    private static AspectRatioImageView capped(String fit) {
        // Ratio 0.5 on both axes relative to android:id/content; an inner frame sits between the
        // view and that ancestor, so the lookup has to pass over the direct parent.
        AspectRatioImageView view = image(fit, "0.5", "@android:id/content");
        FrameLayout ancestor = new FrameLayout(view.getContext());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(view.getContext());
        ancestor.addView(inner);
        inner.addView(view);
        return view;
    }

    @Test
    public void aspectRatioImageViewIsCappedByTheNamedAncestor() {
        AspectRatioImageView view = capped("width|height");
        view.setPadding(10, 0, 10, 0);
        view.measure(exactly(1000), exactly(1000));
        // 400 * 0.5 - 20 of padding leaves 180 for the image, 90 high at its ratio.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(90, view.getMeasuredHeight());

        // Width only: 400 * 0.5 caps the width at 200 out of the 1000 offered, and 200 / 2 gives
        // 100 high.
        AspectRatioImageView width = capped("width");
        width.measure(exactly(1000), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, width.getMeasuredWidth());
        assertEquals(100, width.getMeasuredHeight());

        // Height only: 400 * 0.5 caps the height at 200, and 200 * 2 gives 400 wide.
        AspectRatioImageView height = capped("height");
        height.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), exactly(1000));
        assertEquals(400, height.getMeasuredWidth());
        assertEquals(200, height.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewNamingNoAncestorMeasuresUncappedInAWindow() {
        // button1 names no ancestor of the view; once placed in the activity's window, the view
        // measures with no cap: 300 / 2 = 150.
        AspectRatioImageView view = image("width", "0.5", "@android:id/button1");
        ((Activity) view.getContext()).setContentView(view);
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewGivesUpItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Three plain TextView rows with nothing bound are enough for the list to hold an adapter.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(adapter);
        // Adding the list to a root already set as content view attaches it to the window;
        // removing it detaches it, which is when the adapter must be dropped.
        root.addView(list);
        assertSame(adapter, list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationThroughTheManifest() {
        // ManifestParser reads GlideModule entries declared in the application manifest; exactly
        // one must be found.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
