/*
 * Holds one FAQ entry: a stable id plus its question and answer text.
 */
package com.example.air_purifier.data

data class HelpFaq(
    val id: String,
    val question: String,
    val answer: String
)
