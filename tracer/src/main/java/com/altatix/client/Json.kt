package com.altatix.client

import com.fasterxml.jackson.annotation.JsonInclude
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.jacksonMapperBuilder
import tools.jackson.module.kotlin.readValue

/** The one JSON mapper: Kotlin data classes with defaults read back, nulls left out when written. */
object Json {
    val mapper: JsonMapper = jacksonMapperBuilder()
        .changeDefaultPropertyInclusion { it.withValueInclusion(JsonInclude.Include.NON_NULL) }
        .build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)

    inline fun <reified T> read(text: String): T = mapper.readValue(text)
}
