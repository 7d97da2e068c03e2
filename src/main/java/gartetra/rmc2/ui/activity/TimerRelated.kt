/*
 * Timings in milliseconds for the related-channel popup.
 */
package gartetra.rmc2.ui.activity

object TimerRelated {
    const val DELAY_FIRST_TIME = 10_000L
    const val DELAY_VISIBLE_RELATED = 6_000L
    /**
     * Two hours is 7,200,000 ms.
     */
    const val NO_COOKIE_FOR_GENRE_INTERVAL = 2 * 60 * 60 * 1_000L // 2 ore
}
