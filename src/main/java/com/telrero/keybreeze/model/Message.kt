package com.telrero.keybreeze.model

/**
 * Every field has a default, so Kotlin also generates a no-argument constructor.
 */
data class Message(
  val userId: String = "",
  val message: String = "",
  val createdAt: Long? = 0L,
  val type: String = "MSG",
  val level: String? = null
)
