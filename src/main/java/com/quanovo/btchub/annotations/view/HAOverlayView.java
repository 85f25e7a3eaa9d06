/*
 * A FrameLayout laid over a page that turns touches into annotations, based on the instrument the
 * AnnotationEditor reports. It also hosts a hidden text editor, a text size bar, and delete, undo
 * and redo buttons. onTouchEvent sends each event to one handler per instrument. The line,
 * underline, rectangle and arrow handlers build a shape in a field from DOWN to UP, onDraw paints
 * only that in-progress shape, and UP passes it to the controller and clears the field. Text lines
 * and comments are added to the controller as soon as the touch goes down and are then edited
 * through the hidden EditText or an AnnotationPopup. setDrawingController must be called before
 * the view draws or gets touches, because onDraw and onTouchEvent use the controller without a
 * null check. After each change to history, the undo and redo buttons are refreshed.
 */
package com.quanovo.btchub.annotations.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.annotations.HAInstrumentEnum;
import com.quanovo.btchub.annotations.editor.AnnotationEditor;
import com.quanovo.btchub.annotations.models.Annotation;
import com.quanovo.btchub.annotations.models.ArrowAnnotation;
import com.quanovo.btchub.annotations.models.HADrawableTextLine;
import com.quanovo.btchub.annotations.models.LineAnnotation;
import com.quanovo.btchub.annotations.models.RectAnnotation;
import com.quanovo.btchub.annotations.models.TextAnnotation;
import com.quanovo.btchub.annotations.models.actions.LineVisibilityAction;
import com.quanovo.btchub.annotations.models.actions.PositionAction;
import com.quanovo.btchub.annotations.models.actions.TextChangeAction;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class HAOverlayView extends FrameLayout implements AnnotationEditor.InstrumentListener {

	public static final String TAG = HAOverlayView.class.getSimpleName();

	/**
	 * Gap between a new text line and the hidden editor below it, scaled by the controller's scale
	 * in positionTextEditor.
	 */
	private static final float TEXT_LINE_OFFSET = ViewUtils.dipToPx(60);
	private static final int MIN_BOTTOM_MARGIN = ViewUtils.dipToPx(50);
	/**
	 * Half the comment icon size in pixels, used to place a comment popup beside the icon.
	 */
	private static final int COMMENT_HALF_SIZE = App.getContext().getResources().getDimensionPixelSize(R.dimen.ha_comment_drawable_size) / 2;

	private AnnotationEditor controller;
	/**
	 * Reused scratch point: it is set to view coordinates and then converted in place to page
	 * coordinates by toPageCoords.
	 */
	private PointF touchPoint = new PointF();

	private TextAnnotation commentAnnotation;
	private HADrawableTextLine currentTextLine;

	private RectAnnotation rectangleAnnotation;
	private LineAnnotation lineAnnotation;
	private ArrowAnnotation arrowAnnotation;

	private PositionAction dragAction;
	private View.OnLongClickListener longClickListener;

	/**
	 * View-coordinate point of the comment DOWN event, used for the drag threshold.
	 */
	private PointF downPoint = new PointF();
	/**
	 * commentMoved tells a tap from a drag on UP; creatingComment blocks dragging a comment during
	 * the same gesture that created it.
	 */
	private boolean commentMoved;
	private boolean creatingComment;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Reused buffer for getLocationOnScreen when placing a popup.
	 */
	private int[] screenLocation = new int[2];

	private LinearLayout textSizeBar;
	private EditText textEditor;

	private final ImageButton deleteButton;
	private final ImageButton undoButton;
	private final ImageButton redoButton;

	/**
	 * Also registers this view as the controller's instrument listener, so onInstrumentChanged
	 * starts to get callbacks.
	 */
	public void setDrawingController(AnnotationEditor controller) {
		this.controller = controller;
		this.controller.setInstrumentListener(this);
	}

	public HAOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The editor is never touched or seen; it only collects keyboard input, and textWatcher
		// copies that input into currentTextLine.
		textEditor = new EditText(context) {
			// Disable touch to the text editor
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return false;
			}
		};

		textEditor.setVisibility(INVISIBLE);
		textEditor.setMaxLines(1);
		textEditor.setAlpha(0f); // The editor only receives keyboard input, the text is drawn by the text line
		textEditor.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Pins the editor to the top left; positionTextEditor later replaces these params with
		// margins.
		FrameLayout.LayoutParams childLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		childLp.gravity = Gravity.LEFT | Gravity.TOP;
		textEditor.setLayoutParams(childLp);
		textEditor.addTextChangedListener(textWatcher);

		addView(textEditor);

		// FrameLayout skips onDraw by default, and clearing this flag lets the in-progress shape
		// be painted.
		setWillNotDraw(false);

		// Shared by all five toolbar buttons (increase, decrease, delete, undo and redo).
		longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				DeviceUtils.showToastAboveView(v);
				return true; // Make long click event consumed
			}
		};

		ColorTinter.getInstance();

		textSizeBar = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ha_text_size_buttons_bar, this, false);
		textSizeBar.setVisibility(GONE); // Hidden until a text line is created

		childLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		textSizeBar.setLayoutParams(childLp);

		ImageButton button = (ImageButton) textSizeBar.findViewById(R.id.ha_btn_increase_text_size);
		button.setOnClickListener(textSizeClickListener);
		button.setOnLongClickListener(longClickListener);

		button = (ImageButton) textSizeBar.findViewById(R.id.ha_btn_decrease_text_size);
		button.setOnClickListener(textSizeClickListener);
		button.setOnLongClickListener(longClickListener);

		addView(textSizeBar);

		// The delete button stays hidden until setEditMode(true).
		deleteButton = (ImageButton) ViewUtils.inflaterFor(context).inflate(R.layout.ha_btn_delete_annotations, this, false);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing only runs when the page has annotations, so an empty page doesn't
				// refresh anything.
				if (controller.hasPageAnnotations()) {
					controller.clearPage();

					// The current text line may have been deleted
					currentTextLine = null;
					hideTextEditor();

					updateUndoRedoButtons();
				}
			}
		});

		childLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		childLp.gravity = Gravity.RIGHT | Gravity.TOP;

		final int margin = getResources().getDimensionPixelSize(R.dimen.normal);
		childLp.setMargins(margin, margin, margin, margin);

		deleteButton.setVisibility(View.GONE);
		addView(deleteButton, childLp);

		View btnGroup = ViewUtils.inflaterFor(context).inflate(R.layout.ha_undo_buttons_view_group, this, false);

		undoButton = (ImageButton) btnGroup.findViewById(R.id.ha_btn_undo);
		redoButton = (ImageButton) btnGroup.findViewById(R.id.ha_btn_redo);
		undoButton.setOnClickListener(undoRedoClickListener);
		redoButton.setOnClickListener(undoRedoClickListener);
		addView(btnGroup);

		deleteButton.setOnLongClickListener(longClickListener);
		undoButton.setOnLongClickListener(longClickListener);
		redoButton.setOnLongClickListener(longClickListener);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only the shape still being drawn is painted here, scaled by the controller's scale
		// factor. The field is nulled once the shape is committed, and instruments with no switch
		// case paint nothing.
		switch (controller.getInstrument()) {
			case LINE_THIN:
			case LINE_MEDIUM:
			case LINE_THICK:
			case UNDERLINE: {
				if (lineAnnotation != null) {
					lineAnnotation.draw(canvas, mPaint, controller.getScaleFactor());
				}
			}
			break;
			case RECTANGLE: {
				if (rectangleAnnotation != null) {
					rectangleAnnotation.draw(canvas, mPaint, controller.getScaleFactor());
				}
			}
			break;
			case ARROW: {
				if (arrowAnnotation != null) {
					arrowAnnotation.draw(canvas, mPaint, controller.getScaleFactor());
				}
			}
			break;
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every drawing instrument returns true so the view keeps getting MOVE and UP for the
		// gesture. NAVIGATION returns true only when a comment was hit, so other touches can reach
		// the views below. Unknown instruments return false.
		boolean result = true;
		switch (controller.getInstrument()) {
			case LINE_THIN:
			case LINE_MEDIUM:
			case LINE_THICK:
				handleLineTouch(event);
				break;
			case UNDERLINE:
				handleUnderlineTouch(event);
				break;
			case RECTANGLE:
				handleRectangleTouch(event);
				break;
			case ARROW:
				handleArrowTouch(event);
				break;
			case NAVIGATION:
				result = handleNavigationTouch(event);
				break;
			case ERASER:
				handleEraserTouch(event);
				break;
			case TEXT_LINE:
				handleTextLineTouch(event);
				break;
			case TEXT_COMMENT:
				handleCommentTouch(event);
				break;
			default:
				result = false;
				break;
		}

		return result;
	}

	private boolean handleNavigationTouch(MotionEvent event) {
        boolean handled = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touchPoint.set(event.getX(), event.getY());
                controller.toPageCoords(touchPoint);

                // Only DOWN is checked: the touch point is converted to page coordinates and, if
                // getAnnotationAtForUsers finds a comment there, it opens in a read-only popup.
                TextAnnotation annotation = controller.getAnnotationAtForUsers(touchPoint.x, touchPoint.y);
                if(annotation != null) {
                    showCommentPopup(annotation, false);
                    handled = true;
                }
                break;
            }
        }
        return handled;
	}

	private void handleCommentTouch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A DOWN outside the clip sets commentAnnotation to null, so the MOVE and UP of
				// that gesture do nothing.
				if (controller.isPointInClip(Math.round(x), Math.round(y))) {
                    commentMoved = false;
					touchPoint.set(event.getX(), event.getY());
					downPoint.set(event.getX(), event.getY());
					controller.toPageCoords(touchPoint);

                    // A DOWN on an empty spot creates an empty comment and adds it at once, while
                    // a DOWN on an existing comment starts a PositionAction for a possible drag.
                    TextAnnotation annotation = controller.getAnnotationAt(touchPoint.x, touchPoint.y);
					if (annotation == null) {
						commentAnnotation = new TextAnnotation();
						commentAnnotation.text = "";
						commentAnnotation.x = x;
						commentAnnotation.y = y;
						commentAnnotation.colorIndex = controller.getStrokeWidth();
						controller.addAnnotation(commentAnnotation);
                        creatingComment = true;
					} else {
                        commentAnnotation = annotation;
                        dragAction = new PositionAction(commentAnnotation);
					}
				} else {
					commentAnnotation = null;
				}
				break;
			case MotionEvent.ACTION_MOVE:
                if (commentAnnotation != null && !creatingComment && controller.isPointInClip(Math.round(x),
                        Math.round(y))) {

                    float dx = Math.abs(event.getX() - downPoint.x);
                    float dy = Math.abs(event.getY() - downPoint.y);

					// The drag starts only after a 5-pixel move on either axis from DOWN, in view
					// coordinates. For example, down at (100,100) and move to (103,104) is still a
					// tap; a move to (106,100) moves the comment. The comment jumps to the
					// finger's page point with no grab offset.
					if (dx >= 5 || dy >= 5) {
						touchPoint.set(event.getX(), event.getY());
						controller.toPageCoords(touchPoint);
						commentAnnotation.x = touchPoint.x;
						commentAnnotation.y = touchPoint.y;
						commentMoved = true;
					}
				}
				break;
			// A tap opens the comment, a drag is committed as a position action
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if (commentAnnotation != null) {
                	creatingComment = false;
					// A tap without movement opens the editable popup, both for a newly created
					// comment and for an existing one.
					if (!commentMoved) {
                		showCommentPopup(commentAnnotation, true);
						updateUndoRedoButtons();
					} else {
                        if (dragAction != null) {
                        	// The action was created on DOWN, before the comment moved;
                        	// captureState runs here after the last move, and then the action is
                        	// recorded.
                        	dragAction.captureState();
                            controller.recordAction(dragAction);
                            dragAction = null;
                        }
						updateUndoRedoButtons();
					}

				}
			}
		}
		// The view is redrawn after every comment event, including events that change nothing.
		controller.invalidateView();
	}

	private void handleTextLineTouch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				touchPoint.set(event.getX(), event.getY());
				controller.toPageCoords(touchPoint);

                // Hit testing uses page coordinates; dragAction is reset so a DOWN that misses
                // every line can't move the previous one.
                HADrawableTextLine textLine = controller.getTextLineAt(touchPoint.x, touchPoint.y);
				dragAction = null;
				// Remove the previous text line if it was left empty
				if (currentTextLine != null && textLine != currentTextLine && currentTextLine.text.length() == 0) {
					controller.recordEdit(currentTextLine);
					currentTextLine = null;
					hideTextEditor();
				}
				if (textLine != null) {
					// currentTextLine is set before setText, because setText fires textWatcher,
					// which writes into currentTextLine.
					currentTextLine = textLine;

					textEditor.setText(currentTextLine.text);
					textEditor.setSelection(currentTextLine.text.length());

					// Calculate offset so that line won't jump
					dragAction = new PositionAction(currentTextLine);
					// The grab offset keeps the line under the finger. For example, touch at
					// (120,80) with the line at (100,70) gives an origin of (20,10), and a move to
					// (150,90) puts the line at (130,80).
					dragAction.originX = touchPoint.x - currentTextLine.xPos;
					dragAction.originY = touchPoint.y - currentTextLine.yPos;
				} else if (controller.isPointInClip(Math.round(x), Math.round(y))) {
					// Don't allow text line to down below minimal margin from bottom border
					if (getHeight() - y < MIN_BOTTOM_MARGIN) {
						y = getHeight() - MIN_BOTTOM_MARGIN;
					}

                    // A new line starts empty at SIZE_56 point size, and its text comes from the
                    // editor through textWatcher.
                    currentTextLine = HADrawableTextLine.create(x, y, "", controller.getStrokeWidth(), HADrawableTextLine.TextSize.SIZE_56.getPointSize());

                    controller.addAnnotation(currentTextLine);
					updateUndoRedoButtons();

					textEditor.setVisibility(VISIBLE);
					textEditor.requestFocus();
					textEditor.setText("");

					// The clamped y is used, so the editor sits relative to where the line was
					// actually placed.
					positionTextEditor(Math.round(y));

					showKeyboard();
					textEditor.setClickable(false);
					setTextSizeBtnsVisibility(true);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Only a line grabbed on DOWN can be dragged; a line created on this DOWN has no
				// dragAction and stays where it is.
				if (currentTextLine != null && dragAction != null && controller.isPointInClip(Math.round(x), Math.round(y))) {
					touchPoint.set(event.getX(), event.getY());
					controller.toPageCoords(touchPoint);
					currentTextLine.xPos = touchPoint.x - dragAction.originX;
					currentTextLine.yPos = touchPoint.y - dragAction.originY;
				}
				break;
			}
			// Commit the drag as an undoable action
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				if (currentTextLine != null && dragAction != null) {
					// The drag is committed only when a line was grabbed; a plain tap on a line
					// also records a position action.
					dragAction.captureState();
					controller.recordAction(dragAction);
					dragAction = null;
					updateUndoRedoButtons();
				}
				break;
			}
		}
		controller.invalidateView();
	}


	final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Every edit copies the whole editor text into currentTextLine, so this needs a
			// current text line whenever the editor text changes. For example, typing "hi "
			// records an action on the space, while a lone " " does not, because its length is 1.
			currentTextLine.text = editable.toString();
			// Record an undo step each time a word is finished with a space
			if (editable.length() > 1 && editable.toString().charAt(editable.length() - 1) == ' ') {
				Log.d(TAG, "adds action, string:" + editable.toString());
				controller.recordAction(new TextChangeAction(currentTextLine));
			}
			controller.invalidateView();
		}
	};

	private void showKeyboard() {
		ViewUtils.showKeyboard(textEditor);
	}

	/**
	 * Places the hidden text editor below the given line position, or at the line itself
	 * when that would be outside of the view.
	 * @param lineY
	 */
	private void positionTextEditor(int lineY) {
		LayoutParams newLayoutParams = new LayoutParams(textEditor.getLayoutParams());

		// For example, with a scale of 1.5, an offset of 180 px and lineY 500, the sum is 770; in
		// a view 1200 high that is the top margin. With lineY 1000 the sum is 1270, which doesn't
		// fit, so the margin becomes 1000.
		int textEditorTopMargin = Math.round(TEXT_LINE_OFFSET * controller.getScale()) + lineY;
		if (textEditorTopMargin < getHeight()) {
			newLayoutParams.topMargin = textEditorTopMargin;
		} else {
			newLayoutParams.topMargin = lineY; //shift up when editor is on edge of screen
		}
		// Puts the editor against the right edge, using its current width, which is 0 before its
		// first layout.
		newLayoutParams.leftMargin = getWidth() - textEditor.getWidth();

		textEditor.setLayoutParams(newLayoutParams);
	}


	private final OnClickListener textSizeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.ha_btn_increase_text_size:
					// Each press records an action with +1 for the increase button or -1 for the
					// decrease button on the current line, and does nothing when no line is
					// selected. The view and the undo and redo buttons are refreshed either way.
					if (currentTextLine != null) {
						controller.recordAction(new LineVisibilityAction(currentTextLine, +1));
					}
					break;
				case R.id.ha_btn_decrease_text_size:
					if (currentTextLine != null) {
						controller.recordAction(new LineVisibilityAction(currentTextLine, -1));

					}
					break;
			}
			controller.invalidateView();
			updateUndoRedoButtons();
		}
	};

	private void setTextSizeBtnsVisibility(boolean visible) {
		textSizeBar.setVisibility(visible ? VISIBLE : GONE);
	}

	private void handleEraserTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				touchPoint.set(event.getX(), event.getY());
				controller.toPageCoords(touchPoint);

				// The eraser acts only when the finger lifts, at the lift point, and redraws only
				// when selectAnnotationAt reports a match.
				if (controller.selectAnnotationAt(touchPoint.x, touchPoint.y)) {
					controller.invalidateView();
					updateUndoRedoButtons();
				}
				break;
			}
		}
	}

	private void handleUnderlineTouch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (controller.isPointInClip(Math.round(x), Math.round(y))) {
					lineAnnotation = new LineAnnotation();
					// Underlines always use the thin line width, whatever the earlier instrument
					// was.
					lineAnnotation.width = LineAnnotation.lineWidthFor(HAInstrumentEnum.LINE_THIN);
					lineAnnotation.colorIndex = controller.getStrokeWidth();
					lineAnnotation.addPoint(x, y);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (lineAnnotation != null) {
					float diff = Math.abs(x - lineAnnotation.lastX);
					if (diff > 5) {
						// The end point keeps the first point's y, so the underline stays
						// horizontal. For example, a start at (100,200) with the finger at
						// (180,230) ends at (180,200). It only updates after more than 5 px of
						// horizontal movement.
						lineAnnotation.replaceEndPoint(x, lineAnnotation.yPoints.get(0));
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (lineAnnotation != null) {
					lineAnnotation.replaceEndPoint(x, lineAnnotation.yPoints.get(0));
					// Committing through addAnnotation refreshes undo and redo; nulling the field
					// stops onDraw from painting it again.
					addAnnotation(lineAnnotation);
					lineAnnotation = null;
					invalidate();
				}
				break;
		}
	}

	private void handleArrowTouch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (controller.isPointInClip(Math.round(x), Math.round(y))) {
					arrowAnnotation = new ArrowAnnotation();
					arrowAnnotation.colorIndex = controller.getStrokeWidth();
					arrowAnnotation.startX = x;
					arrowAnnotation.startY = y;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (arrowAnnotation != null) {
					// Arrow ends follow every move with no threshold.
					arrowAnnotation.endX = x;
					arrowAnnotation.endY = y;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (arrowAnnotation != null) {
					arrowAnnotation.endX = x;
					arrowAnnotation.endY = y;
					addAnnotation(arrowAnnotation);
					arrowAnnotation = null;
					invalidate();
				}
				break;
		}
	}

	private void handleLineTouch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
                if (controller.isPointInClip(Math.round(x), Math.round(y))) {
                    lineAnnotation = new LineAnnotation();
                    // The width follows the current instrument, so thin, medium and thick strokes
                    // differ only here.
                    lineAnnotation.width = LineAnnotation.lineWidthFor(controller.getInstrument());
                    lineAnnotation.colorIndex = controller.getStrokeWidth();
                    lineAnnotation.addPoint(x, y);
                }
			    break;
			case MotionEvent.ACTION_MOVE:
				if (lineAnnotation != null) {
					float diffX = Math.abs(x - lineAnnotation.lastX);
					float diffY = Math.abs(y - lineAnnotation.lastY);
					// A point is added only after more than 5 px of movement on either axis from
					// the last point, which keeps the stroke's point count down. The final point
					// on UP is always added.
					if (diffX > 5 || diffY > 5) {
						lineAnnotation.addPoint(x, y);
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (lineAnnotation != null) {
					lineAnnotation.addPoint(x, y);
					addAnnotation(lineAnnotation);
					lineAnnotation = null;
					invalidate();
				}
				break;
		}
	}

	private void handleRectangleTouch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
        switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (controller.isPointInClip(Math.round(x), Math.round(y))) {
					rectangleAnnotation = new RectAnnotation();
					rectangleAnnotation.colorIndex = controller.getStrokeWidth();
					rectangleAnnotation.startX = x;
					rectangleAnnotation.startY = y;
					// The rectangle starts with its end at its start, so it has zero size until
					// the finger moves.
					rectangleAnnotation.endX = x;
					rectangleAnnotation.endY = y;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (rectangleAnnotation != null) {
					rectangleAnnotation.endX = x;
					rectangleAnnotation.endY = y;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (rectangleAnnotation != null) {
					rectangleAnnotation.endX = x;
					rectangleAnnotation.endY = y;
					addAnnotation(rectangleAnnotation);
					rectangleAnnotation = null;
					invalidate();
				}
				break;
		}
	}

	private void showCommentPopup(TextAnnotation commentAnnotation, boolean editable) {
		positionTextEditor(0);
		// Before the popup opens, the hidden editor is moved to the top and taken out of the
		// layout.
		textEditor.setVisibility(GONE);
		final AnnotationPopup popup = new AnnotationPopup(getContext(), editable, commentAnnotation);

		PointF popupLocation = new PointF(commentAnnotation.x, commentAnnotation.y);
        // The comment position is in page coordinates and becomes view coordinates here;
        // screenLocation adds the view's own screen offset later.
        controller.toScreenCoords(popupLocation);

		// Put the popup next to the bottom right corner of the comment drawable
		getLocationOnScreen(screenLocation);

		// For example, a comment at x=800 with a half size of 16 and a scale of 2 gives 832. With
		// POPUP_SIZE 600 the right edge is 1432, which exceeds a width of 1080, so x becomes
		// 832-664=168 and the popup ends at 768, the left edge of the icon.
		float viewBoundsOffsetX = popupLocation.x + (COMMENT_HALF_SIZE * controller.getScale());
		float viewBoundsOffsetY = popupLocation.y + (COMMENT_HALF_SIZE * controller.getScale());
		float layoutX = viewBoundsOffsetX + AnnotationPopup.POPUP_SIZE;
		float layoutY = viewBoundsOffsetY + AnnotationPopup.POPUP_SIZE;

		// Move the popup to the other side of the comment drawable when it doesn't fit in the view
		if (getWidth() - layoutX < 0) {
			viewBoundsOffsetX -= (AnnotationPopup.POPUP_SIZE + COMMENT_HALF_SIZE * 2 * controller.getScale());
		}
		if (getHeight() - layoutY < 0) {
			viewBoundsOffsetY -= (AnnotationPopup.POPUP_SIZE + COMMENT_HALF_SIZE * 2 * controller.getScale());
		}

		// An editable popup ignores the computed offsets and opens centred at the top of this
		// view.
		if (editable) {
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if (popup.isEditable()) {
						if (popup.getText().length() > 0) {
							// Writes to the commentAnnotation field, which is the same object
							// handleCommentTouch passed in.
							HAOverlayView.this.commentAnnotation.text = popup.getText();
						} else {
							// Text hasn't been inserted, remove comment from list
							HAOverlayView.this.controller.recordEdit(HAOverlayView.this.commentAnnotation);
							HAOverlayView.this.controller.invalidateView();
						}
						ViewUtils.hideKeyboard(popup.getContentView());
					}
				}
			});
			popup.showAtLocation(this, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, screenLocation[1]);
		} else {
			popup.showAtLocation(this, Gravity.LEFT | Gravity.TOP, Math.round(viewBoundsOffsetX) + screenLocation[0], Math.round(viewBoundsOffsetY) + screenLocation[1]);
		}
	}

    @Override
    public void onInstrumentChanged(HAInstrumentEnum instrument) {
        // Leaving TEXT_LINE hides the keyboard and the size bar and drops the current line, so
        // returning to TEXT_LINE starts with no line selected.
        if(instrument != HAInstrumentEnum.TEXT_LINE) {
            hideTextEditor();
			currentTextLine = null;
        }
    }

    public void hideTextEditor() {
		// Only the keyboard and the size bar are hidden; the editor's own visibility doesn't
		// change.
		ViewUtils.hideKeyboard(this);
		setTextSizeBtnsVisibility(false);
	}

	public void setEditMode(boolean value) {
		deleteButton.setVisibility(value ? View.VISIBLE : View.GONE);
		// Leaving edit mode clears the controller's history, so the undo and redo buttons
		// disappear.
		if(!value) {
			controller.clearHistory();
			updateUndoRedoButtons();
		}
	}

	private final OnClickListener undoRedoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.ha_btn_undo:
					// The keyboard and the size bar are closed before history changes;
					// currentTextLine is kept.
					hideTextEditor();
					controller.undo();
					break;
				case R.id.ha_btn_redo:
					hideTextEditor();
					controller.redo();
					break;
			}
			controller.invalidateView();
			updateUndoRedoButtons();
		}
	};

	private void addAnnotation(Annotation annotation) {
		// Every committed shape goes through here, so the undo and redo buttons follow history.
		controller.addAnnotation(annotation);
		updateUndoRedoButtons();
	}

	private void updateUndoRedoButtons(){
		// Each button is shown only when the controller can take that step.
		undoButton.setVisibility(controller.canUndo() ? VISIBLE : GONE);
		redoButton.setVisibility(controller.canRedo() ? VISIBLE : GONE);
	}
}
