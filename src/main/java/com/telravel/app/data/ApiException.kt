/*
 * Defines the failure type whose message is shown to users and maps any Throwable to one display
 * sentence; humanizeError is the same mapping under a JVM name.
 */
package com.telravel.app.data

/**
 * 接口调用失败：message 是给用户看的中文提示。
 */
class ApiException(message: String) : Exception(message)

/**
 * 把异常转成给用户看的一句话：ApiException 与 SessionExpired 本身就是中文提示，
 * 其余（断网、超时、解析失败等）用 fallback。
 */
fun Throwable.humanize(fallback: String = "网络不通或服务暂时不可用，请稍后重试"): String =
    if (this is ApiException || this is SessionExpired) message.orEmpty().ifBlank { fallback } else fallback

@JvmName("humanizeError")
fun humanize(e: Throwable, fallback: String = "网络不通或服务暂时不可用，请稍后重试"): String = e.humanize(fallback)
