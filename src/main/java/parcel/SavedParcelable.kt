package parcel

import android.os.Parcel
import android.os.Parcelable

/**
 * A Parcelable with no fields, read back by type from a Bundle.
 */
class SavedParcelable : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Writes nothing, so createFromParcel reads nothing and returns a new instance.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SavedParcelable> {
            override fun createFromParcel(source: Parcel): SavedParcelable = SavedParcelable()

            override fun newArray(size: Int): Array<SavedParcelable?> = arrayOfNulls(size)
        }
    }
}
