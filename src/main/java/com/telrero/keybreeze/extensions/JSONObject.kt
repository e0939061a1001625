/*
 * Builds a JSONObject from pairs; a repeated key keeps the last value.
 */
package com.telrero.keybreeze.extensions

import org.json.JSONObject

fun json(vararg pairs: Pair<String, Any?>) = JSONObject(mapOf(*pairs))
