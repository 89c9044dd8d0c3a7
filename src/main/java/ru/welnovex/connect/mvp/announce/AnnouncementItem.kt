/*
 * Holds one announcement's data with defaults and derives display flags from it. The link button
 * and call-to-action text both need a non-blank link and button text.
 */
package ru.welnovex.connect.mvp.announce

/** Один анонс. */
data class AnnouncementItem(
    val id: Int,
    val slug: String = "",
    val title: String? = null,
    val body: String = "",
    val imageType: ImageKind = ImageKind.NONE,
    val imageUrl: String? = null,
    val linkUrl: String? = null,
    val linkButtonText: String? = null,
    val copyable: Boolean = false,
    val dismissible: Boolean = true,
    val eyebrow: String? = null,
    val priority: Int = 0,
    val startsAt: Long? = null,
    val endsAt: Long? = null,
    val minAppVersion: String? = null,
    val maxAppVersion: String? = null,
    val platforms: List<String>? = null,
    val kind: String = "info",
    val accentColor: Int? = null,
    val showMode: String = "once",
) {
    enum class ImageKind { NONE, STATIC, QR }

    val hasEyebrow: Boolean get() = !eyebrow.isNullOrBlank()
    /**
     * Both a kind other than NONE and a non-blank URL are needed, so STATIC with a blank imageUrl
     * shows no image.
     */
    val hasImage: Boolean get() = imageType != ImageKind.NONE && !imageUrl.isNullOrBlank()
    val hasLink: Boolean get() = !linkUrl.isNullOrBlank()
    val showCopyButton: Boolean get() = copyable && hasLink
    val showLinkButton: Boolean get() = hasLink && !linkButtonText.isNullOrBlank()
    /**
     * The !! rests on showLinkButton having checked linkButtonText. With no link, this yields
     * DEFAULT_CTA even when button text is set.
     */
    val ctaText: String get() = if (showLinkButton) linkButtonText!!.trim() else DEFAULT_CTA
    /**
     * False whenever the default label is shown.
     */
    val ctaOpensLink: Boolean get() = showLinkButton

    companion object {
        const val DEFAULT_CTA = "Понятно"
    }
}
