/*
 * Three launch outcomes; SHOW_UPDATE carries whether the update is forced.
 */
package model

sealed class Decision {
    object PROCEED : Decision()

    object BLOCKED : Decision()

    data class SHOW_UPDATE(val force: Boolean) : Decision()
}
