/*
 * Maps a spill ratio to one of five ordered severity buckets, each carrying a short summary label.
 */
package com.aldeto.screencheck.core

/** Coarse spill buckets. */
enum class SpillSeverity(val summary: String) {
    NEGLIGIBLE("negligible"),
    DESPILLABLE("despill handles it"),
    VISIBLE_EDGES("visible on edges"),
    EDGE_GRADE("edge grade work"),
    MOVE_OR_FLAG("move them or flag it"),
    ;

    companion object {
        /**
         * Thresholds are exclusive upper bounds: 0.02 gives DESPILLABLE, while 0.30 or more, and
         * NaN, give MOVE_OR_FLAG.
         */
        fun forRatio(ratio: Double): SpillSeverity = when {
            ratio < 0.02 -> NEGLIGIBLE
            ratio < 0.06 -> DESPILLABLE
            ratio < 0.15 -> VISIBLE_EDGES
            ratio < 0.30 -> EDGE_GRADE
            else -> MOVE_OR_FLAG
        }
    }
}
