// Stand-in for the Flutter engine's accessibility string attribute: a range of a label and its kind.
package io.flutter.view

open class StringAttribute(@JvmField val start: Int, @JvmField val end: Int, @JvmField val type: StringAttributeType)

enum class StringAttributeType {
    SPELL_OUT,
    LOCALE
}
