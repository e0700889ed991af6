/*
 * Declares a class whose only constructor takes a nullable DefaultConstructorMarker and keeps
 * nothing from it.
 */
package app.support

import kotlin.jvm.internal.DefaultConstructorMarker

class SyntheticCtorMarker(marker: DefaultConstructorMarker?)
