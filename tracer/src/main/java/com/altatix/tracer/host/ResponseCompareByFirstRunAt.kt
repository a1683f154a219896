/*
 * Builds a comparator that orders responses by firstRunAt, earliest first.
 */
package com.altatix.tracer.host

import com.altatix.client.response.ExecutedFunctionResponse

fun ResponseCompareByFirstRunAt(): Comparator<ExecutedFunctionResponse> = compareBy { it.firstRunAt }
