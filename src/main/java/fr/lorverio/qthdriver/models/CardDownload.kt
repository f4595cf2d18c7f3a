package fr.lorverio.qthdriver.models

/** EF Card_Download: when the card was last downloaded (UTC, "yyyy-MM-ddTHH:mm:ssZ"). */
data class CardDownload(var lastCardDownload: String? = null)
