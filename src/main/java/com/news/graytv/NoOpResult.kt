/*
 * Accepts every method-channel reply, error and not-implemented signal, and discards it.
 */
package com.news.graytv

import io.flutter.plugin.common.MethodChannel

class NoOpResult : MethodChannel.Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }
