package ru.welnovex.connect.mvp.sub

/**
 * Which geo data files are available, and whether a routing rule token can
 * be matched with them.
 */
data class GeoAvailability(val geoip: Boolean, val geosite: Boolean) {

    val complete: Boolean
        get() = geoip && geosite

    fun canMatch(token: String): Boolean = when {
        token.startsWith("", ignoreCase = true) -> geoip
        token.startsWith("geosite:", ignoreCase = true) -> geosite
        else -> true
    }

    fun missingFiles(): List<String> = buildList {
        if (!geoip) add("")
        if (!geosite) add("geosite.dat")
    }

    companion object {
        /** Both files treated as available. */
        val ALL = GeoAvailability(geoip = true, geosite = true)
    }
}
