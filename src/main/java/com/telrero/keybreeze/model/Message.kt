package com.telrero.keybreeze.model

/**
 * Every field has a default, so Kotlin also generates a no-argument constructor; the fields are
 * vars, so the database's mapper can set them.
 */
data class Message(
  var userId: String = "",
  var message: String = "",
  var createdAt: Long? = 0L,
  var type: String = "MSG",
  var level: String? = null
)
