// Stand-in for the system's storage documents provider (tests only): the library comes only from folders picked
// through the Storage Access Framework, and Robolectric has no provider behind it. This one serves a folder of this
// machine as a document tree: document ids are paths relative to that folder ("." is the folder itself).
package renvania.stub;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public class StorageDocumentsProvider extends DocumentsProvider
{
    public static final String AUTHORITY = "renvania.stub.documents";
    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};
    private static File root;

    /** Serves folder under AUTHORITY in the running Robolectric test (registrations end with each test). */
    public static void register(Context context, File folder)
    {
        root = folder.getAbsoluteFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = StorageDocumentsProvider.class.getName();
        info.packageName = context.getPackageName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        StorageDocumentsProvider provider = Robolectric.buildContentProvider(StorageDocumentsProvider.class).create(info).get();
        // Robolectric's resolver then reaches the provider through its door (see Door)
        Door door = new Door(provider);
        door.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, door);
        // DocumentsContract.isDocumentUri asks the package manager whether the authority serves documents
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.addOrUpdateProvider(info);
        packageManager.addIntentFilterForProvider(new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    /** The tree URI the folder picker returns for folder, which lies in the served folder. */
    public static Uri treeUri(File folder)
    {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, idOf(folder.getAbsoluteFile()));
    }

    private static String idOf(File file)
    {
        String id = root.toPath().relativize(file.toPath()).toString();
        return id.isEmpty() ? "." : id;
    }

    private static Path pathOf(String documentId)
    {
        return root.toPath().resolve(documentId).normalize();
    }

    private static File fileOf(String documentId) throws FileNotFoundException
    {
        File file = pathOf(documentId).toFile();
        if (!file.exists())
            throw new FileNotFoundException(documentId);
        return file;
    }

    private static void addRow(MatrixCursor cursor, File file)
    {
        String mimeType = Document.MIME_TYPE_DIR;
        int flags = 0;
        if (!file.isDirectory())
        {
            String name = file.getName();
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            if (mimeType == null)
                mimeType = "application/octet-stream";
            // Only files can be written or deleted. Folders get no flags, so nothing can be
            // created in them, and no document supports rename, unlike the system's storage
            // provider.
            flags = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
        }
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, idOf(file)).add(Document.COLUMN_MIME_TYPE, mimeType)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName()).add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, flags).add(Document.COLUMN_SIZE, file.length());
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection)
    {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        // One root without FLAG_SUPPORTS_CREATE: createDocument keeps DocumentsProvider's default,
        // which throws UnsupportedOperationException.
        cursor.newRow().add(Root.COLUMN_ROOT_ID, ".").add(Root.COLUMN_DOCUMENT_ID, ".").add(Root.COLUMN_TITLE, root.getName())
                .add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_IS_CHILD);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException
    {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, fileOf(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException
    {
        // sortOrder is ignored, so children always come in the order sorted below.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] files = fileOf(parentDocumentId).listFiles();
        if (files == null)
            throw new FileNotFoundException(parentDocumentId + " is no folder");
        // By name, so that every run lists a folder the same way
        Arrays.sort(files);
        for (File file : files)
            addRow(cursor, file);
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId)
    {
        return pathOf(documentId).startsWith(pathOf(parentDocumentId));
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException
    {
        // The cancellation signal is ignored.
        return ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException
    {
        // File.delete removes a folder only when it is empty, unlike the system's provider, which
        // deletes a folder together with its contents.
        if (!fileOf(documentId).delete())
            throw new IllegalStateException("Failed to delete " + documentId);
    }

    /**
     * Robolectric's ContentResolver hands query(uri, projection, selection, selectionArgs, sortOrder), which
     * DocumentFile uses, to the provider's method of that shape, which DocumentsProvider refuses: it takes queries
     * only in the Bundle form the platform's resolver sends. The door registered for the authority passes every
     * call on to the provider in the platform's form.
     */
    private static class Door extends ContentProvider
    {
        private final StorageDocumentsProvider provider;

        Door(StorageDocumentsProvider provider)
        {
            this.provider = provider;
        }

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }

        @Override
        public String getType(Uri uri)
        {
            return provider.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return provider.insert(uri, values);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return provider.delete(uri, selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return provider.update(uri, values, selection, selectionArgs);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras)
        {
            return provider.call(method, arg, extras);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            return provider.openFile(uri, mode);
        }
    }
}
