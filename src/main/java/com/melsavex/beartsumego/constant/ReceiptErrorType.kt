/*
 * Two kinds of receipt failure: JSON parsing or an invalid receipt.
 */
package com.melsavex.beartsumego.constant

enum class ReceiptErrorType {

    JSONParseError,
    InvalidReceiptError;

}
