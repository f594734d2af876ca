/*
 * An upload's outcome: response code, optional redirect target and next-request wait.
 */
package core

import java.net.URL

class UploadResponse(val code: Int, val redirect: URL?, val nextRequestMillis: Long)
