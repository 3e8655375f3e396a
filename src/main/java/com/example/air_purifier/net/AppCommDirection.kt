/*
 * Tags a log event as outgoing, incoming or connection-related. The report groups events by these
 * tags.
 */
package com.example.air_purifier.net

enum class AppCommDirection {
    SEND,
    RECV,
    LINK,
}
