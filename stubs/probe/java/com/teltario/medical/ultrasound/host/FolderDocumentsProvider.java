package com.teltario.medical.ultrasound.host;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.os.Bundle;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import com.android.internal.content.FileSystemProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stands in for the device's document storage provider, the one whose folder the user picks in
 * the system's ACTION_OPEN_DOCUMENT_TREE screen: it serves one folder of the host's disk through
 * the framework's own FileSystemProvider. install() registers it and returns the tree URI that the
 * picker would hand back. Document ids are "root" and "root/<path below the folder>".
 * Register ShadowDocumentsProvider with it (@Config(shadows = ...)).
 */
public class FolderDocumentsProvider extends FileSystemProvider {

    public static final String AUTHORITY = "com.teltario.medical.ultrasound.host.documents";
    private static final String ROOT_ID = "root";
    private static File folder;

    public static Uri install(File pickedFolder) {
        folder = pickedFolder;
        folder.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
    }

    @Override
    public boolean onCreate() {
        super.onCreate(new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS,
                Document.COLUMN_SIZE});
        return true;
    }

    @Override
    protected File getFileForDocId(String docId, boolean visible) {
        return docId.equals(ROOT_ID) ? folder : new File(folder, docId.substring(ROOT_ID.length() + 1));
    }

    @Override
    protected String getDocIdForFile(File file) {
        String path = folder.toPath().relativize(file.toPath()).toString();
        return path.isEmpty() ? ROOT_ID : ROOT_ID + "/" + path;
    }

    @Override
    protected Uri buildNotificationUri(String docId) {
        return DocumentsContract.buildChildDocumentsUri(AUTHORITY, docId);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(projection);
    }

    /** Creates it in place (the framework's version also asks the media scanner, not here). */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File file = new File(getFileForDocId(parentDocumentId, true), displayName);
        try {
            if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile())) {
                throw new FileNotFoundException("cannot create " + file);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return getDocIdForFile(file);
    }

    /**
     * On a device ContentResolver.query hands a DocumentsProvider its query arguments as a Bundle;
     * Robolectric's ContentResolver calls the older form, which DocumentsProvider refuses. This
     * passes that call on as the device does.
     */
    @Implements(DocumentsProvider.class)
    public static class ShadowDocumentsProvider {
        @RealObject
        private DocumentsProvider realProvider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return realProvider.query(uri, projection, (Bundle) null, null);
        }
    }
}
