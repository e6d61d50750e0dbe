package com.zalvovan.uiview.tos.coppa

import com.zalvovan.Result

/**
 * The error message shown when registering the child's agreement fails: the step (100 register, 200 read back)
 * plus 1 for a network error or 2 for a server error, and the result code.
 */
internal object CoppaManagerRegisterChildAgreedStatusClosure : (Int, Result, Boolean) -> String {
    override fun invoke(code: Int, requestResult: Result, isNetworkError: Boolean): String {
        return "(${code + if (isNetworkError) 1 else 2}-${requestResult.detailCode.takeIf { it != 0 } ?: requestResult.code})"
    }
}
