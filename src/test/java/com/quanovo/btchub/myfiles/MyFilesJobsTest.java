/*
 * Exercises the My files screen of MainActivity under Robolectric: browsing, sorting and
 * filtering, file actions from the grid's multi-choice action mode, importing from device storage,
 * a Dropbox folder and a Google Drive folder, and pasting. Each test starts with openMyFiles,
 * which signs in, seeds a folder and three files in the My files directory and builds the activity
 * on that section. The grid is then read through its adapter as one "|"-joined string of bare
 * names and compared. Copying, duplicating and importing only show in the grid after runImport.
 * The dialog helpers answer and ok act on whichever dialog is current, so each must follow the
 * action that opens it.
 */
package com.quanovo.btchub.myfiles;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.common.preferences.AppStatePreferences;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.fileviewer.PdfReaderActivity;
import com.quanovo.btchub.mainactivity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static com.quanovo.btchub.story.ContentTestCase.click;
import static com.quanovo.btchub.story.ContentTestCase.fragment;
import static com.quanovo.btchub.story.ContentTestCase.shown;
import static com.quanovo.btchub.story.ContentTestCase.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MyFilesJobsTest extends HubTestCase
{
    /**
     * Kept so tests can pause and resume the activity after a step outside it, such as the account
     * chooser result or switching to Dropbox.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Creates missing parent folders first, because Files.write fails when the directory does not
     * exist. It returns the written file so callers can chain getParentFile to reach a root.
     */
    private static File write(File file, String text) throws Exception
    {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes()).toFile();
    }

    private static String read(String path) throws Exception
    {
        // The path is relative to the My files directory. The bytes are decoded with the default
        // charset, as write encoded them.
        return new String(Files.readAllBytes(new File(FileUtils.getMyFilesDir(), path).toPath()));
    }

    /** Signs in with a few files in My content and opens My files, as the drawer does. */
    private void openMyFiles() throws Exception
    {
        Intent next = signIn("alice@example.com", "alice2026");
        // Pairs of relative path and content, which the loop reads two at a time.
        // "Reports/q1.docx" creates the Reports folder, so the root lists one folder and three
        // files.
        String[] files = {"Reports/q1.docx", "docx", "notes.txt", "hello notes", "photo.jpg", "jpg", "guide.pdf", "%PDF-1.4"};
        for (int i = 0; i < files.length; i += 2)
        {
            write(new File(FileUtils.getMyFilesDir(), files[i]), files[i + 1]);
        }
        // Set before the activity is built, so it opens on My files and not on the last section
        // used.
        AppStatePreferences.setLastOpenedAppSection(MainActivity.AppSection.MyFiles);
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        waitFor(() -> names().equals("Reports|guide.pdf|notes.txt|photo.jpg|"));
    }

    private GridView grid()
    {
        return (GridView) main.findViewById(R.id.grid);
    }

    private List<String> list()
    {
        // The array is empty while the grid has no adapter, so names() returns "|" instead of
        // throwing during loading.
        String[] names = new String[grid().getAdapter() == null ? 0 : grid().getAdapter().getCount()];
        for (int i = 0; i < names.length; i++)
        {
            // Each item is turned into a string and cut to its last path segment, so folders and
            // files compare by bare name.
            names[i] = new File(String.valueOf(grid().getAdapter().getItem(i))).getName();
        }
        return Arrays.asList(names);
    }

    private String names()
    {
        // Every name, including the last, ends with the separator: ["a", "b"] gives "a|b|" and an
        // empty grid gives "|".
        return String.join("|", list()) + "|";
    }

    /** Taps the file or folder and waits for the folder to open. */
    private void tap(String name, boolean folder) throws Exception
    {
        // The listing is saved before the click so a folder tap can wait until it changes. For a
        // file, the condition is true at once.
        String before = names();
        click(grid(), list().indexOf(name));
        waitFor(() -> !folder || !names().equals(before));
    }

    /** Selects the file (the grid starts its action mode), clicks the mode's item and returns the titles the mode shows. */
    private String act(String name, int item) throws Exception
    {
        // Clears earlier checks so only this item is selected, and the menu titles reflect a
        // single selection.
        grid().clearChoices();
        grid().setItemChecked(list().indexOf(name), true);
        MyFilesGroupFragment group = fragment(main.getSupportFragmentManager(), MyFilesGroupFragment.class);
        // The listener and the action mode are private fields, read by reflection so that
        // onActionItemClicked can be called directly.
        Field listener = MyFilesGroupFragment.class.getDeclaredField("multiChoiceListener");
        Field mode = MyFilesGroupFragment.class.getDeclaredField("actionMode");
        listener.setAccessible(true);
        mode.setAccessible(true);
        ActionMode actionMode = (ActionMode) mode.get(group);
        StringBuilder titles = new StringBuilder();
        // Only visible items are collected, each followed by "|". Tests can then assert which
        // actions the mode offers for this selection and source.
        for (int i = 0; i < actionMode.getMenu().size(); i++)
        {
            titles.append(actionMode.getMenu().getItem(i).isVisible() ? actionMode.getMenu().getItem(i).getTitle() + "|" : "");
        }
        ((AbsListView.MultiChoiceModeListener) listener.get(group)).onActionItemClicked(actionMode, actionMode.getMenu().findItem(item));
        return titles.toString();
    }

    /** Types the text into the latest dialog, if it asks for one, and presses its positive button. */
    private static void answer(String text)
    {
        // When text is null the dialog is treated as a confirmation only, as for delete.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null)
        {
            // Fills the first EditText found in the dialog's view tree.
            view(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        }
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** Presses OK in the "Copy to" / "Import to" dialog, in a new folder if one is named. */
    private void ok(String newFolder) throws Exception
    {
        // The dialog fragment appears later than the menu click, so the test waits for its tag
        // before asking for its dialog.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MoveCopyToDialogFragment") != null);
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MoveCopyToDialogFragment")).getDialog();
        if (newFolder != null)
        {
            dialog.findViewById(R.id.imageView_new_folder).performClick();
            answer(newFolder);
            // OK is pressed only after the path label ends with the new folder's name, so the
            // import goes into that folder.
            waitFor(() -> shown(dialog.findViewById(R.id.textView_path)).endsWith("/" + newFolder + "|"));
        }
        dialog.findViewById(R.id.button_ok).performClick();
    }

    /** Runs the import service the screen started, as the system would, until it reports its end. */
    private void runImport() throws Exception
    {
        host.run();
        // The end of the import is detected by the import_finished toast text.
        waitFor(() -> main.getString(R.string.import_finished).equals(ShadowToast.getTextOfLatestToast()));
        // Clears toasts so a later runImport cannot match this one.
        ShadowToast.reset();
    }

    @Test
    public void browseFoldersSortFilterAndOpenAFile() throws Exception
    {
        openMyFiles();
        tap("Reports", true);
        assertEquals("q1.docx|", names());
        // The title of the opened folder shows its path from the My files root.
        assertEquals("/Reports|", shown(fragment(main.getSupportFragmentManager(), MyFilesGroupFragment.class).getView().findViewById(R.id.textView_title)));
        // Back leaves the folder and returns to the root listing.
        main.onBackPressed();
        waitFor(() -> names().equals("Reports|guide.pdf|notes.txt|photo.jpg|"));
        ((Spinner) main.findViewById(R.id.sort_spinner)).setSelection(3);
        // Spinner position 3 gives this order, with the folder last and not first.
        waitFor(() -> names().equals("photo.jpg|guide.pdf|notes.txt|Reports|"));
        // The filter item shows the filter field; "gui" then leaves only guide.pdf.
        fragment(main.getSupportFragmentManager(), MyFilesGroupFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.menuItem_filter));
        ((EditText) main.findViewById(R.id.editText_filter)).setText("gui");
        waitFor(() -> names().equals("guide.pdf|"));

        // Tapping a file does not change the listing; it starts a viewer, so no wait for a new
        // listing is needed.
        tap("guide.pdf", false);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), opened.getComponent().getClassName());
        // The file is passed to the viewer as a content URI under the myfiles path, and an extra
        // marks it as a file from My files.
        assertEquals("content://com.quanovo.thehub.filesprovider/myfiles/guide.pdf", opened.getDataString());
        assertEquals(true, opened.getBooleanExtra("extra_is_my_file", false));
    }

    @Test
    public void duplicateRenameDeleteCopyNewFolderAndCreateStory() throws Exception
    {
        openMyFiles();
        // The tint colour is loaded before the delete dialog opens, so the colour check on its
        // positive button can see it.
        ConfigurationBundlePreferenceContainer.getInstance().loadFromJson(new JSONObject("{\"tint_colour\":\"#2E7D32\"}"));
        // For one file at the root, the mode offers these nine actions. Duplicate is clicked here
        // and completes only after the import.
        assertEquals("Copy to|Move to|Delete|Duplicate|Rename|Create story with files|Share files|Select all|Invert selection|", act("guide.pdf", R.id.menuItem_duplicate));
        runImport();
        // The copy gets "-2" before the extension: guide.pdf gives guide-2.pdf.
        waitFor(() -> names().equals("Reports|guide-2.pdf|guide.pdf|notes.txt|photo.jpg|"));
        act("notes.txt", R.id.menuItem_rename);
        answer("memo");
        // Only the base name is typed; the extension stays, so notes.txt becomes memo.txt.
        waitFor(() -> names().equals("Reports|guide-2.pdf|guide.pdf|memo.txt|photo.jpg|"));
        act("photo.jpg", R.id.menuItem_delete);
        assertEquals(Color.parseColor("#2E7D32"), ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).getCurrentTextColor());
        answer(null);
        waitFor(() -> names().equals("Reports|guide-2.pdf|guide.pdf|memo.txt|"));
        // ok(null) keeps the current folder, so the copy lands beside the original as memo-2.txt.
        act("memo.txt", R.id.menuItem_copy_to);
        ok(null);
        runImport();
        waitFor(() -> names().equals("Reports|guide-2.pdf|guide.pdf|memo-2.txt|memo.txt|"));
        // A new folder comes from the options menu of MyFilesFragment, not from the action mode,
        // and is listed before Reports.
        fragment(main.getSupportFragmentManager(), MyFilesFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.menuItem_new_folder));
        answer("Plans");
        waitFor(() -> names().startsWith("Plans|Reports|"));

        act("guide.pdf", R.id.menuItem_create_story_with_files);
        // The story screen receives the selected file's content URI in the "new_files" list extra.
        assertEquals(Arrays.asList(Uri.parse("content://com.quanovo.thehub.filesprovider/myfiles/guide.pdf")), shadowOf(main).getNextStartedActivity().getParcelableArrayListExtra("new_files"));
    }

    @Test
    public void importAndDeleteFromTheDeviceIntoANewFolder() throws Exception
    {
        // A file in external storage is the source. The storage permissions are granted before the
        // screen opens, so the device tab can list it.
        File movie = write(new File(Environment.getExternalStorageDirectory(), "movie.mp4"), "mp4");
        shadowOf((Application) App.getContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        openMyFiles();
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(1);
        // The directory names on the way to the file, used to pick which entry to open at each
        // level.
        List<String> path = Arrays.asList(movie.getParent().split("/"));
        waitFor(() -> list().stream().anyMatch(path::contains));
        // Opens the first listed entry that is one of those directory names, level by level, until
        // the file itself is listed.
        while (!list().contains("movie.mp4"))
        {
            tap(list().stream().filter(path::contains).findFirst().get(), true);
        }
        // For device files the mode shows import actions instead of Copy to and Move to, and
        // offers no story or share items.
        assertEquals("Import to|Import and delete|Delete|Duplicate|Rename|Select all|Invert selection|", act("movie.mp4", R.id.menuItem_move_to));
        // The import goes into a new Videos folder, created from inside the dialog.
        ok("Videos");
        runImport();
        // After the import, the source file is gone from device storage and its content is in My
        // files under Videos.
        assertFalse(movie.exists());
        assertEquals("mp4", read("Videos/movie.mp4"));
    }

    @Test
    public void dropboxFolderListsAndImportsIntoMyContent() throws Exception
    {
        // Builds a temporary tree holding Team/plan.txt. The two getParentFile calls return its
        // root, which also gets budget.xlsx.
        File dropbox = write(Files.createTempDirectory("dropbox").resolve("Team/plan.txt").toFile(), "plan").getParentFile().getParentFile();
        write(new File(dropbox, "budget.xlsx"), "xlsx");
        // The root is set as this system property before the screen opens.
        System.setProperty("com.dropbox.client2.root", dropbox.getPath());
        openMyFiles();
        fragment(main.getSupportFragmentManager(), MyFilesFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.menuItem_dropbox));
        // The Dropbox menu item moves the source spinner to position 2.
        waitFor(() -> ((Spinner) main.findViewById(R.id.spinner)).getSelectedItemPosition() == 2);
        // The listing of the folder is checked only after a pause and resume cycle.
        controller.pause().resume();
        waitFor(() -> names().equals("Team|budget.xlsx|"));
        // Tapping a remote file opens the copy dialog; ok(null) then imports it into the My files
        // root.
        tap("budget.xlsx", false);
        ok(null);
        runImport();
        assertEquals("xlsx", read("budget.xlsx"));
    }

    @Test
    public void googleDriveSignsInWithAnAccountBrowsesAFolderAndImportsAFile() throws Exception
    {
        // Same tree layout as the Dropbox test, with one file inside Team, exposed through its own
        // system property.
        File drive = write(Files.createTempDirectory("drive").resolve("Team/plan.docx").toFile(), "plan").getParentFile().getParentFile();
        System.setProperty("com.google.api.services.drive.root", drive.getPath());
        shadowOf((Application) App.getContext()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // A Google account is registered, and the account permission is granted, before the screen
        // opens.
        shadowOf(AccountManager.get(App.getContext())).addAccount(new Account("alice@gmail.com", "com.google"));
        openMyFiles();
        // Cleared so that the next activity started for a result is the account chooser.
        shadowOf(main).clearNextStartedActivities();
        fragment(main.getSupportFragmentManager(), MyFilesFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.menuItem_google_drive));
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // The system's account chooser answers with the account picked; the screen resumes after it.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The chooser's answer carries the account name under the standard AccountManager key.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "alice@gmail.com"));
        controller.pause().resume();
        waitFor(() -> names().equals("Team|"));
        tap("Team", true);
        assertEquals("plan.docx|", names());
        tap("plan.docx", false);
        ok(null);
        runImport();
        // The imported file keeps its name and lands at the My files root, not inside Team.
        assertEquals("plan", read("plan.docx"));
    }

    @Test
    public void pasteCopiesTheClipboardFileIntoTheCurrentFolder() throws Exception
    {
        openMyFiles();
        // The Reports folder is opened first, so it is the folder the paste targets.
        tap("Reports", true);
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
            ClipData.newRawUri("", Uri.parse("content://com.quanovo.thehub.filesprovider/myfiles/notes.txt")));
        fragment(main.getSupportFragmentManager(), MyFilesGroupFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.menuItem_paste));
        // The clipboard URI names the root notes.txt; the paste copies it into Reports with the
        // same name and content.
        waitFor(() -> names().equals("notes.txt|q1.docx|"));
        assertEquals("hello notes", read("Reports/notes.txt"));
    }
}
