/*
 * Draws the annotations of the current document page over a rendered page view and runs the
 * editing, layer-filtering and sharing around them. The page shapes to draw are fetched per
 * one-based page number from an AnnotationGroup, filtered by a set of selected user ids, and drawn
 * through a page-to-canvas transform that is saved on each draw for the coordinate conversions.
 * annotationStore and history are created only in loadNote, so it must run before drawing,
 * editing, the layers drawer or sharing. Edits are pushed onto an UndoManager, and editing runs
 * inside an action mode whose end either saves, discards or asks the user through a dialog.
 * Sharing renders pages into bitmaps on a background task, writes PNG files (zipped on older
 * platforms), and opens an email share with them.
 */
package com.quanovo.btchub.annotations.editor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.annotations.HAInstrumentEnum;
import com.quanovo.btchub.annotations.listeners.AnnotationViewListener;
import com.quanovo.btchub.annotations.listeners.PageBitmapSource;
import com.quanovo.btchub.annotations.models.AnnotationGroup;
import com.quanovo.btchub.annotations.models.HADrawableTextLine;
import com.quanovo.btchub.annotations.models.HubAnnotation;
import com.quanovo.btchub.annotations.models.HubAnnotationStore;
import com.quanovo.btchub.annotations.models.TextAnnotation;
import com.quanovo.btchub.annotations.models.actions.IndexedItemAction;
import com.quanovo.btchub.annotations.models.actions.ReversedIndexAction;
import com.quanovo.btchub.annotations.models.actions.TargetAction;
import com.quanovo.btchub.annotations.models.Annotation;
import com.quanovo.btchub.annotations.models.Page2;
import com.quanovo.btchub.annotations.view.AnnotationListAdapter;
import com.quanovo.btchub.annotations.view.HAInstrumentBarView;
import com.quanovo.btchub.annotations.view.HAOverlayView;
import com.quanovo.btchub.common.callbacks.LockListener;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.dialogs.HubAlertDialog;
import com.quanovo.btchub.common.preferences.AnnotationPreferences;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.CrashReporter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.share.ShareIntents;
import com.quanovo.btchub.sync.SyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles drawing and editing logic for annotations; the overlay view is the canvas where the
 * tools draw to.
 */
public class AnnotationEditor implements HubAnnotationStore.AnnotationListener, TintChangeListener {

    /**
     * Used as the log tag when the export task reports a zip failure.
     */
    public static final String TAG = AnnotationEditor.class.getSimpleName();
    /**
     * The view that refresh and invalidateView invalidate so the page and its annotations are
     * redrawn.
     */
    private final View canvasView;

    /**
     * Receives every instrument change made through setInstrument, including the resets to
     * NAVIGATION when editing ends.
     */
    public interface InstrumentListener {
        void onInstrumentChanged(HAInstrumentEnum instrument);
    }

    // scaleFactor = baseScale * scale
    private float scaleFactor;

    // page to canvas coordinates
    private float baseScale;

    // page to canvas coordinates
    private float scale;

    // window to page coordinates
    private float offsetX;
    /**
     * Vertical part of the same offset as offsetX; both come from the last drawAnnotations call.
     */
    private float offsetY;

    /**
     * User ids whose annotations refreshLayers shows; it starts with the current user only, and
     * drawPage and drawNotesOnBitmap ignore it and use the current user alone.
     */
    private Set<Integer> selectedUserIds;
    private Paint mPaint;
    private Activity mActivity;
    /**
     * Page shapes drawn by drawAnnotations, replaced by refreshLayers and by drawPage.
     */
    private List<Page2> layers;
    private final PageBitmapSource bitmapProvider;
    /**
     * Zero-based page index; the annotation store takes one-based page numbers, hence the
     * currentPage + 1 in most store calls.
     */
    private int currentPage;
    private int noteId;
    private String noteTitle;
    private int noteVersion;
    /**
     * The running export, cleared in onPostExecute and onCancelled and cancelled by onPause.
     */
    private PageExportTask exportTask;
    /**
     * Created in loadNote over annotationStore; canUndo on it decides whether finishing an edit
     * saves or asks.
     */
    private UndoManager history;
    private AnnotationGroup annotationStore;
    private HAInstrumentEnum instrument = HAInstrumentEnum.NAVIGATION;
    /**
     * Set to 4 when editing starts; only stored and returned here.
     */
    private int strokeWidth;
    /**
     * Clip in canvas pixels; only its width and height are used when drawing, and drawPage resets
     * it to null.
     */
    private Rect clipRect;

