// Stand-in for the Flutter engine's locale string attribute: a range of a label in the locale [d].
package io.flutter.view

class j_2(a: Int, b: Int, @JvmField val d: String) : l_2(a, b, StringAttributeType.LOCALE)
