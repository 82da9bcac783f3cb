package com.telravel.app.data

/**
 * 门控端点的错误：非 2xx 时带 HTTP 状态码，业务 code 非 0 时 httpCode 为 0。
 */
class ContactGateHttpException(val httpCode: Int, val bizMessage: String) : Exception(bizMessage)
