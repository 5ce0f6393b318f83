/*
 * Exception carrying an optional ReceiptErrorType, null when no kind is given.
 */
package com.melsavex.beartsumego.constant

class ReceiptException(val type: ReceiptErrorType? = null) : Exception()
