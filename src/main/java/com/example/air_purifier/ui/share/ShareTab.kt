package com.example.air_purifier.ui.share

/** The two list sections: ones I granted ([OUTGOING]) and ones granted to me to accept ([INCOMING]). */
internal enum class ShareTab { OUTGOING, INCOMING }
