/*
 * Holds the print session used when HTML errors are reported.
 */
package printing

import session.SessionConfig

class HtmlRenderer(val session: SessionConfig)
