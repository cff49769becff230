package com.aldeto.screencheck.core

/**
 * A colour plate pinned to the world rather than to the screen.
 *
 * The anchor is a screen-space rectangle, back-projected to four world-space
 * corners at a fixed distance along each corner's camera ray. Drawing then renders
 * those corners with the camera's current view, so as the device moves the plate
 * stays where it was put.
 */
data class WorldAnchoredPlate(val corners: List<Vec3>) {

    /**
     * False when a corner has come up behind the camera - or into it.
     */
    fun isInFront(cameraTransform: Mat4): Boolean {
        // The plate is tested in camera space, so the camera's world pose is inverted first.
        val world2Camera = cameraTransform.rigidInverse()
        // Camera space looks down -z, so a corner must be more than 0.05 in front of the camera;
        // one corner failing fails the whole plate.
        return corners.all { world2Camera.transformPoint(it).z < -0.05 }
    }

    companion object {
        /**
         * [plateDistance] is the distance along each corner's camera ray at which
         * the corner is placed.
         */
        fun anchor(
            rect: RectD,
            mapping: CameraRayMapping,
            cameraTransform: Mat4,
            plateDistance: Double,
        ): WorldAnchoredPlate {
            // The corners go round the rectangle, so neighbours in the list share an edge.
            val corners = listOf(
                Vec2(rect.minX, rect.minY),
                Vec2(rect.maxX, rect.minY),
                Vec2(rect.maxX, rect.maxY),
                Vec2(rect.minX, rect.maxY),
            )
            return WorldAnchoredPlate(
                corners.map { corner ->
                    cameraTransform.transformPoint(mapping.ray(corner.x, corner.y) * plateDistance)
                },
            )
        }
    }
}