    private View layersView;
    private ExpandableListView layersList;
    private AnnotationListAdapter layersAdapter;
    private CheckBox shareCheckBox;
    private ActionMode actionMode;
    /**
     * Set when the action mode close button is used, so onDestroyActionMode skips the discard
     * dialog; reset there after each use.
     */
    private boolean closeRequested;
    private InstrumentListener instrumentListener;
    private final AnnotationViewListener editCallbacks;
    private HAOverlayView overlayView;
    private DrawerLayout mDrawerLayout;
    /**
     * Holds the layers view, which toggleDrawer adds the first time the drawer opens.
     */
    private final FrameLayout rightDrawer;
    private View emptyView;

    /**
     * Registers itself as the overlay's drawing controller and locks the right drawer closed with
     * a transparent scrim, so the drawer only opens through toggleDrawer.
     */
    public AnnotationEditor(PageBitmapSource bitmapProvider, AnnotationViewListener editCallbacks,
                            View canvasView, HAOverlayView haOverlayView, DrawerLayout mDrawerLayout) {
        this.canvasView = canvasView;
        this.bitmapProvider = bitmapProvider;
        this.editCallbacks = editCallbacks;
        this.overlayView = haOverlayView;
        this.mDrawerLayout = mDrawerLayout;

        this.overlayView.setDrawingController(this);
        this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.selectedUserIds = new HashSet<>();

        // The current user's annotations are visible by default.
        selectedUserIds.add(UserPreferences.getUserId());

        this.mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Relocks the drawer after any close, including a swipe, so it cannot be dragged open
        // again.
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);;
            }
        });
        rightDrawer = (FrameLayout) mDrawerLayout.findViewById(R.id.right_drawer);
    }

    /**
     * Must be set before startEditing, toggleDrawer or sharing, which all use the activity.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public float getScale() {
        return scale;
    }

    /**
     * The Handler on the main looper runs the update on the UI thread whatever thread calls this,
     * since it touches views and the adapter.
     */
    @Override
    public void onAnnotationsChanged(final List<HubAnnotation> annotations) {
        // Post the update to the main thread
        Handler handler = new Handler(App.getContext().getMainLooper());
        final Runnable runnable = new Runnable() {
            public void run() {
                // annotations have been loaded. Before the document opens there is no store yet;
                // loadNote reads them then.
                if (annotationStore == null) {
                    return;
                }
                annotationStore.setAnnotations(annotations);
                refresh();
                updateLayersView();
            }
        };
        handler.post(runnable);
    }

    private void setLayers(List<Page2> layers) {
        this.layers = layers;
    }

    /**
     * The width argument is passed on as the zoom scale of drawAnnotations. A width of 1 with no
     * offset draws at baseScale alone.
     */
    public void drawPage(Canvas canvas, int width, float baseScale, final int pageX, final int pageY) {
        // Only the current user's shapes are drawn here, whatever selectedUserIds holds.
        Set<Integer> keys = new HashSet<>(1);
        keys.add(UserPreferences.getUserId());

        List<Page2> pageAnnotations = annotationStore.getShapes(currentPage + 1, keys);

        this.setLayers(pageAnnotations);
        // Clearing the clip makes the whole page draw.
        clipRect = null;
        // For example, width 2 and baseScale 1.5 give scaleFactor 3 inside drawAnnotations.
        drawAnnotations(canvas, (float) width, baseScale, (float) pageX, (float) pageY);
    }

    /*
      Draws sharing and private annotations
     */
    public void drawAnnotations(final Canvas c,
                                float scale, float baseScale, float pageX, float pageY) {

        // These fields are kept for toPageCoords, toScreenCoords and addAnnotation, so they always
        // hold the values of the last draw. Drawing an exported bitmap does not change them.
        this.scale = scale;
        this.baseScale = baseScale;
        scaleFactor = this.baseScale * this.scale;
        this.offsetX = pageX;
        this.offsetY = pageY;

        // The clip is placed at the page offset, not at clipRect's own position, and its top is
        // held at 0 or below; clipRect 100x50 with pageX 10 and pageY -30 clips to
        // (10,0)-(110,20).
        if (clipRect != null) {
            c.clipRect(pageX, Math.max(0, pageY), pageX + clipRect.width(), pageY + clipRect.height(), Region.Op.INTERSECT);
        }

        // Translating before scaling maps a page point p to p * scaleFactor + offset, the same
        // formula as toScreenCoords.
        c.translate(offsetX, offsetY);
        c.scale(scaleFactor, scaleFactor);

        if (this.layers != null && this.layers.size() > 0) {

            for (Page2 page : layers) {
                for (Annotation annotation : page.annotations) {
                    // A draw scale of 1 is passed because the canvas already carries scaleFactor.
                    annotation.draw(c, mPaint, 1.0f);
                }
            }
        }
    }


    /**
     * Builds a fresh AnnotationGroup for the current user from the store's annotations for this
     * file and a new UndoManager over it, so any earlier history is dropped on each load.
     */
    public void loadNote(final int file_id, int version, final String title) {
        noteId = file_id;
        noteVersion = version;
        noteTitle = title;

        // load any existing user notes
        List<HubAnnotation> users = HubAnnotationStore.getInstance().getAnnotationsForFile(file_id);

        annotationStore = new AnnotationGroup(UserPreferences.getUserId(), users);

        history = new UndoManager(annotationStore, this);
    }

    /**
     * Takes a zero-based page and asks the store for the shapes of page + 1 from the selected
     * users.
     */
    private void refreshLayers(int page) {
        setLayers(annotationStore.getShapes(page + 1, selectedUserIds));
    }

    // Viewing only (by selected layers)

    public void setCurrentPage(int index) {
        // Layers are refreshed at once but the view is not invalidated here.
        currentPage = index;
        refreshLayers(index);
    }

    /**
     * Unlocks the fragment before cancelling, since a cancelled task does not reach onPostExecute;
     * onCancelled then clears exportTask.
     */
    public void onPause() {
        if (exportTask != null) {
            exportTask.releaseCallbacks();
            exportTask.cancel(true);
        }
    }

    /*
    Tint has changed so refresh icons
     */
    @Override
    public void onTintChanged() {
        if (shareCheckBox != null)
            ColorTinter.getInstance().tintCheckBox(shareCheckBox);

        if (layersAdapter != null)
            layersAdapter.notifyDataSetChanged();

        if (actionMode != null) {
            ColorTinter.getInstance().tintActionMode(mActivity);
            actionMode.invalidate();
        }
    }


    /*
        The annotation list view in the right drawer
     */
    public View getLayersView(final Context context) {
        // Inflated and bound once, then reused; later calls only retint it.
        if (layersView == null) {
            layersView = ViewUtils.inflaterFor(context).inflate(R.layout.annotations_layers_view, null);

            layersAdapter = new AnnotationListAdapter(context, annotationStore, this);

            layersList = (ExpandableListView) layersView.findViewById(R.id.expandableListView_annotation_layers);
            layersList.setAdapter(layersAdapter);

            layersList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                    // Child rows are tagged with one-based page numbers, so one is subtracted for
                    // the zero-based page source.
                    final Integer pageNumber = (Integer) view.getTag();
                    bitmapProvider.setPage(pageNumber - 1);
                    return true;
                }
            });

            emptyView = layersView.findViewById(R.id.textView_empty_no_annotations);
            layersList.setEmptyView(emptyView);

            shareCheckBox = (CheckBox) layersView.findViewById(R.id.checkBox_shareMyAnnotations);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                // Add extra left padding to the check box on older platforms.
                Resources resources = shareCheckBox.getResources();
                final float scale = resources.getDisplayMetrics().density;

                int padLeft = resources.getDimensionPixelSize(R.dimen.huge);
                shareCheckBox.setPadding((int) (0.5f + (scale * padLeft)) + shareCheckBox.getPaddingLeft(),
                        shareCheckBox.getPaddingTop(),
                        shareCheckBox.getPaddingRight(),
                        shareCheckBox.getPaddingBottom());
            }
        }

        // Runs on every call so a reused view picks up the current tint.
        onTintChanged();

        return layersView;
    }

    /**
     * With a user annotation present, checked means shared: privacy is set to the opposite and a
     * sync starts; without one, only the default sharing preference changes.
     */
    private CompoundButton.OnCheckedChangeListener shareCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (annotationStore.hasUserAnnotation()) {
                annotationStore.setPrivate(!isChecked);
                SyncManager.startServiceSync(mActivity, false);
            } else {
                // just set the userPreferences.
                AnnotationPreferences.setDefaultAnnotationSharing(isChecked);
            }
        }
    };

    /**
     * Does nothing until getLayersView has built the adapter.
     */
    public void updateLayersView() {

        if (layersAdapter != null) {
            layersAdapter.notifyDataSetChanged();
            if (layersAdapter.isEmpty()) {
                layersList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                layersList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            // The listener is detached while setChecked runs so this programmatic update does not
            // change privacy or start a sync.
            shareCheckBox.setOnCheckedChangeListener(null);
            if (annotationStore.hasUserAnnotation()) {
                shareCheckBox.setChecked(!annotationStore.isPrivate());
            } else {
                shareCheckBox.setChecked(AnnotationPreferences.isDefaultAnnotationSharing());
            }
            shareCheckBox.setOnCheckedChangeListener(shareCheckedListener);
        }
    }

    /**
     * Opening adds the layers view on first use, refreshes it and unlocks the drawer; closing
     * relocks it.
     */
    public void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(rightDrawer)) {
            mDrawerLayout.closeDrawer(rightDrawer);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            if (rightDrawer.getChildCount() == 0) {
                rightDrawer.addView(getLayersView(mActivity));
            }
            updateLayersView();
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerLayout.openDrawer(rightDrawer);
        }
    }

    private void closeDrawer() {
        mDrawerLayout.closeDrawer(rightDrawer);
    }

    /**
     * Changing the selection refilters the current page's layers and redraws.
     */
    public void addSelectedUser(Integer id) {
        selectedUserIds.add(id);
        refresh();
    }

    public void removeSelectedUser(Integer id) {
        selectedUserIds.remove(id);
        refresh();
    }

    public boolean isUserSelected(int key) {
        return selectedUserIds.contains(key);
    }

    // Refresh (filter changed or annotations added/removed)

    void refresh() {
        refreshLayers(currentPage);
        canvasView.invalidate();
    }

    public void invalidateView() {
        canvasView.invalidate();
    }

    // -------------------
    // Editing
    // -------------------

    /*
        Called when a drawn annotation is complete.
     */
    public void addAnnotation(Annotation newDrawable) {
        newDrawable.transform(offsetX, offsetY, baseScale, scale);
        history.push(new IndexedItemAction(newDrawable, currentPage + 1));
        refresh();
    }


    public HAInstrumentEnum getInstrument() {
        return instrument;
    }

    /**
     * The listener is told even when the instrument is unchanged.
     */
    public void setInstrument(HAInstrumentEnum instrument) {
        this.instrument = instrument;
        if (instrumentListener != null) {
            instrumentListener.onInstrumentChanged(instrument);
        }
    }

    public void setInstrumentListener(InstrumentListener instrumentListener) {
        this.instrumentListener = instrumentListener;
    }

    /**
     * @param clipRect clip rectangle in canvas coordinates (physical pixels)
     */
    public void setClipRect(Rect clipRect) {
        this.clipRect = clipRect;
    }

    /**
     * False whenever no clip is set.
     */
    public boolean isPointInClip(int canvasX, int canvasY) {
        return clipRect != null && clipRect.contains(canvasX, canvasY);
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }


    // Coordinate conversion

    /**
     * Converts canvas pixel coordinates to page coordinates
     */

    public void toPageCoords(PointF p) {

        // Inverse of toScreenCoords; with offsetX 10, baseScale 2 and scale 1.5, canvas x 40
        // becomes (40 - 10) / 2 / 1.5 = 10.
        p.x = (p.x - offsetX) / baseScale / scale;
        p.y = (p.y - offsetY) / baseScale / scale;
    }

    /**
     * Converts page coordinates to canvas pixel coordinates
     */

    public void toScreenCoords(PointF p) {

        // With the same values, page x 10 becomes 10 * 1.5 * 2 + 10 = 40.
        p.x = p.x * scale * baseScale + offsetX;
        p.y = p.y * scale * baseScale + offsetY;
    }

    /**
     * Tests whether there is an annotation at the given x, y coordinates on the current page
     * and records it as an edit if so.
     */

    public boolean selectAnnotationAt(float x, float y) {

        boolean acted = false;

        Annotation shape = annotationStore.hitTestShape(currentPage + 1, x, y);
        if (shape != null) {
            acted = true;
            recordEdit(shape);
        }

        return acted;
    }

    public void recordEdit(Annotation shape) {
        history.push(new ReversedIndexAction(shape, currentPage + 1));
    }

    public HADrawableTextLine getTextLineAt(float x, float y) {
        return annotationStore.getTextLineAt(currentPage + 1, x, y);
    }

    public TextAnnotation getAnnotationAt(float x, float y) {
        return annotationStore.getTextAt(currentPage + 1, x, y);
    }

    /**
     * Unlike getAnnotationAt, the search is limited to the selected users.
     */
    public TextAnnotation getAnnotationAtForUsers(float x, float y) {
        return annotationStore.findTextAt(currentPage + 1, x, y, selectedUserIds);
    }

    /**
     * Save the local annotations in the annotation store
     */

    public void saveNote(int mNoteId, int version, String title) {
        annotationStore.saveAnnotation(mNoteId, version, title);
    }

    /**
     * Asks the store to refresh the user annotation for the note and redraws; finishEditing uses
     * it when changes are discarded.
     */
    public void deletePage(int mNoteId) {
        annotationStore.refreshUserAnnotation(mNoteId);
        refresh();
    }

    /**
     * true if there is an annotation to erase on this page
     */

    public boolean hasPageAnnotations() {
        return annotationStore.hasShape(currentPage + 1);
    }

    /**
     * The whole current page's shape is wrapped in a TargetAction and pushed to history like any
     * other edit.
     */
    public void clearPage() {
        TargetAction action = new TargetAction(annotationStore.getShape(currentPage + 1));
        history.push(action);
        refresh();
    }

    public boolean canUndo() {
        return history.canUndo();
    }

    public boolean canRedo() {
        return history.canRedo();
    }

    public void undo() {
        history.undo();
    }

    public void redo() {
        history.redo();
    }

    public void clearHistory() {
        history.clear();
    }

    /**
     * The action gets the zero-based currentPage, unlike the one-based page numbers passed to the
     * store.
     */
    public void recordAction(UndoManager.UndoableAction action) {
        action.selectPage(currentPage);
        history.push(action);
    }

    /**
     * Shows the current user's layer, picks a thin line at width 4, switches the overlay to edit
     * mode and starts the action mode; the close button is replaced so closing means save and
     * skips the discard dialog.
     */
    public void startEditing() {
        addSelectedUser(UserPreferences.getUserId());
        setInstrument(HAInstrumentEnum.LINE_THIN);
        setStrokeWidth(4);
        overlayView.setEditMode(true);
        actionMode = mActivity.startActionMode(actionModeCallback);
        mActivity.findViewById(com.quanovo.btcoffice.R.id.action_mode_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRequested = true;
                editCallbacks.finishEditing(true);
            }
        });
        onTintChanged();
        closeDrawer();
    }

    /**
     * Saves only when history has something to undo; otherwise nothing is written. Discarding goes
     * through deletePage. Both ways return to navigation, end the action mode and start a sync.
     */
    public void finishEditing(boolean save) {
        if (save) {
            if (canUndo()) {
                saveNote(noteId, noteVersion, noteTitle);
            }
        } else {
            deletePage(noteId);
        }

        setInstrument(HAInstrumentEnum.NAVIGATION);
        overlayView.setEditMode(false);
        // actionMode is already null when onDestroyActionMode ran first.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        SyncManager.startServiceSync(mActivity, false);
    }

    private ActionMode.Callback actionModeCallback = new ActionModeCallback();

    /**
     * Asks the user whether to discard, save or keep editing the changes.
     */
    private void showDiscardDialog() {
        final AnnotationViewListener callbacks = editCallbacks;
        Runnable discardButtonCallback = new Runnable() {
            @Override
            public void run() {
                callbacks.finishEditing(false);
            }
        };
        Runnable cancelButtonCallback = new Runnable() {
            @Override
            public void run() {
                callbacks.startEditing();
            }
        };
        Runnable saveButtonCallback = new Runnable() {
            @Override
            public void run() {
                callbacks.finishEditing(true);
            }
        };
        final HubAlertDialog dialog = AlertDialogs.threeButtonMessageDialog(mActivity,
            mActivity.getString(R.string.you_have_made_changes),
            R.string.discard, discardButtonCallback,
            R.string.save, saveButtonCallback,
            R.string.cancel, cancelButtonCallback);
        dialog.setCancelable(false);
        dialog.show();
    }

    // -------------------
    // Sharing
    // -------------------

    public void sharePage(Fragment fragment) {
        FileUtils.clearAnnotShare();
        Set<Integer> keys = annotationStore.getShapeKeys();
        // Shape keys are one-based page numbers, so the current page is exported only if its
        // number is among them.
        if (keys != null && keys.contains(currentPage + 1)) {
            final int pageIndex = currentPage;
            exportTask = new PageExportTask(fragment);
            exportTask.execute(pageIndex);
        } else {
            DeviceUtils.showToast(mActivity, mActivity.getString(R.string.make_some_notes_first));
        }
    }

    /**
     * Draws the current user's notes onto the page bitmap, writes it as a PNG named after the
     * one-based page number and recycles the bitmap; a missing file afterwards, as when writePng
     * failed and deleted it, yields null.
     */
    private String savePageImage(int pageIndex) {
        Bitmap bitmap = bitmapProvider.getPageBitmap(pageIndex);
        drawNotesOnBitmap(bitmap, pageIndex);
        String fileName = mActivity.getString(R.string.page_png, pageIndex + 1);
        writePng(bitmap, fileName);
        bitmap.recycle();
        if (!new File(FileUtils.getAnnotSharePath(fileName)).exists()) {
            return null;
        }
        return fileName;
    }

    /**
     * No annotated pages shows a message; one page exports just that page; more pages run the task
     * with no argument to export them all.
     */
    public void shareNotes(Fragment fragment) {
        int pageIndex = currentPage;
        FileUtils.clearAnnotShare();
        Set<Integer> keys = annotationStore.getShapeKeys();
        if (keys == null || keys.size() == 0) {
            DeviceUtils.showToast(mActivity, mActivity.getString(R.string.make_some_notes_first));
            return;
        } else if (keys.size() == 1) {
            // Avoid zipping files if just one was selected
            exportTask = new PageExportTask(fragment);
            // The key is a one-based page number, so one is subtracted for the zero-based index.
            int key = keys.iterator().next();
            int noteIndex = key - 1;
            exportTask.execute(noteIndex);
        } else {
            exportTask = new PageExportTask(fragment);
            exportTask.execute();
        }
        // Resets to the page that was current on entry, which also refreshes its layers.
        setCurrentPage(pageIndex);
    }

    private void drawNotesOnBitmap(Bitmap bitmap, int pageIndex) {

        // The exported page is drawn from its own shapes at baseScale with no offset, leaving the
        // current page, layers and transform of the screen untouched.
        Set<Integer> keys = new HashSet<>(1);
        keys.add(UserPreferences.getUserId());
        List<Page2> pageAnnotations = annotationStore.getShapes(pageIndex + 1, keys);
        Canvas canvas = new Canvas(bitmap);
        // Only baseScale is applied, so page units map to bitmap pixels at zoom 1; with baseScale
        // 2, page point (10,5) lands at pixel (20,10).
        canvas.scale(baseScale, baseScale);
        // A separate Paint keeps this background drawing apart from the screen's mPaint.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (pageAnnotations != null) {
            for (Page2 page : pageAnnotations) {
                for (Annotation annotation : page.annotations) {
                    annotation.draw(canvas, paint, 1.0f);
                }
            }
        }
    }

    private void writePng(Bitmap bitmap, String fileName) {
        FileOutputStream out = null;
        try {
            File file = new File(FileUtils.getAnnotShareDir(), fileName);
            out = new FileOutputStream(file.getPath());
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write removes the partial file so savePageImage reports the failure.
            new File(FileUtils.getAnnotSharePath(fileName)).delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * The fragment must implement LockListener, since the constructor casts it; the lock is taken
     * before export and released afterwards. A String result is an error message, a Uri is one
     * file, and an ArrayList holds several Uris.
     */
    class PageExportTask extends AsyncTask<Integer, Void, Object> {

        private final LockListener callbacks;

        PageExportTask(Fragment fragment) {
            this.fragment = fragment;
            callbacks = (LockListener) fragment;
        }

        private Fragment fragment;

        @Override
        protected void onPreExecute() {
            callbacks.onLockStateChanged(true);
        }

        @Override
        protected Object doInBackground(Integer... params) {
            return doExport(params);
        }

        /**
         * One argument exports that zero-based page; no argument exports every page that has
         * shapes.
         */
        protected Object doExport(Integer... params) {
            if (params.length > 0) {
                int pageIndex = params[0];
                String fileName = savePageImage(pageIndex);
                if (fileName == null) {
                    return "Unknown error occurred";
                }
                return FileUtils.getAnnotationPageUri(fileName);
            } else {
                // Save all
                Set<Integer> keys = annotationStore.getShapeKeys();
                List<String> noteFiles = new ArrayList<>();
                for (int noteIndex : keys) {
                    // Cancellation is checked before each page, and a cancelled export returns
                    // null.
                    if (isCancelled()) {
                        return null;
                    }
                    int pageIndex = noteIndex - 1;
                    String fileName = savePageImage(pageIndex);
                    if (fileName == null) {
                        return "Unknown error occurred";
                    }
                    noteFiles.add(fileName);
                }
                // Jelly Bean and newer get one Uri per page; older platforms get a single zip, and
                // only when there is more than one file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ArrayList<Uri> uriArray = new ArrayList<>(noteFiles.size());
                    for (String file : noteFiles) {
                        uriArray.add(FileUtils.getAnnotationPageUri(file));
                    }
                    return uriArray;
                } else {
                    if (noteFiles.size() > 1) {
                        String[] files = new String[noteFiles.size()];
                        for (int i = 0; i < noteFiles.size(); i++) {
                            files[i] = FileUtils.getAnnotSharePath(noteFiles.get(i));
                        }

                        try {
                            File zipFile = new File(FileUtils.getAnnotShareDir(), "Notes.zip");
                            if (!zipFile.exists()) {
                                // The zip file is created if absent before the files are zipped
                                // into it.
                                zipFile.createNewFile();
                            }
                            DeviceUtils.zipFiles(files, zipFile.getPath());
                        } catch (IOException ex) {
                            CrashReporter.logError(TAG, ex.getLocalizedMessage());
                            ex.printStackTrace();
                            return ("Error occurred " + ex.getLocalizedMessage());
                        }

                        return FileUtils.getAnnotationPageUri("Notes.zip");
                    } else {
                        return "Unknown error occurred";
                    }
                }
            }
        }


        @Override
        protected void onCancelled() {
            exportTask = null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is shown and the lock released only while an activity is set and the
            // fragment is resumed; exportTask is cleared in either case.
            if (mActivity != null && fragment.isResumed()) {
                if (result instanceof String) {
                    DeviceUtils.showToast(mActivity, (String) result);
                } else if (result instanceof Uri) {
                    // A single Uri is wrapped in a list because the share helper takes a list of
                    // attachments.
                    ArrayList<Uri> uriArray = new ArrayList<>();
                    uriArray.add((Uri) result);
                    ShareIntents.shareEmailWithAttachments("", "", mActivity, uriArray, 0, null);
                } else if (result instanceof ArrayList) {
                    ShareIntents.shareEmailWithAttachments("", "", mActivity, (ArrayList) result, 0, null);
                }
                callbacks.onLockStateChanged(false);
            }
            exportTask = null;
        }

        /**
         * Unlocks the fragment without delivering a result; onPause calls it before cancelling.
         */
        public void releaseCallbacks() {
            callbacks.onLockStateChanged(false);
        }
    }

    /**
     * Puts an instrument bar bound to this editor into the action mode and decides, when the mode
     * ends, whether to leave editing directly or ask about unsaved changes.
     */
    class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            HAInstrumentBarView instrumentBar = new HAInstrumentBarView(mActivity);

            instrumentBar.setDrawingController(AnnotationEditor.this);

            mode.setCustomView(instrumentBar);
            mode.setTitle(R.string.done);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Retints the instrument bar; actionMode.invalidate in onTintChanged leads here.
            HAInstrumentBarView view = (HAInstrumentBarView) mode.getCustomView();
            view.onTintChanged();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The mode has no menu items of its own.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // With the close button used or nothing to undo, editing ends at once; otherwise the
            // user is asked to discard, save or keep editing.
            if (closeRequested || !canUndo()) {
                // We aren't going to ask the user his intentions
                setInstrument(HAInstrumentEnum.NAVIGATION);
                overlayView.setEditMode(false);
            } else {
                // Changes need saving
                showDiscardDialog();
            }
            // Reset here so the next action mode starts without a pending close.
            closeRequested = false;
            overlayView.hideTextEditor();
            actionMode = null;
        }
    }
}
