/*
 * Holds a CancellableTask so another object can later finish it.
 */
package listeners

import async.CancellableTask

class TaskWrapper(val task: CancellableTask)
