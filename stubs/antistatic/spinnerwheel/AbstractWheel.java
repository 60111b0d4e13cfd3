/* Stand-in for android-spinnerwheel's AbstractWheel: a vertical wheel holding a current item. It draws
 * the adapter's texts for the visible rows (current one in the middle, highlighted) and a vertical
 * drag moves the current item by whole rows. */
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheel extends View {

	private AbstractWheelTextAdapter adapter;

	private int currentItem = 0;

	private int visibleItems = 5;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint linePaint = new Paint();

	/** 行高（像素） */
	private final int rowHeight;

	private final int touchSlop;

	/** 拖动：上次的 y，和不足一行的位移 */
	private float lastY;

	private float dragOffset;

	private boolean scrolling = false;

	public AbstractWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				context.getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.LTGRAY);
		rowHeight = Math.max((int) (textSize * 2), 1);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setVisibleItems(int count) {
		visibleItems = Math.max(count, 1);
		requestLayout();
		invalidate();
	}

	/** 设置 adapter；当前项超出新的项数时（不通知）移到最后一项 */
	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		adapter = viewAdapter;
		int count = itemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(count - 1, 0);
		}
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** 没有项时忽略；否则限制在 0 到项数-1 之间，值变化时通知 OnWheelChangedListener */
	public void setCurrentItem(int index) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		// An out-of-range index is clamped to the nearest end here, whereas the library's
		// non-cyclic wheel ignores it and keeps the current item.
		index = Math.max(0, Math.min(index, count - 1));
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		invalidate();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight(),
				widthMeasureSpec);
		int height = resolveSize(rowHeight * visibleItems + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		float top = centerY - rowHeight / 2f;
		canvas.drawLine(0, top, getWidth(), top, linePaint);
		canvas.drawLine(0, top + rowHeight, getWidth(), top + rowHeight, linePaint);
		int count = itemsCount();
		float baseline = -(textPaint.ascent() + textPaint.descent()) / 2f;
		int half = visibleItems / 2 + 1;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			if (i < 0 || i >= count) {
				continue;
			}
			// Item texts are drawn straight from getItemText, whereas the library wheel lays out
			// the adapter's item views from getItem.
			CharSequence text = adapter.getItemText(i);
			if (text == null) {
				continue;
			}
			boolean current = i == currentItem;
			textPaint.setColor(current ? Color.BLACK : Color.GRAY);
			textPaint.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			float y = centerY + (i - currentItem) * rowHeight - dragOffset + baseline;
			canvas.drawText(text.toString(), centerX, y, textPaint);
		}
	}

	/** 上下拖动：每满一行当前项加/减一（手指上移为下一项） */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || itemsCount() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			dragOffset = 0;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling) {
				// 移动超过 touchSlop 才算开始滚动
				if (Math.abs(event.getY() - lastY) <= touchSlop) {
					return true;
				}
				scrolling = true;
				lastY = event.getY();
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
					listener.onScrollingStarted(this);
				}
			}
			dragOffset += lastY - event.getY();
			lastY = event.getY();
			int rows = (int) (dragOffset / rowHeight);
			if (rows != 0) {
				int target = Math.max(0, Math.min(currentItem + rows, itemsCount() - 1));
				dragOffset -= (target - currentItem) * rowHeight;
				setCurrentItem(target);
				// 到两端后不再累积位移
				if (Math.abs(dragOffset) >= rowHeight) {
					dragOffset = dragOffset % rowHeight;
				}
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 松手时靠向最近的一行
			if (Math.abs(dragOffset) >= rowHeight / 2f) {
				setCurrentItem(currentItem + (dragOffset > 0 ? 1 : -1));
			}
			dragOffset = 0;
			invalidate();
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
					listener.onScrollingFinished(this);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
