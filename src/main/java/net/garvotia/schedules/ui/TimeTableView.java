package net.garvotia.schedules.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.garvotia.R;
import net.garvotia.core.domain.FormatUtils;
import net.garvotia.schedules.data.model.Schedule;
import net.garvotia.schedules.domain.TerminusHelper;

/**
 * Affiche les horaires d'un passages sous le format :
 * <pre>
 * +----------------------------------+
 * |  0h   15  32 left   54  33  19   |
 * |  23a  44  01        22  33  44   |
 * +----------------------------------+
 * | L > WAGNER                       |
 * | N > JAMET                        |
 * +----------------------------------+
 * </pre>
 */
public class TimeTableView extends View {

	public static final String HOUR_FORMAT_12 = "h";
	public static final String HOUR_FORMAT_24 = "H'h'";
	public static final String AM_PM_FORMAT = "a";

	/**
	 * Les horaires (classées par heure).
	 */
	private final SparseArray<List<Schedule>> mGroupedSchedules;

	/**
	 * Les horaires.
	 */
	private List<Schedule> mSchedules;
	/**
	 * Les noms des terminus.
	 */
	private final TerminusHelper mTerminusHelper;

	/**
	 * Texte afficher en cas d'absence d'horaire.
	 */
	private String mEmptyText;

	/**
	 * Espace entre les colonnes.
	 */
	private final int mColPadding;
	/**
	 * Espace entre les lignes.
	 */
	private final int mRowPadding;

	private final RectF mRowBounds = new RectF();
	private final RectF mTextBounds = new RectF();
	private final Rect mTmpBounds = new Rect();
	private final RectF mTmpRectF = new RectF();
	private final Rect mClipRect = new Rect();

	private final Paint mBackgroundPaint;
	private final TextPaint mHourPaint;
	private final TextPaint mMinutePaint;
	private final TextPaint mTerminusLetterPaint;
	private final TextPaint mTerminusPaint;

	/**
	 * Format de l'heure.
	 */
	private SimpleDateFormat mHourFormat;
	/**
	 * Format du AM/PM.
	 */
	private SimpleDateFormat mAmPmFormat;
	/**
	 * Indique si le format de l'heure est en 24h.
	 */
	private boolean mIs24HourFormat;
	private Calendar mCalendar;

	/**
	 * Opacité par défaut des heures.
	 */
	private int mHoursDefaultAlpha;
	/**
	 * Opacité lorsque les horaires sont dépassés.
	 */
	private int mHoursDisabledAlpha;
	/**
	 * Opacité par défaut des minutes.
	 */
	private int mMinutesDefaultAlpha;
	/**
	 * Opacité lorsque les minutes sont dépassées.
	 */
	private int mMinutesDisabledAlpha;

	/**
	 * Hauteur d'une ligne.
	 */
	private final float mRowHeight;

	/**
	 * Largeur des heures.
	 */
	private final float mHourWidth;
	/**
	 * Largeur des minutes.
	 */
	private final float mMinuteWidth;

	private final float mBackgroundCornerRadius;


	private int[][] mMatrixSchedules;
	private OnScheduleClickListener mOnScheduleClickListener;

	/**
	 *
	 * @param context
	 * 		Le contexte.
	 */
	public TimeTableView(final Context context) {
		this(context, null);
	}

	/**
	 *
	 * @param context
	 * 		Le contexte.
	 * @param attrs
	 * 		Les attributs.
	 */
	public TimeTableView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 *
	 * @param context
	 * 		Le contexte.
	 * @param attrs
	 * 		Les attributs.
	 * @param defStyle
	 * 		Le style.
	 */
	public TimeTableView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		setWillNotDraw(false);

		mCalendar = Calendar.getInstance();

		mHourPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mMinutePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTerminusLetterPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTerminusPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setRouteColor(Color.LTGRAY);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeTableView, defStyle, 0);
		final int hourAppearance = a.getResourceId(R.styleable.TimeTableView_hourTextAppearance, 0);
		final int minuteAppearance = a.getResourceId(R.styleable.TimeTableView_minuteTextAppearance, 0);
		final int terminusLetterAppearance = a.getResourceId(R.styleable.TimeTableView_terminusLetterTextAppearance, 0);
		final int terminusAppearance = a.getResourceId(R.styleable.TimeTableView_terminusTextAppearance, 0);
		mBackgroundCornerRadius = a.getDimension(0, 0);
		mColPadding = a.getDimensionPixelSize(R.styleable.TimeTableView_columnPadding, 0);
		mRowPadding = a.getDimensionPixelSize(R.styleable.TimeTableView_rowPadding, 0);
		mEmptyText = a.getString(2);
		a.recycle();

		final int[] attrsArray = { android.R.attr.textSize, android.R.attr.textColor, android.R.attr.fontFamily };

		TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray, 0, hourAppearance);
		applyStyle(mHourPaint, ta);
		mHoursDefaultAlpha = mHourPaint.getAlpha();
		// Past schedules are drawn at 30% of the style's alpha, e.g. 255 becomes 76.
		mHoursDisabledAlpha = (int) (mHoursDefaultAlpha * 0.3f);
		ta.recycle();

		ta = context.obtainStyledAttributes(attrs, attrsArray, 0, minuteAppearance);
		applyStyle(mMinutePaint, ta);
		mMinutesDefaultAlpha = mMinutePaint.getAlpha();
		mMinutesDisabledAlpha = (int) (mMinutesDefaultAlpha * 0.3f);
		ta.recycle();

		ta = context.obtainStyledAttributes(attrs, attrsArray, 0, terminusLetterAppearance);
		applyStyle(mTerminusLetterPaint, ta);
		ta.recycle();

		ta = context.obtainStyledAttributes(attrs, attrsArray, 0, terminusAppearance);
		applyStyle(mTerminusPaint, ta);
		ta.recycle();

		mGroupedSchedules = new SparseArray<>();
		mTerminusHelper = new TerminusHelper();

		buildTimeFormatters(context);
		mRowHeight = computeRowHeight();
		mHourWidth = computeHourWidth();
		mMinuteWidth = computeMinuteWidth();
	}

	/**
	 * Construit les formats de dates.
	 * @param context
	 */
	private void buildTimeFormatters(Context context) {
		mIs24HourFormat = DateFormat.is24HourFormat(context);

		if (mIs24HourFormat) {
			mHourFormat = new SimpleDateFormat(HOUR_FORMAT_24, Locale.getDefault());
			// In 24h mode the AM/PM format is empty, so hour2 is empty and drawText draws no
			// suffix.
			mAmPmFormat = new SimpleDateFormat("", Locale.getDefault());
		} else {
			mHourFormat = new SimpleDateFormat(HOUR_FORMAT_12, Locale.getDefault());
			mAmPmFormat = new SimpleDateFormat(AM_PM_FORMAT, Locale.getDefault());
		}
	}

	/**
	 * Définit le listener de click sur les horaires.
	 *
	 * @param listener
	 * 		Le listener.
	 */
	public void setOnScheduleClickListener(final OnScheduleClickListener listener) {
		mOnScheduleClickListener = listener;
	}

	/**
	 * @return L'hauteur d'une ligne.
	 */
	private float computeRowHeight() {
		final Rect bounds = new Rect();

		mHourPaint.getTextBounds("0", 0, 1, bounds);
		final float hourHeight = bounds.height();

		mMinutePaint.getTextBounds("0", 0, 1, bounds);
		final float minuteHeight = bounds.height();

		return Math.max(hourHeight, minuteHeight) + (2 * mRowPadding);
	}

	/**
	 * @return La largeur des heures.
	 */
	private float computeHourWidth() {
		final String am = (mIs24HourFormat ? "" : "AM");
		final String hour = mIs24HourFormat ? "12h" : "12";
		final CharSequence max = FormatUtils.INSTANCE.formatTerminusLetter(hour, "", am);
		// Hour width is measured with the minute paint on the widest label, "12h" or "12" plus
		// "AM".
		return mMinutePaint.measureText(max, 0, max.length()) + (2 * mColPadding);
	}

	/**
	 * @return La largeur des minutes.
	 */
	private float computeMinuteWidth() {
		// Returns 0 in the layout editor; callers dividing by mMinuteWidth then get infinite or
		// zero column counts there.
		if (isInEditMode()) return 0;

		final CharSequence max = FormatUtils.INSTANCE.formatTerminusLetter("42", "", "a");
		return mMinutePaint.measureText(max, 0, max.length()) + (2 * mColPadding);
	}

	/**
	 * Définit le style pour un {@link Paint}.
	 *
	 * @param paint
	 * 		Le {@link Paint} à styler.
	 * @param a
	 * 		Les attributs.
	 */
	private void applyStyle(final TextPaint paint, final TypedArray a) {
		final int textSize = a.getDimensionPixelSize(0, -1);
		final int color = a.getColor(1, -1);
		final String fontFamily = a.getString(2);

		paint.setTextSize(textSize);
		paint.setColor(color);

		if (fontFamily != null) {
			paint.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
		}
	}

	/**
	 * Spécifie la couleur de la ligne.
	 *
	 * @param lineColor
	 * 		La couleur.
	 */
	public void setRouteColor(final int lineColor) {
		// Keeps RGB and masks alpha down to at most 0x30, so the row stripes stay faint whatever
		// color is given.
		mBackgroundPaint.setColor(lineColor & 0x30FFFFFF);
	}

	/**
	 * Définit les horaires.
	 *
	 * @param schedules
	 * 		Les horaires.
	 */
	public void setSchedules(final List<Schedule> schedules) {
		mSchedules = schedules;
		mTerminusHelper.clear();
		groupSchedules();
		buildTerminus();

		requestLayout();
	}

	/**
	 * Groupe les passages par heure pour l'affichage.
	 */
	private void groupSchedules() {
		final Calendar calendar = Calendar.getInstance();
		mGroupedSchedules.clear();

		for (final Schedule schedule : mSchedules) {
			calendar.setTime(schedule.getDeparture());
			final int hour = calendar.get(Calendar.HOUR_OF_DAY);

			// The default list is created on every call but only kept for a new hour; keys are
			// HOUR_OF_DAY, 0 to 23, so groups come out in ascending hour.
			final List<Schedule> groupedSchedules = mGroupedSchedules.get(hour, new ArrayList<Schedule>());
			groupedSchedules.add(schedule);
			mGroupedSchedules.put(hour, groupedSchedules);
		}
	}

	/**
	 * Construit la liste des terminus à afficher en bas.
	 */
	private void buildTerminus() {
		for (final Schedule schedule : mSchedules) {
			if (schedule.getDestination() != null) {
				// Called only for its side effect of assigning a letter to each destination, so
				// the legend is built before drawing.
				mTerminusHelper.getTerminusLetter(schedule.getDestination());
			}
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		float height;

		if (mGroupedSchedules.size() == 0) {
			// With no schedules, three rows leave room for the centered empty text.
			height = mRowHeight * 3;
		} else {
			height = 0;

			for (int i = 0; i < mGroupedSchedules.size(); i++) {
				final List<Schedule> schedules = mGroupedSchedules.valueAt(i);
				height += getRowHeight((width - mHourWidth) - getPaddingLeft() - getPaddingRight(), schedules.size());
			}
		}

		// Columns use the full width without padding, while heights subtract padding, so cols can
		// exceed what drawSchedules actually fills; extra cells simply stay 0.
		int cols = (int) ((width - mHourWidth) / mMinuteWidth);
		int rows = (int) (height / mRowHeight);
		// One cell per visible minute slot, indexed [row][col] in the same grid drawSchedules
		// walks; rows come from the schedule height only, so terminus rows are never clickable.
		// Rebuilt on every measure, so a click before the first layout would hit a null matrix.
		mMatrixSchedules = new int[rows][cols];

		final int terminusCount = mTerminusHelper.getTerminus().size();
		// Terminus legend rows are added after the matrix is sized so they are excluded from the
		// click grid.
		height += mRowHeight * terminusCount;
		height += getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(width, (int) height);
	}

	private float getRowHeight(float width, int schedulesCount) {

		// At least one column so a very narrow view never divides by zero; e.g. width 300, minute
		// width 70 gives 4 columns, and 9 schedules need ceil(9/4) = 3 rows.
		int cols = (int) Math.max(1, width / mMinuteWidth);
		int rows = (int) Math.ceil((float) schedulesCount / cols);

		float height = rows * mRowHeight;

		return height;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mClipRect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (mGroupedSchedules.size() == 0) {
			mTextBounds.set(mClipRect);

			drawText(canvas, mMinutePaint, mEmptyText, mTextBounds, null, null, Paint.Align.CENTER);
		} else {
			drawSchedules(canvas, mClipRect);
			drawTerminus(canvas);
		}
	}

	/**
	 * Dessine la liste des passages.
	 */
	private void drawSchedules(final Canvas canvas, final Rect bounds) {

		final long currentTimeMillis = System.currentTimeMillis();

		int row = 0, col = 0;

		mRowBounds.left = bounds.left;
		mRowBounds.top = bounds.top;
		mRowBounds.right = bounds.left + bounds.width();
		mRowBounds.bottom = bounds.top;

		for (int i = 0; i < mGroupedSchedules.size(); i++) {

			final int hour = mGroupedSchedules.keyAt(i);
			final List<Schedule> schedules = mGroupedSchedules.valueAt(i);

			mRowBounds.top = mRowBounds.bottom;
			mRowBounds.bottom = mRowBounds.top + getRowHeight((bounds.width() - mHourWidth), schedules.size());

			mTextBounds.left = mRowBounds.left;
			mTextBounds.top = mRowBounds.top;
			mTextBounds.bottom = mTextBounds.top + mRowHeight;
			mTextBounds.right = mTextBounds.left + mHourWidth;

			// Row Background
			if (i % 2 == 0) {
				canvas.drawRoundRect(mRowBounds, mBackgroundCornerRadius, mBackgroundCornerRadius, mBackgroundPaint);
			}

			// Hour
			final int hourAlpha = getHourAlpha(currentTimeMillis, schedules);
			mHourPaint.setAlpha(hourAlpha);
			mTerminusLetterPaint.setAlpha(hourAlpha);

			String hour1;
			String hour2;

			synchronized (this) {
				// Only the hour field changes; formatting yields e.g. "14h" in 24h mode, or "2"
				// plus "PM" in 12h mode.
				mCalendar.set(Calendar.HOUR_OF_DAY, hour);
				hour1 = mHourFormat.format(mCalendar.getTimeInMillis());
				hour2 = mAmPmFormat.format(mCalendar.getTimeInMillis());
			}

			drawText(canvas, mHourPaint, hour1, mTextBounds, mTerminusLetterPaint, hour2, Paint.Align.RIGHT);

			col = 0;

			for (final Schedule schedule : schedules) {
				mTextBounds.left = mTextBounds.right;
				mTextBounds.right = mTextBounds.left + mMinuteWidth;

				// Wraps to a new visual row under the first minute column when the next cell would
				// overflow; row is advanced here too so mMatrixSchedules stays aligned with what
				// is drawn.
				if (mTextBounds.right > bounds.right) {
					mTextBounds.left = mRowBounds.left + mHourWidth;
					mTextBounds.top = mTextBounds.top + mRowHeight;
					mTextBounds.right = mTextBounds.left + mMinuteWidth;
					mTextBounds.bottom = mTextBounds.top + mRowHeight;

					row++;
					col = 0;
				}

				String letter = null;
				if (schedule.getDestination() != null) {
					letter = mTerminusHelper.getTerminusLetter(schedule.getDestination());
				}

				int minute;

				synchronized (this) {
					mCalendar.setTime(schedule.getDeparture());
					minute = mCalendar.get(Calendar.MINUTE);
				}

				final String mm = minute < 10 ? "0" + minute : String.valueOf(minute);
				// Relies on mCalendar having just been set to this schedule's departure in the
				// block above; moving that block would compare against a stale time.
				final int minutesAlpha = getMinutesAlpha(currentTimeMillis);
				mMinutePaint.setAlpha(minutesAlpha);
				mTerminusLetterPaint.setAlpha(minutesAlpha);

				drawText(canvas, mMinutePaint, mm, mTextBounds, mTerminusLetterPaint, letter, Paint.Align.CENTER);

				// Stores a 1-based index into mSchedules so that 0 means "empty cell";
				// onTouchEvent subtracts 1. The index is looked up in mSchedules, so it stays
				// correct whatever the list order.
				mMatrixSchedules[row][col] = mSchedules.indexOf(schedule) + 1;
				col++;
			}

			// Each hour group starts on a new matrix row, matching the per-hour heights summed in
			// onMeasure.
			row++;
		}

	}

	/**
	 * Récupère l'opacité des minutes.
	 *
	 * @return Opacité des minutes.
	 */
	private int getMinutesAlpha(final long currentTimeMillis) {
		return (mCalendar.getTimeInMillis() < currentTimeMillis) ? mMinutesDisabledAlpha : mMinutesDefaultAlpha;
	}

	/**
	 * Récupère l'opacité des heures.
	 *
	 * @return Opacité des heures.
	 */
	private int getHourAlpha(final long currentTimeMillis, List<Schedule> schedules) {
		int hourAlpha;

		if (schedules.isEmpty()) {
			hourAlpha = mHoursDisabledAlpha;
		} else {
			// The hour is dimmed only once its last departure has passed, so a partly elapsed hour
			// keeps full opacity.
			final Schedule schedule = schedules.get(schedules.size() - 1);

			synchronized (this) {
				mCalendar.setTime(schedule.getDeparture());
				hourAlpha = (mCalendar.getTimeInMillis() < currentTimeMillis) ? mHoursDisabledAlpha : mHoursDefaultAlpha;
			}
		}
		return hourAlpha;
	}

	/**
	 * Dessine le nom des terminus.
	 */
	private void drawTerminus(final Canvas canvas) {
		// drawTerminus runs after drawSchedules, reusing mRowBounds where the last hour row ended;
		// the legend starts right below it, one row high.
		mRowBounds.top = mRowBounds.bottom;
		mRowBounds.bottom = mRowBounds.top + mRowHeight;

		for (final Map.Entry<String, String> terminus : mTerminusHelper.getTerminus().entrySet()) {
			final String letter = terminus.getValue();
			final String name = FormatUtils.formatDirection(terminus.getKey());

			drawTerminus(canvas, mTerminusPaint, letter, name, mRowBounds);
			mRowBounds.offset(0, mRowHeight);
		}
	}

	/**
	 * Dessine du texte
	 *
	 * @param canvas
	 * 		Le canvas.
	 * @param paint
	 * 		Le Paint.
	 * @param text
	 * 		Le texte.
	 * @param bounds
	 * 		Les limites.
	 */
	private void drawText(final Canvas canvas, final TextPaint paint, final CharSequence text, final RectF bounds, final TextPaint paint2, final CharSequence text2, Paint.Align align) {
		final float textWidth = paint.measureText(text, 0, text.length());
		paint.getTextBounds(text.toString(), 0, text.length(), mTmpBounds);
		final float textHeight = mTmpBounds.height();
		// Text is vertically centered on its glyph bounds rather than font metrics, so digits sit
		// centered in the cell.
		final float y = bounds.centerY() + (textHeight / 2);

		float x;

		switch (align) {
			case RIGHT:
				x = bounds.right - textWidth - mColPadding;

				// Right-aligned text shifts left by the suffix width so the suffix ends at the
				// padding edge.
				if (paint2 != null && !TextUtils.isEmpty(text2)) {
					final float textWidth2 = paint2.measureText(text2, 0, text2.length());
					x = x - textWidth2;
				}
				break;
			case LEFT:
				x = bounds.left;
				break;
			default:
				x = bounds.centerX() - (textWidth / 2);
				break;
		}

		canvas.drawText(text, 0, text.length(), x, y, paint);

		if (paint2 != null && !TextUtils.isEmpty(text2)) {
			canvas.drawText(text2, 0, text2.length(), x + textWidth, y, paint2);
		}
	}

	/**
	 * Dessine une ligne de terminus : <ul><li>La lettre.</li><li>Le nom.</li></ul>
	 *
	 * @param canvas
	 * 		Le canvas.
	 * @param paint
	 * 		Le Paint.
	 * @param letter
	 * 		La lettre.
	 * @param name
	 * 		Le nom du terminus.
	 * @param bounds
	 * 		Les limites.
	 */
	private void drawTerminus(final Canvas canvas, final TextPaint paint, final CharSequence letter, final CharSequence name, final RectF bounds) {
		mTmpRectF.set(bounds.left, bounds.top, bounds.left + mHourWidth, bounds.bottom);
		float textWidth = paint.measureText(letter, 0, letter.length());
		paint.getTextBounds(letter.toString(), 0, letter.length(), mTmpBounds);
		float textHeight = mTmpBounds.height();
		float x = mTmpRectF.centerX() - (textWidth / 2);
		float y = mTmpRectF.centerY() + (textHeight / 2);

		canvas.drawText(letter, 0, letter.length(), x, y, paint);

		mTmpRectF.offset(mHourWidth, 0);

		paint.getTextBounds(name.toString(), 0, name.length(), mTmpBounds);
		textHeight = mTmpBounds.height();

		x = mTmpRectF.left;
		y = mTmpRectF.centerY() + (textHeight / 2);

		canvas.drawText(name, 0, name.length(), x, y, paint);
	}

	/**
	 * Définit le texte affiché lorsqu'il n'y a pas d'horaire.
	 *
	 * @param text
	 * 		Le texte.
	 */
	public void setEmptyText(final String text) {
		mEmptyText = text;
	}

	public String getEmptyText() {
		return mEmptyText;
	}

	/**
	 * Définit le jour des horaires.
	 */
	public void setDate(final Date date) {
		mCalendar.setTime(date);
	}

	/**
	 * Récupère la position (en pixel) du passage dans la liste pour l'heure courante.
	 *
	 * @return Position du passage dans la liste.
	 */
	public int getNextScheduleOffset() {
		int hour;

		synchronized (this) {
			mCalendar.setTimeInMillis(System.currentTimeMillis());
			hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		}

		// Counts one row per hour group before the current hour, ignoring wrapped rows, so it is
		// exact only when every earlier hour fits on one row. If the hour is absent, indexOfKey is
		// negative and the offset goes above the top padding.
		return (int) ((mGroupedSchedules.indexOfKey(hour) * mRowHeight) + getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mOnScheduleClickListener == null) {
			return super.onTouchEvent(event);
		}

		float y = event.getY() - getPaddingTop();
		float x = event.getX() - getPaddingLeft();


		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (x > mHourWidth) {
				int row = (int) (y / mRowHeight);
				int col = (int) ((x - mHourWidth) / mMinuteWidth);

				// Taps below the grid, such as on the terminus legend, fall through to the default
				// handling.
				if (row < 0 || row >= mMatrixSchedules.length) {
					return super.onTouchEvent(event);
				}

				if (col >= mMatrixSchedules[row].length) {
					return super.onTouchEvent(event);
				}

				int scheduleIndex = mMatrixSchedules[row][col];

				if (scheduleIndex != 0) {
					final Schedule schedule = mSchedules.get(scheduleIndex - 1);
					mOnScheduleClickListener.onScheduleClick(schedule);
				}

			}
		}

		// Consumes every event while a listener is set, which is needed to receive ACTION_UP after
		// ACTION_DOWN.
		return true;
	}

	public interface OnScheduleClickListener {
		void onScheduleClick(Schedule schedule);
	}
}
