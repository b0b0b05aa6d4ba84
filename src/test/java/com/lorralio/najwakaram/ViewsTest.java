/*
 * Robolectric tests for three custom views: SlidingPanel's fade and saved visibility,
 * AspectRatioImageView's measuring, and SelectiveDividerItemDecoration's offsets and drawing. The
 * views are built from attribute sets assembled in code, and sizes are checked as measured strings
 * or Rects. The private fields "animation" and "divider" are read by reflection, so renaming them
 * breaks these tests.
 */
package com.lorralio.najwakaram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the panel's own fade animation to the given time and returns the panel's visibility then. */
    private static int visibilityAt(SlidingPanel panel, long time) {
        // The panel is expected to set its own visibility when this animation ends.
        Animation animation = ReflectionHelpers.getField(panel, "animation");
        // The first call at time 0 fixes the start time, so the second call's time is the elapsed
        // time.
        animation.getTransformation(0, new Transformation());
        animation.getTransformation(time, new Transformation());
        return panel.getVisibility();
    }

    @Test
    public void slidingPanelFadesForItsDurationThenIsGone() {
        // A 500 ms duration: still visible at 499, gone at 500.
        SlidingPanel panel = new SlidingPanel(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        assertEquals(View.VISIBLE, visibilityAt(panel, 499));
        assertEquals(View.GONE, visibilityAt(panel, 500));
        // 300 ms when the attribute is absent.
        SlidingPanel plain = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
        assertEquals(View.VISIBLE, visibilityAt(plain, 299));
        assertEquals(View.GONE, visibilityAt(plain, 300));
    }

    @Test
    public void slidingPanelVisibilitySurvivesSaveParcelAndRestore() {
        SlidingPanel panel = new SlidingPanel(context, null);
        // The id keys the saved state in the container; both panels need the same id.
        panel.setId(7);
        panel.setVisibility(View.GONE);
        SparseArray<Parcelable> container = new SparseArray<>();
        panel.saveHierarchyState(container);
        Parcel parcel = Parcel.obtain();
        // The panel has no children, so its state is the only entry; it is written to a parcel and
        // read back through CREATOR to test the parcel form.
        container.valueAt(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        container.put(7, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        SlidingPanel restored = new SlidingPanel(context, null);
        restored.setId(7);
        restored.restoreHierarchyState(container);
        assertEquals(View.GONE, restored.getVisibility());
    }

    /**
     * Builds a view with the given scale directions, width ratio 0.5 and android content as its
     * reference, 10 px padding on every side, and a drawable whose intrinsic size is set
     * explicitly.
     */
    private AspectRatioImageView imageView(String scaleDirections, int drawableWidth, int drawableHeight) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.scaleDirections, scaleDirections)
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.referenceView, "@android:id/content")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setPadding(10, 10, 10, 10);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(drawableWidth, drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /**
     * Scale direction "1" is width only, "2" height only, "3" both. Height only: 220 minus 20
     * padding gives 200, and 150x100 at that height is 300 wide, plus padding 320.
     */
    @Test
    public void aspectRatioImageViewScalesByWidthHeightOrBoth() {
        // Content 300x400 and drawable 100x200: fit ratio 2, so 200x400 plus 10 px padding on each side.
        assertEquals("220x420", measure(imageView("3", 100, 200), 320, MeasureSpec.EXACTLY, 420, MeasureSpec.EXACTLY));
        // Width only: content width 300 and drawable 150x100 give a height of 200 plus padding.
        assertEquals("320x220", measure(imageView("1", 150, 100), 320, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST));
        // Height only mirrors it.
        assertEquals("320x220", measure(imageView("2", 150, 100), 1000, MeasureSpec.AT_MOST, 220, MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsReferenceAncestor() {
        FrameLayout reference = new FrameLayout(context);
        reference.setId(android.R.id.content);
        // The tree is never laid out, so the cap has to come from these layout params: width 400
        // times ratio 0.5.
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        // An intermediate layout shows the reference may be any ancestor, not only the parent.
        FrameLayout middle = new FrameLayout(context);
        reference.addView(middle);
        AspectRatioImageView view = imageView("3", 100, 200);
        middle.addView(view);
        // Width limit 400 * 0.5 - 20 = 180, so the 100x200 drawable is fitted to 180x360.
        assertEquals("200x380", measure(view, 320, MeasureSpec.EXACTLY, 1000, MeasureSpec.EXACTLY));
        // Width only: the capped width 180 is kept with the height that follows from it.
        AspectRatioImageView widthOnly = imageView("1", 100, 200);
        middle.addView(widthOnly);
        // The height spec is AT_MOST 1000, yet the capped width still sets the height: 180 wide
        // gives 360 tall, plus padding.
        assertEquals("200x380", measure(widthOnly, 320, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewWithoutIntrinsicSizeMeasuresLikeImageView() {
        // A ColorDrawable has no intrinsic size, so the view is expected to measure exactly as a
        // plain ImageView with the same padding.
        AspectRatioImageView view = imageView("3", 1, 1);
        view.setImageDrawable(new ColorDrawable(0xff000000));
        ImageView plain = new ImageView(context);
        plain.setPadding(10, 10, 10, 10);
        plain.setImageDrawable(new ColorDrawable(0xff000000));
        assertEquals(measure(plain, 320, MeasureSpec.AT_MOST, 420, MeasureSpec.AT_MOST),
                measure(view, 320, MeasureSpec.AT_MOST, 420, MeasureSpec.AT_MOST));
    }

    /**
     * Reports through isDividable whether a divider may sit next to this item.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividableItem {
        boolean dividable;

        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividable() {
            return dividable;
        }
    }

    /**
     * Lays out five 10x10 items: 0 a header that would be dividable, 1 and 4 dividable, 2 a plain holder and 3 not
     * dividable, then draws the decoration.
     */
    private RecyclerView layOut(int orientation, AttributeSet attrs) {
        // Relies on child index matching adapter position, so all five 10x10 items must fit in
        // 1000x1000.
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        list.addItemDecoration(new SelectiveDividerItemDecoration(context, attrs, orientation));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                // Type 1 builds a holder that does not implement DividableItem.
                return position == 2 ? 1 : 0;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(10, 10));
                return viewType == 1 ? new RecyclerView.ViewHolder(view) { } : new Holder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Every Holder except position 3 is dividable, position 0 included, whose zero
                // offsets come from its being the header.
                if (holder instanceof Holder) {
                    ((Holder) holder).dividable = position != 3;
                }
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        // Drawing with a fresh canvas and no state still sets the divider's bounds, which
        // dividerBounds then reads.
        list.getItemDecorationAt(0).onDraw(new Canvas(), list, null);
        return list;
    }

    private static String offsets(RecyclerView list, int position) {
        Rect rect = new Rect();
        // Collects the offsets the decoration gives this child.
        list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(position), rect);
        return rect.toShortString();
    }

    private static Rect dividerBounds(RecyclerView list) {
        Drawable divider = ReflectionHelpers.getField(list.getItemDecorationAt(0), "divider");
        return divider.getBounds();
    }

    @Test
    public void verticalDecorationOffsetsHeaderFirstLastAndDividableItems() {
        RecyclerView list = layOut(LinearLayoutManager.VERTICAL, null);
        assertEquals("[0,0][0,0]", offsets(list, 0));
        // 1 px divider + 16 px padding + 16 px leading offset.
        assertEquals("[0,33][0,0]", offsets(list, 1));
        assertEquals("[0,0][0,0]", offsets(list, 2));
        assertEquals("[0,0][0,0]", offsets(list, 3));
        // Last item: 1 px divider plus 16 px padding on top, without the leading offset, and 16 px
        // trailing below.
        assertEquals("[0,17][0,16]", offsets(list, 4));
        // The last divider drawn sits at the top of the last item.
        View last = list.getChildAt(4);
        // Bounds span the full width and are 1 px high at the last child's top, showing dividers
        // go before each item.
        assertEquals(new Rect(0, last.getTop(), 1000, last.getTop() + 1), dividerBounds(list));
    }

    @Test
    public void horizontalDecorationMirrorsVerticalAndBadOrientationThrows() {
        // This divider is 14 px wide and 1 px high.
        RecyclerView list = layOut(LinearLayoutManager.HORIZONTAL, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.listDivider, "@android:drawable/divider_horizontal_textfield").build());
        // 14 px divider, 16 px padding, 16 px leading offset: 46 on the left.
        assertEquals("[46,0][0,0]", offsets(list, 1));
        assertEquals("[0,0][0,0]", offsets(list, 3));
        // 14 plus 16 on the left, and the trailing 16 on the right.
        assertEquals("[30,0][16,0]", offsets(list, 4));
        View last = list.getChildAt(4);
        // Horizontally the divider spans the full height and keeps its own 14 px width.
        assertEquals(new Rect(last.getLeft(), 0, last.getLeft() + 14, 1000), dividerBounds(list));

        // 2 is neither HORIZONTAL (0) nor VERTICAL (1).
        assertThrows(IllegalArgumentException.class, () -> new SelectiveDividerItemDecoration(context, null, 2));
    }
}
