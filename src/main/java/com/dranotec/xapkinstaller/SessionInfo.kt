package com.dranotec.xapkinstaller

import android.net.Uri

// A staged PackageInstaller session and the archive it was staged from
data class SessionInfo(val sessionId: Int, val packageName: String, val xapkUri: Uri)
