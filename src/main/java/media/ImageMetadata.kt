package media

/**
 * An image's raw size, and its displayed size and rotation once read.
 */
class ImageMetadata(@JvmField val rawWidth: Int, @JvmField val rawHeight: Int) {
    /**
     * width, height and rotationDegrees stay 0 when there is no image track.
     */
    @JvmField
    var width = 0

    @JvmField
    var height = 0

    @JvmField
    var rotationDegrees = 0
}
