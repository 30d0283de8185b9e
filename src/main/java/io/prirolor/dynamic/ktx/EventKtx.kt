/*
 * Declares only an empty class, EventKtx, with no members.
 */
package io.prirolor.dynamic.ktx

class EventKtx
