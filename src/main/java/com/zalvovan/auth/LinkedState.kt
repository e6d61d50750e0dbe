/*
 * Five named link states; this code attaches no behavior to them.
 */
package com.zalvovan.auth

enum class LinkedState {
    NONE,
    PRESERVE_CURRENT_PLAYER,
    LINK_CURRENT_PLAYER,
    LOAD_NEW_PLAYER,
    LOAD_EXIST_PLAYER,
}
