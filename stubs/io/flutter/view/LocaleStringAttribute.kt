// Stand-in for the Flutter engine's locale string attribute: a range of a label in the [locale].
package io.flutter.view

class LocaleStringAttribute(start: Int, end: Int, @JvmField val locale: String) : StringAttribute(start, end, StringAttributeType.LOCALE)
