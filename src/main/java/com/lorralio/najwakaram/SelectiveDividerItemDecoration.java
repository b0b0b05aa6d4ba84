/*
 * RecyclerView decoration that draws a divider drawable only before items whose view holder asks
 * for one, and adds spacing at the ends of the list. The constructor takes the divider from the
 * theme's listDivider attribute and the padding from a dimension resource. getItemOffsets reserves
 * room for the divider plus padding before each dividable item past position 0. onDraw paints the
 * divider at the leading edge of each dividable visible child except the first. Both call
 * shouldDrawDivider, so reserved space and drawn dividers follow the same per-item decision, and
 * the orientation picks vertical or horizontal geometry in each.
 */
package com.lorralio.najwakaram;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	public interface DividableItem {
		boolean isDividable();
	}

	private Drawable divider;
	private int orientation;
	private boolean dividerDefault;
	private boolean firstItemHeader;
	private int padding;
	private int offset;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		// Only listDivider is requested, so index 0 of the typed array is that drawable; the array
		// is recycled as soon as it has been read.
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
		divider = a.getDrawable(0);
		a.recycle();

		// Only the two LinearLayoutManager orientations are accepted; any other value throws
		// before the orientation is stored.
		if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
			throw new IllegalArgumentException("invalid orientation");
		}

		this.orientation = orientation;
		this.firstItemHeader = true;
		this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		// The spacing at the ends of the list starts out equal to the padding, which is the
		// material_padding dimension in pixels.
		this.offset = padding;
	}

	/**
	 * Holders that implement DividableItem decide for themselves; any other holder falls back to
	 * dividerDefault.
	 */
	private boolean shouldDrawDivider(View view, RecyclerView parent) {
		RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
		if (viewHolder instanceof DividableItem)
			return ((DividableItem) viewHolder).isDividable();
		else
			return this.dividerDefault;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildLayoutPosition(view);
		int childCount = parent.getAdapter().getItemCount();
		int top = 0;
		int bottom = 0;
		// With firstItemHeader set, position 1, the first item after the header, gets the leading
		// offset and position 0 gets none. The last item gets the trailing offset, but because of
		// the else-if, a two-item list gives position 1 only the leading one.
		if (position == (this.firstItemHeader ? 1 : 0))
			top = offset;
		else if (position == childCount - 1)
			bottom = offset;


		// Example, vertical, with padding and offset of 16 and a 1px divider: a dividable position
		// 1 gets a top of 16 + 16 + 1 = 33. In horizontal mode the same values go to left and
		// right.
		if (position > 0 && shouldDrawDivider(view, parent)) {
			top += this.padding;
			if (this.orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, this.divider.getIntrinsicHeight() + top, 0, bottom);
			} else {
				outRect.set(this.divider.getIntrinsicWidth() + top, 0, bottom, 0);
			}
		} else {
			if (this.orientation == LinearLayoutManager.VERTICAL)
				outRect.set(0, top, 0, bottom);
			else
				outRect.set(top, 0, bottom, 0);
		}
	}


	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (this.orientation == LinearLayoutManager.VERTICAL) {
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();

			int childCount = parent.getChildCount();
			int dividerHeight = divider.getIntrinsicHeight();
			// The loop starts at child index 1, which counts visible children rather than adapter
			// positions, so the first child on screen never gets a divider drawn.
			for (int i = 1; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (shouldDrawDivider(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

					// Adding 0.5 before the int cast rounds the translation, e.g. 2.6 becomes 3,
					// so dividers move with their items while they animate.
					int translationY = (int) (child.getTranslationY() + 0.5f);
					int top = child.getTop() - params.topMargin + translationY;
					int bottom = top + dividerHeight;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		} else {
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();

			int childCount = parent.getChildCount();
			int dividerWidth = divider.getIntrinsicWidth();
			for (int i = 1; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (shouldDrawDivider(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

					int translationX = (int) (child.getTranslationX() + 0.5f);
					int left = child.getLeft() - params.leftMargin + translationX;
					int right = left + dividerWidth;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		}
	}
}
