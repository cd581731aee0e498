// Stand-in for the Flutter engine's accessibility string attribute: a range of a label and its kind.
package io.flutter.view

open class l_2(@JvmField val a: Int, @JvmField val b: Int, @JvmField val c: StringAttributeType)

enum class StringAttributeType {
    SPELL_OUT,
    LOCALE
}
