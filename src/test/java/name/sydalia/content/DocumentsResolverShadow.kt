/*
 * Test harness, not app code: Robolectric's content resolver hands the five-argument query
 * straight to the provider, whose DocumentsProvider form is final and refuses it; Android's own
 * resolver passes the query on as a Bundle. This shadow does what Android does, so that
 * FolderDocumentsProvider (stubs/) answers BackupDirPlugin's queries as the system's provider would.
 * registerStorageProvider registers that provider as the system does.
 */
package name.sydalia.content

import android.Manifest
import android.content.ContentResolver
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.android.externalstorage.FolderDocumentsProvider
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver

@Implements(ContentResolver::class)
class DocumentsResolverShadow : ShadowContentResolver() {
    @Implementation
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor? = query(uri, projection, null as Bundle?, null)
}

fun registerStorageProvider() {
    Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply {
        authority = FolderDocumentsProvider.AUTHORITY
        exported = true
        grantUriPermissions = true
        readPermission = Manifest.permission.MANAGE_DOCUMENTS
        writePermission = Manifest.permission.MANAGE_DOCUMENTS
    })
}
