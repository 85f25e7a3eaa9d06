/*
 * Shows a PDF file from a Uri with a page reader, thumbnail strip, page seek bar, password prompt,
 * annotation overlay, text search popup and a copy-to-clipboard popup, all hosted in a drawer
 * layout. newInstance packs the arguments, onCreate unpacks them, onCreateView binds the views and
 * builds the AnnotationEditor, and onActivityCreated configures the PDF library's globals and
 * opens the document. handleOpenResult then does one of three things: it shows the password
 * prompt, finishes the activity, or calls onDocumentOpened, which wires the reader, thumbnails,
 * seek bar, annotations and outlines and reveals the menu. From then on the reader callbacks keep
 * the thumbnails, seek bar, annotation editor and currentPage in step. The instance is retained,
 * so its document and fields outlive activity recreation and the views are rebuilt around them.
 */
package com.quanovo.btchub.fileviewer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.annotations.listeners.AnnotationViewListener;
import com.quanovo.btchub.annotations.listeners.PageBitmapSource;
import com.quanovo.btchub.annotations.editor.AnnotationEditor;
import com.quanovo.btchub.annotations.models.HubAnnotationStore;
import com.quanovo.btchub.annotations.view.HAOverlayView;
import com.quanovo.btchub.common.callbacks.LockListener;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.dialogs.ProgressDialogFragment;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.DisplayPreferences;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.fileviewer.views.HubPdfReader;
import com.quanovo.btchub.fileviewer.views.PDFSearchView;
import com.quanovo.btchub.share.ShareIntents;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFViewThumb;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is passed to AnnotationEditor in two roles. It also serves page bitmaps, receives
 * lock-state changes, and is registered for tint changes between onStart and onStop.
 */
public class PdfReaderFrag extends Fragment implements AnnotationViewListener, PageBitmapSource, LockListener, TintChangeListener
{
    public static final String TAG = PdfReaderFrag.class.getSimpleName();
    private Uri mUri;
    private HubPdfReader readerView;
    private PDFThumbView thumbView;
    private SeekBar pageSeekBar;
    private View passwordContainer;
    private EditText passwordEdit;
    private Button passwordDoneButton;
    private Document document;
    /**
     * Set only by OnPageChanged and starts at 0; onDrawPage compares against it to decide which
     * page gets annotations.
     */
    private int currentPage;
    /**
     * Bit flags. The bit tested by Story.isBit1Set gates email items, the bit tested by isBit2Set
     * gates sharing, and the whole value is passed on to ShareIntents.
     */
    private int sharable;
    private int fileId;
    private String fileName;
    private int storyId;
    private HubFile hubFile;
    /**
     * Defaults to 0 when absent, and 0 keeps the annotation edit menu item hidden whatever the
     * story options say.
     */
    private int annotatingKey;
    private DrawerLayout mDrawerLayout;
    private AnnotationEditor annotationController;
    private HAOverlayView annotationOverlay;
    private ProgressDialogFragment progressDialog;
    /**
     * Stays null until an opened document has a top-level outline; it then holds only that first
     * outline and its siblings, not their children.
     */
    private List<Document.Outline> outlines;
    /**
     * Created on the first showSearch and reused afterwards, together with searchView.
     */
    private PopupWindow searchPopup = null;
    private PDFSearchView searchView;
    /**
     * The text of the last search that was started; repeating the same text steps through matches
     * instead of restarting the search.
     */
    private String lastSearch;
    private TableOfContentsDialogFragment tocDialog;
    /**
     * Set true on the first onDrawPage and never reset in this class, so with the retained
     * instance it stays true across recreation.
     */
    private boolean annotationsLoaded;
	
    /**
     * The keys written here must match the ones read back in onCreate; the int values default to 0
     * there when missing.
     */
    public static PdfReaderFrag newInstance(Uri fileUri, int sharable, int fileId, int annotatingKey, int storyId, String fileName) 
    {
        Bundle args = new Bundle();
        args.putParcelable("extra_uri", fileUri);
        args.putInt("sharable", sharable);
        args.putInt("com.quanovo.btchub.extra_file_id", fileId);
        args.putString("filename", fileName);
        args.putInt("story_id", storyId);
        args.putInt("com.quanovo.btchub.extra_annotating_key", annotatingKey);

        return createWithArguments(args);
    }

