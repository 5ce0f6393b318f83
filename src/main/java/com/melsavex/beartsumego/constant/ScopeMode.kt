/*
 * Two modes, View and Edit, with no attached data or behaviour.
 */
package com.melsavex.beartsumego.constant

enum class ScopeMode {
    View,
    Edit
}
