/*
 * Test harness, not app code: Robolectric's content resolver hands the five-argument query
 * straight to the provider, whose DocumentsProvider form is final and refuses it; Android's own
 * resolver passes the query on as a Bundle. This shadow does what Android does, so that
 * FolderDocumentsProvider (stubs/) answers BackupDirPlugin's queries as the system's provider would.
 */
package name.sydalia.content

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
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