    private static PdfReaderFrag createWithArguments(Bundle args) 
    {
        PdfReaderFrag fragment = new PdfReaderFrag();
        // A retained instance keeps document, readerView and thumbView across activity recreation,
        // which is why onCreateView and onActivityCreated close the old ones first.
        fragment.setRetainInstance(true);
        fragment.setHasOptionsMenu(true);
        // The menu stays hidden until onDocumentOpened calls setMenuVisibility(true), so its
        // actions never run against an unopened document.
        fragment.setMenuVisibility(false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        if(getArguments() == null || !getArguments().containsKey("extra_uri") || !getArguments().containsKey("sharable"))
        {
            Log.e(TAG, "miss required arguments");
        }    

        mUri = (Uri) getArguments().getParcelable("extra_uri");
        sharable = getArguments().getInt("sharable");
        fileId = getArguments().getInt("com.quanovo.btchub.extra_file_id", 0);
        fileName = getArguments().getString("filename");
        annotatingKey = getArguments().getInt("com.quanovo.btchub.extra_annotating_key", 0);
        storyId = getArguments().getInt("story_id", 0);
        // The lookup result may be null; onPrepareOptionsMenu then hides the annotation and
        // sharing items.
        hubFile = HubDataAccess.getInstance().getHubFile(fileId);
    }

    /**
     * Re-tints the views built in onCreateView; annotationController must already exist, which
     * holds while the listener is registered between onStart and onStop.
     */
    @Override
    public void onTintChanged() 
    {
        ColorTinter tinter = ColorTinter.getInstance();
        tinter.tintSeekBar(pageSeekBar);
        tinter.tintEditText(passwordEdit);
        if(searchView != null)
            searchView.onTintChanged();
        // Invalidating the menu makes it be rebuilt through onCreateOptionsMenu, where the items
        // are tinted again.
        getActivity().invalidateOptionsMenu();
        tinter.tintActionMode(getActivity());
        annotationController.onTintChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view =  inflater.inflate(R.layout.frag_pdfreader, container, false);
        View watermarkLayout = view.findViewById(R.id.watermark);
        ImageProcessor.applyWatermark(watermarkLayout, mUri, getActivity());

        // The layout's root is the DrawerLayout, which the annotation editor also uses.
        mDrawerLayout = (DrawerLayout)view;

        // On recreation of the retained fragment, the views opened on the previous document are
        // closed before they are replaced.
        if (thumbView != null)
            thumbView.thumbClose();
        if (readerView != null)
            readerView.PDFClose();

        readerView = (HubPdfReader)view.findViewById(R.id.radaee_reader_view);
        annotationOverlay = (HAOverlayView)view.findViewById(R.id.annotationOverlayView_pdf_reader);
        // A new editor is built on every view creation so it refers to the current reader and
        // overlay rather than ones from a previous view hierarchy.
        annotationController = new AnnotationEditor(this, this, readerView, annotationOverlay, mDrawerLayout);

        thumbView = (PDFThumbView)view.findViewById(R.id.radaee_thumbnail_view);
        pageSeekBar = (SeekBar)view.findViewById(R.id.seekBar_pdf_navigation);
        passwordContainer = view.findViewById(R.id.frameLayout_pdfPasswordInputContainer);
        passwordEdit = (EditText)passwordContainer.findViewById(R.id.editText_pdfPassword);
        // The keyboard's Done action and the Done button both go through submitPassword, so they
        // validate the same way.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPassword();
                    handled = true;
                }
                return handled;
            }
        });
        passwordDoneButton = (Button)passwordContainer.findViewById(R.id.button_pdfPasswordDone);
        passwordDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });

        setupSeekBar();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        // Activation parameters and render globals are set before the document is opened. The
        // render mode comes from the stored preference, so a choice made from the menu applies on
        // the next open.
        Global.setActivationParameters(getResources().getInteger(R.integer.PDF_reader_activation_mode),
                getString(R.string.PDF_reader_license_key),
                getString(R.string.PDF_reader_email),
                getString(R.string.PDF_reader_company));
        
        Global.Init(getActivity());
        Global.render_mode = getRenderMode();
        Global.def_view = 3;
        Global.selColor = getResources().getColor(R.color.main_theme_color_semi);
     
        if (document != null)
            document.Close();
        // On recreation the previous document is closed and the file is opened afresh from the
        // same Uri.
        document = new Document();
        // The first attempt uses no password; a result of -1 leads handleOpenResult to show the
        // password prompt.
        int result = openDocument(null);
        handleOpenResult(result);
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        // Annotation store updates for this fileId reach the editor only while the fragment is
        // resumed; onPause clears the listener.
        HubAnnotationStore.getInstance().setListener(annotationController, fileId);
    }

    @Override
    public void onPause() 
    {
        super.onPause();
        // The editor gets its pause call before the store listener is removed.
        annotationController.onPause();
        HubAnnotationStore.getInstance().clearListener();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onDestroy() 
    {
        // Views opened on the document are closed before the document itself, and the search
        // callback is detached so the popup no longer calls back into this fragment.
        if (thumbView != null) 
        {
            thumbView.thumbClose();
            thumbView = null;
        }
		
        if (readerView != null) 
            readerView.PDFClose();

        if (document != null) 
            document.Close();

        if (searchPopup != null) 
        {
            searchView.setCallbackListener(null);
            searchView = null;
            searchPopup = null;
        }

        Global.RemoveTmp();
        super.onDestroy();
    }

    /**
     * Empty input stops at validation. Otherwise the document is reopened with the typed text, and
     * the result goes through the same handling as the first attempt.
     */
    private void submitPassword()
    {
        if(validatePassword())
        {
            ViewUtils.hideKeyboard(passwordEdit);
            handleOpenResult(openDocument(passwordEdit.getText().toString()));
        }
    }

    /**
     * Only 0 and -1 keep the screen. 0 hides the prompt if shown and finishes opening; -1 returns
     * early without finishing. Every other code shows a toast and finishes the activity. Example:
     * the first open returns -1 so the prompt appears, a wrong entry returns -1 again so the field
     * shows invalid_password, and a correct entry returns 0 and opens the document.
     */
    private void handleOpenResult(int result)
    {
        boolean closeIt = false;

        switch (result) 
        {
            case -10:
                DeviceUtils.showToast(getActivity(), "access denied or invalid file path");
                closeIt = true;
                break;
            case -1:
                if(passwordContainer.getVisibility() == View.VISIBLE)
                {
                    passwordEdit.setError(getString(R.string.invalid_password));
                }
                else
                    passwordContainer.setVisibility(View.VISIBLE);
                return;
            case -3:
                DeviceUtils.showToast(getActivity(), "damaged or invalid format");
                closeIt = true;
                break;
            case -2:
                DeviceUtils.showToast(getActivity(), "Unknown encryption");
                closeIt = true;
                break;
            case 0:
                if(passwordContainer.getVisibility() == View.VISIBLE)
                    passwordContainer.setVisibility(View.GONE);
                onDocumentOpened();
                return;
            default:
                DeviceUtils.showToast(getActivity(), "Unknown PDF Error " + result);
                closeIt = true;
                break;
        }

        if(closeIt)
            getActivity().finish();
    }

    /**
     * The previous error is cleared first so a stale message never stays on a now-valid entry;
     * only emptiness is checked here.
     */
    private boolean validatePassword() 
    {
        boolean result = true;
        passwordEdit.setError(null);

        if (TextUtils.isEmpty(passwordEdit.getText()))
        {
            passwordEdit.setError(getString(R.string.this_field_is_required));
            result = false;
        }

        return result;
    }

    /**
     * The reader jumps only when the user lifts the thumb, not on each progress change. Because of
     * this, the setProgress calls made from OnPageChanged and OnPageClicked do not trigger a
     * second jump.
     */
    private void setupSeekBar(){

        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is used directly as a zero-based page index, matching the maximum of
                // page count minus one set in onDocumentOpened.
                readerView.PDFGotoPage(seekBar.getProgress());
            }
        });
    }

    /**
     * Thumbnails and seek bar are always shown or hidden together.
     */
    private void setNavigationVisible(boolean visible)
    {
        thumbView.setVisibility(visible ? View.VISIBLE : View.GONE);
        pageSeekBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the path part of the Uri is handed to the library, so the document is opened as a file
     * path; password is null on the first attempt.
     */
    private int openDocument(String password) 
    {
        String path = mUri.getPath();
        return document.Open(path, password);
    }

    private void onDocumentOpened()
    {   
        // The page cache is placed under the library's temporary path before the reader opens the
        // document.
        document.SetCache(Global.tmp_path + "/temp.dat");
        readerView.open(document, false, readerCallback);
        // The thumbnail strip is opened on the reader's document, so it must follow
        // readerView.open.
        thumbView.thumbOpen(readerView.PDFGetDoc(), thumbCallback);
        // Example: a 12-page document gives a seek bar range of 0 to 11.
        pageSeekBar.setMax(readerView.PDFGetDoc().GetPageCount() - 1);
        // The editor gets the activity before it loads the notes for this file and story.
        annotationController.setActivity(getActivity());
        annotationController.loadNote(fileId, storyId, fileName);
        setMenuVisibility(true);
        readerView.setVisibility(View.VISIBLE);
        thumbView.setVisibility(View.VISIBLE);
        pageSeekBar.setVisibility(View.VISIBLE);
        annotationOverlay.setVisibility(View.VISIBLE);

        loadOutlines(document.GetOutlines());
    }

    /**
     * Collects the given outline and every sibling reached through GetNext into a new list;
     * children are not walked. Example: top-level entries A, B, C give [A, B, C]. A null root
     * leaves outlines unchanged.
     */
    private void loadOutlines(Document.Outline outline)
    {
        if(outline != null)
        {
            List<Document.Outline> filterOutlines = new ArrayList<>();
            filterOutlines.add(outline);

            while((outline = outline.GetNext()) != null)
                filterOutlines.add(outline);

            outlines = filterOutlines;
        }
    }

    private void showTableOfContents(boolean show)
    {
        if(show)
        {
            // An existing dialog found by tag is reused, so a second table of contents is not
            // stacked on top of one already shown.
            tocDialog = (TableOfContentsDialogFragment)getChildFragmentManager().findFragmentByTag(TableOfContentsDialogFragment.TAG);

            if(tocDialog == null)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("arg_msg", R.string.preparing_files_for_sharing);

                tocDialog = TableOfContentsDialogFragment.newInstance(bundle);
            }

            tocDialog.show(getChildFragmentManager(), TableOfContentsDialogFragment.TAG);
        }
        else if(tocDialog != null)
            tocDialog.dismiss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_pdf_reader_frag, menu);
        ColorTinter.getInstance().tintMenu(menu);
    }

    /**
     * Annotation editing needs both the story option and a non-zero annotatingKey. Email and share
     * each need a share type other than "blocked", in any letter case, plus their own sharable bit
     * and the matching story setting. Example: if isBit2Set is true, sharing is enabled and
     * isBit1Set is false, the share item shows and both email-page items stay hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        boolean annotationEditor = ConfigurationBundlePreferenceContainer.getInstance().getStoryOptions().isAnnotatingEnabled() && annotatingKey != 0;

        menu.findItem(R.id.menuItem_annotations_edit).setVisible(annotationEditor);

        if(hubFile != null)
        {
            boolean canEmail = !hubFile.getShareType().equalsIgnoreCase("blocked") && Story.isBit1Set(sharable) && ConfigurationBundlePreferenceContainer.getInstance().getStorySharing().isEmailEnabled();
            boolean canShare = !hubFile.getShareType().equalsIgnoreCase("blocked") && Story.isBit2Set(sharable) && ConfigurationBundlePreferenceContainer.getInstance().getStorySharing().isShareEnabled();

            menu.findItem(R.id.menuItem_annotations_edit).setVisible(annotationEditor);
            // The share item appears when either sharing or emailing is allowed.
            menu.findItem(R.id.menuItem_share).setVisible(canShare || canEmail);
            menu.findItem(R.id.menuItem_annotation_email_page).setVisible(annotationEditor && canEmail);
            menu.findItem(R.id.menuItem_annotation_email_all_pages_with_notes).setVisible(annotationEditor && canEmail);
        }
        else
        {
            // Without a HubFile no share type can be checked, so all four items are hidden.
            menu.findItem(R.id.menuItem_annotations_edit).setVisible(false);
            menu.findItem(R.id.menuItem_share).setVisible(false);
            menu.findItem(R.id.menuItem_annotation_email_page).setVisible(false);
            menu.findItem(R.id.menuItem_annotation_email_all_pages_with_notes).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.menuItem_fullScreen:
                setFullScreen(!isFullScreen());
                return true;
            case R.id.menuItem_annotations_edit:
                startEditing();
                return true;
            case R.id.menuItem_annotations_shown:
                annotationController.toggleDrawer();
                return true;
            case R.id.menuItem_pdf_search:
                showSearch();
                return true;
            case R.id.menuItem_table_of_content:
                showTableOfContents(true);
                return true;
            case R.id.menuItem_pdf_render_speed:
                // The global takes effect in this reader at once and the value is also stored.
                // Example: choosing speed stores 1, which getRenderMode returns at the next open.
                Global.render_mode = 1;
                setRenderMode(1);
                return true;
            case R.id.menuItem_pdf_render_quality:
                Global.render_mode = 2;
                setRenderMode(2);
                return true;
            case R.id.menuItem_share:
                ShareIntents.openShareActivity(getActivity(), storyId, fileId, sharable);
                return true;
            case R.id.menuItem_annotation_email_page:
                annotationController.sharePage(this);
                return true;
            case R.id.menuItem_annotation_email_all_pages_with_notes:
                annotationController.shareNotes(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The popup is built once, can be dismissed by an outside touch, takes focus and keeps the
     * keyboard visible. It drops down under the search menu item's view only on tablets where that
     * view is found; otherwise it is centred at the top of the reader.
     */
    private void showSearch() 
    {
        if (searchPopup == null) {
            searchView = new PDFSearchView(getActivity());
            searchView.setCallbackListener(searchCallback);
            searchPopup = new PopupWindow(searchView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            searchPopup.setOutsideTouchable(true);
            searchPopup.setFocusable(true);
            searchPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            searchPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        View anchor = getActivity().findViewById(R.id.menuItem_pdf_search);
        if (anchor != null && DisplayPreferences.isTablet()){
            searchPopup.showAsDropDown(anchor);
        } else {
            int[] locations = new int[2];
            readerView.getLocationOnScreen(locations);
            // The y offset is the reader's top on screen. Example: a reader starting at y 210 puts
            // the popup's top at 210.
            searchPopup.showAtLocation(readerView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, locations[1]);
        }
    }

    /**
     * Same text as lastSearch steps to the previous match. A new non-empty text starts a fresh
     * search, takes its first match and becomes lastSearch. Null or empty new text does nothing.
     */
    private void searchBackward(String text) 
    {
        if (lastSearch != null && text != null && text.compareTo(lastSearch) == 0) 
            readerView.PDFFind(-1);
        else 
        {
            if (text != null && text.length() > 0) 
            {
                readerView.PDFFindStart(text, false, false);
                readerView.PDFFind(1);
                lastSearch = text;
            }
        }
    }

    /**
     * Same text as lastSearch steps to the next match. A new non-empty text starts a fresh search,
     * takes its first match and becomes lastSearch. Null or empty new text does nothing.
     */
    private void searchForward(String text) 
    {
        if (lastSearch != null && text != null
                && text.compareTo(lastSearch) == 0) 
        {
            readerView.PDFFind(1);
        }
        else {
            if (text != null && text.length() > 0) 
            {
                readerView.PDFFindStart(text, false, false);
                readerView.PDFFind(1);
                lastSearch = text;
            }
        }
    }
    
    /**
     * Routes the popup's previous and next buttons to the two search methods.
     */
    private PDFSearchView.SearchCallback searchCallback = new PDFSearchView.SearchCallback() 
    {
        @Override
        public void onSearchPrevious(String text) 
        {
            searchBackward(text);
        }

        @Override
        public void onSearchNext(String text) 
        {
            searchForward(text);
        }
    };

    HubPdfReader.ReaderListener readerCallback = new HubPdfReader.ReaderListener()
    {
        @Override
        public void OnPageModified(int total) 
        {
            // Passes the reported value on so the thumbnail strip refreshes after a page changes.
            thumbView.thumbUpdatePage(total);
        }

        @Override
        public void OnPageChanged(int number) 
        {
            thumbView.thumbGotoPage(number);
            pageSeekBar.setProgress(number);
            annotationController.setCurrentPage(number);
            currentPage = number;
        }

        @Override
        public void OnOpenURI(String s) 
        {
            // SchemeProcessor gets the first chance at the link; only when it does not handle it
            // is the link opened in WebActivity.
            if(!SchemeProcessor.open(getActivity(), s))
                WebActivity.open(readerView.getContext(), s, 5, null);
        }

        // Movies, sounds, attachments and 3D content are ignored.
        @Override
        public void OnOpenMovie(String s) { }

        @Override
        public void OnOpenSound(int[] ints, String s) { }

        @Override
        public void OnOpenAttachment(String s)  { }

        @Override
        public void OnOpen3D(String s) { }

        @Override
        public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot)  
        {
            readerView.PDFPerformAnnot();
        }

        // A tap toggles thumbnails and seek bar based on the seek bar's current visibility, and
        // also leaves full screen when it is on.
        @Override
        public void OnSingleTapped(float x, float y)  
        {
            setNavigationVisible(pageSeekBar.getVisibility() == View.GONE);

            if(isFullScreen())
                setFullScreen(false);
        }

        // An empty selection, or one holding only "\r", is just cleared. Otherwise a copy popup is
        // offered when copying is allowed, or a toast explains that the content is protected.
        // Every path ends by clearing the selection with PDFSetSelect.
        @Override
        public void OnSelectEnd(final String text) 
        {
            if(!TextUtils.isEmpty(text) && !"\r".equals(text))
            {
                if(ConfigurationBundlePreferenceContainer.getInstance().hasCopyFileViewer())
                {
                    Button copyButton = new Button(getActivity());
                    copyButton.setText(R.string.copy_to_clipboard);

                    final PopupWindow popup = ViewUtils.createPopupWindow(copyButton);
                    popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                    copyButton.setOnClickListener(new View.OnClickListener() 
                    {
                        @Override
                        public void onClick(View v) 
                        {
                            ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Text from PDF document", text);
                            clipboard.setPrimaryClip(clip);
                            readerView.PDFSetSelect();
                            popup.dismiss();
                            DeviceUtils.showToast(v.getContext(), R.string.copied_to_clipboard);
                        }
                    });
                    // Dismissing the popup by any route, including an outside touch, also clears
                    // the selection, not only the copy button.
                    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            readerView.PDFSetSelect();
                        }
                    });

                    int locations[] = new int[] { 0, 0 };
                    readerView.getLocationOnScreen(locations);
                    // The popup sits at the top right, at the reader's top on screen.
                    popup.showAtLocation(readerView, Gravity.TOP | Gravity.RIGHT, 0, locations[1]);
                }
                else
                {
                    DeviceUtils.showToast(getActivity(), getString(R.string.cannot_be_copied_content_is_protected));
                    readerView.PDFSetSelect();
                }
            }
            else
                readerView.PDFSetSelect();
        }

        // On the first draw the editor is pointed at the drawn page once, before any page change
        // has set currentPage. The clip rectangle's left and top are passed as the drawing offset.
        @Override
        public void onDrawPage(Canvas view, float pageScale, float zoom, Rect clipRect, int pageNum)
        {
            if(!annotationsLoaded)
            {
                annotationController.setCurrentPage(pageNum);
                annotationsLoaded = true;
            }

            // annotations are only drawn on the page currently shown
            if(currentPage == pageNum)
            {
                annotationController.setClipRect(clipRect);
                annotationController.drawAnnotations(view, pageScale, zoom, clipRect.left, clipRect.top);
            }
        }
    };

    PDFViewThumb.PDFThumbListener thumbCallback = new PDFViewThumb.PDFThumbListener()
    {
        @Override
        public void OnPageClicked(int number)  
        {
            pageSeekBar.setProgress(number);
            readerView.PDFGotoPage(number);
        }
    };

    /**
     * Lets the annotation side move the reader to a page.
     */
    @Override
    public void setPage(int page) 
    {
        readerView.PDFGotoPage(page);
    }

    /**
     * Renders the page at scale 1 onto a white bitmap sized in page units; the caller owns the
     * returned bitmap. The matrix uses a negative vertical scale with the page height as offset,
     * flipping the page into bitmap rows that run downward. Example: on a 612 by 792 page, page y
     * 0 lands on row 792 and y 792 on row 0. The matrix and page are released before returning.
     */
    @Override
    public Bitmap getPageBitmap(int page) 
    {
        Page ppage = document.GetPage(page);
        float scale = 1;
        Bitmap bmp = Bitmap.createBitmap((int)(document.GetPageWidth(page) * scale), (int)(document.GetPageHeight(page) * scale), Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Matrix mat = new Matrix(scale, -scale, 0, scale * document.GetPageHeight(page));
        ppage.RenderToBmp(bmp, mat);
        mat.Destroy();
        ppage.Close();
        return bmp;
    }

    /**
     * Navigation is hidden while editing; it comes back only through a single tap.
     */
    @Override
    public void startEditing() 
    {
        annotationController.startEditing();
        setNavigationVisible(false);
    }

    @Override
    public void finishEditing(boolean save) 
    {
        annotationController.finishEditing(save);
    }

    /**
     * Shows a progress dialog while locked, reusing one already attached by tag; the field
     * remembers it so the unlock branch can dismiss it.
     */
    @Override
    public void onLockStateChanged(boolean isLocked) 
    {
        if(isLocked)
        {
            progressDialog = (ProgressDialogFragment)getChildFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);

            if(progressDialog == null)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("arg_msg", R.string.preparing_files_for_sharing);

                progressDialog = ProgressDialogFragment.newInstance(bundle);
            }

            progressDialog.show(getChildFragmentManager(), ProgressDialogFragment.TAG);
        }
        else if(progressDialog != null) 
            progressDialog.dismiss();
    }

    /**
     * Null until a document with outlines has been opened.
     */
    public List<Document.Outline> getOutlines() { return outlines; }

    /**
     * Full screen is judged by the action bar being hidden, not by the window flags.
     */
    private boolean isFullScreen() { return !(((AppCompatActivity)getActivity()).getSupportActionBar()).isShowing(); }

    /**
     * Swaps the fullscreen and force-not-fullscreen window flags in opposite directions, and on
     * tablets also dims or restores the system bars. Navigation is hidden on entering full screen
     * but not shown again on leaving. The menu is invalidated at the end.
     */
    @SuppressWarnings("deprecation")
    private void setFullScreen(boolean fullScreen)
    {
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if(fullScreen)
        {
            ab.hide();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setNavigationVisible(false);

            if(App.isTablet())
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        else
        {
            ab.show();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            if(App.isTablet())
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Defaults to 1, the value the speed menu item sets.
     */
    public static int getRenderMode() 
    {
        return BasePreferences.getInstance().getInt("pdf_render_mode", 1);
    }

    /**
     * Stored for the next getRenderMode call; it does not change Global.render_mode itself.
     */
    public static void setRenderMode(int mode) 
    {
        BasePreferences.getInstance().storeInt("pdf_render_mode", mode);
    }
}
