package com.quanovo.btchub.common.utils;

import android.content.ClipData;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.OpenableColumns;

import com.quanovo.btchub.App;
import com.quanovo.btchub.common.files.MyFileOpener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtils
{
    private final static String TAG = FileUtils.class.getSimpleName();

    public static void writeText(String text, File file) throws IOException
    {
        BufferedWriter bw = null;

        try
        {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            bw.write(text);
        }
        catch (IOException e)
        {
            // remove the partially written file
            if (bw != null) bw.close();
            file.delete();
            throw e;
        }
        finally
        {
            if (bw != null) bw.close();
        }
    }

    public static String readText(File file) throws IOException
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

        try
        {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null)
            {
                sb.append(line);
                // Every line, including the last, gets a trailing separator. Original line endings
                // are not preserved.
                sb.append(System.getProperty("line.separator"));
                line = br.readLine();
            }

            return sb.toString();
        }
        finally
        {
            br.close();
        }
    }

    public static void copyStreamToFile(InputStream input, File output) throws IOException
    {
        OutputStream out = null;

        try
        {
            out = new FileOutputStream(output);

            byte[] buf = new byte[1024];
            int len;

            while ((len = input.read(buf)) != -1) out.write(buf, 0, len);
            out.flush();
        }
        catch (IOException e)
        {
            // remove the partially written file
            if (out != null) out.close();
            // On failure the partial output is deleted before the exception is rethrown.
            output.delete();
            throw e;
        }
        finally
        {
            // The input stream is always closed here, even on failure, so the caller gives up
            // ownership of it.
            try { input.close(); } catch (IOException ignore) {}
            if (out != null) out.close();
        }
    }

    /**
     * A plain file adds one Uri, and a directory adds all files beneath it. The same list is
     * returned.
     */
    public static ArrayList<Uri> collectUris(File targetFile, ArrayList<Uri> allUris)
    {
        if (!targetFile.isDirectory())
        {
            allUris.add(MyFileOpener.buildMyFileUri(targetFile));
        }
        else
        {
            collectUrisRecursive(targetFile, allUris);
        }
        return allUris;
    }

    public static void collectUrisRecursive(File targetFile, ArrayList<Uri> allUris)
    {
        File[] files = targetFile.listFiles();

        // listFiles returns null for unreadable directories, which then contribute nothing.
        if (files == null) return;

        for (File file : files)
        {
            if (file.isDirectory())
                collectUrisRecursive(file, allUris);
            else
                allUris.add(MyFileOpener.buildMyFileUri(file));
        }
    }

    public static File uniqueFile(File file)
    {
        File result = file;

        if (result.exists())
        {
            String ext = FileTypes.getFileExtension(Uri.encode(file.getName()));    // the extension, without starting dot
            int suffix = 2;

            while (result.exists())
            {
                String newName;
                if (ext.length() == 0)
                {
                    // Without an extension the suffix is appended directly: "notes" becomes
                    // "notes-2".
                    newName = file.getAbsolutePath() + "-" + suffix;
                }
                else
                {
                    // Example: "report.pdf" exists, so "report-2.pdf" is tried, then
                    // "report-3.pdf", until a free name is found.
                    newName = file.getAbsolutePath().replace("." + ext, "") + "-" + suffix + "." + ext;
                }
                result = new File(newName);
                suffix++;
            }
        }

        return result;
    }

    public static File withBaseName(File original, String newBaseName)
    {
        File result = original;
        try
        {
            // Only the last dot segment is kept as the extension: "a.tar.gz" with base "b" becomes
            // "b.gz". ".hidden" splits to two parts, so it becomes "b.hidden".
            String[] parts = original.getName().split("\\.");
            if (parts.length > 1)
            {
                result = new File(original.getParent() + "/" + newBaseName + "." + parts[parts.length - 1]);
            }
            else
            {
                result = new File(original.getParent() + "/" + newBaseName);
            }
        }
        catch (Exception e)
        {
            // ignore
        }

        return result;
    }

    public enum SortOrder { NAME, DATE, SIZE, TYPE }

    public static <T extends File> void sortFiles(List<T> files, final SortOrder sortOrder)
    {
        Collections.sort(files, new Comparator<T>()
        {
            @Override
            public int compare(T a, T b)
            {
                switch (sortOrder)
                {
                    case NAME:
                        return a.getAbsolutePath().compareTo(b.getAbsolutePath());
                    case DATE:
                        // Long.compare exists only from API 19, so older devices use compareLong.
                        // DATE sorts newest first because b is compared to a.
                        return Build.VERSION.SDK_INT >= 19
                                ? Long.compare(b.lastModified(), a.lastModified())
                                : compareLong(b.lastModified(), a.lastModified());
                    case SIZE:
                        // SIZE sorts smallest first.
                        return Build.VERSION.SDK_INT >= 19
                                ? Long.compare(a.length(), b.length())
                                : compareLong(a.length(), b.length());
                    case TYPE:
                        String aExt = FileTypes.getFileExtension(Uri.encode(a.getName()));
                        String bExt = FileTypes.getFileExtension(Uri.encode(b.getName()));
                        return aExt.compareTo(bExt);
                    default:
                        throw new IllegalArgumentException("SortOrder " + sortOrder + " not supported.");
                }
            }
        });
    }

    private static int compareLong(long a, long b)
    {
        // Compares without subtracting, so large differences cannot overflow the int result.
        return a < b ? -1 : a == b ? 0 : 1;
    }

    public interface CopyListener
    {
        void onResult(List<File> files, IOException error);
    }

    public static void copyClipDataAsync(ClipData clipData, File targetDir, CopyListener listener)
    {
        new CopyClipDataTask(listener).execute(new CopyClipDataTask.ClipDataRequest(clipData, targetDir));
    }

    private static List<File> copyClipDataFiles(ClipData clipData, File targetDir) throws IOException
    {
        List<File> files = new ArrayList<File>(clipData.getItemCount());
        ContentResolver contentResolver = App.getContext().getContentResolver();
        for (int i = 0; i < clipData.getItemCount(); i++)
        {
            ClipData.Item item = clipData.getItemAt(i);
            Uri uri = item.getUri();
            if (uri != null)
            {
                String mimeType = contentResolver.getType(uri);
                // Items without a Uri or with an unrecognised MIME type are skipped silently, so
                // the result may hold fewer files than the clip has items.
                if (mimeType != null && FileTypes.isKnownExtensionFromMime(mimeType))
                {
                    String displayName = queryDisplayName(uri, contentResolver);
                    File dstFile = new File(targetDir, new File(displayName).getName());
                    // new File(displayName).getName() drops directory parts, but a name like ".."
                    // still escapes to the parent of targetDir. Comparing canonical parents
                    // rejects that and aborts the whole copy.
                    if (!targetDir.getCanonicalFile().equals(dstFile.getCanonicalFile().getParentFile()))
                    {
                        throw new IOException("Invalid file name: " + displayName);
                    }
                    File uniqueDstFile = FileUtils.uniqueFile(dstFile);
                    InputStream stream = contentResolver.openInputStream(uri);
                    // An IOException stops the loop, and files copied earlier stay on disk.
                    FileUtils.copyStreamToFile(stream, uniqueDstFile);
                    files.add(uniqueDstFile);
                }
            }
        }
        return files;
    }

    private static String queryDisplayName(Uri uri, ContentResolver resolver)
    {
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            int index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            return cursor.getString(index);
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
    }

    private static class CopyClipDataTask extends AsyncTask<CopyClipDataTask.ClipDataRequest, Void, List<File>>
    {
        static class ClipDataRequest
        {
            final ClipData clipData;
            final File targetDir;

            public ClipDataRequest(ClipData clipData, File targetDir)
            {
                this.clipData = clipData;
                this.targetDir = targetDir;
            }
        }

        private final CopyListener listener;
        private IOException error;

        CopyClipDataTask(CopyListener listener)
        {
            this.listener = listener;
        }

        @Override
        protected List<File> doInBackground(ClipDataRequest... params)
        {
            try
            {
                // Only the first request is processed.
                return copyClipDataFiles(params[0].clipData, params[0].targetDir);
            }
            catch (IOException e)
            {
                // On failure the result is null and the error is passed to the listener instead.
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<File> resultFiles)
        {
            // onPostExecute runs on the main thread, so the listener may touch UI.
            if (listener != null) listener.onResult(resultFiles, error);
        }
     }
}
